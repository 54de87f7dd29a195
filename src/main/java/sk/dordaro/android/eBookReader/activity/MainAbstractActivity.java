/*
 * Base activity for the screens that share the navigation header. It wires the main section menu,
 * the settings menu, the search area and the confirm area on request, and keeps two flags for
 * each: whether it has been initialized and whether it should be visible. The visibility flags are
 * saved in onSaveInstanceState, restored in onCreate, and reapplied without animation once each
 * area is initialized. Show and hide calls do nothing before initialization and while a view
 * already has an animation attached; showing one menu hides the other. Subclasses call
 * initializeViews, and initializeSearchButtons if they have search, after their layout is set. The
 * activity also imports a picked book file on a background thread and reopens the last book.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.ebookPicker.EbookPickerDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.util.StringUtil;

import unnamed.TextHelper;

public abstract class MainAbstractActivity extends AbstractActivity implements DialogInterface.OnClickListener {
	public static final String BUNDLE_RESULTRECEIVER = "RESULT_RECEIVER";

	public static final boolean DEFAULT_CONFIRM_AREA_VISIBLE = false;

	/**
	 * Bundle keys for the four visibility flags; onSaveInstanceState writes them and onCreate
	 * reads them back.
	 */
	public static final String BUNDLE_CONFIRM_AREA_VISIBLE = "confirm_area_visible";
	public static final String BUNDLE_MAINMENU_VISIBLE = "mainmenu_visible";
	public static final String BUNDLE_SETTINGSMENU_VISIBLE = "settinsmenu_visible";
	public static final String BUNDLE_SEARCH_VISIBLE = "search_visible";

	/**
	 * Section this screen belongs to; while it is null initializeMainMenuState does nothing, and
	 * the section buttons and openEShop compare against it so that tapping the current section
	 * only closes the menu.
	 */
	public MainMenuSelector mActualMenuItem;

	/**
	 * Set true when any menu's hide animation starts and when the settings menu's show animation
	 * starts, and cleared when that animation ends.
	 */
	public boolean settingsMenuAnimationStarted = false;

	/**
	 * Static, so it is shared by every instance; the import thread writes it just before posting
	 * toastRunnable, and the runnable reads it only when it runs, so it shows whatever text was
	 * written last.
	 */
	public static String pendingToastText = "";
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, which is the main
	 * thread, so posted runnables run where Toast can be shown.
	 */
	public final Handler handler = new Handler();
	/**
	 * Built by onCreateDialog(0); onClick compares the clicked dialog against this reference to
	 * recognise picker results.
	 */
	public EbookPickerDialog ebookPickerDialog;
	public DetachableResultReceiver resultReceiver = null;
	/**
	 * Shows pendingToastText as a long toast on the handler's thread.
	 */
	public final Runnable toastRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(MainAbstractActivity.this, pendingToastText, Toast.LENGTH_LONG).show();
		}
	};

	public ImageView mNavigationIcon;
	public Button mNavigationTitle;
	public Button mNavigationSettingsButton;

	public View mNavigationMainArea;
	public View navigationConfirmAreaView;
	public View mNavigationMainMenuView;
	public View mNavigationSettingsMenuView;
	public View mNavigationSearchAreaView;
	public View mNavigationButtonsView;
	public EditText searchEditText;

	public final String TAG = TextHelper.appendSimpleName(MainAbstractActivity.class, TextHelper.startBuilder("WookySuperReader: "));

	/**
	 * Notified in registration order whenever the search area is actually shown or hidden.
	 */
	public ArrayList<IMainAbstracActivityInterface> aListeners = new ArrayList<IMainAbstracActivityInterface>();

	/**
	 * Each flag is set by its initialize method; show, hide and toggle return early until it is
	 * set, so they never touch view fields that are still null.
	 */
	public boolean bMainMenuInitialized = false;
	public boolean bSettingsMenuInitialized = false;
	public boolean bSearchAreaInitialized = false;
	public boolean bConfirmAreaInitialized = false;

	/**
	 * Intended visibility rather than what the view shows: show and hide set these before checking
	 * for animations, and these values are what gets saved across recreation.
	 */
	public boolean bIsConfirmAreaVisible = false;
	public boolean bIsMainMenuVisible = false;
	public boolean bIsSettingsMenuVisible = false;
	public boolean bIsSearchVisible = false;

	/**
	 * Sections of the app reachable from the main menu; mActualMenuItem holds the current one.
	 */
	public enum MainMenuSelector {
		E_BOOKS, E_MAGAZINES, E_DOCUMENTS, E_SHOP, E_AUDIOBOOKS;
	}

	/**
	 * Selects which drop-down menu showMenu, hideMenu and toggleMenu act on.
	 */
	public enum MenuViewSelector {
		MAIN, SETTINGS;
	}

	/**
	 * Hook run by the settings button when the settings menu is visible, just before the toggle
	 * hides it.
	 */
	public abstract void closeSettingsMenu();

	/**
	 * Receives the search field's full text on every edit, including the empty string when search
	 * is cancelled.
	 */
	public abstract void searchAreaTextChanged(String text);

	private void initializeMainMenu() {
		mNavigationMainMenuView = findViewById(R.id.LinearLayout_navigation_main_menu);
	}

	/**
	 * Caller must have checked mActualMenuItem is non-null, since the closing switch on a null
	 * enum would throw. Each section button first closes the main menu with animation, so the menu
	 * closes even when the user picks the current section, and only then starts that section's
	 * activity. The eShop button delegates to openEShop, and the current section's button is
	 * marked selected.
	 */
	private void initializeMainMenuButtons() {
		((Button) findViewById(R.id.Button_navigation_main_menu_eBooks)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, true);
				if (mActualMenuItem == MainMenuSelector.E_BOOKS) {
					return;
				}
				Intent intent = new Intent(MainAbstractActivity.this, EBooksActivity.class);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.Button_navigation_main_menu_eMagazines)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, true);
				if (mActualMenuItem == MainMenuSelector.E_MAGAZINES) {
					return;
				}
				Intent intent = new Intent(MainAbstractActivity.this, EMagazinesActivity.class);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.Button_navigation_main_menu_eAudiobooks)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, true);
				if (mActualMenuItem == MainMenuSelector.E_AUDIOBOOKS) {
					return;
				}
				Intent intent = new Intent(MainAbstractActivity.this, EAudiobooksActivity.class);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.Button_navigation_main_menu_eDocuments)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, true);
				if (mActualMenuItem == MainMenuSelector.E_DOCUMENTS) {
					return;
				}
				Intent intent = new Intent(MainAbstractActivity.this, EDocumentsActivity.class);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.Button_navigation_main_menu_eShop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEShop();
			}
		});

		switch (mActualMenuItem) {
		case E_BOOKS:
			((Button) findViewById(R.id.Button_navigation_main_menu_eBooks)).setSelected(true);
			break;
		case E_MAGAZINES:
			((Button) findViewById(R.id.Button_navigation_main_menu_eMagazines)).setSelected(true);
			break;
		case E_AUDIOBOOKS:
			((Button) findViewById(R.id.Button_navigation_main_menu_eAudiobooks)).setSelected(true);
			break;
		case E_DOCUMENTS:
			((Button) findViewById(R.id.Button_navigation_main_menu_eDocuments)).setSelected(true);
			break;
		case E_SHOP:
			((Button) findViewById(R.id.Button_navigation_main_menu_eShop)).setSelected(true);
			break;
		}
	}

	/**
	 * initialize .layout_navigation_main_search
	 */
	private void initializeSearchArea() {
		// The buttons view is looked up here because hideSearchArea and showSearchArea slide it
		// out of or into place opposite the search area.
		mNavigationSearchAreaView = findViewById(R.id.RelativeLayout_navigation_main_search);
		searchEditText = (EditText) findViewById(R.id.EditText_navigation_main_search);
		mNavigationButtonsView = findViewById(R.id.RelativeLayout_navigation_main_buttons);

		// The layout may lack a search field; then no watcher is attached and the cancel handler
		// skips its field work.
		if (searchEditText != null) {
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchAreaTextChanged(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	private void initializeSettingsMenu() {
		mNavigationSettingsMenuView = findViewById(R.id.LinearLayout_navigation_main_settings);
	}

	/**
	 * Set this before initializeViews, because initializeMainMenuState reads the field to choose
	 * the title, icon and selected button.
	 */
	public void setActualMenuItem(MainMenuSelector selector) {
		mActualMenuItem = selector;

		SharedPreferencesManager.saveAppLastPosition(mActualMenuItem, this);
	}

	/**
	 * The back button and the header icon behave alike: each clears the
	 * should-load-last-opened-book preference before delegating to onBackPressed.
	 */
	public void initializeBackButtons() {
		findViewById(R.id.Button_navigation_backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nezabudnime vypnut ze sa otvaral ostatny - reset prohibit
				SharedPreferencesManager.setShouldLoadLastOpenedBook(false, MainAbstractActivity.this);
				onBackPressed();
			}
		});

		findViewById(R.id.ImageView_navigation_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nezabudnime vypnut ze sa otvaral ostatny - reset prohibit
				SharedPreferencesManager.setShouldLoadLastOpenedBook(false, MainAbstractActivity.this);
				onBackPressed();
			}
		});
	}

	/**
	 * Does nothing when no fragment carries the "dialog" tag; if one does, it is cast to
	 * DialogFragment before dismissing.
	 */
	public void dismissDialog() {
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * bConfirmAreaInitialized is set only when the layout has a confirm area; otherwise both show
	 * and hide return at once. The restored flag is then applied without animation.
	 */
	public void initializeConfirmArea() {
		mNavigationMainArea = findViewById(R.id.RelativeLayout_navigation_main);
		navigationConfirmAreaView = findViewById(R.id.RelativeLayout_navigation_main_confirmArea);

		if (navigationConfirmAreaView != null) {
			bConfirmAreaInitialized = true;
		}

		if (bIsConfirmAreaVisible) {
			showConfirmArea(false);
		} else {
			hideConfirmArea(false);
		}
	}

	/**
	 * Returning early when no section is set leaves bMainMenuInitialized false, so every later
	 * main-menu call becomes a no-op. mNavigationIcon must already be assigned, as initializeViews
	 * does first, or setImageResource below would fail on null.
	 */
	public void initializeMainMenuState() {
		if (mActualMenuItem == null) {
			return;
		}

		initializeMainMenu();
		initializeMainMenuButtons();

		mNavigationTitle = (Button) findViewById(R.id.Button_navigation_main_selected);
		mNavigationTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu(MainAbstractActivity.MenuViewSelector.MAIN);
			}
		});
		// All five enum values have their own case, so the default branch, which falls back to the
		// eBooks look, runs only if the enum gains a value.
		switch (mActualMenuItem) {
		case E_BOOKS:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_eBooks));
			mNavigationIcon.setImageResource(R.drawable.n_ebooks_nav_icon);
			break;
		case E_MAGAZINES:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_eMagazines));
			mNavigationIcon.setImageResource(R.drawable.n_emagazines_nav_icon);
			break;
		case E_AUDIOBOOKS:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_audiobooks));
			mNavigationIcon.setImageResource(R.drawable.n_audiobooks_nav_icon);
			break;
		case E_DOCUMENTS:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_eDocuments));
			mNavigationIcon.setImageResource(R.drawable.n_edocuments_nav_icon);
			break;
		case E_SHOP:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_eShop));
			mNavigationIcon.setImageResource(R.drawable.n_eshop_nav_icon);
			break;
		default:
			mNavigationTitle.setText(getResources().getString(R.string.nav_main_menu_eBooks));
			mNavigationIcon.setImageResource(R.drawable.n_ebooks_nav_icon);
			break;
		}

		// The flag must be set before the showMenu or hideMenu call below, since both return early
		// while it is false.
		bMainMenuInitialized = true;

		if (bIsMainMenuVisible) {
			showMenu(MainAbstractActivity.MenuViewSelector.MAIN, false);
		} else {
			hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, false);
		}
	}

	/**
	 * Assumes the layout has the settings button, as there is no null check. A tap on a visible
	 * settings menu runs the closeSettingsMenu hook and then toggleMenu hides it; otherwise
	 * toggleMenu shows it.
	 */
	public void initializeSettingsButton() {
		initializeSettingsMenu();
		mNavigationSettingsButton = (Button) findViewById(R.id.Button_navigation_main_settings);

		mNavigationSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSettingsMenuVisible()) {
					closeSettingsMenu();
				}
				toggleMenu(MainAbstractActivity.MenuViewSelector.SETTINGS);
			}
		});

		// Set before applying the restored state, for the same early-return reason as the main
		// menu.
		bSettingsMenuInitialized = true;

		if (bIsSettingsMenuVisible) {
			showMenu(MainAbstractActivity.MenuViewSelector.SETTINGS, false);
		} else {
			hideMenu(MainAbstractActivity.MenuViewSelector.SETTINGS, false);
		}
	}

	/**
	 * initialize .layout_navigation_main_search
	 */
	public void initializeSearchButtons() {
		initializeSearchArea();
		findViewById(R.id.Button_navigation_main_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchArea(true);
			}
		});
		findViewById(R.id.Button_navigation_main_cancelSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (searchEditText != null) {
					hideSearchArea(true);
					InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					searchEditText.setText("");
				}
				onSearchCancelled();
			}
		});

		bSearchAreaInitialized = true;

		if (bIsSearchVisible) {
			showSearchArea(false);
		} else {
			hideSearchArea(false);
		}
	}

	/**
	 * Exposes settingsMenuAnimationStarted; the name notwithstanding, hide animations of the main
	 * menu also set it.
	 */
	public boolean hasSettingsMenuAnimationStarted() {
		return settingsMenuAnimationStarted;
	}

	/**
	 * Reverse of showConfirmArea. The main area is made visible before animating so it can slide
	 * in (slide_up_from_bottom) while the confirm area slides out (slide_up_from_top). The confirm
	 * area is set GONE only in the end callback, so until then isConfirmAreaVisible still reports
	 * true.
	 */
	public void hideConfirmArea(boolean animate) {
		if (!bConfirmAreaInitialized) {
			return;
		}
		Log.d(TAG, "Hide confirm area. Animated : " + animate);

		// Recorded before the early return, so the saved state says hidden even when the view
		// change is skipped.
		bIsConfirmAreaVisible = false;

		if ((navigationConfirmAreaView.getAnimation() != null) || (navigationConfirmAreaView.getVisibility() == View.GONE)) {
			return;
		}

		mNavigationMainArea.setVisibility(View.VISIBLE);

		if (animate) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_top);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					navigationConfirmAreaView.setVisibility(View.GONE);
				}
			});
			mNavigationMainArea.startAnimation(fadeInAnimation);
			navigationConfirmAreaView.startAnimation(fadeOutAnimation);
		} else {
			navigationConfirmAreaView.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the menu and confirm checks, an attached animation blocks only animated calls; an
	 * unanimated call goes straight on and sets the area GONE. Listeners hear about it only when
	 * the area is not already GONE.
	 */
	public void hideSearchArea(boolean animate) {
		if (!bSearchAreaInitialized) {
			return;
		}

		bIsSearchVisible = false;

		if ((animate && (mNavigationSearchAreaView.getAnimation() != null))
				|| (mNavigationSearchAreaView.getVisibility() == View.GONE)) {
			return;
		}

		for (IMainAbstracActivityInterface imaai : aListeners) {
			imaai.onSearchAreaHided();
		}

		if (animate) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_left_from_right);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_from_right);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mNavigationSearchAreaView.setVisibility(View.GONE);
				}
			});
			// The buttons view must be visible before its slide-in starts, or the animation would
			// run on an invisible view.
			mNavigationButtonsView.setVisibility(View.VISIBLE);
			mNavigationSearchAreaView.startAnimation(fadeOutAnimation);
			mNavigationButtonsView.startAnimation(fadeInAnimation);
		} else {
			mNavigationSearchAreaView.setVisibility(View.GONE);
		}
	}

	/**
	 * The switch covers both selector values; an uninitialized menu returns before any view is
	 * read. The settings button is deselected at once in both branches, not at the end of the
	 * animation.
	 */
	public void hideMenu(MenuViewSelector whichMenu, boolean animate) {
		Log.d(TAG, "hideMenu(selector = " + whichMenu + ")");

		View menuView;

		switch (whichMenu) {
		case MAIN:
			if (!bMainMenuInitialized) {
				return;
			}
			bIsMainMenuVisible = false;
			menuView = mNavigationMainMenuView;
			break;
		case SETTINGS:
			if (!bSettingsMenuInitialized) {
				return;
			}
			bIsSettingsMenuVisible = false;
			menuView = mNavigationSettingsMenuView;
			break;
		default:
			menuView = null;
		}

		if ((menuView.getAnimation() != null) || (menuView.getVisibility() == View.GONE)) {
			return;
		}

		if (animate) {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_up_from_top);
			// A final copy is needed because menuView is assigned in several branches, so the
			// anonymous listener cannot capture it directly.
			final View menuViewCopy = menuView;
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					settingsMenuAnimationStarted = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menuViewCopy.setVisibility(View.GONE);
					settingsMenuAnimationStarted = false;
				}
			});

			if (whichMenu == MenuViewSelector.SETTINGS) {
				mNavigationSettingsButton.setSelected(false);
			}
			menuView.startAnimation(fadeOutAnimation);

		} else {
			if (whichMenu == MenuViewSelector.SETTINGS) {
				mNavigationSettingsButton.setSelected(false);
			}
			menuView.setVisibility(View.GONE);
		}
	}

	/**
	 * A user id of -1 means nobody is logged in here; then the login area is shown and its two
	 * buttons get fresh click listeners. Layouts without the area return at once.
	 */
	public void updateLoginButtonArea() {
		if (findViewById(R.id.LinearLayout_eBooks_loginButtonArea) == null) {
			return;
		}

		try {
			if (Reader.getInstance().getUserId() != -1) {
				// logged in
				findViewById(R.id.LinearLayout_eBooks_loginButtonArea).setVisibility(View.GONE);
			} else {
				findViewById(R.id.LinearLayout_eBooks_loginButtonArea).setVisibility(View.VISIBLE);

				findViewById(R.id.Button_eBooks_login).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainAbstractActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});

				findViewById(R.id.Button_eBooks_registration).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainAbstractActivity.this,
								RegistrationActivity.class);
						startActivity(intent);
					}
				});
			}
		} catch (UnsupportedOperationException uoe) {
			// ignored, the login area is left as it is
		}
	}

	/**
	 * These three read the view's real visibility, not the flags, so a view in the middle of an
	 * animated hide counts as visible until its end callback sets it GONE. A view that was never
	 * looked up counts as hidden.
	 */
	public boolean isConfirmAreaVisible() {
		return (navigationConfirmAreaView != null)
				&& (navigationConfirmAreaView.getVisibility() == View.VISIBLE);
	}

	public boolean isSearchAreaVisible() {
		return (mNavigationSearchAreaView != null)
				&& (mNavigationSearchAreaView.getVisibility() == View.VISIBLE);
	}

	public boolean isSettingsMenuVisible() {
		return (mNavigationSettingsMenuView != null)
				&& (mNavigationSettingsMenuView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Shared by the main-menu eShop button and the optional header eShop button; it closes the
	 * main menu and starts the shop only when this screen is not already the shop.
	 */
	public void openEShop() {
		MainAbstractActivity.this.hideMenu(MainAbstractActivity.MenuViewSelector.MAIN,
				true);
		if (mActualMenuItem == MainMenuSelector.E_SHOP) {
			return;
		}
		Intent intent = new Intent(MainAbstractActivity.this, EShopActivity.class);
		startActivity(intent);
	}

	/**
	 * Reacts only to the picker dialog and ignores the button index. With a null path it shows the
	 * parse-error toast. Otherwise the import runs on a new thread so parsing and saving stay off
	 * the UI thread, and every result reaches the user through pendingToastText and the handler,
	 * since Toast needs a looper thread.
	 */
	public void onClick(DialogInterface dialog, int i) {
		if (dialog == ebookPickerDialog) {
			final String path = ebookPickerDialog.getPath();
			dialog.dismiss();
			if (path == null) {
				Toast.makeText(this, R.string.book_import_parse_exception, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.book_importing, Toast.LENGTH_LONG).show();
			new Thread() {
				public void run() {
					// The id is computed only from the path, so the lookup below can catch a
					// second import of the same path and report book_exists.
					String bookId = TextHelper.startBuilder("_").append(StringUtil.md5hashData(path.getBytes())).toString();
					if (getReader().getEBook(bookId) != null) {
						
						pendingToastText = getResources().getString(R.string.book_exists);
						handler.post(toastRunnable);
					} else {
						try {
							// The Crashlytics key holds the book id while the import runs and is
							// reset to "none" only after a successful import, so a failure leaves
							// the id in place.
							Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_IMPORTING_BOOK_WITH_ID, bookId);
							EBook eBook = EBook.createEBook(bookId, path);
							getReader().addEBookIntoLibrary(eBook);
							pendingToastText = getResources().getString(R.string.book_import_ok)
									+ " " + eBook.getTitle();
							handler.post(toastRunnable);
							Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_IMPORTING_BOOK_WITH_ID, "none");
							// Announces the new library entry with a broadcast, but only after it
							// has been added and the success toast posted.
							Intent i = new Intent("sk.dordaro.android.eBookReader.ANNOUNCE");
							sendBroadcast(i);
						} catch (EPubParseException e) {
							Log.e(TAG, "EPubParseException", e);
							pendingToastText = getResources().getString(
									R.string.book_import_parse_exception);
							handler.post(toastRunnable);
						} catch (IOException e) {
							Log.e(TAG, "IOException", e);
							pendingToastText = getResources().getString(R.string.book_open_io_exception);
							handler.post(toastRunnable);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Only the flags are restored here; the views are not looked up yet, so each initialize method
	 * applies its flag later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			bIsConfirmAreaVisible = savedInstanceState.getBoolean(BUNDLE_CONFIRM_AREA_VISIBLE,
					DEFAULT_CONFIRM_AREA_VISIBLE);
			bIsMainMenuVisible = savedInstanceState.getBoolean(BUNDLE_MAINMENU_VISIBLE, false);
			bIsSettingsMenuVisible = savedInstanceState.getBoolean(BUNDLE_SETTINGSMENU_VISIBLE,
					false);
			bIsSearchVisible = savedInstanceState.getBoolean(BUNDLE_SEARCH_VISIBLE, false);
		}
	}

	/**
	 * Id 0 builds the file picker rooted at external storage first, then at each entry of the
	 * semicolon-separated sdCardLocations property. For example, "/mnt/a;/mnt/b" splits into two
	 * entries, making an array of 3 roots; "/mnt/a;" splits into one entry, because split drops
	 * trailing empty strings, giving 2 roots. A missing or empty property leaves only external
	 * storage. Any other id yields null.
	 */
	@Override
	public Dialog onCreateDialog(int i) {
		switch (i) {
		case 0:
			String sdCardStrings = Properties.getProperty("sdCardLocations");
			File[] sdCards;
			if ((sdCardStrings != null) && (!"".equals(sdCardStrings))) {
				String[] sdCardsS = sdCardStrings.split(";");
				sdCards = new File[sdCardsS.length + 1];
				sdCards[0] = Environment.getExternalStorageDirectory();
				for (int j = 1; j < sdCards.length; j++) {
					sdCards[j] = new File(sdCardsS[j - 1]);
				}
			} else {
				sdCards = new File[] { Environment.getExternalStorageDirectory() };
			}
			ebookPickerDialog = new EbookPickerDialog(this, this, 0, sdCards);
			return ebookPickerDialog;
		default:
			return null;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// The Menu key toggles the settings menu. Back first closes a visible confirm area and
		// consumes the event; otherwise it finishes the activity but still returns false.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu(MainAbstractActivity.MenuViewSelector.SETTINGS);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isConfirmAreaVisible()) {
				hideConfirmArea(true);
				return true;
			}
			finish();
		}
		return false;
	}

	/**
	 * Runs on every resume, so the login area follows the current user id when the user returns
	 * from another activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateLoginButtonArea();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the intended-state flags, not the views' current visibility.
		outState.putBoolean(BUNDLE_CONFIRM_AREA_VISIBLE, bIsConfirmAreaVisible);
		outState.putBoolean(BUNDLE_MAINMENU_VISIBLE, bIsMainMenuVisible);
		outState.putBoolean(BUNDLE_SETTINGSMENU_VISIBLE, bIsSettingsMenuVisible);
		outState.putBoolean(BUNDLE_SEARCH_VISIBLE, bIsSearchVisible);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Removing before adding keeps each listener once and moves a re-registered one to the end of
	 * the notification order; matching uses equals.
	 */
	public void registerListener(IMainAbstracActivityInterface listener) {
		if (aListeners.contains(listener)) {
			aListeners.remove(listener);
		}
		aListeners.add(listener);
	}

	/**
	 * Mirror of hideConfirmArea. The confirm area becomes visible and slides down in, while the
	 * main area slides out and is set GONE in the end callback, or at once without animation. It
	 * is skipped while an animation is attached or the area is already visible.
	 */
	public void showConfirmArea(boolean animate) {
		if (!bConfirmAreaInitialized) {
			return;
		}
		Log.d(TAG, "Show confirm area. Animated : " + animate);

		bIsConfirmAreaVisible = true;
		if ((navigationConfirmAreaView.getAnimation() != null)
				|| (navigationConfirmAreaView.getVisibility() == View.VISIBLE)) {
			return;
		}

		navigationConfirmAreaView.setVisibility(View.VISIBLE);

		if (animate) {
			Animation fadeInConfirmAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_down_from_top);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_down_from_bottom);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mNavigationMainArea.setVisibility(View.GONE);
				}
			});
			navigationConfirmAreaView.startAnimation(fadeInConfirmAnimation);
			mNavigationMainArea.startAnimation(fadeOutAnimation);
		} else {
			mNavigationMainArea.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts only AbstractDialog instances and ignores anything else without telling the caller.
	 * It packs the texts into a DialogData with positive and negative buttons and passes it to the
	 * overload that also takes the listener.
	 */
	public void showDialog(DialogFragment dialog, String title, String message,
			String positiveButtonText, String negativeButtonText, IDialogListener listener) {
		if ((dialog == null) || !(dialog instanceof AbstractDialog)) {
			return;
		}

		final DialogData data = new DialogData(title, message, positiveButtonText,
				negativeButtonText);
		final AbstractDialog adialog = (AbstractDialog) dialog;

		adialog.setData(data);

		showDialog(dialog, data, listener);
	}

	/**
	 * Single-button form: the positive and negative texts are empty and the given text becomes the
	 * neutral button.
	 */
	public void showDialog(DialogFragment dialog, String title, String message,
			String neutralButtonText, IDialogListener listener) {
		if ((dialog == null) || !(dialog instanceof AbstractDialog)) {
			return;
		}

		final DialogData data = new DialogData(title, message, "", "");
		data.setNeutralButtonText(neutralButtonText);

		final AbstractDialog adialog = (AbstractDialog) dialog;

		adialog.setData(data);

		showDialog(dialog, data, listener);
	}

	/**
	 * The target menu is made visible before its slide-down starts. The settings button is
	 * selected at once, and the other menu, if visible, is hidden with the same animate choice.
	 * Example: with the settings menu open, a tap on the title calls showMenu(MAIN, true), so the
	 * main menu slides down while hideMenu(SETTINGS, true) slides settings up. menuToHide may be
	 * null when the other menu was never looked up, hence the check.
	 */
	public void showMenu(MenuViewSelector whichMenu, boolean animate) {
		Log.d(TAG, "showMenu(selector = " + whichMenu + ")");

		View menuToHide = null;
		View menuToShow = null;
		MainAbstractActivity.MenuViewSelector menuToHideSelector = null;

		switch (whichMenu) {
		case MAIN:
			if (!bMainMenuInitialized) {
				return;
			}
			bIsMainMenuVisible = true;
			menuToShow = mNavigationMainMenuView;
			menuToHide = mNavigationSettingsMenuView;
			menuToHideSelector = MainAbstractActivity.MenuViewSelector.SETTINGS;
			break;
		case SETTINGS:
			if (!bSettingsMenuInitialized) {
				return;
			}
			bIsSettingsMenuVisible = true;
			menuToShow = mNavigationSettingsMenuView;
			menuToHide = mNavigationMainMenuView;
			menuToHideSelector = MainAbstractActivity.MenuViewSelector.MAIN;
			break;
		}

		if ((menuToShow.getAnimation() != null)
				|| (menuToShow.getVisibility() == View.VISIBLE)) {
			return;
		}

		menuToShow.setVisibility(View.VISIBLE);

		if (animate) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_down_from_top);
			if (menuToShow == mNavigationSettingsMenuView) {
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						settingsMenuAnimationStarted = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						settingsMenuAnimationStarted = false;
					}
				});
			}
			menuToShow.startAnimation(fadeInAnimation);
		}

		if (whichMenu == MainAbstractActivity.MenuViewSelector.SETTINGS) {
			mNavigationSettingsButton.setSelected(true);
		}

		if ((menuToHide != null) && (menuToHide.getVisibility() == View.VISIBLE)) {
			hideMenu(menuToHideSelector, animate);
		}
	}

	/**
	 * Listeners are told before any view changes. A visible settings menu is closed first, which
	 * needs mNavigationSettingsMenuView to be set, as initializeViews ensures via
	 * initializeSettingsButton. The search area slides in from the right while the buttons view
	 * slides out and is set GONE in the end callback.
	 */
	public void showSearchArea(boolean animate) {
		if (!bSearchAreaInitialized) {
			return;
		}

		bIsSearchVisible = true;

		if ((animate && (mNavigationSearchAreaView.getAnimation() != null))
				|| (mNavigationSearchAreaView.getVisibility() == View.VISIBLE)) {
			return;
		}

		for (IMainAbstracActivityInterface imaai : aListeners) {
			imaai.onSearchAreaDisplayed();
		}

		if (mNavigationSettingsMenuView.getVisibility() == View.VISIBLE) {
			hideMenu(MainAbstractActivity.MenuViewSelector.SETTINGS, animate);
		}

		mNavigationSearchAreaView.setVisibility(View.VISIBLE);

		if (animate) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_left_from_right);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_from_right);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mNavigationButtonsView.setVisibility(View.GONE);
				}
			});
			mNavigationSearchAreaView.startAnimation(fadeInAnimation);
			mNavigationButtonsView.startAnimation(fadeOutAnimation);
		} else {
			mNavigationButtonsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Decides from the view's real visibility and always animates. A menu that is mid-hide is
	 * still VISIBLE, so a toggle then calls hideMenu again, which returns early because an
	 * animation is attached.
	 */
	public void toggleMenu(MenuViewSelector whichMenu) {
		View menuView;
		switch (whichMenu) {
		case MAIN:
			if (!bMainMenuInitialized) {
				return;
			}
			menuView = mNavigationMainMenuView;
			break;
		case SETTINGS:
			if (!bSettingsMenuInitialized) {
				return;
			}
			menuView = mNavigationSettingsMenuView;
			break;
		default:
			menuView = null;
		}

		if (menuView.getVisibility() == View.VISIBLE) {
			hideMenu(whichMenu, true);
			return;
		}

		showMenu(whichMenu, true);
	}

	/**
	 * Same visibility-based choice as toggleMenu, always animated.
	 */
	public void toggleSearchArea() {
		if (!bSearchAreaInitialized) {
			return;
		}

		if (mNavigationSearchAreaView.getVisibility() == View.VISIBLE) {
			hideSearchArea(true);
		} else {
			showSearchArea(true);
		}
	}

	/**
	 * Returns whether the listener was registered before this call.
	 */
	public boolean unregisterListener(IMainAbstracActivityInterface listener) {
		if (aListeners.contains(listener)) {
			aListeners.remove(listener);
			return true;
		}

		return false;
	}

	/**
	 * Callbacks for screens that must react when the search area slides in or out.
	 */
	public interface IMainAbstracActivityInterface {
		public void onSearchAreaDisplayed();

		public void onSearchAreaHided();
	}

	/**
	 * The icon is looked up first because initializeMainMenuState sets its image. With
	 * noBookOpened true the main menu is never initialized, so title taps and main-menu show and
	 * hide calls do nothing. The header eShop button is optional in the layout.
	 */
	public void initializeViews(boolean noBookOpened) {
		mNavigationIcon = (ImageView) findViewById(R.id.ImageView_navigation_icon);

		initializeConfirmArea();
		if (!noBookOpened) {
			initializeMainMenuState();
		}
		initializeSettingsButton();

		Button eShopButton = (Button) findViewById(R.id.Button_navigation_main_eshop);
		if (eShopButton != null) {
			eShopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEShop();
				}
			});
		}
	}

	/**
	 * Hook run after cancel has hidden the search area and cleared its text; empty here.
	 */
	public void onSearchCancelled() {
		
	}

	/**
	 * Sets the data on AbstractDialog instances and shows them with the listener; other dialog
	 * types are ignored.
	 */
	public void showDialog(DialogFragment dialog, DialogData data, IDialogListener listener) {
		if ((dialog == null) || !(dialog instanceof AbstractDialog)) {
			return;
		}

		final AbstractDialog adialog = (AbstractDialog) dialog;

		adialog.setData(data);

		showDialog(dialog, listener);
	}

	/**
	 * Same as above, without a listener.
	 */
	public void showDialog(DialogFragment dialog, DialogData data) {
		if ((dialog == null) || !(dialog instanceof AbstractDialog)) {
			return;
		}

		final AbstractDialog adialog = (AbstractDialog) dialog;

		adialog.setData(data);

		showDialog(dialog);
	}

	/**
	 * With a type, it loads the last book id stored for that type. With null it tries the eBook,
	 * image-book and audiobook ids in that order, and the first non-null id decides. For example,
	 * a null eBook id with image id "x" calls loadImageBook("x"), and the audiobook id is never
	 * checked, even if that load returns null. A loaded book gets a new last-access date and the
	 * library is saved.
	 */
	public void openLastBook(AbstractBook.AbstractBookType type) {
		AbstractBook book = null;
		String bookId = null;
		try {
			if (type != null) {
				switch (type) {
					case EBOOK:
						bookId = getReader().getSettings().getLastEBookId();
						book = getReader().loadEBook(bookId);
						break;
					case IMAGEBOOK:
						bookId = getReader().getSettings().getLastImageBookId();
						book = getReader().loadImageBook(bookId);
						break;
					case AUDIOBOOK:
						bookId = getReader().getSettings().getLastAudioBookId();
						book = getReader().loadAudioBook(bookId);
						break;
					default:
						// nothing to do
				}
			} else {
				bookId = getReader().getSettings().getLastEBookId();
				if (bookId != null) {
					book = getReader().loadEBook(bookId);
				} else {
					bookId = getReader().getSettings().getLastImageBookId();
					if (bookId != null) {
						book = getReader().loadImageBook(bookId);
					} else {
						bookId = getReader().getSettings().getLastAudioBookId();
						if (bookId != null) {
							book = getReader().loadAudioBook(bookId);
						}
					}
				}
			}

			if (book == null) {
				return;
			}
			book.setLastAccessDate(new Date(System.currentTimeMillis()));
			getReader().saveLibrary();
		} catch (IOException e) {
			Toast.makeText(this, R.string.book_open_io_exception, Toast.LENGTH_LONG).show();
			Log.e(TAG, "IOException cannot load ebook " + book, e);
		} catch (EPubParseException e) {
			Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
			Log.e(TAG, "EPubParseException cannot load ebook " + book, e);
		}

		// the book could not be loaded
		if (book == null) {
			return;
		}

		// and open
		Intent intent = new Intent();
		// The reader is chosen by the loaded book's type; any type other than EBOOK and IMAGEBOOK
		// goes to the audiobook reader.
		if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
			intent.setClass(this, EBookReaderActivity.class);
		} else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
			intent.setClass(this, ImageEBookReaderActivity.class);
		} else {
			intent.setClass(this, EAudiobooksReaderActivity.class);
		}
		startActivity(intent);
	}
}

/*
 * Runs the settings screen: the account header, language, start screen, download and sound
 * toggles, hardware acceleration mode, audiobook folder, library location, linked shop accounts
 * and push notification toggles. onCreate applies the stored language, then handleActualSettings
 * wires each section and hides the parts that need a logged-in user. For logged-in users, onResume
 * reloads the linked-account list from the shop service and probes other installed branded reader
 * apps over bound services. onPause writes the notification toggles back into ReaderSettings and
 * unbinds any probe still waiting for a reply. Network and file work run in the inner AsyncTask
 * classes, whose onPostExecute switches the ViewFlippers between progress, content and error
 * children or restarts InitActivity.
 */
package sk.dordaro.android.eBookReader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBooksActivity.ShowAfterStart;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.eshopApi.DeactivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.EShopResponse;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService.ListSharingAccount;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService.ListSharingResponse;
import sk.dordaro.android.eBookReader.eshopApi.ReaderListNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.ReaderListNotificationService.ReaderListNotificationResponse;
import sk.dordaro.android.eBookReader.eshopApi.SplitUsersService;
import sk.dordaro.android.eBookReader.eshopApi.SplitUsersService.SplitUsersResponse;
import sk.dordaro.android.eBookReader.eshopApi.WookyNotification;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.DirectoryBrowserDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogLogoutListener;
import sk.dordaro.android.eBookReader.fragment.dialog.LogoutDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.WebViewDialog;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksTask;
import sk.dordaro.android.eBookReader.service.pushnotification.PushNotificationService;
import sk.dordaro.android.eBookReader.service.pushnotification.PushServerUtilities;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportImageBook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportReaderSettings;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceClientHandler;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager.Hw;
import sk.dordaro.android.eBookReader.view.LinkedAccountsListView;

import unnamed.TextHelper;

/**
 * Besides handling the logout dialog's credential callback, the activity assigns itself to an
 * IDialogListener field, so it also receives the plain positive and negative button callbacks,
 * which only log.
 */
public class SettingsActivity extends MainAbstractActivity implements IDialogLogoutListener {
	
	/**
	 * Set in onCreate before handleActualSettings runs; every section handler and the library-move
	 * task read reader settings and shared preferences through it.
	 */
	public ApplicationContext mAppContext  = null;
	/**
	 * True when the Reader singleton has a user id other than -1; it decides whether the
	 * notification, linked-account and lost-password sections are shown or hidden.
	 */
	public boolean bLoggedUser = false;
	
	public static final String TAG = TextHelper.appendSimpleName(SettingsActivity.class, TextHelper.startBuilder("WookySuperReader"));
	/**
	 * Safety margin added to the library size before a move: 5 * 1024 * 1024 = 5,242,880 bytes
	 * must stay free on the target storage.
	 */
	public static final long TRESHHOLD_SIZE	= 5 * 1024 * 1024;
	
	/**
	 * Directory browser for the custom audiobook folder; an earlier instance is dismissed before a
	 * new one replaces it.
	 */
	public DirectoryBrowserDialog fileDialog;
	/**
	 * languageSpinner is assigned in handleActualUser.
	 */
	public Spinner languageSpinner, mAudiobooksTargetDirSpinner; 
	
	/**
	 * HTML text most recently loaded for the about or conditions dialog; each button click reloads
	 * it.
	 */
	public String mFinalHtml;
	/**
	 * Either the saved language code ("cs" or "sk") or, when none is saved, the locale's country
	 * code such as "SK", so readers compare it case-insensitively with startsWith("sk").
	 */
	public String mFinalLang;
	
	/**
	 * Attached to the language-change info dialog, including after the activity is recreated; a
	 * positive answer restarts the whole app so the new locale is applied everywhere.
	 */
	public IDialogListener iRestartAppListener = new IDialogListener() {
		
		@Override
		public void onPositiveButtonClicked(DialogType dialog, IAbstractDialog fragment) {
			restartApp();
			fragment.dismiss();
		}
		
		@Override
		public void onNegativeButtonClicked(DialogType dialog, IAbstractDialog fragment) {
			//do nothing
		}
	};
	
	/**
	 * Starts as this activity and is switched to iRestartAppListener once the language dialog is
	 * shown.
	 */
	public IDialogListener iActualDialogListener = this;
	
	public boolean afterFirstLangSelection = false;
	/**
	 * Spinner position of the language last applied. The spinner's first onItemSelected call
	 * repeats the initial position, so the dialog only appears when the user picks a different
	 * entry.
	 */
	public int selectionFlag = 0;
	/**
	 * Backing list for LinkedAccountsAdapter, rebuilt by ListMergedAccounts; each map holds "type"
	 * "0", "eshopId", "eshopName", "nickName" and, on the first row only, a "separator" heading.
	 */
	public List<Map<String, String>> mergedAccounts = new ArrayList<Map<String, String>>();
	/**
	 * Rows for other installed branded apps that report a logged-in account, filled by
	 * detectInstalledApps; addNewLinkedAccount only opens the manage screen when this list is
	 * non-empty.
	 */
	public List<Map<String, String>> installedAccounts = new ArrayList<Map<String, String>>();
	
	public LinkedAccountsAdapter linkedAccountsAdapter = null;
	/**
	 * Child 0 is shown while loading, child 1 holds the list and child 2 is shown after a failed
	 * load.
	 */
	public ViewFlipper accountListFlipper = null;
	/**
	 * Child 0 is shown while loading, child 1 holds the toggle rows, child 2 is shown when there
	 * are none and child 3 is shown when push messaging is not supported.
	 */
	public ViewFlipper notificationFlipper = null;
	/**
	 * Number of branded apps found installed in the current detection run; detection is complete
	 * when responseCount reaches it.
	 */
	public int installedAppCount = 0;
	/**
	 * Replies counted in the current detection run; stale replies from earlier runs are not
	 * counted.
	 */
	public int responseCount = 0;
	/**
	 * True once every installed branded app has answered, or right away when none is installed.
	 */
	public boolean appsDetected = false;
	/**
	 * Incremented by each detectInstalledApps call; callbacks compare their captured value with
	 * it, so replies from an earlier run are ignored.
	 */
	private int detectionPass = 0;
	/**
	 * The connection map of the latest detection run; replies remove their entry, and onPause
	 * unbinds whatever is left.
	 */
	private HashMap<String, ServiceConnection> activeConnections;
	/**
	 * Result of the push-capability check in onCreate; when false, the notification section shows
	 * only its "not supported" child.
	 */
	public boolean gcmSupported = false;
	
	/**
	 * Notification toggles loaded from the server or from saved settings; null until loaded. Taps
	 * change entries in place, and onPause stores the list.
	 */
	public ArrayList<WookyNotification> notifications = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.n_settings);

		//registration check
		try {
			// GCMRegistrar.checkDevice throws UnsupportedOperationException on devices that cannot
			// use GCM; reaching the next line means push is available.
			GCMRegistrar.checkDevice(getApplicationContext());
			gcmSupported = true;
		}
		catch (UnsupportedOperationException e) {
			gcmSupported = false;
		}
		
		mAppContext = (ApplicationContext) getApplicationContext();

        // Overrides the JVM default locale and the resource configuration with the saved language,
        // so string lookups made afterwards in this process return that language.
        if (mAppContext.getReaderInstance().getSettings().getLanguage() != null) {
			Log.i(TAG, TextHelper.startBuilder("Setting locale ").append(mAppContext.getReaderInstance().getSettings().getLanguage()).toString());
			
			Configuration configuration = getBaseContext().getResources().getConfiguration();
	        Locale sys_loc = new Locale(mAppContext.getReaderInstance().getSettings().getLanguage());
	        Locale.setDefault(sys_loc);
	        configuration.locale = sys_loc;
	        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
		// -1 is the user id of a reader with nobody logged in.
		if(Reader.getInstance().getUserId()!=-1){
			bLoggedUser = true;
		}
		
		accountListFlipper = (ViewFlipper) SettingsActivity.this.findViewById(R.id.ViewFlipper_linked_list_account_progresslistflipper);
		notificationFlipper = (ViewFlipper) SettingsActivity.this.findViewById(R.id.ViewFlipper_notifications_progressflipper);
		// Without a user there is nothing to configure for notifications, so the section is hidden
		// and the lost-password row opens the password-recovery link in a browser.
		if(bLoggedUser == false){
			notificationFlipper.setVisibility(View.GONE);
			findViewById(R.id.LinearLayout_notification_header).setVisibility(View.GONE);
			((Button) findViewById(R.id.Button_setting_lost_pass)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setData(Uri.parse(SettingsActivity.this.getResources().getString(R.string.link_lost_password)));
		        	startActivity(i);
				}
			});
			
		}
		else{
			findViewById(R.id.Layout_settings_lostpass).setVisibility(View.GONE);
		}
		initializeBackButton();
		// Must run after bLoggedUser and both flippers are set, because the section handlers read
		// them.
		handleActualSettings();
		
		
		// A fresh start always fetches the notification list from the server; a recreated activity
		// first reuses the copy stored in ReaderSettings.
		if (savedInstanceState == null) {
			try{if(Reader.getInstance().getUserId()!=-1){
				updateNotificationSettings();
			}}
			catch (UnsupportedOperationException e) {
				
			}
		}
		else {
			// A dialog fragment restored by the fragment manager has lost its listener object, so
			// the matching listener is attached again by dialog type.
			DialogFragment dlgFrag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
			if (dlgFrag != null) {
				if (dlgFrag instanceof LogoutDialog) {
					((LogoutDialog)dlgFrag).setOnDialogListener(this);
				}
				else if (dlgFrag instanceof CommonDialog) {
					((CommonDialog)dlgFrag).setOnDialogListener(iRestartAppListener);
				}
			}
		
			try{if(Reader.getInstance().getUserId()!=-1){
				notifications = Reader.getInstance().getSettings().getNotification_settings();
				
				// Only an empty or missing stored list triggers a new server request; otherwise
				// the rows are rebuilt from the stored copy.
				if (notifications == null || notifications.size() == 0) {
					updateNotificationSettings();
				}
				else {
					fillNotificationSettings();
				}
			}
			}
			catch (UnsupportedOperationException e) {
				
			}
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so accounts linked or removed in
		// SharedAccountsManageActivity and newly installed branded apps appear without a restart.
		try{if(Reader.getInstance().getUserId()!=-1){ 
		updateMergedAccountList(); 
		detectInstalledApps();
		}
		}
		catch (UnsupportedOperationException e) {
			
		}
	}
	
	
	@Override
	public void onPause() {
		ReaderSettings settings = null;
		try{
			settings = Reader.getInstance().getSettings();
			// Marks the stored list as unsynced and replaces it with the in-memory toggles, which
			// may be null if they were never loaded; saving errors are only logged.
			settings.setNotifications_synced(false);
			settings.setNotification_settings(notifications);
		try {
			settings.saveState();
		} catch (Exception e) {
			Log.d(TAG,"Error saving settings", e);
		}
		}
		catch (UnsupportedOperationException e) {
			
		}
		// Unbinds the probes that have not yet replied. Clearing the map, which the probe
		// callbacks also use, makes a late reply find no connection, so nothing is unbound twice.
		if (activeConnections != null) {
			for (ServiceConnection connection : activeConnections.values()) {
				unbindService(connection);
			}
			activeConnections.clear();
		}
		
		super.onPause();
	}
	
	
	/**
	 * With push support, ListNotifications shows the progress child and later calls
	 * fillNotificationSettings; without it, the "not supported" child is shown at once.
	 */
	public void updateNotificationSettings() {
		if (gcmSupported == true) {
			new ListNotifications().execute();
		}
		else {
			notificationFlipper.setDisplayedChild(3);
		}

	}
	
	/**
	 * Rebuilds one toggle row per entry in notifications, then shows the list child, or the empty
	 * child when the list is null or empty.
	 */
	public void fillNotificationSettings() {
		if (gcmSupported == false) {
			notificationFlipper.setDisplayedChild(3);
		}
		if (notifications != null && !notifications.isEmpty()) {
			//fill list
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout stackHolder = (LinearLayout) SettingsActivity.this.findViewById(R.id.LinearLayout_notifications_list);
			// Earlier rows are removed, so calling this again after a reload does not duplicate
			// them.
			stackHolder.removeAllViews();
			//populate items
			for (WookyNotification item : notifications) {
				// The click handler finds its entry by type rather than by object reference, and
				// sets status "1" when the toggle is checked or "0" when it is not; a status of
				// "1" shows as checked. Changes stay in memory until onPause stores them.
				final int notificationType = item.getType();
				final boolean isActive = ("1".equals(item.getStatus())) ? true : false;
				//init row view
				View v = inflater.inflate(R.layout.n_notifications_listitem, stackHolder, false);
				//init view items
				TextView statusText = (TextView) v.findViewById(R.id.ToggleButton_notification_item_text);
				statusText.setText(item.getName());
				ToggleButton btnToggle = (ToggleButton) v.findViewById(R.id.ToggleButton_notification_item_toggle);
				btnToggle.setChecked("1".equals(item.getStatus())?  true : false);
				btnToggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the first entry with a matching type is updated, so entries sharing
						// a type share one toggle's effect.
						for (WookyNotification itemn : notifications) {
							if (itemn.getType().intValue() == notificationType) {
								itemn.setStatus(((ToggleButton) v).isChecked() ? "1" : "0");
								break;
							}
						}
					}
				});
				
				stackHolder.addView(v);
			}
			notificationFlipper.setDisplayedChild(1);
		}
		else {
			notificationFlipper.setDisplayedChild(2);
		}

	}
	/**
	 * Search and settings-menu hooks of the base activity; this screen has neither, so both do
	 * nothing.
	 */
	@Override
	public void searchAreaTextChanged(String searchText) {
		
	}

	@Override
	public void closeSettingsMenu() {
		
	}

	/**
	 * Both the back button and the navigation icon just finish the activity, returning to whatever
	 * screen started it.
	 */
	private void initializeBackButton() {
		findViewById(R.id.Button_navigation_settings_backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});
		
		findViewById(R.id.ImageView_navigation_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});
	}
	
	/**
	 * handleActualUser runs first because it sets up languageSpinner and the account header; the
	 * other handlers are independent of each other.
	 */
	private void handleActualSettings() {
		handleActualUser();
		initializeInformationButtons();
		handleShowAfterStart();
		handleCommon();
		handleAdvanced();
		handleLinkedAccounts();
	}

	private void handleActualUser() {
		Button btnLogin = (Button) findViewById(R.id.Button_settings_login);
		if (bLoggedUser) {
			//logged user			
			String userName = Reader.getInstance().getNickName();
			String eshopName = null;
			// With no selected shop the lookup throws NullPointerException, which is swallowed,
			// and the shop line shows empty text.
			try{eshopName = 
			Reader.getInstance().getSelectedEshop().getEshopName();
			} catch(NullPointerException e){}
			
			findViewById(R.id.TextView_settings_userNotLogin).setVisibility(View.GONE);
			findViewById(R.id.LinearLayout_settings_userLogin).setVisibility(View.VISIBLE);
			
			//set username
			TextView tvUserName = (TextView) findViewById(R.id.TextView_settings_userName);
			tvUserName.setText(userName);
			
			//set eshop name
			TextView tvUserESHop = (TextView) findViewById(R.id.TextView_settings_userEShop);
			tvUserESHop.setText(eshopName);
			
			//login button stuff
			btnLogin.setText(getResources().getString(R.string.sett_button_logout));
			// A logged-in user gets a logout button that opens LogoutDialog; a confirmed logout
			// deactivates the device through DeactivateAccount.
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					triggerLogoutDialog(SettingsActivity.this);
				}
			});
		} else {
			//not logged user
			btnLogin.setText(getResources().getString(R.string.sett_button_login));
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent loginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
					SettingsActivity.this.startActivity(loginIntent);
				}
			});
		}

		languageSpinner = (Spinner)findViewById(R.id.Spinner_sett_language);
		
		// Index 0 maps to language code "cs" and index 1 to "sk" in saveSelectedLanguage, so this
		// order must match that switch.
		String[] items = new String[2];
		items[0] = getResources().getString(R.string.language_cs);
		items[1] = getResources().getString(R.string.language_sk);
		
		// A saved "sk" selects 1 and any other saved code selects 0. With nothing saved, a locale
		// whose country is "SK" gives "sk" in lower case and selects 1; any other country keeps 0.
		int sPos = 0;
        if(mAppContext.getReaderInstance().getSettings().getLanguage() != null){
        	if(mAppContext.getReaderInstance().getSettings().getLanguage().equals("sk")){
        		sPos = 1;
        	}
        	else{
        		sPos = 0;
        	}
        }
        else{
        	if(getBaseContext().getResources().getConfiguration().locale.getCountry().toLowerCase().startsWith("sk") == true){
        		sPos = 1;
        	}
        }
        
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.n_login_spinner_item , items);  
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        languageSpinner.setAdapter(languageAdapter);  
        // Set before setSelection, so the spinner's initial callback sees the same position and
        // shows no restart dialog.
        selectionFlag = sPos;
        languageSpinner.setSelection(sPos);
        languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The choice is saved on every callback, including the initial one. For example,
				// with "sk" saved, position 1 just rewrites "sk"; picking 0 saves "cs", shows the
				// restart dialog and sets selectionFlag to 0.
				saveLanguageSelection(SettingsActivity.this, position);
				if (selectionFlag != position) {
					showLanguageChangeInfo(SettingsActivity.this);
					selectionFlag = position;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
        });
	}

	private void handleAdvanced() {
		RadioButton rbHwNo = (RadioButton) findViewById(R.id.RadioButton_settings_hw_no);
		RadioButton rbHwSW = (RadioButton) findViewById(R.id.RadioButton_settings_hw_sw);
		RadioButton rbHwHW = (RadioButton) findViewById(R.id.RadioButton_settings_hw_hw);
		
		Hw acc = SharedPreferencesManager.getHwAcceleration(getApplicationContext());
		// The default branch covers NONE and any other value, so exactly one radio button starts
		// checked.
		switch (acc) {
			default:
				rbHwNo.setChecked(true);
				break;
	
			case SW:
				rbHwSW.setChecked(true);
				break;
				
			case HW:
				rbHwHW.setChecked(true);
				break;	
		}
		
		// Each listener writes only when its button becomes checked; the sibling that gets
		// unchecked also fires with false, and that call must not overwrite the new mode.
		rbHwNo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferencesManager.setHwAcceleration(getApplicationContext(), SharedPreferencesManager.Hw.NONE);
				}
			}
		});
		
		rbHwSW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferencesManager.setHwAcceleration(getApplicationContext(), SharedPreferencesManager.Hw.SW);
				}
			}
		});
		
		rbHwHW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferencesManager.setHwAcceleration(getApplicationContext(), SharedPreferencesManager.Hw.HW);
				}
			}
		});
	}

	private void handleCommon() {
		final ToggleButton showTypesToggle = (ToggleButton) findViewById(R.id.ToggleButton_settings_showTypes);
		final ToggleButton autoDownload = (ToggleButton) findViewById(R.id.ToggleButton_settings_autoDownloadContent);
		final ToggleButton downloadWifiOnly = (ToggleButton) findViewById(R.id.ToggleButton_settings_downloadWifiOnly);
		final ToggleButton soundPageTurn = (ToggleButton) findViewById(R.id.ToggleButton_settings_sound_pageturn);
		final Spinner audiobooksDirSpinner = (Spinner) findViewById(R.id.ToggleButton_settings_audiobooksTargetDirectory);
		final ToggleButton volumePaging = (ToggleButton) findViewById(R.id.ToggleButton_settings_volume_paging);
		final ToggleButton navigationBar = (ToggleButton) findViewById(R.id.ToggleButton_settings_navigation_bar_hide);

		// When a custom folder is saved, it is put in front of the resource array. length keeps
		// the base array size, so the listener can tell whether index 0 is that custom entry.
		String selectedCustomDir = SharedPreferencesManager.getAudiobooksStorageTargetDir(this);
		CharSequence[] dirItems; 
		final int length;
		
		if (selectedCustomDir != null) {
			String[] defaultItems = getResources().getStringArray(R.array.audiobooks_target_dir_spinner);
			length = defaultItems.length;
			dirItems = new CharSequence[defaultItems.length + 1];
			dirItems[0] = selectedCustomDir;
			for (int i=0; i<defaultItems.length; i++) {
				dirItems[i+1] = defaultItems[i];
			}
		} else {
			dirItems = getResources().getStringArray(R.array.audiobooks_target_dir_spinner);
			length = dirItems.length;
		}
        ArrayAdapter<CharSequence> dirAdapter = new ArrayAdapter<CharSequence>(this, R.layout.n_simple_spinner_item , dirItems);  
        dirAdapter.setDropDownViewResource(R.layout.n_simple_spinner_dropdown_item); 
        audiobooksDirSpinner.setAdapter(dirAdapter);  
        
        // Consumes every touch so the dropdown cannot open by itself; it opens through
        // performClick on finger-up only when storage access is granted, after the current
        // position is saved for a cancelled folder choice.
        audiobooksDirSpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (hasStoragePermission(SettingsActivity.this)) {
						previousTargetPosition = audiobooksDirSpinner.getSelectedItemPosition();
						v.performClick();
					}
				}
				return true;
			}
        });
        
        audiobooksDirSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Log.d(TAG, "TEST on item selected " + position);
				@SuppressWarnings("unchecked")
				final ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) audiobooksDirSpinner.getAdapter();
				// Example with a base array of 2 items and a saved folder: the items are [folder,
				// item0, item1]. Position 0 returns early and keeps the folder, position 1 becomes
				// 0 and position 2 becomes 1.
				if (length != adapter.getCount()) {
					if (position == 0) {
						return;
					}
					position--;
				}
				switch (position) {
					// Choosing the app default clears the saved folder and, when a custom entry is
					// present, rebuilds the adapter without it.
					case 0: //app default dir
						SharedPreferencesManager.setAudiobooksStorageTargetDir(SettingsActivity.this, null);
						if (length != adapter.getCount()) {
							removeSpinnerFirstItem(SettingsActivity.this, audiobooksDirSpinner, adapter);
						}
						break;
					// Any base position above 0 opens the directory browser; the chosen path is
					// saved and put in front of the list, and a cancel restores
					// previousTargetPosition.
					default: //my directory
						if (fileDialog != null) {
							Log.d(TAG, "TEST fileDialog already created???");
							fileDialog.dismissDialog();
						}
						File dirName = new File(Environment.getExternalStorageDirectory() + "//DIR//");
						fileDialog = new DirectoryBrowserDialog(dirName, true);
						fileDialog.addDirectoryListener(new DirectoryBrowserDialog.DirectorySelectedListener() {
							@Override
							public void directorySelected(File directory) {
								Log.d(getClass().getName(), TextHelper.startBuilder("selected directory ").append(directory.getPath()).toString());
								SharedPreferencesManager.setAudiobooksStorageTargetDir(SettingsActivity.this, directory.getPath());
								addSpinnerFirstItem(SettingsActivity.this, audiobooksDirSpinner, adapter, 
										directory.getPath(), length);
							}
							@Override
							public void nothingSelected() {
								Log.d(getClass().getName(), "nothing selected");
								audiobooksDirSpinner.setSelection(previousTargetPosition);
							}
						});
						fileDialog.showDialog(SettingsActivity.this);
						break;
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        });
		
		
		// States are set before the listeners are attached, so loading the saved values does not
		// write them back.
		showTypesToggle.setChecked(SharedPreferencesManager.showHelpTips(this));
		autoDownload.setChecked(SharedPreferencesManager.autoDownloadContent(this));
		soundPageTurn.setChecked(SharedPreferencesManager.soundPageTurn(this));
		volumePaging.setChecked(SharedPreferencesManager.volumePaging(this));
		navigationBar.setChecked(SharedPreferencesManager.navigationBarHide(this));
		downloadWifiOnly.setChecked(SharedPreferencesManager.downloadWifiOnly(this));
		
		showTypesToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveShowHelpTips(SettingsActivity.this, isChecked);
			}
		});
		
		autoDownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveAutoDownloadContent(SettingsActivity.this, isChecked);
				// Turning on auto-download also checks Wi-Fi-only; if that changes its state, its
				// own listener saves that setting as well.
				if (isChecked == true) {
					downloadWifiOnly.setChecked(true);
				}
			}
		});
		
		downloadWifiOnly.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveDownloadWifiOnly(SettingsActivity.this, isChecked);
			}
		});
		
		soundPageTurn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveSoundPageTurn(SettingsActivity.this, isChecked);
			}
		});
		
		volumePaging.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveVolumePaging(SettingsActivity.this, isChecked);
			}
		});
		
		navigationBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesManager.saveNavigationBarHide(SettingsActivity.this, isChecked);
			}
		});
	}
	
	/**
	 * Spinner position before the dropdown was opened, used to undo a cancelled folder choice.
	 */
	public int previousTargetPosition = 0;
	
	/**
	 * From Android M on, both storage read and write permissions must be granted. If either is
	 * missing, no runtime request is made; a dialog offers the app-details settings page and false
	 * is returned.
	 */
	@SuppressLint("WrongConstant")
	private boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED) ||
				(PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(getString(R.string.notif_list_warning));
				builder.setMessage(getString(R.string.permission_storage));
				builder.setPositiveButton(getString(R.string.dialog_Button_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent appDetailIntent = new Intent();
						// This action string is the platform's application-details settings
						// screen, opened for this app's own package through the "package" URI.
						appDetailIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						appDetailIntent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(appDetailIntent);
					}
				}).setNegativeButton(R.string.dialog_Button_cancel, null);
				builder.create().show();
				return false;
			}
		}
		return true; //permissions granted, or not requested at runtime before Android M
	}

	/**
	 * For a logged-in user the list view is bound to mergedAccounts, which stays empty until
	 * ListMergedAccounts fills it from onResume; otherwise the whole linked-account section is
	 * hidden.
	 */
	private void handleLinkedAccounts() {
		if(bLoggedUser == true){
		final LinkedAccountsListView accountList = (LinkedAccountsListView) findViewById(R.id.ListView_settings_accounts);
		linkedAccountsAdapter = new LinkedAccountsAdapter(this);
		accountList.setAdapter(linkedAccountsAdapter);
		findViewById(R.id.Button_settings_addAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addLinkedAccount(SettingsActivity.this);
			}
		});
		}
		else {
			findViewById(R.id.LinearLayuot_linked_user_header).setVisibility(View.GONE);
			findViewById(R.id.ViewFlipper_linked_list_account_progresslistflipper).setVisibility(View.GONE);
			findViewById(R.id.Button_settings_addAccount).setVisibility(View.GONE);
		}
	}

	private void addNewLinkedAccount() {
		// The manage screen is only opened when detection has finished and found a logged-in
		// branded app; while detection is still running, the add fragment is shown instead.
		if (appsDetected && installedAccounts.size() > 0) {
			Intent myIntent = new Intent(SettingsActivity.this, SharedAccountsManageActivity.class);
			startActivity(myIntent);
		}
		else {
			FragmentManager fm = getSupportFragmentManager();
			SharedAccountsAddFragment iaf = new SharedAccountsAddFragment();
			iaf.show(fm, null);
		}
	}

	/**
	 * The three checkboxes act as one exclusive choice, and "none checked" means DEFAULT. Checking
	 * one saves it and unchecks the others; those unchecks call checkDefaultStart, which finds one
	 * box still checked and saves nothing. Unchecking the only checked box leaves all three off,
	 * so DEFAULT is saved.
	 */
	private void handleShowAfterStart() {
		final CheckBox cbShowAfterStartWook= (CheckBox) findViewById(R.id.CheckBox_settings_wookyLib);
		final CheckBox cbShowAfterStartOn= (CheckBox) findViewById(R.id.CheckBox_settings_cloudLib);
		final CheckBox cbShowAfterStartMy= (CheckBox) findViewById(R.id.CheckBox_settings_lastPosition);
		
		ShowAfterStart showAfterStart = SharedPreferencesManager.getShowAfterStart(this);
		switch (showAfterStart) {
			case WOOKY_LIBRARY:
				cbShowAfterStartOn.setChecked(false);
				cbShowAfterStartWook.setChecked(true);
				cbShowAfterStartMy.setChecked(false);
				break;
			case CLOUD_LIBRARY:
				cbShowAfterStartOn.setChecked(true);
				cbShowAfterStartWook.setChecked(false);
				cbShowAfterStartMy.setChecked(false);
				break;
			case LAST_READING_POSITION:
				cbShowAfterStartOn.setChecked(false);
				cbShowAfterStartWook.setChecked(false);
				cbShowAfterStartMy.setChecked(true);
				break;
			default:
				cbShowAfterStartOn.setChecked(false);
				cbShowAfterStartWook.setChecked(false);
				cbShowAfterStartMy.setChecked(false);
				break;
		}
		
		cbShowAfterStartWook.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					SharedPreferencesManager.saveShowAfterStart(ShowAfterStart.WOOKY_LIBRARY, SettingsActivity.this);
					cbShowAfterStartOn.setChecked(false);
					cbShowAfterStartWook.setChecked(true);
					cbShowAfterStartMy.setChecked(false);
				}
				else{
					checkDefaultStart(SettingsActivity.this);
				}
			}
		});
		
		cbShowAfterStartOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					SharedPreferencesManager.saveShowAfterStart(ShowAfterStart.CLOUD_LIBRARY, SettingsActivity.this);
					cbShowAfterStartOn.setChecked(true);
					cbShowAfterStartWook.setChecked(false);
					cbShowAfterStartMy.setChecked(false);
				}
				else{
					checkDefaultStart(SettingsActivity.this);
				}
			}
		});
		
		cbShowAfterStartMy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					SharedPreferencesManager.saveShowAfterStart(ShowAfterStart.LAST_READING_POSITION, SettingsActivity.this);
					cbShowAfterStartOn.setChecked(false);
					cbShowAfterStartWook.setChecked(false);
					cbShowAfterStartMy.setChecked(true);
				}
				else{
					checkDefaultStart(SettingsActivity.this);
				}
			}
		});
	}

	/**
	 * Reads the boxes' current states instead of the value passed to the listener, because it must
	 * see the combined state after all three updates.
	 */
	private void checkDefaultCheckedStart() {
		final CheckBox cbShowAfterStartWook= (CheckBox) findViewById(R.id.CheckBox_settings_wookyLib);
		final CheckBox cbShowAfterStartOn= (CheckBox) findViewById(R.id.CheckBox_settings_cloudLib);
		final CheckBox cbShowAfterStartMy= (CheckBox) findViewById(R.id.CheckBox_settings_lastPosition);
		if(cbShowAfterStartWook.isChecked() == false
				&& cbShowAfterStartOn.isChecked() == false
				&& cbShowAfterStartMy.isChecked() ==false){
			SharedPreferencesManager.saveShowAfterStart(ShowAfterStart.DEFAULT, this);
		}
	}
	
	/**
	 * The language and button handlers are fixed once here; changing the language in the spinner
	 * does not change mFinalLang until the screen is created again.
	 */
	private void initializeInformationButtons() {
		mFinalHtml = "";
		mFinalLang = mAppContext.getReaderInstance().getSettings().getLanguage();
		if(mFinalLang==null){
			mFinalLang = getResources().getConfiguration().locale.getCountry();
		}
		findViewById(R.id.Button_settings_aboutWooky).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(mFinalLang.toLowerCase().startsWith("sk") == true){
						// Loads the Slovak or default raw HTML as UTF-8, then MessageFormat puts
						// the installed versionName into its {0} placeholder.
						mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.about_wooky_sk),"UTF-8"));
					}
					else{
						mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.about_wooky),"UTF-8"));
					}
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					mFinalHtml = MessageFormat.format(mFinalHtml, pInfo.versionName);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException", e);
					// This fallback reads with the platform default charset and skips the version
					// substitution; a missing package info likewise leaves the text unformatted
					// but still shows it.
					mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.about_wooky)));
				}
				catch (PackageManager.NameNotFoundException e) {

					e.printStackTrace();
				}
				
				openWebViewDialog(SettingsActivity.this, mFinalHtml, "", getResources().getString(R.string.sett_text_cell9_aboutWooky));
			}
		});
		
		findViewById(R.id.Button_settings_useConditions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(mFinalLang.toLowerCase().startsWith("sk") == true){
						mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.info_conditions_sk), "UTF-8"));
					}else{
						mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.info_conditions), "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException", e);
					mFinalHtml = FileUtil.readText(new InputStreamReader(SettingsActivity.this.getResources().openRawResource(R.raw.info_conditions)));
				}
				
				openWebViewDialog(SettingsActivity.this, mFinalHtml, "", getResources().getString(R.string.sett_text_cell9_useConditions));
			}
		});
		
		findViewById(R.id.Button_settings_support).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Get MailStrings
            	String eMail = getResources().getString(R.string.eMailSupport_address);
            	String eSubject = getResources().getString(R.string.eMailSupport_subject);
            	String eText = getResources().getString(R.string.eMailSupport_message);
            	String eHeading = getResources().getString(R.string.eMailSupport_heading);
            	
            	try {
	            	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            	emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{eMail});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, eSubject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, eText);
					// The second setType replaces "text/plain", so the intent goes out with type
					// message/rfc822; without a matching app the failure is only logged.
					emailIntent.setType("message/rfc822");
					startActivity(emailIntent);
            	} catch (ActivityNotFoundException e) {
            		Log.e(TAG, "Failed to initialize send intent", e);
				}
			}
		});
		
		//Library location
		SharedPreferences prefs = mAppContext.getSharedPreferences(getApplicationContext()
				.getPackageName() + ".BookList", Context.MODE_PRIVATE);
		// The library folder path is kept in the "<package>.BookList" preferences file, which
		// ChangeLibraryLocation and DeactivateAccount also write.
		String libraryLocation = prefs.getString("libraryLocation", "");
		
		File location = new File(libraryLocation);
	    StatFs estats = new StatFs(location.getAbsolutePath());
	    // The cast makes the multiplication use long arithmetic, so large cards do not overflow
	    // int. Example: 1000 free blocks of 4096 bytes give 4,096,000 bytes, 3.90625 after
	    // dividing by 1,048,576, shown as "3.91 MB".
	    double freeSpace = ((long) estats.getFreeBlocks()) * estats.getBlockSize();
	    freeSpace /= (1024 * 1024);
	    String space = MessageFormat.format("{0, number, 0.00} MB", freeSpace);
	    TextView freeSpaceText = (TextView) findViewById(R.id.TextView_sett_freeSpace);
	    freeSpaceText.setText(space);
	    // a tap on the library's free space moves the library between phone storage and SD card
	    freeSpaceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// activity must be set before execute, because onPreExecute already reads
				// preferences through it.
				ChangeLibraryLocation change = new ChangeLibraryLocation();
				change.activity = SettingsActivity.this;
				change.execute();
			}
		});
	}

	/**
	 * Stops the audiobook service and removes notifications, starts InitActivity in a new task
	 * with the top cleared, then ends the process with System.exit(0), so the next start loads the
	 * new locale from the beginning.
	 */
	@SuppressLint("NewApi")
	private void restartApp() {
		Intent stopAudiobooks = new Intent(this, AudiobooksService.class);
		stopAudiobooks.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE));
		startService(stopAudiobooks);
		
		NotifUtil.removeAll(this);
		android.content.Intent i = new android.content.Intent(this, InitActivity.class);
		i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
		System.exit(0);
	}

	/**
	 * Only positions 0 and 1 set a language; any other position leaves it unchanged, but both the
	 * settings and the reader state are saved anyway. Save failures are only logged.
	 */
	private void saveSelectedLanguage(int position) {
		Log.i("settings", "setLanguage saveSelectedLanguage ");
		switch (position) {
		case 0:
			mAppContext.getReaderInstance().getSettings().setLanguage("cs");
			break;
		case 1:
			mAppContext.getReaderInstance().getSettings().setLanguage("sk");
			break;
		}
		try {
			mAppContext.getReaderInstance().getSettings().saveState();
			mAppContext.getReaderInstance().saveState();
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The info dialog cannot be cancelled, so it stays until its single button is pressed;
	 * iRestartAppListener handles that button and is also recorded in iActualDialogListener.
	 */
	private void showChangeLangInfoDialog() {
		String heading = getResources().getString(R.string.dialog_changeLanguage_TextView_heading);
		String message = getResources().getString(R.string.language_change_message);
		String buttonText = getResources().getString(R.string.dialog_changeLanguage_Button_restart);
		
		DialogData data = new DialogData();
		data.setMessageText(message);
		data.setHeadingText(heading);
		data.setNeutralButtonText(buttonText);
		
		DialogFragment cd = CommonDialog.newInstance(CommonDialog.CommonType.INFO);
		cd.setCancelable(false);
		super.showDialog(cd, data, iRestartAppListener);
		iActualDialogListener = iRestartAppListener;
	}
	
	private void showLogoutDialog() {
		// This activity is passed as the listener, so confirmed credentials arrive in
		// onUserConfirmData.
		super.showDialog(LogoutDialog.newInstance(false), this);
	}

	@Override
	public void onUserConfirmData(String username, String password) {
		// Deactivation
		new DeactivateAccount(SettingsActivity.this).execute(username, password); 
	}

	private void showWebViewDialog(String data, String baseUrl, String title) {
		WebViewDialog dlg = (WebViewDialog) WebViewDialog.newInstance(data, baseUrl, title);
		super.showDialog(dlg);
	}
	
	@Override
	public void onPositiveButtonClicked(DialogType dialog, IAbstractDialog fragment) {
		Log.d(TAG, "onPositiveButtonClicked()");
		
	}

	@Override
	public void onNegativeButtonClicked(DialogType dialog, IAbstractDialog fragment) {
		Log.d(TAG, "onNegativeButtonClicked()");
	}

	/**
	 * Each of these static helpers forwards to the matching private instance method of the
	 * activity passed in; the anonymous listeners and inner tasks call the helpers.
	 */
	public static void saveLanguageSelection(SettingsActivity activity, int pos){
		activity.saveSelectedLanguage(pos);
	}
	
	public static void showLanguageChangeInfo(SettingsActivity activity) {
		activity.showChangeLangInfoDialog();
	}
	
	public static void addLinkedAccount(SettingsActivity activity) {
		activity.addNewLinkedAccount();
	}
	
	public static boolean hasStoragePermission(SettingsActivity activity) {
		return activity.checkStoragePermission();
	}
	
	public static void checkDefaultStart(SettingsActivity activity) {
		activity.checkDefaultCheckedStart();
	}
	
	public static void triggerLogoutDialog(SettingsActivity activity) {
		activity.showLogoutDialog();
	}
	
	public static void openWebViewDialog(SettingsActivity activity, String data, String baseUrl, String title) {
		activity.showWebViewDialog(data, baseUrl, title);
	}
	
	public static void copyDirectory(SettingsActivity activity, File srcDir, File destDir) {
		activity.copyDir(srcDir, destDir);
	}
	
	public static void removeSpinnerFirstItem(SettingsActivity activity, Spinner spinnerAudiobooks, ArrayAdapter<CharSequence> adapter) {
		activity.spinnerRemoveFirstItem(spinnerAudiobooks, adapter);
	}

	/**
	 * Chunk size of each read-write step when a file is moved.
	 */
	private static final int BUFF_SIZE = 512;
	/**
	 * Moves a tree rather than copying it: every copied file and emptied folder is deleted from
	 * the source. The phone or SD root's children go straight into destDir without a folder of the
	 * root's name. Example: phoneDir holding books/a.epub and .library gives destDir/books/a.epub,
	 * removes phoneDir/books and leaves .library in place.
	 */
	private void copyDir(File srcDir, File destDir) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		if (srcDir == null) return;
		if (srcDir.isDirectory() == true) {
			if (srcDir.getAbsolutePath() == null) return;
			// An unreadable directory lists as null; it is left in place.
			if (srcDir.listFiles() == null) return;
			if (srcDir.getAbsolutePath().equalsIgnoreCase(Reader.getPhoneDir(this).getAbsolutePath()) ||
					((Reader.getSdCardDir(this) != null) && srcDir.getAbsolutePath().equalsIgnoreCase(
							Reader.getSdCardDir(this).getAbsolutePath()))) {
				for (File file : srcDir.listFiles()) {
					copyDir(file, destDir);
				}
			}
			else {
				File tempDestDir = new File(destDir, srcDir.getName());
				tempDestDir.mkdirs();
				for (File file : srcDir.listFiles()) {
					copyDir(file, tempDestDir);
				}
				
				// File.delete fails on a folder that is not empty, so a folder that still holds a
				// skipped index file or a failed copy stays behind.
				srcDir.delete();
			}
		}
		else {
			// These index files are not moved; they remain at the old location.
			if (".reader".equalsIgnoreCase(srcDir.getName())) return;
			if (".groupsLibrary".equalsIgnoreCase(srcDir.getName())) return;
			if (".library".equalsIgnoreCase(srcDir.getName())) return;
			if (".imageBookLibrary".equalsIgnoreCase(srcDir.getName())) return;
			if (".audioBookLibrary".equalsIgnoreCase(srcDir.getName())) return;
			
			try {
	        	fis = new FileInputStream(srcDir);
	        	fos = new FileOutputStream(new File(destDir, srcDir.getName()));
	        	byte[] buffer = new byte[BUFF_SIZE];
	            // Reads up to 512 bytes at a time and writes exactly the count read, stopping when
	            // read returns -1 at end of file.
	            do {
	                int noOfBytes = fis.read(buffer);
	                if (noOfBytes == -1)
	                	break;
	                fos.write(buffer, 0, noOfBytes);
	            } while (true);
	            // The source file is removed only after the whole copy succeeded; after an
	            // exception it stays in place.
	            srcDir.delete();
	        } catch (FileNotFoundException e) {
	        	Log.w(TAG, e);
	        } catch (IOException e) {
	        	Log.w(TAG, e);
	        } finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.w(TAG, e);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.w(TAG, e);
					}
				}
	        }
		}
	}

	/**
	 * Binds to each installed known branded app over its upgrade service. When a service connects,
	 * it is asked for reader info; every reply unbinds that service, counts toward responseCount
	 * and, if that app is logged in, adds a row to installedAccounts. appsDetected becomes true
	 * when every bound app has replied.
	 */
	private void detectInstalledApps() {
		appsDetected = false;
		installedAccounts.clear();
		// A fresh map per run, captured by the callbacks, so a new run cannot mix up connections
		// with an older one; activeConnections lets onPause reach it.
		final HashMap<String, ServiceConnection> connections = new HashMap<String, ServiceConnection>();
		activeConnections = connections;
		// Example: two quick resumes start runs 1 and 2; a late reply from run 1 is still unbound
		// but returns before touching the counters or the list.
		final int pass = ++detectionPass;
		
		installedAppCount = 0;
		responseCount = 0;
		Messenger messenger = new Messenger(new UpgradeServiceClientHandler(new UpgradeServiceClientHandler.UpgradeServiceResponse() {
			@Override
			public void onReaderSettingsReceived(String packagename, ImportReaderSettings readerSettings) {
				//do nothing
			}

			@Override
			public void onReaderLibraryImageBooksReceived(String packagename, ArrayList<ImportImageBook> importedImageList) {
				//do nothing
			}

			@Override
			public void onReaderLibraryEBooksReceived(String packagename, ArrayList<ImportEbook> importedEbookList) {
				//do nothing
			}

			@Override
			public void serviceConnected(String packagename) {
				UpgradeServiceConnection connection = (UpgradeServiceConnection) connections.get(packagename);
				if (connection != null) {
					connection.getReaderInfo();
				}
			}

			@Override
			public void onReaderInfoReceived(String packagename, boolean isLoggedIn, String accountName, String deviceNickname, boolean isDeviceActivated) {
				// Removed before unbinding, so onPause cannot unbind the same connection a second
				// time.
				ServiceConnection connection = connections.remove(packagename);
				if (connection != null) {
					unbindService(connection);
				}
				if (pass != detectionPass) {
					return;
				}
				responseCount++;
				if (isLoggedIn) {
					Map<String, String> brandInfo = new HashMap<String, String>();
					// Only the first row gets the separator heading shown above the group.
					if (installedAccounts.size() == 0) {
						brandInfo.put("separator", getString(R.string.shared_account_mayautoadd));
					}
					brandInfo.put("type", "1");
					brandInfo.put("nickName", accountName);
					brandInfo.put("packageName", packagename);
					// KNOWN_PACKAGE_NAMES and APP_ICONS are parallel arrays; a package found at
					// index i gets icon i, and a package missing from the list gets no "drawable"
					// key.
					for (int i=0; i<ImportAccountFragment.KNOWN_PACKAGE_NAMES.length; i++) {
						if (ImportAccountFragment.KNOWN_PACKAGE_NAMES[i].equals(packagename)) {
							brandInfo.put("drawable", Integer.toString(ImportAccountFragment.APP_ICONS[i]));
							break;
						}
					}
					installedAccounts.add(brandInfo);
				}
				
				// Only replies are counted, so if an installed app never answers, appsDetected
				// stays false for this run.
				if (installedAppCount == responseCount) {
					appsDetected = true;
					Log.d(TAG, TextHelper.startBuilder("Detect installed brand apps finish: ").append(responseCount).append(" ").append(installedAccounts.size()).toString());
				}
			}
		}));
		
		installedAccounts.clear();
		for (String knownPackage : ImportAccountFragment.KNOWN_PACKAGE_NAMES) {
			//do not execute connect for nonexisting packages
			if (UpgradeServiceConnection.detectInstalled(this, knownPackage)) {
				installedAppCount++;
				ServiceConnection connection = UpgradeServiceConnection.connectToBrandedReader(this, knownPackage, messenger);
				connections.put(knownPackage, connection);
			}
		}
		// With nothing to wait for, detection is complete at once.
		if (installedAppCount == 0) {
			appsDetected = true;
			Log.d(TAG, "Detect installed brand apps finish: none detected");
		}
	}
	
	/**
	 * Builds a new item list with text first. When the adapter already holds length + 1 items, its
	 * old custom entry at index 0 is dropped. Example with length 2: [old, d0, d1] and [d0, d1]
	 * both become [text, d0, d1]. A new adapter is installed because an ArrayAdapter built from an
	 * array cannot insert or remove items.
	 */
	private  void spinnerAddItemOnFirstPosition(Spinner sp, ArrayAdapter<CharSequence> adapter, String text, int length) {
		List<CharSequence> list = new ArrayList<CharSequence>();
		list.add(text);
		for (int i=0; i<adapter.getCount(); i++) {
			//skip a previously added custom item at position 0
			if (adapter.getCount() == length || i != 0) {
				list.add(adapter.getItem(i));
			}
		}
	    ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(this,
	    		R.layout.n_simple_spinner_item, list);
	    dataAdapter.setDropDownViewResource(R.layout.n_simple_spinner_dropdown_item);
	    sp.setAdapter(dataAdapter);
	}
	
	/**
	 * Drops index 0; callers use it only when the custom entry is present, so [custom, d0, d1]
	 * becomes [d0, d1].
	 */
	private  void spinnerRemoveFirstItem(Spinner sp, ArrayAdapter<CharSequence> adapter) {
		List<CharSequence> list = new ArrayList<CharSequence>();
		for (int i=1; i<adapter.getCount(); i++) { //skip first custom item
			list.add(adapter.getItem(i));
		}
	    ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(this,
	    		R.layout.n_simple_spinner_item, list);
	    dataAdapter.setDropDownViewResource(R.layout.n_simple_spinner_dropdown_item);
	    sp.setAdapter(dataAdapter);
	}
	
	public static void addSpinnerFirstItem(SettingsActivity activity, Spinner sp, ArrayAdapter<CharSequence> adapter, String text, int length) {
		activity.spinnerAddItemOnFirstPosition(sp, adapter, text, length);
	}
	

	//	LINKED ACCOUNTS STUFF
	public class LinkedAccountsAdapter extends BaseAdapter {
		/**
		 * Inflater taken from the context passed to the constructor, used for each new row.
		 */
		public LayoutInflater mInflater;
		/**
		 * Map of the row currently being bound, overwritten on every getView call.
		 */
		public Map<String, String> tmpMap = null;
		
		public LinkedAccountsAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Reads mergedAccounts live, so the adapter reflects whatever ListMergedAccounts last
			// put into the shared list.
			if (mergedAccounts == null) return 0;
			return mergedAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			if (mergedAccounts == null) return null;
			return mergedAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * View holder kept in the row's tag, so a recycled row skips the findViewById lookups.
		 */
		public class AccountHolder {
			public TextView usernameView;
			public TextView eShopView;
			public Button removeButton;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountHolder holder;
			try {
				tmpMap = (Map<String, String>) getItem(position);
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
			// Inflates and caches the views only when no recycled row is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.n_linked_account_listitem, parent, false);
				
				holder = new AccountHolder();
				holder.usernameView = (TextView) convertView.findViewById(R.id.TextView_sett_linkedAccount_username);
				holder.eShopView = (TextView) convertView.findViewById(R.id.TextView_sett_linkedAccount_eShop);
				holder.removeButton = (Button) convertView.findViewById(R.id.Button_sett_linkedAccount_remove);
				
				convertView.setTag(holder);
			}
			else {
				holder = (AccountHolder) convertView.getTag();
			}
			
			final String nickname = tmpMap.get("nickName");
			final String eshopname = tmpMap.get("eshopName");
			// Every row built by ListMergedAccounts stores eshopId as a decimal string, which is
			// parsed back to int here.
			final int eshopid = Integer.valueOf(tmpMap.get("eshopId"));

			holder.usernameView.setText(nickname);
			holder.eShopView.setText(eshopname);
			// The listener is set again on every bind, so a recycled row removes the account it
			// now shows rather than the previous one.
			holder.removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//IDs to split
					new SplitAccount(eshopid, nickname).execute();
					NotifUtil.removeAll(mAppContext);
				}
			});
			return convertView;
		}
	}
	
	public void updateMergedAccountList() {
		// An AsyncTask instance runs only once, so each refresh needs a new task.
		new ListMergedAccounts().execute();
	}
	
	public class ListMergedAccounts extends AsyncTask<Void, Void, ListSharingService.ListSharingResponse> {
		public ListSharingService listService = null;
		
		/**
		 * The service is built on the UI thread with the user and device ids current at that
		 * moment.
		 */
		public ListMergedAccounts() {
			listService = new ListSharingService(getReader().getUserId(), getReader().getDeviceId());
		}
		
		public ListSharingService.ListSharingResponse fetchSharingAccounts() {
			try {
				listService.execute();
				return listService.getResponse();
			} catch (ConnectException ce) {
				ce.printStackTrace();
				ListSharingResponse response = new ListSharingResponse();
				response.setFaultMessage("ERR_LOCAL_CONNECTION");
				return response;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		public ListSharingResponse doInBackground(Void... params) {
			return fetchSharingAccounts();
		}

		@Override
		public void onPreExecute() {
			// Empties the shared list before the progress child is shown, so a stale list is not
			// kept while loading.
			mergedAccounts.clear();
			accountListFlipper.setVisibility(View.VISIBLE);
			accountListFlipper.setDisplayedChild(0);
		}
		
		@Override
		public void onPostExecute(ListSharingResponse result) {
			String errorText = null;
			// A null result or a fault ends on error child 2. For ERR_REFUSED the reader's last
			// ping is set to 1 January 1970, 10:00 (month 0 is January), and the fault message is
			// stored as the account status.
			if (result == null || result.isFault() == true) {
				if (result == null) {
					Log.e(TAG, "fatal error listSharingService response is null");
				} else {
					if ("ERR_REFUSED".equalsIgnoreCase(result.getFaultMessage())) {
						getReader().setLastPing((new GregorianCalendar(1970, 0, 1, 10, 00, 00)).getTime());
						getReader().setAccountStatus(result.getFaultMessage());
					}
					Log.e(TAG, TextHelper.startBuilder("faultCode:").append(result.getFaultCode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultString:").append(result.getFaultString()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultcode:").append(result.getFaultcode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultmsg:").append(result.getFaultMessage()).toString());
					Log.e(TAG, TextHelper.startBuilder("status:").append(result.getStatus()).toString());
				}
				
				if (result != null && result.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_MISSING_PARAM);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_DB_FAILURE);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_LOCAL_CONNECTION".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.login_connection_error);
				}
				else {
					errorText = SettingsActivity.this.getResources().getString(R.string.generic_service_failure);
				}
				accountListFlipper.setDisplayedChild(2);
			}
			else {
				// Each account becomes a row of type "0"; the first row also carries the "current
				// accounts" separator heading.
				mergedAccounts.clear();
				List<Map<String, String>> list = mergedAccounts;
				for (ListSharingAccount value : result.getSharingAccounts()) {
					Map<String, String> map = new HashMap<String, String>();
					if (mergedAccounts.size() == 0) {
						map.put("separator", getString(R.string.shared_account_current_accounts));
					}
					map.put("type", "0"); //normal
					map.put("eshopId", Integer.toString(value.getEshopId()));
					map.put("eshopName", value.getEshopName());
					map.put("nickName", value.getNickname());
					list.add(map);
				}
				
				if (linkedAccountsAdapter != null) {
					Log.d(TAG, TextHelper.startBuilder("List accounts complete - UpdateAdapter ").append(mergedAccounts.size()).toString());
					((LinkedAccountsListView) findViewById(R.id.ListView_settings_accounts)).handleAdapterItems();
				}
				// With no linked accounts the whole flipper is hidden; the next onPreExecute makes
				// it visible again.
				if (mergedAccounts != null && mergedAccounts.size() == 0) { //hide whole linked accounts if no account available
					accountListFlipper.setVisibility(View.GONE);
				}
				accountListFlipper.setDisplayedChild(1);
			}
		}
	}
	
	public class SplitAccount extends AsyncTask<Void, Void, SplitUsersService.SplitUsersResponse> {
		public SplitUsersService splitService;
		public ProgressDialog progressDialog;
		
		
		/**
		 * Captures the current user and device ids together with the account to unlink.
		 */
		public SplitAccount(int eshopId, String username) {
			splitService = new SplitUsersService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), eshopId, username);
		}

		/**
		 * Any exception from the request becomes null, which onPostExecute handles as a failed
		 * call with the generic message.
		 */
		public SplitUsersService.SplitUsersResponse executeSplit() {
			try {
				splitService.execute();
				return splitService.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		public SplitUsersResponse doInBackground(Void... params) {
			return executeSplit();
		}

		@Override
		public void onPostExecute(final SplitUsersResponse result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "Error dismissing dialog", e);
			}
			
			// Success needs a non-null result with no fault and status "0". For example, status
			// "0" refreshes the list, while status "1" or a fault goes to the error path.
			if (result == null || result.isFault() == true || result.getStatus() == null || result.getStatus().equals("0") == false) {
				if (result == null) {
					Log.e(TAG, "fatal error response is null");
				} else {
					Log.e(TAG, TextHelper.startBuilder("faultCode:").append(result.getFaultCode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultString:").append(result.getFaultString()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultcode:").append(result.getFaultcode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultmsg:").append(result.getFaultMessage()).toString());
					Log.e(TAG, TextHelper.startBuilder("status:").append(result.getStatus()).toString());
				}
				String errorText = null;
				if (result != null && result.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_MISSING_PARAM);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_DB_FAILURE);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = SettingsActivity.this.getResources().getString(R.string.ERR_REFUSED);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_UNREASONABLE_REQUEST".equalsIgnoreCase(result.getFaultMessage())) {
					errorText = null;
					updateMergedAccountList();
				}
				else if (result != null && result.getFaultMessage() != null) {
					errorText = SettingsActivity.this.getResources().getString(R.string.generic_service_failure);
					Log.d(TAG, TextHelper.startBuilder("Merge response ").append(result.getFaultMessage()).toString());
				}
				else {
					errorText = SettingsActivity.this.getResources().getString(R.string.generic_service_failure);
					Log.d(TAG, "Error - no response ");
				}
				
				// A cancel-proof alert keeps the result visible until its single button is
				// pressed.
				new AlertDialog.Builder(SettingsActivity.this)
					.setCancelable(false)
					.setMessage(errorText)	
					.setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					).create().show();
			}
			else { 
				updateMergedAccountList(); //refresh account list
			}
		}

		@Override
		public void onPreExecute() {
			// Shown before the request starts and dismissed first thing in onPostExecute; it
			// cannot be cancelled, so the user waits for the result.
			progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.login_checking));
            progressDialog.setCancelable(false);
            progressDialog.show();
		}
	}
	
	// moves the library between phone storage and SD card
	public class ChangeLibraryLocation extends AsyncTask<Void, Void, Void> {
		/**
		 * Copy progress dialog, shown from onPreExecute until onPostExecute.
		 */
		public ProgressDialog progressDialog;
		/**
		 * Library path read on the UI thread in onPreExecute, before the background move starts.
		 */
		public String libraryLocation;
		public File sourceDir;
		/**
		 * Chosen in the background and read in onPostExecute; it is reset to sourceDir whenever
		 * the library is not moved.
		 */
		public File targetDir;
		/**
		 * Must be assigned by the caller before execute; every step reaches preferences and the
		 * reader through it.
		 */
		public SettingsActivity activity;
		
		/**
		 * A library under the SD card directory moves to phone storage, and anything else moves to
		 * the SD card. Without an SD card, or without room for the library plus the 5 MiB reserve,
		 * nothing moves. Example: 200 MB of books against 203 MB free fails, because 205 > 203.
		 */
		public Void moveLibrary() {
			try {
				sourceDir = new File(libraryLocation);
				if (Reader.getSdCardDir(activity) != null && libraryLocation.startsWith(Reader.getSdCardDir(activity).getAbsolutePath())) {
					targetDir = Reader.getPhoneDir(activity);
				} else {
					targetDir = Reader.getSdCardDir(activity);
				}
				if (targetDir == null) {
					targetDir = sourceDir;
					return null;
				}
				long dirSize = FileUtil.dirSize(sourceDir);
				StatFs stats = new StatFs(targetDir.getAbsolutePath());
				//keep a reserve of free space on the target storage
				if (dirSize + TRESHHOLD_SIZE > ((long) stats.getFreeBlocks()) * stats.getBlockSize()) {
					targetDir = sourceDir;
					return null;
				}
				// After the move, the new path is committed to the "BookList" preferences and the
				// reader state is saved; any of the listed exceptions is only logged.
				copyDirectory(activity, sourceDir, targetDir);
				SharedPreferences.Editor ed = activity.mAppContext.getSharedPreferences(activity.getApplicationContext()
						.getPackageName() + ".BookList", Context.MODE_PRIVATE).edit();
				ed.putString("libraryLocation", targetDir.getAbsolutePath());
				ed.commit();
				activity.mAppContext.getReaderInstance().saveState();
			} catch (FileNotFoundException e) {
				Log.w(TAG, e);
			} catch (IOException e) {
				Log.w(TAG, e);
			} catch (NoSuchAlgorithmException e) {
				Log.w(TAG, e);
			} catch (NoSuchPaddingException e) {
				Log.w(TAG, e);
			} catch (InvalidKeyException e) {
				Log.w(TAG, e);
			}
			return null;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			return moveLibrary();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Same preferences file and key that initializeInformationButtons reads for the
			// free-space label.
			libraryLocation = activity.mAppContext.getSharedPreferences(activity.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE)
					.getString("libraryLocation", "");
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getResources().getString(R.string.library_copying));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs even when nothing moved: it makes the files readable, points the reader at
			// targetDir, saves, and relaunches InitActivity in place of this screen.
			FileUtil.chmodAllReadable(targetDir.getAbsolutePath());
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			activity.mAppContext.getReaderInstance().updateReaderDirName(targetDir.getAbsolutePath());
			try {
				activity.mAppContext.getReaderInstance().saveState();
			} catch (FileNotFoundException e) {
				Log.w(TAG, e);
			} catch (IOException e) {
				Log.w(TAG, e);
			} catch (NoSuchAlgorithmException e) {
				Log.w(TAG, e);
			} catch (NoSuchPaddingException e) {
				Log.w(TAG, e);
			} catch (InvalidKeyException e) {
				Log.w(TAG, e);
			}
			activity.startActivity(new Intent(activity, InitActivity.class));
			activity.finish();
		}
	}
	
	public class DeactivateAccount extends AsyncTask<String, Void, Void> {
		
		public Activity parentActivity;
			
		public ProgressDialog dialog = null;
		
		public String errorText = null;
		
		/**
		 * The progress dialog is built in the constructor, on the UI thread that creates the task.
		 */
		public DeactivateAccount (Activity activity) {
			parentActivity = activity;
			dialog = new ProgressDialog(parentActivity);
		}
		
		/**
		 * Wipes local data: asks the Worker service to cancel its tasks, clears the saved library
		 * path, deletes the application directory and broadcasts an announce of type 0.
		 */
		private synchronized void cancelTasksAndDelete() {
			Intent intent = new Intent(SettingsActivity.this, Worker.class);
			intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelTasks");
			startService(intent);
			
			SharedPreferences appSharedPref = SettingsActivity.this.getSharedPreferences(SettingsActivity.this.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = appSharedPref.edit();
			ed.putString("libraryLocation", "");
			ed.commit();
			
			Reader.deleteApplicationDirectory();
			
			Intent i = new Intent("sk.dordaro.android.eBookReader.ANNOUNCE");
			i.putExtra("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE", 0);
			SettingsActivity.this.sendBroadcast(i);

		}
		
		@Override
		public Void doInBackground(String... login) {

			// Expects exactly two strings, username then password, as passed by onUserConfirmData.
			String username = login[0];
			String password = login[1];
			DeactivateReaderService deactivateService = new DeactivateReaderService(username, password, mAppContext.getReaderInstance().getDeviceId());
			try {
				// Preset so that any caught exception from the request leaves an "unknown error"
				// toast.
				this.errorText = parentActivity.getResources().getString(R.string.ERR_UNKNOWN);
				
				deactivateService.execute();
				EShopResponse result = deactivateService.getResponse();
				// Faults for wrong credentials, a missing parameter, a database failure or too
				// many devices keep errorText and change nothing. ERR_REFUSED wipes local data and
				// counts as success. Any other fault gives the unknown message, and every
				// remaining outcome reaches the final branch.
				if (result != null && result.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(result.getFaultMessage())) {
					this.errorText = parentActivity.getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(result.getFaultMessage())) {
					this.errorText = parentActivity.getResources().getString(R.string.ERR_MISSING_PARAM);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(result.getFaultMessage())) {
					cancelTasksAndDelete();
					this.errorText = null;
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(result.getFaultMessage())) {
					this.errorText = parentActivity.getResources().getString(R.string.ERR_DB_FAILURE);
				}
				else if (result != null && result.getFaultMessage() != null && "ERR_MAX_DEVICES".equalsIgnoreCase(result.getFaultMessage())) {
					this.errorText = parentActivity.getResources().getString(R.string.ERR_MAX_DEVICES);
				}
				else if (result != null && result.isFault() == true) {
					this.errorText = parentActivity.getResources().getString(R.string.ERR_UNKNOWN);
				}
				else {
					// the device leaves push at the shop once it is no longer active there
					PushServerUtilities.unregister(SettingsActivity.this, PushNotificationService.getToken_2(SettingsActivity.this));
					// The audiobook service is stopped before the local files it may use are
					// deleted.
					Intent stopAudiobooks = new Intent(SettingsActivity.this, AudiobooksService.class);
    				stopAudiobooks.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE));
    				startService(stopAudiobooks);

					cancelTasksAndDelete();
					this.errorText = null;
				}
				
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} catch (SAXException e) {
				Log.e(TAG, "SAXException", e);
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException", e);
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			showResult();
		}

		@Override
		public void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setMessage(parentActivity.getResources().getString(R.string.unregister_dialog_title));
			dialog.show();
		}

		/**
		 * An error is shown as a long toast and the user stays here. On success the stored AppId
		 * is reset to 0, auto-download is switched off, this screen closes and InitActivity starts
		 * over.
		 */
		public void showResult() {
			dialog.dismiss();
			
			if (this.errorText != null) {
				Toast.makeText(parentActivity, errorText, Toast.LENGTH_LONG).show();
			}
			else {
				SharedPreferences prefs = SettingsActivity.this.getSharedPreferences(SettingsActivity.this.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("AppId", 0);
				ed.commit();

				parentActivity.finish();
				SharedPreferencesManager.saveAutoDownloadContent(SettingsActivity.this, false);
				SettingsActivity.this.startActivity(new Intent().setClass(parentActivity, InitActivity.class));
			}
		}
	}
	
	public class ListNotifications extends AsyncTask<Void, Void, ReaderListNotificationService.ReaderListNotificationResponse> {

		public ListNotifications() {
			
		}
		
		/**
		 * Language code sent to the service: "sk" gives 2 and anything else, including no saved
		 * language, gives 1; the device id is sent as a string.
		 */
		public ReaderListNotificationService.ReaderListNotificationResponse loadNotifications() {
			Reader r = Reader.getInstance();
			int iUserId = r.getUserId();
			int iDeviceId = r.getDeviceId();
			int iLang;
			
			String strLang = r.getSettings().getLanguage();
			if ("sk".equals(strLang)) {
				iLang = 2;
			}
			else {
				iLang = 1;
			}
			
			ReaderListNotificationService listService = new ReaderListNotificationService(iUserId, String.valueOf(iDeviceId), iLang);

			try {
				listService.execute();
				return listService.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		public ReaderListNotificationResponse doInBackground(Void... params) {
			return loadNotifications();
		}
		
		@Override
		public void onPostExecute(ReaderListNotificationResponse result) {
			super.onPostExecute(result);
			
			// A failed call keeps the previous notifications list and redraws it, so a
			// never-loaded list shows the empty child; a successful call replaces the list first.
			if (result == null || result.isFault() || result.getStatus() == null || result.getStatus().equals("0") == false) {
				if (result == null) {
					Log.e(TAG, "fatal error response is null");
				} else {
					Log.e(TAG, TextHelper.startBuilder("faultCode:").append(result.getFaultCode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultString:").append(result.getFaultString()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultcode:").append(result.getFaultcode()).toString());
					Log.e(TAG, TextHelper.startBuilder("faultmsg:").append(result.getFaultMessage()).toString());
					Log.e(TAG, TextHelper.startBuilder("status:").append(result.getStatus()).toString());
				}

				fillNotificationSettings();
			} 
			else {
				notifications = result.getNotificationList();
				fillNotificationSettings();
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows the progress child while the request runs.
			notificationFlipper.setDisplayedChild(0);
		}
		
	}
}

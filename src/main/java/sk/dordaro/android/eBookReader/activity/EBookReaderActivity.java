/*
 * Opens the most recently read book (an e-book, or an image book when no e-book id is stored) and
 * shows one readable chapter at a time in a reader web view. Chapter HTML comes from a retained
 * string cache whose callback leads back into loadEBook and then loadPageTask. Scrolls, chapter
 * changes and seek-bar drags move the book's last position, which drives the progress text, the
 * bookmark buttons and the reading-interval observer that reports progress to the Worker service.
 * Slide animations show and hide the panels, and mActualSettingsView tracks which footer view is
 * showing, which confirm and cancel read.
 */
package sk.dordaro.android.eBookReader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EBookBookmark;
import sk.dordaro.android.eBookReader.ebook.EBookContent;
import sk.dordaro.android.eBookReader.ebook.EBookHighlight;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.fragment.EBookNoteEditFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.FontOptionsDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogFontOptionsListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.sub.ContentSUBObserver;
import sk.dordaro.android.eBookReader.sub.Interval;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.LineHeight;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.util.StringCache;
import sk.dordaro.android.eBookReader.util.StringCacheHolder;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.util.TextSize;
import sk.dordaro.android.eBookReader.view.ReaderViewListener;
import sk.dordaro.android.eBookReader.view.ReaderWebViewInterface;

import unnamed.TextHelper;

/**
 * Implements the web view's reader callbacks, the page seek bar, the font options dialog and the
 * reading-threshold listener itself, so all of those report straight into the shared fields below
 * and run the same loadEBook / onPageLoaded path.
 */
public class EBookReaderActivity extends MainAbstractActivity implements
        ReaderViewListener, SeekBar.OnSeekBarChangeListener, IDialogFontOptionsListener, ContentSUBObserver.OnContentReadTresholdReachedListener {
    public static final String TAG = TextHelper.appendSimpleName(EBookReaderActivity.class, TextHelper.startBuilder("WookySuperReader - "));
    /**
     * Request code for the table-of-contents screen; onActivityResult only reads the returned
     * script when the result carries this code and RESULT_OK.
     */
    public static final int ACTIVITY_EBOOKCONTENT_REQUEST_CODE = 40;
    /**
     * Intent extra read in onCreate to pick the navigation icon; handleNavigationItem matches the
     * three values below, and any other value gets the e-book icon.
     */
    public static final String INTENT_ITEM_TYPE = "intent_item_type";
    public static final int ITEM_EBOOK = 1;
    public static final int ITEM_EMAGAZINE = 2;
    public static final int ITEM_DOCUMENT = 3;
    /**
     * controls
     */
    public TextView appLabelText;
    public Button addBookmark;
    public Button deleteBookmark;
    public SeekBar brightnessSeekBar;
    public EditText searchEditView;
    public TextView searchIndex;
    /**
     * Written on the cache loader's thread just before showNotificationTask is posted; the task
     * reads it only when it runs, so a second write before then replaces the first message.
     */
    public static String notificationText = "";

    /**
     * Group 1 is everything up to and including the opening body tag, group 2 the body contents,
     * group 3 the closing tag and the rest; DOTALL lets the groups span newlines, and
     * case-insensitivity accepts BODY or Body. Both greedy groups push the split toward the last
     * body tags in the text.
     */
    public static Pattern bodyPattern = Pattern.compile("(.*<[\\ ]*body[^>]*>)(.*)(</[\\ ]*body[\\ ]*>.*)", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Zero-based index of the match painted green and the total number of fullTextIndex_ spans in
     * the loaded page; doSearch sets both, next/prev move the index, and a chapter change sets the
     * count back to 0.
     */
    public static int searchMatchIndex = 0;
    public static int searchMatchCount = 0;

    /**
     * Filled from two sources: onTextSelected sets only selectedTextContent, onHighlightSelected
     * sets only the character range and class. Copy, share and search need the text; the color
     * buttons need the range, so each handler checks the part it uses.
     */
    public EBookHighlight currentSelectedHighlight = null;

    /**
     * Returns true for every event, which consumes it; attached to both info panels so a tap on a
     * panel never falls through to the page and toggles navigation.
     */
    public View.OnTouchListener mInterceptTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * animations
     */
    public Animation mShowInfoPanelFromBottom;
    public Animation mHideInfoPanelToBottom;
    public Animation mShowInfoPanelFromTop;
    public Animation mHideInfoPanelToTop;
    /**
     * These four are separate from the info panel animations and are shared by the highlight bar
     * and highlight footer views; each show/hide method sets their duration to 500 ms and replaces
     * their listener before starting them.
     */
    public Animation mShowFromBottom;
    public Animation mHideToBottom;
    public Animation mShowFromTop;
    public Animation mHideToTop;

    /**
     * Keys written in onSaveInstanceState and read back in onCreate; the footer flags decide which
     * footer view is restored without animation.
     */
    public final static String BUNDLE_TM_BRIGHTNESS = "tmp_brightness";
    public final static String BUNDLE_THEME = "background_theme";
    public final static String BUNDLE_FOOTTHEMES_VISIBLE = "is_footerthemes_visible";
    public final static String BUNDLE_FOORBRIGHTNESS_VISIBLE = "is_footerbrightness_visible";
    public final static String BUNDLE_FOORMANIN_VISIBLE = "is_footermain_visible";
    public final static String BUNDLE_TEMPORARY_TEXT_SIZE = "TEMPORARY_FONT_SIZE";
    public final static String BUNDLE_SEARCH_TEXT = "search_text";
    public final static String BUNDLE_SEARCH_INDEX = "search_index";
    public final static String BUNDLE_PREVIOUS_CONTENT_INDEX = "previous_content_index";
    public final static String BUNDLE_PREVIOUS_CONTENT_POSITION = "previous_content_position";

    /**
     * The theme picked in the themes footer; it is only a preview until confirmFootSetting writes
     * the matching colors to the book or the global settings.
     */
    public BackgroundTheme mSelectedTheme = BackgroundTheme.COMMON;

    /**
     * Which footer view is on screen; MAIN is the resting state. showFootSettingView and
     * hideFootSettingView keep it in step with visibility, and cancel, confirm and loadPageTask
     * branch on it.
     */
    public FootSettingsView mActualSettingsView = FootSettingsView.MAIN;
    public View mFootBrightnessView;
    public CheckBox mFootBrightnessCheckBox;
    public View mFootThemesView;
    public View mFootMainView;
    public View mFootSearchView;
    public View mTextHighlightOptView;
    public View mTextHightlighNavView;
    public TextView mTextHighlighNavTextView;
    public View mTextHighlightOptMenuView;
    public View mTextHighlightOptColorsView;

    /**
     * Uncommitted font size from the font dialog; null means the stored size applies. The positive
     * button commits it, the negative button sets it back to null, and it survives recreation
     * through BUNDLE_TEMPORARY_TEXT_SIZE.
     */
    public TextSize mTemporaryTextSize = null;

    public View mFooterView;
    public View mNavigationView;
    public View mNavigationViewContent;

    /**
     * When null, showLoadingTask and hideLoadingTask fall back to a ProgressDialog instead of the
     * overlay.
     */
    public RelativeLayout loadingOverlay = null;

    /**
     * Created while the activity is being constructed on the main thread, so every runnable posted
     * through it runs on the UI thread, even when posted from the cache loader.
     */
    public final Handler mainHandler = new Handler();

    public AbstractBook ebook = null;
    public ReaderWebViewInterface webView = null;
    public ProgressDialog progressDialog = null;
    /**
     * One-shot script run by onPageLoaded after the page has scrolled to its position, then
     * cleared. Set by link anchors, by search position restore and by the contents screen's
     * result; chapter changes clear it.
     */
    public String runJavaScript = null;
    /**
     * Built in onResume and released in onPause; flipPageSoundId stays -1 until a load succeeds.
     */
    public SoundPool soundPool = null;
    public int flipPageSoundId = -1;

    /**
     * data is the HTML actually handed to the web view and may contain search spans; originalData
     * is the chapter as it came from the cache. loadEBook reloads when either differs from the
     * cached string, and hiding search copies originalData back into data.
     */
    public String data = null;
    public String originalData = null;
    /**
     * Base for relative links and images in the chapter; set from the current item's href in
     * loadEBook and used by onDoubleTouch to resolve image sources.
     */
    public String baseUri = "";

    /**
     * When set, onPageLoaded runs doSearch once. shouldSearchPosition picks which match becomes
     * current: -1 means the first, any other value is used as the index of the green match and
     * also queues a jump to it.
     */
    public boolean shouldSearch = false;
    public int shouldSearchPosition = -1;
    /**
     * Position saved before following the contents screen or an in-book link, so the footer back
     * button can return there; -1 means nothing to go back to.
     */
    public int previous_content_index = -1;
    public float previous_global_percentage = 0.0f;

    /**
     * Start and end of the visible page as global positions; checkForBookmark looks for bookmarks
     * in the range from start to end, and doRemoveBookmark passes both to the book.
     */
    public EBookBookmark pageStartBookmark = null;
    public EBookBookmark pageEndBookmark = null;

    /**
     * Comes from the StringCacheHolder fragment, so the same cache and its loaded chapters are
     * reused when the activity is recreated.
     */
    public StringCache stringCache = null;

    /**
     * screenBrightness is the window value seen at onResume before the reader's setting overrides
     * it, put back in onPause. tmp_brightness is the slider or gesture value, written to the
     * settings only on confirm or by a gesture.
     */
    public float screenBrightness;
    public float tmp_brightness = 0.0f;

    public TextView infoTextView = null;
    public SeekBar seekBar;
    public PowerManager.WakeLock wl;
    public View backgroundLayout = null;

    /**
     * Computed on every seek-bar change and applied only when the finger lifts, so dragging does
     * not reload chapters.
     */
    public AbstractBook.EBookPosition seekPosition = null;

    /**
     * Created in onCreate for this book's type and id; paused, resumed and stopped with the
     * activity lifecycle, and fed a new interval whenever the visible range changes.
     */
    public ContentSUBObserver contentObserver = null;

    /**
     * Finds both info panels, makes them swallow touches, and loads their slide animations. Each
     * show animation makes the other panel visible when it ends; each hide animation holds
     * infoPanelAnimating true while it runs and makes its own panel GONE at the end.
     */
    private void initializeInfoPanelAnimations() {
        mFooterView = findViewById(R.id.RelativeLayout_reading_navigation_bottom);
        mNavigationView = findViewById(R.id.RelativeLayout_navigation_reading_top);
        mNavigationViewContent = findViewById(R.id.RelativeLayout_navigation_main);
        mFooterView.setOnTouchListener(mInterceptTouchListener);
        mNavigationView.setOnTouchListener(mInterceptTouchListener);

        mShowInfoPanelFromBottom = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_up_from_bottom);
        // The show animations are shortened to 100 ms; the hide animations keep the duration from
        // their resources.
        mShowInfoPanelFromBottom.setDuration(100);
        mShowInfoPanelFromTop = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_down_from_top);
        mShowInfoPanelFromTop.setDuration(100);
        mShowInfoPanelFromTop.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFooterView.setVisibility(View.VISIBLE);
            }
        });
        mShowInfoPanelFromBottom.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNavigationView.setVisibility(View.VISIBLE);
            }
        });
        mHideInfoPanelToBottom = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_down_from_bottom);
        mHideInfoPanelToTop = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_up_from_top);
        mHideInfoPanelToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set while a hide runs so onCreate's initial auto-hide is not posted a second
                // time; cleared again in onAnimationEnd.
                infoPanelAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFooterView.setVisibility(View.GONE);
                infoPanelAnimating = false;
            }
        });
        mHideInfoPanelToTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoPanelAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNavigationView.setVisibility(View.GONE);
                infoPanelAnimating = false;
            }
        });
        mShowFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);
        mHideToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_bottom);
        mShowFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
        mHideToTop = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_top);
    }

    /**
     * Wires the top navigation buttons and settings menu, then the highlight confirm bar whose
     * confirm button closes text-highlight mode.
     */
    private void initializeNavigation() {
        initializeNavigationButtons();
        initializeNavigationSettings();

        mTextHightlighNavView = findViewById(R.id.LinearLayout_reading_nav_text_highl);
        mTextHighlighNavTextView = (TextView) mTextHightlighNavView.findViewById(R.id.TextView_reading_nav_highl_label);
        mTextHightlighNavView.findViewById(R.id.Button_reading_nav_highl_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlitedTexConfirmt();
            }
        });
    }

    /**
     * Leaves text-highlight mode: slides the confirm bar away, returns the footer to MAIN, and
     * drops the selection inside the web view.
     */
    private void onHighlitedTexConfirmt() {
        hideHighlightedTextConfirmNav(true);
        hideFootSettingView();
        webView.cancelCurrentHighlight();
    }

    private void initializeNavigationButtons() {
        findViewById(R.id.Button_navigation_reading_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers the current item and local position before opening the contents
                // screen, so the footer back button can return here after a jump.
                previous_content_index = ebook.getLastPosition().getCurrentItemIndex();
                previous_global_percentage = ebook.getLastPosition().getCurrentPosition();
                Intent intent = new Intent(EBookReaderActivity.this, EBookContentActivity.class);
                intent.putExtra("BOOK_ID", ebook.getId());
                startActivityForResult(intent, ACTIVITY_EBOOKCONTENT_REQUEST_CODE);
            }
        });
        // Order matters: cancelFootSetting and confirmFootSetting branch on mActualSettingsView,
        // and hideFootSettingView resets it to MAIN, so the reset must come last.
        findViewById(R.id.Button_navigation_reading_actionCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmArea(true);
                cancelFootSetting();
                hideFootSettingView();
            }
        });
        findViewById(R.id.Button_navigation_reading_actionConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmArea(true);
                confirmFootSetting();
                hideFootSettingView();
            }
        });
    }

    /**
     * Wires the settings menu: theme and brightness open a footer view with the confirm area, font
     * opens the dialog, bookmark buttons add or remove, and text work starts highlight mode.
     */
    private void initializeNavigationSettings() {
        final Button backgroundButton = (Button) findViewById(R.id.Button_navigation_reading_settings_backgr);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the settings menu is still animating, so a second tap
                // cannot start conflicting animations.
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                showConfirmArea(true);
                showFootSettingView(FootSettingsView.THEMES, true);
            }
        });
        findViewById(R.id.Button_navigation_reading_settings_brightness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                showConfirmArea(true);
                showFootSettingView(FootSettingsView.BRIGHTNESS, true);
            }
        });
        findViewById(R.id.Button_reading_foot_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a saved jump origin, the book's position is restored and reloaded;
                // otherwise the button only hides the panels. Both branches clear the saved
                // origin.
                if (previous_content_index != -1) {
                    ebook.setLastPosition(previous_content_index, previous_global_percentage);
                    loadEBook();
                } else {
                    mainHandler.post(hideInfoPanelAnimatedTask);
                }
                previous_content_index = -1;
                previous_global_percentage = 0.0f;
            }
        });
        brightnessSeekBar = (SeekBar) findViewById(R.id.SeekBar_reading_foot_brightness);
        // The slider runs from 0 to 100 against brightness from 0.0 to 1.0, for example 0.37 shows
        // as 37.
        brightnessSeekBar.setMax(100);
        // The initial progress is set before the listener below is attached, so it does not clear
        // the global-brightness setting; a negative stored value is treated as unset and shows the
        // midpoint 50.
        if (getReader().getSettings().useGlobalBrightness()) {
            brightnessSeekBar.setEnabled(true);
            brightnessSeekBar.setProgress((int) (ReaderSettings.getGlobalBrightness(getContentResolver()) * brightnessSeekBar.getMax()));
        } else {
            if (getReader().getSettings().getScreenBrighness() < 0) {
                brightnessSeekBar.setEnabled(true);
                brightnessSeekBar.setProgress(50);
            } else {
                brightnessSeekBar.setEnabled(true);
                brightnessSeekBar.setProgress((int) (getReader().getSettings().getScreenBrighness() * brightnessSeekBar.getMax()));
            }
        }
        // Also fires for programmatic setProgress calls, since fromUser is not checked; any
        // non-zero value turns off global brightness and applies the value to the window at once.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is ignored, so the slider never sets the window to 0; for example 25
                // gives tmp_brightness 0.25, kept until confirm or cancel.
                if (progress != 0) {
                    Log.d(TAG, "Set progress " + progress);
                    mFootBrightnessCheckBox.setChecked(false);
                    getReader().getSettings().setUseGlobalBrightness(false);
                    tmp_brightness = (float) progress / seekBar.getMax();
                    setBrihtness(tmp_brightness);
                }
            }
        });
        // Font options go through FontOptionsDialog with this activity as listener; the changes
        // arrive in onChangeFontOption and are committed or dropped by the dialog buttons.
        findViewById(R.id.Button_navigation_reading_settings_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                showFontOptionsDialog();
            }
        });

        // Only one of addBookmark and deleteBookmark is visible at a time; checkForBookmark and
        // the add/remove actions switch them.
        addBookmark = (Button) findViewById(R.id.Button_navigation_reading_settings_toBookmarks);
        addBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                doAddBookmark();
            }
        });

        deleteBookmark = (Button) findViewById(R.id.Button_navigation_reading_settings_deleteBookmarks);
        deleteBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                doRemoveBookmark();
            }
        });

        findViewById(R.id.Button_navigation_reading_settings_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBookReaderActivity.this, SettingsActivity.class);
                startActivity(intent);
                hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });
        // Enters highlight mode. A counter in private shared preferences lets the hint dialog
        // appear on the first five uses (counts 0 to 4); single-touch highlighting then starts
        // only from the dialog's positive button, while later uses enable it directly. Either way
        // the navigation is shown and the highlight confirm bar replaces the top content.
        findViewById(R.id.Button_navigation_reading_settings_textwork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSettingsMenuAnimationStarted()) {
                    return;
                }
                hideMenu(MenuViewSelector.SETTINGS, true);
                final Activity eBookReaderActivity = EBookReaderActivity.this;
                final SharedPreferences sharedPreferences = eBookReaderActivity.getSharedPreferences(eBookReaderActivity.getApplicationContext().getPackageName().toString(), Context.MODE_PRIVATE);
                final int mDialogWorkTextNum = sharedPreferences.getInt("textworkDialogNum", 0);
                // the hint dialog is shown only for the first few uses
                if (mDialogWorkTextNum < 5) {
                    final DialogData dialogData = new DialogData();
                    dialogData.setMessageText(getString(R.string.n_highlights_dialog_work_work_with_text_message));
                    dialogData.setHeadingText(getString(R.string.n_highlights_dialog_work_work_with_text_title));
                    dialogData.setNeutralButtonText(getString(R.string.n_highlights_dialog_work_work_with_text_button));

                    // The INFO dialog gets its data after the listener; its negative callback does
                    // nothing, so closing it any other way leaves single-touch highlighting off.
                    final DialogFragment commonDialog = CommonDialog.newInstance(CommonDialog.CommonType.INFO);
                    ((CommonDialog) commonDialog).setOnDialogListener(new IDialogListener() {

                        @Override
                        public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog iAbstractDialog) {
                            webView.setStartHighlightOnSingleTouch(true);
                            iAbstractDialog.dismiss();
                        }

                        @Override
                        public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog iAbstractDialog) {

                        }
                    });
                    ((AbstractDialog) commonDialog).setData(dialogData);
                    commonDialog.show(getSupportFragmentManager(), null);
                    // commit writes synchronously, so the count is already raised if the activity
                    // is recreated right away.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("textworkDialogNum", mDialogWorkTextNum + 1);
                    editor.commit();
                } else
                    webView.setStartHighlightOnSingleTouch(true);
                // showHideNavigation(false) means the panels are treated as hidden and are shown.
                showHideNavigation(false);
                showHighlightedTextConfirmNav(true);
            }
        });
    }

    /**
     * Logs the average characters per page with integer division, so pageCount must be non-zero,
     * then hands both counts to the observer to set how long a page takes to count as read.
     */
    @Override
    public void onChapterCharsCount(int charCount, int pageCount) {
        Log.d(TAG, "TEST charCount = " + charCount + ", pageCount = " + pageCount);
        Log.d(TAG, TextHelper.startBuilder("TEST singlePageCharCount = ").append((charCount / pageCount)).toString());
        if (contentObserver != null) {
            contentObserver.setSinglePageReadTimeout(charCount, pageCount);
        }
    }

    /**
     * Finds the footer views, keeps the global-brightness checkbox in step with the setting, and
     * wires theme, search, highlight option and highlight color buttons.
     */
    private void initiallizeFootSettingsViews() {
        mFootBrightnessView = findViewById(R.id.LinearLayout_reading_foot_brightness);
        mFootBrightnessCheckBox = (CheckBox) findViewById(R.id.Checkbox_reading_foot_brightness);
        mFootThemesView = findViewById(R.id.LinearLayout_reading_foot_themes);
        mFootMainView = findViewById(R.id.LinearLayout_reading_foot_main);
        mFootSearchView = findViewById(R.id.LinearLayout_reading_foot_search);
        // Only unchecks; when global brightness is on, the checkbox keeps its state from the
        // layout.
        if (!getReader().getSettings().useGlobalBrightness()) mFootBrightnessCheckBox.setChecked(false);
        // Ticking switches the slider to the system brightness; unticking shows the stored reader
        // brightness or 50 when none is stored.
        mFootBrightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getReader().getSettings().setUseGlobalBrightness(isChecked);
                if (isChecked) {
                    brightnessSeekBar.setEnabled(true);
                    brightnessSeekBar.setProgress((int) (ReaderSettings.getGlobalBrightness(getContentResolver()) * brightnessSeekBar.getMax()));
                    // The setProgress call above runs the slider listener, which unticks the box
                    // and turns global brightness off, so both are set back to true here.
                    mFootBrightnessCheckBox.setChecked(true);
                    getReader().getSettings().setUseGlobalBrightness(true);
                } else {
                    if (getReader().getSettings().getScreenBrighness() < 0) {
                        brightnessSeekBar.setEnabled(true);
                        brightnessSeekBar.setProgress(50);
                    } else {
                        brightnessSeekBar.setEnabled(true);
                        brightnessSeekBar.setProgress(
                                (int) (getReader().getSettings().getScreenBrighness() * brightnessSeekBar.getMax()));
                    }

                }
            }
        });

        mTextHighlightOptView = findViewById(R.id.LinearLayout_reading_foot_text_highlight_opt);
        mTextHighlightOptMenuView = findViewById(R.id.LinearLayout_reading_foot_text_highlight_opt_menu);
        mTextHighlightOptColorsView = findViewById(R.id.LinearLayout_reading_foot_text_highlight_opt_colors);

        initializeThemesButtons();
        initializeSearchBarButtons();

        findViewById(R.id.Button_reading_foot_highl_opt_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextOptionClick(HighlitedTextOption.FIRST);
            }
        });

        findViewById(R.id.Button_reading_foot_highl_opt_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextOptionClick(HighlitedTextOption.NOTE);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_opt_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextOptionClick(HighlitedTextOption.HIGHLIGHT);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_opt_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextOptionClick(HighlitedTextOption.SHARE);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_opt_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextOptionClick(HighlitedTextOption.SEARCH);
            }
        });

        // The back button in the color row drops the selected highlight and leaves highlight mode
        // completely.
        findViewById(R.id.Button_reading_foot_highl_color_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSelectedHighlight = null;
                hideHighlightedTextColors(true);
                hideHighlightedTextConfirmNav(true);
                hideFootSettingView();
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.BLUE);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_orange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.ORANGE);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.GREEN);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_pink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.PINK);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_purple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.PURPLE);
            }
        });
        findViewById(R.id.Button_reading_foot_highl_color_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightedTextColorClick(HighlitedTextColor.NONE);
            }
        });
    }

    /**
     * Needs the range stored by onHighlightSelected; without a selected highlight it does nothing.
     * NONE removes the highlight by its range and class, every other choice recolors the same
     * range by color name.
     */
    private void onHighlightedTextColorClick(HighlitedTextColor option) {
        if (this.currentSelectedHighlight == null)
            return;
        switch (option) {
            case NONE:
                webView.removeHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, currentSelectedHighlight.classApplier);
                break;
            case PURPLE:
                webView.updateHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, "purple");
                break;
            case PINK:
                webView.updateHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, "pink");
                break;
            case GREEN:
                webView.updateHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, "green");
                break;
            case ORANGE:
                webView.updateHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, "orange");
                break;
            case BLUE:
                webView.updateHighlight(currentSelectedHighlight.charStart, currentSelectedHighlight.charEnd, "blue");
                break;
        }
    }

    /**
     * Set once a highlight is added; onTouch then closes the color choices on the next touch while
     * they are visible.
     */
    public boolean highlightAdded = false;

    /**
     * Runs the chosen action on the selected text. Copy and share need selectedTextContent and
     * also leave highlight mode; note and highlight hand off to the web view; search puts the text
     * in the search field and runs doSearch, which still rejects fewer than three characters.
     */
    @SuppressLint("NewApi")
    private void onHighlightedTextOptionClick(HighlitedTextOption option) {
        switch (option) {
            case FIRST:
                if (currentSelectedHighlight != null && currentSelectedHighlight.selectedTextContent != null) {
                    ClipboardManager clipboard = (ClipboardManager)
                            this.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copy toast is shown only after the clip is set; the clip label is a
                    // fixed string.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Wooky", currentSelectedHighlight.selectedTextContent));
                    Toast.makeText(EBookReaderActivity.this, R.string.n_highlights_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    hideHighlightedTextConfirmNav(true);
                    hideFootSettingView();
                    webView.cancelCurrentHighlight();
                }
                break;

            case NOTE:
                webView.addNewNote();
                break;

            case HIGHLIGHT:
                webView.addNewHighlight();
                highlightAdded = true;
                break;

            case SEARCH:
                if (currentSelectedHighlight != null) {
                    if (currentSelectedHighlight.selectedTextContent != null) {
                        searchEditView.setText(currentSelectedHighlight.selectedTextContent);
                        webView.cancelCurrentHighlight();
                        showSearchArea(true);
                        doSearch();
                    }
                }
                break;

            case SHARE:
                if (currentSelectedHighlight != null) {
                    if (currentSelectedHighlight.selectedTextContent != null) {
                        webView.cancelCurrentHighlight();
                        hideHighlightedTextConfirmNav(true);
                        hideFootSettingView();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, currentSelectedHighlight.selectedTextContent);
                        sendIntent.setType("text/plain");
                        // The chooser's title is the selected text itself.
                        startActivity(Intent.createChooser(sendIntent, currentSelectedHighlight.selectedTextContent));
                    }
                }
                break;
        }
    }

    /**
     * The theme buttons only preview: setColorTheme repaints the page and background without
     * storing anything; confirmFootSetting stores the colors and cancel reloads the page with the
     * stored ones.
     */
    private void initializeThemesButtons() {
        final Button themeCommon = (Button) findViewById(R.id.Button_reading_foot_themeCommon);
        final Button themeSepia = (Button) findViewById(R.id.Button_reading_foot_themeSepia);
        final Button themeNight = (Button) findViewById(R.id.Button_reading_foot_themeNight);
        themeCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTheme = BackgroundTheme.COMMON;
                selectThemeButton(mSelectedTheme);
                Log.d(TAG, "Selected theme Common");
                setColorTheme(mSelectedTheme);
            }
        });
        themeNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTheme = BackgroundTheme.NIGHT;
                selectThemeButton(mSelectedTheme);
                Log.d(TAG, "Selected theme night");
                setColorTheme(mSelectedTheme);
            }
        });
        themeSepia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTheme = BackgroundTheme.SEPIA;
                selectThemeButton(mSelectedTheme);
                Log.d(TAG, "Selected theme sepia");
                setColorTheme(mSelectedTheme);
            }
        });
    }

    /**
     * The search footer's arrows step through the span markers that doSearch inserted.
     */
    private void initializeSearchBarButtons() {
        final LinearLayout btnSearchLeft = (LinearLayout) findViewById(R.id.Button_search_left);
        final LinearLayout btnSearchRight = (LinearLayout) findViewById(R.id.Button_search_right);
        searchIndex = (TextView) findViewById(R.id.TextView_reading_search_index);
        // set listeners
        btnSearchLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearchPrev(v);
            }
        });
        btnSearchRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearchNext(v);
            }
        });
    }

    /**
     * Repaints the current match yellow, moves one forward, paints the new one green and scrolls
     * to it. Past the end the index is clamped to the last match with a toast; then both ids are
     * the same, so the last match ends green.
     */
    public void doSearchNext(View v) {
        // Nothing to step through until a search has found matches.
        if (searchMatchCount <= 0) return;
        String pId = TextHelper.startBuilder("fullTextIndex_").append(searchMatchIndex).toString();
        searchMatchIndex++;
        if (searchMatchIndex >= searchMatchCount) {
            Toast.makeText(this, R.string.fulltext_next_not_found, Toast.LENGTH_LONG).show();
            searchMatchIndex = searchMatchCount - 1;
        }
        // Integer addition runs before string concatenation, so index 2 of 3 shows "3 / 3".
        searchIndex.setText(searchMatchIndex + 1 + " / " + searchMatchCount);

        String nId = "fullTextIndex_" + searchMatchIndex;
        webView.runJavaScript("document.getElementById(\"" + pId + "\").style.backgroundColor=\"yellow\"");
        webView.runJavaScript("document.getElementById(\"" + nId + "\").style.backgroundColor=\"green\"");
        webView.scrollToElementId(nId);
    }

    /**
     * Mirror of doSearchNext: steps back and clamps at index 0 with a toast, so the first match
     * stays green.
     */
    public void doSearchPrev(View v) {
        if (searchMatchCount <= 0) return;
        String pId = TextHelper.startBuilder("fullTextIndex_").append(searchMatchIndex).toString();
        searchMatchIndex--;
        if (searchMatchIndex < 0) {
            Toast.makeText(this, R.string.fulltext_prev_not_found, Toast.LENGTH_SHORT).show();
            searchMatchIndex = 0;
        }
        searchIndex.setText(searchMatchIndex + 1 + " / " + searchMatchCount);
        String nId = "fullTextIndex_" + searchMatchIndex;
        webView.runJavaScript("document.getElementById(\"" + pId + "\").style.backgroundColor=\"yellow\"");
        webView.runJavaScript("document.getElementById(\"" + nId + "\").style.backgroundColor=\"green\"");
        webView.scrollToElementId(nId);
    }

    /**
     * Marks every match of the query in the chapter body with a numbered span and reloads the page
     * with the result. The current match is green, the rest yellow; ids run fullTextIndex_0 upward
     * for the arrow buttons.
     */
    public void doSearch() {
        // Needs a loaded chapter; before the first load both strings are null and nothing happens.
        if (data == null || originalData == null) {
            return;
        }
        String query = searchEditView.getText().toString();
        // Queries shorter than three characters are rejected; the same limit decides whether a
        // search is saved or re-run on a chapter change.
        if (query.length() < 3) {
            Toast.makeText(EBookReaderActivity.this, R.string.fulltext_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        // Splits originalData rather than data, so spans from an earlier search are dropped and
        // each search starts from the clean chapter.
        Matcher m = bodyPattern.matcher(originalData);
        if (m.find() && m.groupCount() == 3) {
            String head = m.group(1);
            String body = m.group(2);
            String tail = m.group(3);
            // Matching runs on a converted, lowercased copy while spans are cut into the original
            // body at the same indices, so the conversion must keep the string length unchanged.
            String bodyNA = StringUtil.convertNonAscii(body);
            String highlighColor = "yellow";
            if (query.length() == 0) {
                return;
            }
            query = StringUtil.convertNonAscii(query);
            int i = bodyNA.toLowerCase().indexOf(query.toLowerCase());
            String filtered = null;
            int matchCounter = 0;
            while (i != -1) {
                // A hit is inside a tag when the last '<' before it comes after the last '>'. For
                // body "<p class=foo>foo</p>" and query "foo": the hit at 9 has last '<' at 0 and
                // no '>', so it is skipped; the hit at 13 has '>' at 12, so it is wrapped.
                int lastTagOpen = bodyNA.substring(0, i).lastIndexOf("<");
                int lastTagClose = bodyNA.substring(0, i).lastIndexOf(">");
                if (lastTagOpen != -1 && lastTagClose <= lastTagOpen) {
                    // the match lies inside a tag, skip it
                    int next = bodyNA.substring(i + query.length()).toLowerCase().indexOf(query.toLowerCase());
                    if (next != -1) {
                        i += query.length() + next;
                    } else {
                        i = -1;
                    }
                } else {
                    filtered = body.substring(i, i + query.length());
                    // With a requested position, only that match number is green; otherwise match
                    // 0 is. Each span is numbered by matchCounter, counted from 0.
                    filtered = "<span style=\"background-color:" + (shouldSearchPosition >= 0 ? (matchCounter==shouldSearchPosition ? "green" : "yellow") : (matchCounter == 0 ? "green" : highlighColor)) + "\" id=\"fullTextIndex_" + (matchCounter) + "\">" + filtered + "</span>";
                    // The same span goes into both strings so their indices stay aligned, and the
                    // next search starts after the inserted span so the span's own markup and text
                    // are not matched again.
                    body = body.substring(0, i) + filtered + body.substring(i + query.length());
                    bodyNA = bodyNA.substring(0, i) + filtered + bodyNA.substring(i + query.length());
                    int next = bodyNA.substring(i + filtered.length()).toLowerCase().indexOf(query.toLowerCase());
                    matchCounter++;
                    if (next != -1) {
                        i += filtered.length() + next;
                    } else {
                        i = -1;
                    }
                }
            }
            // Zero matches leaves the page as it is, shows a toast and puts the footer back to
            // MAIN if it was on search.
            searchMatchCount = matchCounter;
            if (searchMatchCount > 0) {
                Log.d(TAG, "search started...");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);
            } else {
                Toast.makeText(this, R.string.fulltext_not_found, Toast.LENGTH_SHORT).show();
                if (mActualSettingsView == FootSettingsView.SEARCH) {
                    showFootSettingView(FootSettingsView.MAIN, true);
                }
                return;
            }
            // A restored or reset search resumes at its saved match; a fresh search starts at 0.
            if (shouldSearchPosition >= 0) {
                searchMatchIndex = shouldSearchPosition;
            } else {
                searchMatchIndex = 0;
            }
            // Any position other than -1 also queues a jump to that span, run by onPageLoaded
            // after the reload.
            if (shouldSearchPosition != -1) {
                runJavaScript = TextHelper.concatThree("window.location=\"#", TextHelper.startBuilder("fullTextIndex_").append(searchMatchIndex).toString(), "\"");
            }
            searchIndex.setText(searchMatchIndex + 1 + " / " + searchMatchCount);
            showFootSettingView(FootSettingsView.SEARCH, true);
            // Only data is rebuilt; originalData keeps the clean chapter, so loadEBook later sees
            // them differ and hiding search can restore the original.
            data = TextHelper.concatThree(head, body, tail);
            mainHandler.post(loadPageTask);
        } else {
            Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the window, opens the book and its string cache, and wires every panel before state
     * is restored. The first page is not drawn here: onResume calls loadEBook, and the cache
     * callback calls it again once the current chapter has loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.n_reading);

        super.initializeViews(true);
        super.initializeSearchButtons();
        super.initializeBackButtons();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the screen on while reading; onPause releases it and onResume takes
        // it again if it is not held.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        wl.acquire();
        appLabelText = (TextView) findViewById(R.id.TextView_navigation_reading_heading);

        webView = (ReaderWebViewInterface) findViewById(R.id.book_reader_web_view);
        webView.setReaderListener(this);
        webView.getSettings().setAllowFileAccess(true);

        setDefaultZoom();
        hideNavigationBarPanel();
        try {
            // When no e-book id is stored, the last image book is opened instead; a null book
            // closes the activity at once.
            String eBookId = getReader().getSettings().getLastEBookId();
            if (eBookId == null) {
                eBookId = getReader().getSettings().getLastImageBookId();
                ebook = getReader().loadImageBook(eBookId);
            } else
                ebook = getReader().loadEBook(eBookId);
            if (ebook == null) {
                finish();
                return;
            }
            Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_BOOK_ID, eBookId);
            ebook.load();
            Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_BOOK_NAME, ebook.getTitle());
            ebook.setLastAccessDate(new Date(System.currentTimeMillis()));
            getReader().saveLibrary();
        } catch (IOException e) {
            Toast.makeText(EBookReaderActivity.this, R.string.book_open_io_exception, Toast.LENGTH_LONG).show();
            Log.e(TAG, TextHelper.startBuilder("IOException cannot load ebook ").append(ebook).toString(), e);
        } catch (EPubParseException epe) {
            Toast.makeText(EBookReaderActivity.this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
            Log.e(TAG, TextHelper.startBuilder("EPubParseException cannot load ebook ").append(ebook).toString(), epe);
        }
        if (ebook == null) {
            finish();
            return;
        }
        // set flag to restore book on app start
        SharedPreferencesManager.setShouldLoadLastOpenedBook(true, this);
        initializeNavigation();
        initiallizeFootSettingsViews();
        infoTextView = (TextView) findViewById(R.id.TextView_reading_foot_pageInfo);
        seekBar = (SeekBar) findViewById(R.id.SeekBar_reading_foot_paging);
        // 10000 steps give 0.01% resolution: global position 0.4567 becomes progress 4567.
        seekBar.setMax(10000);
        seekBar.setOnSeekBarChangeListener(this);
        loadingOverlay = (RelativeLayout) findViewById(R.id.RelativeLayout_book_reader_loadview);
        pageStartBookmark = ebook.getLastPosition();
        pageEndBookmark = ebook.getLastPosition();

        // The holder fragment is found by tag so a recreated activity reuses the existing cache;
        // it is added only when missing.
        StringCacheHolder stringCacheHolder = (StringCacheHolder) getSupportFragmentManager().findFragmentByTag("StringCacheHolder");
        if (stringCacheHolder == null) {
            stringCacheHolder = new StringCacheHolder();
            getSupportFragmentManager().beginTransaction().add(stringCacheHolder, "StringCacheHolder").commit();
        }
        stringCache = stringCacheHolder.getStringCacheManager();
        // The cache calls loadStringForIndex to read a chapter and stringHasLoaded when it is
        // ready; loadStringForIndex logs its thread id and posts all UI work through mainHandler.
        stringCache.setListener(new StringCache.StringCacheListener() {

            @Override
            public String loadStringForIndex(int index) {
                Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " - StringCache"), TextHelper.startBuilder("loadStringForIndex, threadid: ").append(Thread.currentThread().getId()).toString());
                try {
                    // With no book, or a book with no readable items, the loading view is hidden
                    // and the activity finishes; null goes back to the cache.
                    if (ebook == null) {
                        Log.e(TAG, "book is null!!!");
                        mainHandler.post(hideLoadingTask);
                        mainHandler.post(finishTask);
                        return null;
                    }
                    ebook.load();
                    if (ebook.getReadableItems().size() == 0) {
                        Log.e(TAG, "book has 0 readeble content!!!");
                        notificationText = getResources().getString(R.string.book_open_parse_exception);
                        mainHandler.post(showNotificationTask);
                        mainHandler.post(hideLoadingTask);
                        mainHandler.post(finishTask);
                        return null;
                    }
                    // An index past the end is clamped to the last item: with 5 items, index 7
                    // reads item 4.
                    int pos = index;
                    if (ebook.getReadableItems().size() <= pos) {
                        pos = ebook.getReadableItems().size() - 1;
                    }
                    final EBookContent bookContent = ebook.getReadableContentByIndex(pos);
                    String ret = ebook.getReadableContent(bookContent);
                    ebook.setLastAccessDate(new Date());
                    return ret;
                } catch (EPubParseException epe) {
                    Log.e(TAG, "EPubParseException", epe);
                    notificationText = getResources().getString(R.string.book_open_parse_exception) + " " + ebook.getFileName();
                    mainHandler.post(showNotificationTask);
                    mainHandler.post(hideLoadingTask);
                    mainHandler.post(finishTask);
                } catch (FileNotFoundException fnfex) {
                    Log.e(TAG, "FileNotFoundException", fnfex);
                    notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
                    mainHandler.post(showNotificationTask);
                    mainHandler.post(hideLoadingTask);
                    mainHandler.post(finishTask);
                } catch (IOException ioex) {
                    Log.e(TAG, "IOException", ioex);
                    notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
                    mainHandler.post(showNotificationTask);
                    mainHandler.post(hideLoadingTask);
                    mainHandler.post(finishTask);
                } catch (Exception ex) {
                    // Any other exception is only logged: null is returned and the activity stays
                    // open.
                    Log.e(TAG, "Exception", ex);
                }
                return null;
            }

            @Override
            public void stringHasLoaded(int index, String data) {
                Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " - StringCache"), TextHelper.startBuilder("stringHasLoaded, threadid: ").append(Thread.currentThread().getId()).toString());
                Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " - StringCache"), "stringHasLoaded, index: " + index + ", string length: " + (data == null ? null : data.length()));
                // Only the chapter the reader is on triggers a display; strings for other indices
                // just stay in the cache until loadEBook asks for them.
                if (index == ebook.getLastPosition().getCurrentItemIndex()) {
                    loadEBook();
                }
            }
        });
        // The cache starts from the current item, and a book sync is queued on every open.
        stringCache.init(ebook.getLastPosition().getCurrentItemIndex());
        scheduleBookSync(ebook);

        Reader libContainer = Reader.getInstance();
        contentObserver = new ContentSUBObserver(EBookReaderActivity.this, ebook.getBookType(), ebook.getId());
        // check the server position only on the first creation
        if (libContainer.getUserId() != -1 && savedInstanceState == null) {
            // Runs only for a known user (id other than -1) on a fresh start; a book id that is
            // not numeric skips the check silently.
            Log.d(TAG, "Checking server lastposition ...");
            try {
                int id = Integer.valueOf(ebook.getId());
                GetUserSharesTask task = new GetUserSharesTask(libContainer.getUserId(), libContainer.getDeviceId(), id, GetUserShareService.ContentType.EBOOK);
                task.execute();
            } catch (java.lang.NumberFormatException nfe) {
            }

        }
        initializeInfoPanelAnimations();
        initializeSerachAreaListeners();
        searchEditView = (EditText) findViewById(R.id.EditText_navigation_main_search);
        // Only the IME Done action with non-empty text runs a search; doSearch itself still
        // requires three characters.
        searchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && searchEditView.getText().length() > 0) {
                    doSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // A FontOptionsDialog restored by the fragment manager gets this new activity as its
        // listener, so its buttons reach live views.
        if (savedInstanceState != null) {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null && dialog instanceof FontOptionsDialog) {
                ((FontOptionsDialog) dialog).setOnDialogListener(EBookReaderActivity.this);
            }
            // -1 is stored for no temporary size and is skipped.
            if (savedInstanceState.containsKey(BUNDLE_TEMPORARY_TEXT_SIZE) && savedInstanceState.getInt(BUNDLE_TEMPORARY_TEXT_SIZE) != -1) {
                mTemporaryTextSize = new TextSize(savedInstanceState.getInt(BUNDLE_TEMPORARY_TEXT_SIZE));
            }
        }
        // Restores footer state without animation; the theme comes from the bundle only when the
        // themes view was open, otherwise from the current background color.
        if (savedInstanceState != null) {
            previous_content_index = savedInstanceState.getInt(BUNDLE_PREVIOUS_CONTENT_INDEX, -1);
            previous_global_percentage = savedInstanceState.getFloat(BUNDLE_PREVIOUS_CONTENT_POSITION, 0.0f);
            if (savedInstanceState.getBoolean(BUNDLE_FOORMANIN_VISIBLE, false)) {
                showFootSettingView(FootSettingsView.MAIN, false);
            }
            if (savedInstanceState.getBoolean(BUNDLE_FOORBRIGHTNESS_VISIBLE, false)) {
                tmp_brightness = savedInstanceState.getFloat(BUNDLE_TM_BRIGHTNESS, 0.0f);
                showFootSettingView(FootSettingsView.BRIGHTNESS, false);
                setBrihtness(tmp_brightness);
                setBrihtnessProgress(tmp_brightness);
            }
            if (savedInstanceState.getBoolean(BUNDLE_FOOTTHEMES_VISIBLE, false)) {
                mSelectedTheme = BackgroundTheme.fromInt(savedInstanceState.getInt(BUNDLE_THEME, 0));
                showFootSettingView(FootSettingsView.THEMES, false);
            } else {
                mSelectedTheme = BackgroundTheme.fromReaderBackgroundColor(getBackgroundColor());
            }
            if (super.isSearchAreaVisible()) {
                findViewById(R.id.TextView_navigation_reading_heading).setVisibility(View.INVISIBLE);
            }
            CharSequence searchTxt = savedInstanceState.getCharSequence(BUNDLE_SEARCH_TEXT);
            // A saved search is re-run after the first page load, resuming at the saved match
            // index; it was saved only when matches existed.
            if (searchTxt != null && searchTxt.length() >= 3) {
                shouldSearch = true;
                searchEditView.setText(searchTxt);
                shouldSearchPosition = savedInstanceState.getInt(BUNDLE_SEARCH_INDEX);
            }
        } else {
            mSelectedTheme = BackgroundTheme.fromReaderBackgroundColor(getBackgroundColor());
        }
        selectThemeButton(mSelectedTheme);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(INTENT_ITEM_TYPE)) {
                handleNavigationItem(extras.getInt(INTENT_ITEM_TYPE, ITEM_EBOOK));
            }
        }
        // The panels are hidden once on start; setting the flag before posting stops the same hide
        // from being queued twice.
        if (isNavigationVisible() && !isAnimating() && infoPanelAnimating == false) {
            infoPanelAnimating = true;
            mainHandler.postDelayed(hideInfoPanelAnimatedTask, 0);
        }
    }

    /**
     * Picks the top icon for the item type; unknown types fall through to the e-book icon.
     */
    private void handleNavigationItem(int itemType) {
        ImageView navigationIcon = (ImageView) findViewById(R.id.ImageView_navigation_icon);
        switch (itemType) {
            case ITEM_EMAGAZINE:
                navigationIcon.setImageResource(R.drawable.n_emagazines_nav_icon);
                break;
            case ITEM_DOCUMENT:
                navigationIcon.setImageResource(R.drawable.n_edocuments_nav_icon);
                break;
            case ITEM_EBOOK:
            default:
                navigationIcon.setImageResource(R.drawable.n_ebooks_nav_icon);
                break;
        }
    }

    private void setDefaultZoom() {
        // the zoom density API is looked up by reflection
        try {
            // Looks for a public nested enum named ZoomDensity on the settings' runtime class and
            // calls setDefaultZoom with FAR on high density, MEDIUM on medium and CLOSE on low;
            // any other density leaves the zoom alone.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WebSettings settings = webView.getSettings();
            Class settingsClass = settings.getClass();
            Class[] innerClasses = settingsClass.getClasses();
            if (innerClasses != null) {
                for (Class innerClass : innerClasses) {
                    if (innerClass.isEnum() && innerClass.getCanonicalName().equals("android.webkit.WebSettings.ZoomDensity")) {
                        Object[] constants = innerClass.getEnumConstants();
                        if (constants != null) {
                            for (Object constant : constants) {
                                if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH && constant.toString().equals("FAR")) {
                                    settingsClass.getDeclaredMethod("setDefaultZoom", innerClass).invoke(settings, constant);
                                }
                                if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM && constant.toString().equals("MEDIUM")) {
                                    settingsClass.getDeclaredMethod("setDefaultZoom", innerClass).invoke(settings, constant);
                                }
                                if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW && constant.toString().equals("CLOSE")) {
                                    settingsClass.getDeclaredMethod("setDefaultZoom", innerClass).invoke(settings, constant);
                                }
                            }
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // A method that is missing or refused only logs, and the web view keeps its default
            // zoom.
            Log.i(TAG, "NoSuchMethodException: " + e, e);
        } catch (InvocationTargetException e) {
            Log.i(TAG, "InvocationTargetException: " + e, e);
        } catch (IllegalAccessException e) {
            Log.i(TAG, "IllegalAccessException: " + e, e);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException: " + e, e);
        }
    }

    /**
     * Registers for the search area: showing it hides the title, and hiding it puts originalData
     * back into data and reloads, which removes all search spans.
     */
    @SuppressWarnings("ResourceType")
    private void initializeSerachAreaListeners() {
        registerListener(new MainAbstractActivity.IMainAbstracActivityInterface() {
            @Override
            public void onSearchAreaDisplayed() {
                findViewById(R.id.TextView_navigation_reading_heading).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSearchAreaHided() {
                findViewById(R.id.TextView_navigation_reading_heading).setVisibility(View.VISIBLE);
                data = originalData;
                mainHandler.post(loadPageTask);
            }
        });
    }

    /**
     * With volume paging on, both volume keys scroll the page and are consumed, so the system
     * volume does not change; with it off, or for other keys, the normal handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!SharedPreferencesManager.volumePaging(this)) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.i(TAG, "volume KeyEvent.KEYCODE_VOLUME_DOWN");
            webView.volumeScroll(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.i(TAG, "volume KeyEvent.KEYCODE_VOLUME_UP");
            webView.volumeScroll(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Menu toggles the settings menu and is the only key reported as handled. Back first closes an
     * open confirm area; otherwise it clears the reopen-on-start flag and finishes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu(MenuViewSelector.SETTINGS);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isConfirmAreaVisible()) {
                    hideConfirmArea(true);
                    hideFootSettingView();
                } else {
                    SharedPreferencesManager.setShouldLoadLastOpenedBook(false, this);
                    finish();
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Each gesture step moves brightness by 0.1 and clamps to the range 0 to 1, then stores it
     * straight into the settings with no confirm step. A window still at the default -1 becomes
     * -0.9 after one step up and is clamped to 0.
     */
    @Override
    public void setBrightnessGesto(float value) {
        double brightness = getWindow().getAttributes().screenBrightness;
        if (value == 1.0f) {
            brightness += 0.1;
        } else if (value == -1.0f) {
            brightness -= 0.1;
        }
        if (brightness > 1.0) brightness = 1.0;
        if (brightness < 0.0) brightness = 0.0f;
        float progress = (float) brightness;
        // Moving the slider also runs its listener, which turns global brightness off for any
        // non-zero value.
        setBrihtnessProgress(progress);
        tmp_brightness = progress;
        getReader().getSettings().setScreenBrighness(tmp_brightness);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = progress;
        getWindow().setAttributes(lp);
    }

    /**
     * Converts brightness to slider units, for example 0.6 gives progress 60.
     */
    private void setBrihtnessProgress(float value) {
        final SeekBar seekBarV = (SeekBar) findViewById(R.id.SeekBar_reading_foot_brightness);
        seekBarV.setProgress((int) (value * seekBarV.getMax()));
    }

    public void setBrihtness(float value) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
    }

    /**
     * Exactly one theme button ends up selected; used both for user picks and when reloading the
     * page.
     */
    private void selectThemeButton(BackgroundTheme theme) {
        final Button themeCommon = (Button) findViewById(R.id.Button_reading_foot_themeCommon);
        final Button themeSepia = (Button) findViewById(R.id.Button_reading_foot_themeSepia);
        final Button themeNight = (Button) findViewById(R.id.Button_reading_foot_themeNight);
        switch (theme) {
            case COMMON:
                themeCommon.setSelected(true);
                themeNight.setSelected(false);
                themeSepia.setSelected(false);
                break;
            case NIGHT:
                themeNight.setSelected(true);
                themeCommon.setSelected(false);
                themeSepia.setSelected(false);
                break;
            case SEPIA:
                themeSepia.setSelected(true);
                themeNight.setSelected(false);
                themeCommon.setSelected(false);
                break;
        }
    }

    /**
     * Preview only: repaints text, page and outer background for the theme without storing
     * anything.
     */
    private void setColorTheme(BackgroundTheme theme) {
        if (webView == null) return;
        switch (theme) {
            case COMMON:
                webView.changeColorScheme(Color.BLACK, Color.WHITE);
                if (backgroundLayout != null) {
                    backgroundLayout.setBackgroundColor(Color.WHITE);
                }
                break;
            case NIGHT:
                webView.changeColorScheme(ReaderSettings.FONT_COLOR_SCHEME3, Color.BLACK);
                if (backgroundLayout != null) {
                    backgroundLayout.setBackgroundColor(Color.BLACK);
                }
                break;
            case SEPIA:
                webView.changeColorScheme(ReaderSettings.FONT_COLOR_SCHEME2, ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                if (backgroundLayout != null) {
                    backgroundLayout.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                }
                break;
        }
    }

    /**
     * Sorts a followed link: web links go to the in-app shop when the host matches a known shop,
     * otherwise to an outside app; mailto links become a send intent; anything else is treated as
     * a link inside the book and changes chapter or jumps within one.
     */
    @Override
    public void onNewPage(final String pageUrl) {
        Log.i(TAG, "new page: " + pageUrl);
        String page = pageUrl;
        if (page.contains("http//")) {
            page = page.replace("http//", "");
        }
        if (page.contains("https//")) {
            page = page.replace("https//", "");
        }
        if (page.toLowerCase().startsWith("http") || page.toLowerCase().startsWith("www")) {
            Uri url = Uri.parse(page.toLowerCase().startsWith("www") ? "http://" + page : page);
            // A link whose host is "none" shows the unregistered-user message and goes nowhere.
            if ("none".equals(url.getHost())) {
                Toast.makeText(EBookReaderActivity.this, R.string.bookreader_samplebuy_unregistered_user, Toast.LENGTH_LONG).show();
                return;
            }
            boolean eshopUrl = false;
            // Each configured shop address is reduced to its lowercased host and matched by
            // substring; entries that cannot be parsed are skipped.
            for (String eshop : SharedPreferencesManager.getEshopUrls(getApplicationContext())) {
                try {
                    eshop = Uri.parse(eshop).getHost().toLowerCase();
                } catch (Exception e) {
                    continue;
                }
                if (url.getHost().toLowerCase().contains(eshop)) {
                    eshopUrl = true;
                    break;
                }
            }
            // The URL is handed to the shop screen through a static field read by that activity.
            if (eshopUrl) {
                EShopActivity.eshopUrl = page;
                startActivity(new Intent(EBookReaderActivity.this, EShopActivity.class));
                return;
            } else {
                // Otherwise the selected shop's host is tried, falling back to the host text in
                // resources when there is none or anything fails.
                String eshop = "";
                try {
                    Reader libContainer = Reader.getInstance();
                    eshop = libContainer.getSelectedEshop().getEshopUrl();
                    if (eshop != null) {
                        eshop = Uri.parse(eshop).getHost().toLowerCase();
                    } else {
                        eshop = getResources().getString(R.string.eshop_url_host_substring);
                    }

                } catch (Exception ex) {
                    eshop = getResources().getString(R.string.eshop_url_host_substring);
                }
                if (url.getHost().toLowerCase().contains(eshop)) {
                    EShopActivity.eshopUrl = page;
                    startActivity(new Intent(EBookReaderActivity.this, EShopActivity.class));
                    return;
                }
                // Other web links open in whatever app handles them; if none does, the failure is
                // only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(url);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "ActivityNotFoundException", ex);
                }
            }
        } else if (page.toLowerCase().startsWith("mailto:")) {
            // The mailto fields become an ACTION_SEND intent with plain/text type.
            MailTo mailto = MailTo.parse(page);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailto.getSubject());
            sendIntent.putExtra(android.content.Intent.EXTRA_CC, mailto.getCc());
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailto.getBody());
            startActivity(sendIntent);
        } else {
            // Saves where the reader is for the back button, then turns a "#fragment" into a
            // one-shot script run after loading; the fragment is escaped before being put inside
            // the quoted script.
            previous_content_index = ebook.getLastPosition().getCurrentItemIndex();
            previous_global_percentage = ebook.getLastPosition().getCurrentPosition();
            String url = page;
            String params = "";
            int pos = url.lastIndexOf("#");
            if (pos != -1) {
                runJavaScript = TextHelper.startBuilder("window.location=\"").append(toJavaScriptStringContent(url.substring(pos))).append("\"").toString();
                url = url.substring(0, pos);
            }
            // Only the path before '#' is decoded and compared with the book's contents folder;
            // the remainder after that prefix names the target file.
            url = URLDecoder.decode(url);
            String prefix = TextHelper.startBuilder("file://").append(FileUtil.getDirName(ebook.getContentDirName())).append("/contents/").toString();
            if (url.startsWith(prefix)) {
                String partName = url.substring(prefix.length());
                if ("none".equals(partName)) {
                    Toast.makeText(EBookReaderActivity.this, R.string.bookreader_samplebuy_unregistered_user, Toast.LENGTH_LONG).show();
                    return;
                }
                params = partName;
            }
            if (!params.equals("")) {
                if (params.contains("html")) {
                    int nextIndex = ebook.getReadableIndexByUri(params);
                    // -1 means the file is not among the readable items.
                    if (nextIndex != -1) {
                        ebook.setLastPosition(nextIndex, 0.0f);
                    } else {
                        Toast.makeText(EBookReaderActivity.this, R.string.bookreader_navigation_point_notfound, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // With no chapter change loadEBook finds the same cached text and goes straight to
            // onPageLoaded, which runs the queued fragment jump.
            loadEBook();
        }
    }

    private static String toJavaScriptStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '#' || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Starts both show animations unless a panel animation is still running, and always restores
     * the system navigation bar space.
     */
    public final Runnable showInfoPanelAnimatedTask = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "SHOW INFO PANEL ANIMATED");
            if (!isAnimating()) {
                mNavigationView.startAnimation(mShowInfoPanelFromTop);
                mFooterView.startAnimation(mShowInfoPanelFromBottom);
            }
            showNavigationBarPanel();
        }
    };
    public boolean infoPanelAnimating = false;
    /**
     * Shows both panels at once, without animation.
     */
    private final Runnable showInfoPanelTask = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "SHOW INFO PANEL");
            mNavigationView.setVisibility(View.VISIBLE);
            mFooterView.setVisibility(View.VISIBLE);
            showNavigationBarPanel();
        }
    };
    /**
     * Slides both panels out unless one is already animating; the footer stays while the search
     * footer is up, so the search arrows remain reachable.
     */
    public final Runnable hideInfoPanelAnimatedTask = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "HIDE INFO PANEL ANIMATED");
            if (!isAnimating()) {
                mNavigationView.startAnimation(mHideInfoPanelToTop);
                if (mActualSettingsView != FootSettingsView.SEARCH)
                    mFooterView.startAnimation(mHideInfoPanelToBottom);
            }
            hideNavigationBarPanel();

        }
    };
    private final Runnable hideInfoPanelTask = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "HIDE INFO PANEL");
            mNavigationView.setVisibility(View.GONE);
            mFooterView.startAnimation(mHideInfoPanelToBottom);
            hideNavigationBarPanel();
        }
    };
    /**
     * Reloads the current chapter text into the web view. It runs on the UI thread through
     * mainHandler and returns at once while data is not set; loadEBook posts it again once the
     * chapter arrives.
     */
    public final Runnable loadPageTask = new Runnable() {
        @Override
        public void run() {
            // nothing to show until the chapter content is available
            if (data == null) {
                Log.d(TAG, "Load data not available yet");
                return;
            }
            mainHandler.post(showLoadingTask);
            if (mTemporaryTextSize == null) {
                Log.d(TAG, TextHelper.startBuilder("Book settings ").append(getFontColor()).append(" ").append(getBackgroundColor()).toString());
            } else {
                Log.d(TAG, TextHelper.startBuilder("Book settings ").append(getFontColor()).append(" ").append(getBackgroundColor()).append(" fontSize=").append(mTemporaryTextSize.getCurrentTextSizeInt()).toString());
            }
            // The color choice follows the footer: in MAIN the stored colors apply; with another
            // footer view open the previewed theme's colors apply.
            selectThemeButton(BackgroundTheme.fromReaderBackgroundColor(getBackgroundColor()));
            if (mActualSettingsView == FootSettingsView.MAIN) {
                Log.d(TAG, "Setting color scheme NOT MAIN");
                webView.setColorScheme(getFontColor(), getBackgroundColor());
                if (backgroundLayout != null) {
                    backgroundLayout.setBackgroundColor(getBackgroundColor());
                }
            } else {
                Log.d(TAG, "Setting color scheme MAIN");
                webView.setColorScheme(getFontColor(mSelectedTheme), getBackgroundColor(mSelectedTheme));
                if (backgroundLayout != null) {
                    backgroundLayout.setBackgroundColor(getBackgroundColor(mSelectedTheme));
                }
            }
            // Drops any selection and the previous page state before the new HTML is loaded.
            webView.cancelCurrentHighlight();
            webView.cleanup();
            webView.loadDataWithBaseURL(baseUri, data, "text/html", "utf-8", null, null);
            // A temporary size other than -1 wins; otherwise the stored size, or 100 when none is
            // stored.
            if (mTemporaryTextSize != null) {
                if (mTemporaryTextSize.getCurrentTextSizeInt() != -1) {
                    webView.setTextZoom(mTemporaryTextSize.getCurrentTextSizeInt());
                } else {
                    webView.setTextZoom(getFontSizeInt());
                }
            } else {
                webView.setTextZoom(getFontSizeInt());
            }
        }
    };

    public final Runnable showNotificationTask = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(EBookReaderActivity.this, notificationText, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Shows the loading state. With the overlay, its progress bar is rebuilt for the current
     * theme, its backgrounds follow the stored background color, and it swallows touches while
     * loading; colors not matched leave the backgrounds as they are. Without it, a ProgressDialog
     * is shown once and the back key closes the reader.
     */
    public final Runnable showLoadingTask = new Runnable() {

        @Override
        public void run() {
            if (loadingOverlay != null) {
                try {
                    LinearLayout linearLayout = (LinearLayout) loadingOverlay.findViewById(R.id.LinearLayout_book_reader_loadview_progresswindow);
                    // The first child of the progress window is replaced, so repeated calls never
                    // add a second bar.
                    linearLayout.removeViewAt(0);
                    linearLayout.addView(createIndeterminateProgressBar(mSelectedTheme), 0);
                    switch (getBackgroundColor()) {
                        case Color.BLACK:
                            loadingOverlay.setBackgroundResource(R.drawable.reading_background_dark);
                            linearLayout.setBackgroundResource(R.drawable.grey_border_background_black);
                            break;
                        case Color.WHITE:
                            loadingOverlay.setBackgroundResource(R.drawable.reading_background_normal);
                            linearLayout.setBackgroundResource(R.drawable.grey_border_background_normal);
                            break;
                        case ReaderSettings.BACKGROUND_COLOR_SCHEME2:
                            loadingOverlay.setBackgroundResource(R.drawable.reading_background_sepia);
                            linearLayout.setBackgroundResource(R.drawable.grey_border_background_sepia);
                            break;
                        default:
                            break;
                    }
                    TextView text = (TextView) loadingOverlay.findViewById(R.id.TextView_book_reader_loadview);
                    text.setTextColor(getFontColor(mSelectedTheme));

                    loadingOverlay.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    // A zero-length fill-after fade makes the overlay fully visible at once;
                    // hideLoadingTask fades it out again.
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    loadingOverlay.startAnimation(animation);
                } catch (Exception e) {
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = new ProgressDialog(EBookReaderActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.book_loading));
                // The dialog cannot be cancelled by touch; only the key listener below can close
                // it.
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            EBookReaderActivity.this.finish();
                            return true;
                        }
                        return false;
                    }
                });
                progressDialog.show();
            }

        }
    };
    /**
     * Ends the loading state: the overlay stops swallowing touches and fades out over 500 ms,
     * staying invisible afterwards, or the ProgressDialog is dismissed. Errors are swallowed or
     * only printed.
     */
    public final Runnable hideLoadingTask = new Runnable() {

        @Override
        public void run() {
            synchronized (EBookReaderActivity.this) {
                if (loadingOverlay != null) {
                    try {
                        loadingOverlay.setOnTouchListener(null);
                        Animation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        loadingOverlay.startAnimation(animation);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    public final Runnable finishTask = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Sets the activity theme before building the bar with this context, so the bar takes that
     * theme's style; sepia shares the common theme.
     */
    private ProgressBar createIndeterminateProgressBar(BackgroundTheme theme) {
        switch (theme) {
            case COMMON:
                setTheme(R.style.AppTheme);
                break;
            case NIGHT:
                setTheme(R.style.AppTheme_Dark);
                break;
            case SEPIA:
                setTheme(R.style.AppTheme);
                break;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(params);
        return progressBar;
    }

    @Override
    public void searchAreaTextChanged(String text) {
    }

    /**
     * Shows the current chapter from the cache. On a miss it only shows the loading view and waits
     * for stringHasLoaded to call back. On a hit that differs from data or originalData it stores
     * the text, works out the base URI and reloads. Otherwise the page is already loaded, and only
     * onPageLoaded runs to restore the position, highlights and pending script.
     */
    private void loadEBook() {
        if (ebook == null) {
            Log.e(TAG, "book is null!!!");
            mainHandler.post(hideLoadingTask);
            mainHandler.post(finishTask);
            return;
        }
        final String loadedData = stringCache.getStringForIndex(ebook.getLastPosition().getCurrentItemIndex());
        if (loadedData == null) {
            Log.d(TAG, "Loading not in cache !");
            mainHandler.post(showLoadingTask);
        } else {
            // A page carrying search spans makes data differ, so the clean chapter is reloaded and
            // the spans disappear.
            if (!loadedData.equals(data) || !loadedData.equals(originalData)) {
                mainHandler.post(showLoadingTask);
                Log.d(TAG, TextHelper.startBuilder("Loading using cache !, currentIndex").append(ebook.getLastPosition().getCurrentItemIndex()).toString());
                data = loadedData;
                originalData = loadedData;
                EBookContent bookContent = ebook.getReadableContentByIndex(ebook.getLastPosition().getCurrentItemIndex());
                baseUri = ebook.getBaseUri(bookContent.getHref());
                Log.d(TAG, TextHelper.startBuilder("Javascript ").append(runJavaScript).toString());
                mainHandler.post(loadPageTask);
            } else {
                onPageLoaded();
            }
        }
    }

    /**
     * Turns the visible range into global positions for both page edges, starts a new reading
     * interval only when the range changed, and refreshes the seek bar, the percent text and the
     * bookmark buttons.
     */
    @Override
    public void onScrollPageChanged(float startPos, float endPos) {
        Log.d(TAG, "TEST onScrollPageChanged startPos = " + startPos + " endPos = " + endPos);
        pageStartBookmark = new EBookBookmark(ebook.getLastPosition());
        pageStartBookmark.setCurrentPosition(startPos);
        AbstractBook.EBookPosition startBookmarkPos = ebook.getPosition(pageStartBookmark);
        pageStartBookmark.setGlobalPosition(startBookmarkPos.getGlobalPosition());
        pageEndBookmark = new EBookBookmark(ebook.getLastPosition());
        pageEndBookmark.setCurrentPosition(endPos);
        AbstractBook.EBookPosition endBookmarkPos = ebook.getPosition(pageEndBookmark);
        pageEndBookmark.setGlobalPosition(endBookmarkPos.getGlobalPosition());
        Log.d(TAG, TextHelper.startBuilder("TEST onScrollPageChanged startBookmarkGlobalPos = ").append(pageStartBookmark.getGlobalPosition())
                .append(" endBmGlobalPos = ").append(pageEndBookmark.getGlobalPosition()).toString());
        Interval interval = new Interval(pageStartBookmark.getGlobalPosition(), pageEndBookmark.getGlobalPosition());
        Log.d(TAG, TextHelper.startBuilder("TEST onScrollPAgeChanged... intervalStart = ").append(interval.getStartInterval())
                .append(", intervalEnd = ").append(interval.getEndInterval()).toString());
        if (!interval.equals(contentObserver.getCurrentInterval())) {
            contentObserver.stopReadingInterval();
            contentObserver.startReadingInterval(interval);
        }
        // Global position 0.1234 gives progress 1234 and the text "12.34%".
        seekBar.setProgress((int) (ebook.getLastPosition().getGlobalPosition() * seekBar.getMax()));
        infoTextView.setText(String.format("%.2f%%", ebook.getLastPosition().getGlobalPosition() * 100.0f));
        checkForBookmark();
    }

    /**
     * Content changes in the web view only end the loading state.
     */
    @Override
    public void onPageContentChanged() {
        mainHandler.post(hideLoadingTask);
    }

    /**
     * Finishes a page display: updates the reading interval and the title, scrolls to the saved
     * local position, applies the chapter's highlights, then runs the pending script and any
     * pending search. The script runs after the scroll, so a fragment jump overrides the saved
     * position.
     */
    @Override
    public void onPageLoaded() {
        Interval interval = webView.getCurrentInterval(ebook);
        Log.d(TAG, TextHelper.startBuilder("TEST onPageLoaded... intervalStart = ").append(interval.getStartInterval())
                .append(", intervalEnd = ").append(interval.getEndInterval()).toString());
        if (!interval.equals(contentObserver.getCurrentInterval())) {
            contentObserver.stopReadingInterval();
            contentObserver.startReadingInterval(interval);
        }
        // An open highlight menu refers to the previous page's selection, so it is closed.
        if (mActualSettingsView == FootSettingsView.TEXT_HIGHLIGHT_MENU) {
            hideHighlightedTextConfirmNav(true);
            hideFootSettingView();
        }
        mainHandler.post(hideLoadingTask);
        appLabelText.setText(ebook.getTitle());
        appLabelText.setMovementMethod(new ScrollingMovementMethod());
        // The title is hidden while the search area is open, so it does not overlap the search
        // field.
        if (findViewById(R.id.RelativeLayout_navigation_main_search).getVisibility() == View.VISIBLE) {
            appLabelText.setVisibility(View.GONE);
        } else {
            appLabelText.setVisibility(View.VISIBLE);
        }
        seekBar.setProgress((int) (ebook.getLastPosition().getGlobalPosition() * seekBar.getMax()));
        webView.scrollToPosition(ebook.getLastPosition().getCurrentPosition());
        reloadHighlights();
        Log.d(TAG, TextHelper.startBuilder("Run Javascript ").append(runJavaScript).toString());
        if (runJavaScript != null) {
            webView.runJavaScript(runJavaScript);
            runJavaScript = null;
        }
        infoTextView.setText(String.format("%.2f%%", ebook.getLastPosition().getGlobalPosition() * 100.0f));
        if (shouldSearch) {
            shouldSearch = false;
            doSearch();
        }
    }

    /**
     * Sends the current chapter's stored highlights to the web view as a script array, or null
     * when the chapter has none.
     */
    public void reloadHighlights() {
        int currentIndex = ebook.getLastPosition().getCurrentItemIndex();
        EBookContent fileContent = ebook.getReadableContentByIndex(currentIndex);
        String serializedHighlights = null;
        List<EBookHighlight> highlights = ebook.getHighlightsSerialized(fileContent.getHref());
        if (highlights != null && highlights.size() > 0) {
            serializedHighlights = EBookHighlight.toJavascriptHighlightArray(highlights);
        }
        webView.applyHighlights(serializedHighlights);
    }

    /**
     * Shows delete instead of add when a bookmark falls on the visible page. Bookmarks with a
     * share id of 0 or less are ignored, those with no share id count, and the range includes the
     * start but not the end: on a page from 0.20 to 0.25, a bookmark at 0.25 belongs to the next
     * page.
     */
    private void checkForBookmark() {
        boolean found = false;
        for (EBookBookmark bookmark : ebook.getBookmarks()) {
            if (bookmark.getShareId() != null && (bookmark.getShareId() <= 0)) continue;
            if (bookmark.getGlobalPosition() >= pageStartBookmark.getGlobalPosition() && bookmark.getGlobalPosition() < pageEndBookmark.getGlobalPosition()) {
                found = true;
            }
        }
        if (found) {
            addBookmark.setVisibility(View.GONE);
            deleteBookmark.setVisibility(View.VISIBLE);
        } else {
            addBookmark.setVisibility(View.VISIBLE);
            deleteBookmark.setVisibility(View.GONE);
        }
    }

    /**
     * Bookmarks the current last position and queues a sync. getTimeInMillis gives the same epoch
     * millisecond value whatever the time zone.
     */
    public void doAddBookmark() {
        EBookBookmark bookmark = ebook.getLastPosition();
        bookmark.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
        ebook.addBookmark(bookmark);
        scheduleBookSync(ebook);
        addBookmark.setVisibility(View.GONE);
        deleteBookmark.setVisibility(View.VISIBLE);
        Toast.makeText(this, getResources().getString(R.string.reading_bookmark_successful_added), Toast.LENGTH_SHORT).show();
    }

    /**
     * Which bookmarks go is decided by the book from the visible page bounds; the buttons switch
     * right away and a sync is queued.
     */
    public void doRemoveBookmark() {
        ebook.removeBookmark(pageStartBookmark, pageEndBookmark);
        addBookmark.setVisibility(View.VISIBLE);
        deleteBookmark.setVisibility(View.GONE);
        scheduleBookSync(ebook);
        Toast.makeText(this, getResources().getString(R.string.reading_bookmark_successful_removed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves to the start of the next item, or finishes at position 1.0 after the last one (10
     * items, current 9: next is 10, which equals the size). An active query of three or more
     * characters is searched again in the new chapter from its first match.
     */
    @Override
    public void onNextChapter() {
        int nextIndex = ebook.getLastPosition().getCurrentItemIndex() + 1;
        Log.i(TAG, "starting to play sound 1");
        playPageFlipSound();
        CharSequence searchTxt = searchEditView.getText();
        if (searchTxt != null && searchTxt.length() >= 3) {
            shouldSearch = true;
            shouldSearchPosition = -1;
        }
        if (ebook.getReadableItems().size() == nextIndex) {
            ebook.setLastPosition(1.0f);
            finish();
        } else {
            runJavaScript = null;
            ebook.setLastPosition(nextIndex, 0.0f);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadEBook();
                    // The search footer closes and the count resets; the queued search reopens it
                    // once the new chapter has loaded.
                    if (searchMatchCount > 0) {
                        showFootSettingView(FootSettingsView.MAIN, true);
                        searchMatchCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Mirror of onNextChapter: goes to the end of the previous item at 0.9999, or finishes at 0.0
     * before the first.
     */
    @Override
    public void onPrevChapter() {
        int nextIndex = ebook.getLastPosition().getCurrentItemIndex() - 1;
        Log.i(TAG, "starting to play sound 2");
        playPageFlipSound();
        CharSequence searchTxt = searchEditView.getText();
        if (searchTxt != null && searchTxt.length() >= 3) {
            shouldSearch = true;
            shouldSearchPosition = -1;
        }
        if (nextIndex < 0) {
            ebook.setLastPosition(0.0f);
            finish();
        } else {
            runJavaScript = null;
            ebook.setLastPosition(nextIndex, 0.9999f);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadEBook();
                    if (searchMatchCount > 0) {
                        showFootSettingView(FootSettingsView.MAIN, true);
                        searchMatchCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Maps progress to a book position, for example 2500 of 10000 gives 0.25. It also fires for
     * programmatic updates, but the result is used only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        seekPosition = ebook.getPosition((float) progress / seekBar.getMax());

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only a drag's final position is applied, reloading the matching chapter.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (ebook != null && seekPosition != null) {
            ebook.setLastPosition(seekPosition.getCurrentIndex(), seekPosition.getLocalPosition());
            loadEBook();
        }
    }

    /**
     * Applies one step from the font dialog. Font size changes only the temporary size and the web
     * view zoom until the positive button commits; the increase limit depends on screen size class
     * and density, and a refused step changes nothing. Line height is stored at once and the page
     * reloaded. Margin size does nothing.
     */
    @Override
    public void onChangeFontOption(IDialogFontOptionsListener.FontOptionType type, boolean increase) {
        Log.d(TAG, "onChangeFontOption(" + type + ", increase = " + increase + ")");
        switch (type) {
            case FONT_SIZE:
                Log.d(TAG, "onChangeFontOption - FONT_SIZE: ");
                if (mTemporaryTextSize == null) {
                    mTemporaryTextSize = TextSize.initTextSize(webView);
                }
                if (increase) {
                    int screenLayout = (getResources().getConfiguration().screenLayout
                            & Configuration.SCREENLAYOUT_SIZE_MASK);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int densityDpi = metrics.densityDpi;
                    if (!mTemporaryTextSize.increase(screenLayout, densityDpi)) {
                        return;
                    }
                } else {
                    if (!mTemporaryTextSize.decrease()) {
                        return;
                    }
                }
                webView.setTextZoom(mTemporaryTextSize.getCurrentTextSizeInt());
                break;
            case ROW_HEIGHT:
                Log.d(TAG, "onChangeFontOption - ROW_HEIGHT: ");
                if (increase) {
                    if (LineHeight.increase(getApplicationContext())) {
                        // The script updates the current page, and the reload that follows redraws
                        // it with the new value.
                        webView.runJavaScript(TextHelper.startBuilder("javascript:changeLineHeight(").append(LineHeight.getLineHeight(getApplicationContext())).append(");").toString());
                        mainHandler.post(loadPageTask);
                    }
                } else {
                    if (LineHeight.decrease(getApplicationContext())) {
                        webView.runJavaScript(TextHelper.startBuilder("javascript:changeLineHeight(").append(LineHeight.getLineHeight(getApplicationContext())).append(");").toString());
                        mainHandler.post(loadPageTask);
                    }
                }
                break;
            case MARGIN_SIZE:
                Log.d(TAG, "onChangeFontOption - MARGIN_SIZE: ");
                break;
        }
    }

    /**
     * Commits the temporary font size when it differs from the stored size, both globally and on
     * the book, and reloads the page. The book's own size is stored only for an EBook.
     */
    @Override
    public void onPositiveButtonClicked(IDialogListener.DialogType type, IAbstractDialog dialog) {
        Log.d(TAG, "onPositiveButtonClicked(" + type + ")");
        mainHandler.post(loadPageTask);
        if (mTemporaryTextSize != null) {
            if (mTemporaryTextSize.getCurrentTextSizeInt() != getFontSizeInt()) {
                Reader.getInstance().getSettings().setFontSize(mTemporaryTextSize.getCurrentValueIndex());
                if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                    ((EBook) ebook).setFontSizeInt(mTemporaryTextSize.getCurrentValueIndex());
                }
            }
        }
        dialog.dismiss();
    }

    /**
     * Cancelling the font dialog drops the temporary size and restores the stored zoom; other
     * dialog types are ignored.
     */
    @Override
    public void onNegativeButtonClicked(IDialogListener.DialogType type, IAbstractDialog dialog) {
        Log.d(TAG, "onNegativeButtonClicked(" + type + ")");
        switch (type) {
            case FONT_OPTIONS:
                mTemporaryTextSize = null;
                webView.setTextZoom(getFontSizeInt());
                break;

            default:
                break;
        }
    }

    /*
     * Navigation items action
     */

    private void cancelFootSetting() {
        // Reverts the open footer's preview: brightness goes back to the stored value on window
        // and slider; themes reload the page.
        switch (mActualSettingsView) {
            case BRIGHTNESS:
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = getReader().getSettings().getScreenBrighness();
                getWindow().setAttributes(lp);
                brightnessSeekBar.setProgress((int) (getReader().getSettings().getScreenBrighness() * brightnessSeekBar.getMax()));
                break;

            case THEMES:
                // The caller runs hideFootSettingView right after this, which sets the view to
                // MAIN before the posted reload runs, so loadPageTask paints the stored colors and
                // the preview is undone.
                mainHandler.post(loadPageTask);
                break;

            case MAIN:
                break;
        }
    }

    /**
     * Stores the open footer's value: brightness into the settings; a theme's colors on the book
     * for e-books, otherwise in the global settings, then repaints and reloads. The saved toast
     * appears for every footer view, MAIN included.
     */
    private void confirmFootSetting() {
        switch (mActualSettingsView) {
            case BRIGHTNESS:
                getReader().getSettings().setScreenBrighness(tmp_brightness);
                hideConfirmArea(true);
                hideFootSettingView();
                break;

            case THEMES:
                Log.d(TAG, TextHelper.startBuilder("Selected theme ").append(mSelectedTheme).toString());
                switch (mSelectedTheme) {
                    case COMMON:
                        if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                            ((EBook) ebook).setFontColor(Color.BLACK);
                            ((EBook) ebook).setBackgroundColor(Color.WHITE);
                        } else {
                            ReaderSettings settings = Reader.getInstance().getSettings();
                            settings.setFontColor(Color.BLACK);
                            settings.setBackgroundColor(Color.WHITE);
                        }
                        webView.changeColorScheme(Color.BLACK, Color.WHITE);
                        if (backgroundLayout != null) {
                            backgroundLayout.setBackgroundColor(Color.WHITE);
                        }
                        break;
                    case NIGHT:
                        if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                            ((EBook) ebook).setFontColor(ReaderSettings.FONT_COLOR_SCHEME3);
                            ((EBook) ebook).setBackgroundColor(Color.BLACK);
                        } else {
                            ReaderSettings settings = Reader.getInstance().getSettings();
                            settings.setFontColor(ReaderSettings.FONT_COLOR_SCHEME3);
                            settings.setBackgroundColor(Color.BLACK);
                        }
                        webView.changeColorScheme(ReaderSettings.FONT_COLOR_SCHEME3, Color.BLACK);
                        if (backgroundLayout != null) {
                            backgroundLayout.setBackgroundColor(Color.BLACK);
                        }
                        break;
                    case SEPIA:
                        if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                            ((EBook) ebook).setFontColor(ReaderSettings.FONT_COLOR_SCHEME2);
                            ((EBook) ebook).setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                        } else {
                            ReaderSettings settings = Reader.getInstance().getSettings();
                            settings.setFontColor(ReaderSettings.FONT_COLOR_SCHEME2);
                            settings.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                        }
                        webView.changeColorScheme(ReaderSettings.FONT_COLOR_SCHEME2, ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                        if (backgroundLayout != null) {
                            backgroundLayout.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
                        }
                        break;
                    default:
                        break;
                }
                // As in cancel, the view is back to MAIN when the reload runs, so the stored
                // colors just written are used.
                mainHandler.post(loadPageTask);
                hideConfirmArea(true);
                hideFootSettingView();
                break;

            case MAIN:
                break;
        }
        Toast.makeText(EBookReaderActivity.this, getResources().getString(R.string.reading_setting_successful_saved), Toast.LENGTH_SHORT).show();
    }

    /*
     * Navigation views show / hide
     */

    private void showFootSettingView(final FootSettingsView selectedSettingsView, boolean animationEnabled) {
        // Swaps the footer from the current view to the requested one and does nothing if they are
        // the same. With animation the old view slides up and turns GONE at the end while the new
        // one slides in from below; without it the old view is hidden at once. The state field
        // changes before the animations start, and the navigation is shown.
        if (mActualSettingsView == selectedSettingsView) return;
        Animation showFromBottom = null;
        Animation hideToTop = null;
        final View hiddingSettingsView;
        switch (mActualSettingsView) {
            case BRIGHTNESS:
                hiddingSettingsView = mFootBrightnessView;
                break;
            case THEMES:
                hiddingSettingsView = mFootThemesView;
                break;
            case MAIN:
                hiddingSettingsView = mFootMainView;
                break;
            case SEARCH:
                hiddingSettingsView = mFootSearchView;
                break;
            case TEXT_HIGHLIGHT_MENU:
                hiddingSettingsView = mTextHighlightOptView;
                break;
            default:
                hiddingSettingsView = null;
        }
        if (animationEnabled) {
            showFromBottom = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_up_from_bottom);
            hideToTop = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_up_from_top);
            hideToTop.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hiddingSettingsView.setVisibility(View.GONE);
                }
            });
        }
        final View showingSettingsView;
        switch (selectedSettingsView) {
            case BRIGHTNESS:
                showingSettingsView = mFootBrightnessView;
                break;
            case THEMES:
                showingSettingsView = mFootThemesView;
                break;
            case MAIN:
                showingSettingsView = mFootMainView;
                break;
            case SEARCH:
                showingSettingsView = mFootSearchView;
                break;
            case TEXT_HIGHLIGHT_MENU:
                showingSettingsView = mTextHighlightOptView;
                break;
            default:
                showingSettingsView = null;
        }
        mActualSettingsView = selectedSettingsView;
        showingSettingsView.setVisibility(View.VISIBLE);
        if (animationEnabled) {
            showingSettingsView.startAnimation(showFromBottom);
            hiddingSettingsView.startAnimation(hideToTop);
        } else
            hiddingSettingsView.setVisibility(View.GONE);
        showHideNavigation(false);
    }

    /**
     * Returns the footer to MAIN: the open view slides down and turns GONE, the main view slides
     * in from the top. Already on MAIN, it returns at once.
     */
    private void hideFootSettingView() {
        if (mActualSettingsView == FootSettingsView.MAIN) return;
        Animation hideToBottom = null;
        Animation showFromTop = null;
        View hiddingSettingsView = null;
        switch (mActualSettingsView) {
            case BRIGHTNESS:
                hiddingSettingsView = mFootBrightnessView;
                break;
            case THEMES:
                hiddingSettingsView = mFootThemesView;
                break;
            case MAIN:
                break;
            case SEARCH:
                hiddingSettingsView = mFootSearchView;
                break;
            case TEXT_HIGHLIGHT_MENU:
                hiddingSettingsView = mTextHighlightOptView;
                break;
        }
        if (hiddingSettingsView == null) return;
        showFromTop = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_down_from_top);
        hideToBottom = AnimationUtils.loadAnimation(EBookReaderActivity.this, R.anim.slide_down_from_bottom);
        final View hiddingSettingsViewTmp = hiddingSettingsView;
        hideToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiddingSettingsViewTmp.setVisibility(View.GONE);
            }
        });
        mFootMainView.setVisibility(View.VISIBLE);
        mFootMainView.startAnimation(showFromTop);
        hiddingSettingsView.startAnimation(hideToBottom);
        mActualSettingsView = FootSettingsView.MAIN;
    }

    /**
     * These visibility checks feed onSaveInstanceState, so the same footer view can be restored.
     */
    private boolean isMainFootVisible() {
        return mFootMainView != null && mFootMainView.getVisibility() == View.VISIBLE;
    }

    private boolean isBrightnesVisible() {
        return mFootBrightnessView != null && mFootBrightnessView.getVisibility() == View.VISIBLE;
    }

    private boolean isThemesVisible() {
        return mFootThemesView != null && mFootThemesView.getVisibility() == View.VISIBLE;
    }

    /**
     * The argument is whether the panels are treated as visible now: true hides them if shown,
     * false shows them if hidden.
     */
    private void showHideNavigation(final boolean visibile) {
        if (visibile) {
            if (isNavigationVisible()) {
                mainHandler.post(hideInfoPanelAnimatedTask);
            }
        } else {
            if (!isNavigationVisible()) {
                mainHandler.post(showInfoPanelAnimatedTask);
            }
        }
    }

    private boolean isNavigationVisible() {
        return findViewById(R.id.RelativeLayout_navigation_reading_top).getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces the top content, or the confirm area when that is open, with the highlight confirm
     * bar; it does nothing while the bar is showing or still animating. The shared hide animation
     * gets a new listener each call.
     */
    private void showHighlightedTextConfirmNav(boolean animate) {
        if (mTextHightlighNavView.getVisibility() == View.VISIBLE || mTextHightlighNavView.getAnimation() != null) return;
        mHideToTop.setDuration(500);
        mShowFromTop.setDuration(500);

        final View hidingView = isConfirmAreaVisible() ? navigationConfirmAreaView : mNavigationViewContent;
        mHideToTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mTextHightlighNavView.setVisibility(View.VISIBLE);
        if (animate) {
            mTextHightlighNavView.startAnimation(mShowFromTop);
            hidingView.startAnimation(mHideToTop);
        } else {
            hidingView.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the main top content back and slides the highlight confirm bar away; it always
     * reveals the main content, even if the confirm area had been replaced.
     */
    private void hideHighlightedTextConfirmNav(boolean animate) {
        if (mTextHightlighNavView.getVisibility() != View.VISIBLE) return;
        mShowFromTop.setDuration(500);
        mHideToTop.setDuration(500);
        mHideToTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextHightlighNavView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mNavigationViewContent.setVisibility(View.VISIBLE);
        if (animate) {
            mTextHightlighNavView.startAnimation(mHideToTop);
            mNavigationViewContent.startAnimation(mShowFromTop);
        } else {
            mTextHightlighNavView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the highlight footer from the color row back to the option row; does nothing while
     * the option row is visible or animating, and resets the bar label.
     */
    private void hideHighlightedTextColors(boolean animate) {
        if (mTextHighlightOptMenuView.getVisibility() == View.VISIBLE || mTextHighlightOptMenuView.getAnimation() != null) return;
        mHideToBottom.setDuration(500);
        mShowFromBottom.setDuration(500);
        mHideToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextHighlightOptColorsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mTextHighlightOptMenuView.setVisibility(View.VISIBLE);
        if (animate) {
            mTextHighlightOptMenuView.startAnimation(mShowFromBottom);
            mTextHighlightOptColorsView.startAnimation(mHideToBottom);
        } else {
            mTextHighlightOptColorsView.setVisibility(View.GONE);
        }
        mTextHighlighNavTextView.setText(R.string.n_highlights_reading_nav_choose_text);
    }

    /**
     * Switches the highlight footer from the option row to the color row, with the same guard, and
     * changes the bar label.
     */
    private void showHighlightedTextColors(boolean animate) {
        if (mTextHighlightOptColorsView.getVisibility() == View.VISIBLE || mTextHighlightOptColorsView.getAnimation() != null) return;
        mHideToBottom.setDuration(500);
        mShowFromTop.setDuration(500);
        mHideToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextHighlightOptMenuView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mTextHighlightOptColorsView.setVisibility(View.VISIBLE);
        if (animate) {
            mTextHighlightOptColorsView.startAnimation(mShowFromTop);
            mTextHighlightOptMenuView.startAnimation(mHideToBottom);
        } else {
            mTextHighlightOptMenuView.setVisibility(View.GONE);
        }
        mTextHighlighNavTextView.setText(R.string.n_highlights_reading_nav_mark_text);
    }

    @Override
    public void onScrollSpeedChange(int interval) {

    }

    @Override
    public void onFatalErrorOcurred() {

    }

    @Override
    public void onLinkClicked(String url) {
        onNewPage(url);
    }

    @Override
    public void onShouldScrollToPosition(float position) {
        webView.scrollToPosition(position);
    }

    /**
     * Plays the page sound and stores the new local position on the book; onScrollPageChanged then
     * refreshes the display.
     */
    @Override
    public void onScrollPage(float position) {
        Log.i(TAG, "starting to play sound 3");
        Log.d(TAG, "TEST onScrollPage position = " + position);
        playPageFlipSound();

        ebook.setLastPosition(position);
        Log.d(TAG, TextHelper.startBuilder("TEST onScrollPage ebook globalposition = ").append(ebook.getLastPosition().getGlobalPosition()).toString());
    }

    /**
     * Closes and saves the reading intervals, then sets both crash-report book keys to "none".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentObserver != null) {
            contentObserver.stopReadingInterval();
            contentObserver.saveSerializableIntervals();
        }
        Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_BOOK_ID, "none");
        Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_BOOK_NAME, "none");
        if (wl.isHeld()) wl.release();
    }

    /**
     * Resumes the reading interval, shows the current page (the first display after onCreate),
     * takes the wake lock, builds a one-stream sound pool, and overrides window brightness after
     * noting the previous value for onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (contentObserver != null) {
            contentObserver.continueReadingInterval();
        }
        loadEBook();
        System.gc();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (!wl.isHeld()) wl.acquire();
        if (soundPool == null) {
            try {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
                flipPageSoundId = soundPool.load(this, R.raw.sound_page_flip, 1);
            } catch (Exception ex) {
                soundPool = null;
            }
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        screenBrightness = lp.screenBrightness;
        // Global brightness applies when enabled, but a result of -1 falls back to the reader's
        // stored value.
        if (getReader().getSettings().useGlobalBrightness()) {
            lp.screenBrightness = ReaderSettings.getGlobalBrightness(getContentResolver());
            if (lp.screenBrightness == -1) {
                lp.screenBrightness = getReader().getSettings().getScreenBrighness();
            }
        } else {
            lp.screenBrightness = getReader().getSettings().getScreenBrighness();
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Pauses the reading interval and clears the web view, then saves in the background: reload,
     * sync, progress report, book state and library; failures are only logged. The wake lock,
     * sound pool and original window brightness are released or restored at once.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (contentObserver != null) {
            contentObserver.pauseReadingInterval();
        }
        webView.cleanup();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    if (ebook != null) {
                        ebook.load();
                        scheduleBookSync(ebook);
                        storeReadingProgress();
                        ebook.saveBookState();
                    }
                    getReader().saveLibrary();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: cannot save state", e);
                } catch (UnsupportedOperationException ex) {
                    Log.e(TAG, "Error, no user identidity defined in EBookReaderAct");
                } catch (Exception e) {
                    Log.e(TAG, "Exception: cannot save bookstate!", e);
                }
                return null;
            }
        }.execute((Void) null);

        if (wl.isHeld()) wl.release();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }

    /**
     * The search text and match index are saved only for a query of three or more characters that
     * found matches.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloat(BUNDLE_TM_BRIGHTNESS, tmp_brightness);
        outState.putInt(BUNDLE_THEME, BackgroundTheme.toInt(mSelectedTheme));
        outState.putBoolean(BUNDLE_FOORBRIGHTNESS_VISIBLE, isBrightnesVisible());
        outState.putBoolean(BUNDLE_FOOTTHEMES_VISIBLE, isThemesVisible());
        outState.putBoolean(BUNDLE_FOORMANIN_VISIBLE, isMainFootVisible());
        if (mTemporaryTextSize != null) {
            outState.putInt(BUNDLE_TEMPORARY_TEXT_SIZE, mTemporaryTextSize.getCurrentValueIndex());
        }
        CharSequence searchText = searchEditView.getText();
        if (searchText != null && searchText.length() >= 3 && searchMatchCount > 0) {
            outState.putCharSequence(BUNDLE_SEARCH_TEXT, searchText);
            outState.putInt(BUNDLE_SEARCH_INDEX, searchMatchIndex);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The contents screen returns a script to run; onResume's loadEBook follows this callback, so
     * onPageLoaded runs it after the page appears.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_EBOOKCONTENT_REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Log.d(TAG, TextHelper.startBuilder("Book content chooser result: ").append(runJavaScript).toString());
            runJavaScript = extras.getString("runJavaScript");
        }
    }

    /**
     * With navigation-bar hiding on, every focus change reapplies the immersive flags, from KitKat
     * on.
     */
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!SharedPreferencesManager.navigationBarHide(this)) {
            return;
        }
        Log.d(TAG, "onWindowFocusChanged hasFocus " + hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavigationBarPanel();
        }
    }

    /**
     * Removes the layout margins and hides the system navigation bar in immersive mode; does
     * nothing unless the preference is on or below KitKat.
     */
    private void hideNavigationBarPanel() {
        Log.d(TAG, "hideNavigationBarPanel INFO PANEL");
        if (!SharedPreferencesManager.navigationBarHide(this)) {
            return;
        }
        final View view = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.reading_layout);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wmanager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            wmanager.getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            params.setMargins(0, 0, 0, 0);
            relativeLayout.setLayoutParams(params);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    private void showNavigationBarPanel() {
        Log.d(TAG, "showNavigationBarPanel INFO PANEL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.reading_layout);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wmanager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            wmanager.getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // 47 is in dp: on a density of 2.0 the margin is 94 px, placed at the bottom in
            // ROTATION_0 and on the side that matches other rotations.
            int originalHeight = 47;
            int height = (int) (metrics.density * originalHeight);
            // leave room for the navigation bar on the side where it is drawn
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    params.setMargins(0, 0, 0, height);
                    break;
                case Surface.ROTATION_90:
                    params.setMargins(0, 0, height, 0);
                    break;
                case Surface.ROTATION_180:
                    params.setMargins(0, height, 0, 0);
                    break;
                case Surface.ROTATION_270:
                    params.setMargins(height, 0, 0, 0);
                    break;
            }
            relativeLayout.setLayoutParams(params);
            final View view = getWindow().getDecorView();
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onDoubleTouch(String nodeName, String source) {
        Log.i(TAG, TextHelper.startBuilder("onDoubleTouch: ").append(this.baseUri).toString());
        if (("IMG".equals(nodeName)) && (source != null))
            try {
                URL url = new URL(new URL(this.baseUri), source);
                Intent intent = new Intent(this, ImageZoomActivity.class);
                intent.putExtra("image_path", url.toExternalForm());
                startActivity(intent);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed image url", e);
            }
    }

    /**
     * Asks the server for this user's shares of the book and returns a server bookmark only when
     * it should replace the local position; onPostExecute then asks the user.
     */
    public class GetUserSharesTask extends AsyncTask<Void, Void, EBookBookmark> {
        public int userId;
        public int deviceId;
        public int bookId;
        public GetUserShareService.ContentType contentType;

        public GetUserSharesTask(int userId, int deviceId, int bookId, GetUserShareService.ContentType contentType) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.bookId = bookId;
            this.contentType = contentType;
        }

        @Override
        public EBookBookmark doInBackground(Void... params) {
            try {
                Log.d(TAG, "GET USER SHARE SERVICE INIT");
                GetUserShareService userService = new GetUserShareService(userId, deviceId, bookId, contentType);
                userService.execute();
                Log.d(TAG, "GET USER SHARE SERVICE OK");
                GetUserShareService.GetUserSharesResponse response = userService.getResponse();
                if (response != null && !response.isFault()) {
                    EBookBookmark lastPosition = ebook.getLastPosition();
                    EBookBookmark bookmark = null;
                    // Only bookmark shares for this book count; when several match, the last one
                    // parsed wins. Its global position is recomputed from this book's layout.
                    for (GetUserShareService.GetUserSharesResponse.Share share : response.getShareList()) {
                        if (share.contentId == Integer.valueOf(ebook.getId())) {
                            if (share.shareType == 1) { // type Bookmark
                                String userData = share.userData;
                                bookmark = (EBookBookmark) EBookBookmark.createInstanceFromUserData(userData);
                                if (bookmark != null) {
                                    bookmark.setShareId(share.shareId);
                                    bookmark.setDateAdded(share.updated);
                                    float globalPos = bookmark.getGlobalPosition();
                                    bookmark.setGlobalPosition(ebook.getPosition(bookmark).getGlobalPosition());
                                    Log.d("Page test", "Recalculate global last position from:" + globalPos + " to:" + bookmark.getGlobalPosition());
                                }
                            }
                        }
                    }
                    // The local position is kept when there is no server bookmark, when the local
                    // one is the same age or newer (local 1000 against server 900 keeps local), or
                    // when both point at the same place.
                    if (lastPosition != null && (bookmark == null || lastPosition.getDateAdded() >= bookmark.getDateAdded() || lastPosition.identicalToShareResource(bookmark))) {
                        Log.d(TAG, "Get server last position - will use current lastPosition !");
                        return null;
                    }
                    Log.d(TAG, "Get server last positino - will use server position !");
                    return bookmark;
                }
                return null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (SAXException saxe) {
                saxe.printStackTrace();
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(final EBookBookmark serverBookmark) {
            try {
                if (serverBookmark != null) {
                    Log.d(TAG, "Server sast position - newer received");
                    new AlertDialog.Builder(EBookReaderActivity.this).setMessage(R.string.sync_books_lastposition).setPositiveButton(R.string.sync_books_lastposition_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ebook.setLastPosition(serverBookmark);
                                    runJavaScript = null;
                                    loadEBook();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.sync_books_lastposition_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    Log.d(TAG, "Server last position - not newer");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays at the music stream's current level as a fraction, for example 7 of 15 gives about
     * 0.47 on both channels; no pool or the preference off means silence.
     */
    public void playPageFlipSound() {
        if (soundPool != null && SharedPreferencesManager.soundPageTurn(this)) {
            try {
                Log.i(TAG, "playing sound");
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(flipPageSoundId, volume, volume, 1, 0, 1f);
            } catch (Exception ex) {
                Log.i(TAG, "could not init sound", ex);
            }
        }
    }

    /**
     * Each reading threshold queues a progress upload.
     */
    @Override
    public void onTresholdReached() {
        storeReadingProgress();
    }

    /**
     * Queues a Worker task carrying the book id and the observer's intervals, with the inherited
     * result receiver for the reply.
     */
    private void storeReadingProgress() {
        Task storeTask = new Task(Task.TaskTypes.STORE_READING_PROGRESS);
        storeTask.setParamsObjects(new Object[]{ebook.getId(), contentObserver.getIntervals()});
        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", storeTask);
        intent.putExtra("RESULT_RECEIVER", resultReceiver);
        startService(intent);
    }

    /**
     * Marks the book unsynced, then queues a cloud sync task for its id on the Worker service.
     */
    private void scheduleBookSync(AbstractBook book) {
        book.setSynced_to_cloud(false);
        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[]{book.getId()}));
        startService(intent);
    }

    /**
     * Interval data is kept per book type and book id under the app's files folder.
     */
    @Override
    public File getSerializableFile(AbstractBook.AbstractBookType type, String id) {
        return new File(getFilesDir().getPath() + "/SUB/" + type.name() + "/" + id + "/wooky.SUB");
    }

    /**
     * -2 marks no per-book color (not an EBook); a per-book 0 also falls back to the global
     * setting.
     */
    public int getBackgroundColor() {
        int color = -2;
        if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            color = ((EBook) ebook).getBackgroundColor();
        }
        final ReaderSettings settings = getReader().getSettings();
        return color == -2 || color == 0 ? settings.getBackgroundColor() : color;
    }

    public int getFontColor() {
        int color = -2;
        if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            color = ((EBook) ebook).getFontColor();
        }
        final ReaderSettings settings = getReader().getSettings();
        return color == -2 || color == 0 ? settings.getFontColor() : color;
    }

    /**
     * Fixed colors for each theme, used while a theme is being previewed; COMMON and anything else
     * give white background and black text.
     */
    public int getBackgroundColor(BackgroundTheme theme) {
        switch (theme) {
            case SEPIA:
                return ReaderSettings.BACKGROUND_COLOR_SCHEME2;
            case NIGHT:
                return Color.BLACK;
            default:
                return Color.WHITE;
        }
    }

    public int getFontColor(BackgroundTheme theme) {
        switch (theme) {
            case SEPIA:
                return ReaderSettings.FONT_COLOR_SCHEME2;
            case NIGHT:
                return ReaderSettings.FONT_COLOR_SCHEME3;
            default:
                return Color.BLACK;
        }
    }

    /**
     * Turns a stored size index into a zoom percent: the book's index first, then the global one;
     * 0 or -1 counts as unset at both levels, with 100 as the last resort.
     */
    private int getFontSizeInt() {
        int textSize = 0;
        if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            textSize = TextSize.getValueForIndex(((EBook) ebook).getFontSizeInt());
        }
        final ReaderSettings settings = getReader().getSettings();
        if (textSize == 0 || textSize == -1) {
            textSize = TextSize.getValueForIndex(settings.getFontSizeInt());
            if (textSize == 0 || textSize == -1) return 100;
        }
        return textSize;
    }

    /**
     * Same fallback as getFontSizeInt, but for the web settings text size enum; a null book value
     * falls back to the global index.
     */
    private WebSettings.TextSize getFontSize() {
        WebSettings.TextSize textSize = null;
        if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            textSize = TextSize.getTextSizeValueForIndex(((EBook) ebook).getFontSizeInt());
        }
        final ReaderSettings settings = getReader().getSettings();
        return textSize != null ? textSize : TextSize.getTextSizeValueForIndex(settings.getFontSizeInt());
    }

    /**
     * Hides the panels one second after the settings menu closes.
     */
    @Override
    public void closeSettingsMenu() {
        mainHandler.postDelayed(hideInfoPanelAnimatedTask, 1000);
    }

    /**
     * Leaves the search footer and zeroes the counters; a position of 0 rather than -1 means the
     * next doSearch also queues a jump to the first match.
     */
    public void resetSearch() {
        showFootSettingView(FootSettingsView.MAIN, true);
        searchMatchCount = 0;
        searchMatchIndex = 0;
        shouldSearchPosition = 0;
    }

    private void showFontOptionsDialog() {
        final DialogFragment fontOptionsDialog = FontOptionsDialog.newInstance();
        ((FontOptionsDialog) fontOptionsDialog).setOnDialogListener(EBookReaderActivity.this);
        super.showDialog(fontOptionsDialog);
    }

    /**
     * Keeps any existing highlight object, so its range survives, and stores the new text; empty
     * text clears the selection. The option row is shown without animation.
     */
    @Override
    public void onTextSelected(String text) {
        if (text != null && text.length() > 0) {
            if (currentSelectedHighlight == null) {
                currentSelectedHighlight = new EBookHighlight();
            }
            currentSelectedHighlight.selectedTextContent = text;
        } else {
            currentSelectedHighlight = null;
        }
        showFootSettingView(FootSettingsView.TEXT_HIGHLIGHT_MENU, true);
        hideHighlightedTextColors(false);
    }
    @Override
    public void onTextSelectionCancelled() {
        hideHighlightedTextConfirmNav(true);
        hideFootSettingView();
    }

    /**
     * After a highlight has been added, a touch with the colors open closes highlight mode.
     * Otherwise it toggles the panels: while the settings menu is open a touch does nothing, and
     * while a panel animates the show branch finds them already visible and does nothing.
     */
    @Override
    public void onTouch() {
        if (highlightAdded) {
            if (isHighlightsColorsViewVisible()) {
                currentSelectedHighlight = null;
                hideHighlightedTextColors(true);
                hideHighlightedTextConfirmNav(true);
                hideFootSettingView();
            }
        }
        boolean hidden = isNavigationVisible() && !isAnimating();
        if (hidden) {
            if (isSettingsMenuVisible()) {
                return;
            }
        }
        showHideNavigation(hidden);
    }

    /**
     * Stores the web view's highlight array for the current chapter's file, replacing what was
     * stored for it.
     */
    @Override
    public void onHighlightsChanged(String highlights) {
        int currentIndex = ebook.getLastPosition().getCurrentItemIndex();
        EBookContent fileContent = ebook.getReadableContentByIndex(currentIndex);
        List<EBookHighlight> highlightList = EBookHighlight.fromJavascriptArray(fileContent.getHref(), highlights);
        ebook.setHighlightsSerialized(fileContent.getHref(), highlightList);
    }

    /**
     * A tapped highlight becomes the selection with its range and class, and the color row opens
     * so it can be recolored or removed.
     */
    @Override
    public void onHighlightSelected(final int start, final int end, final String classApplier) {
        EBookHighlight highlight = new EBookHighlight();
        highlight.charStart = start;
        highlight.charEnd = end;
        highlight.classApplier = classApplier;
        currentSelectedHighlight = highlight;
        Log.d(TAG, "Selected highlight, startChar:" + start + ", endChar:" + end + ", color:" + classApplier);
        showHighlightedTextConfirmNav(true);
        showFootSettingView(FootSettingsView.TEXT_HIGHLIGHT_MENU, true);
        showHighlightedTextColors(true);
    }

    /**
     * Closes the confirm area or the highlight bar, returns the footer to MAIN and opens the note
     * editor for this chapter's range; the color and text are only logged.
     */
    @Override
    public void onNoteSelected(final int start, final int end, final String color, final String text) {
        if (isConfirmAreaVisible()) {
            hideConfirmArea(true);
        } else {
            hideHighlightedTextConfirmNav(true);
        }
        hideFootSettingView();
        Log.d(TAG, "Selected note, startChar:" + start + ", endChar:" + end + ", color:" + color + ", text:" +text);
        int currentIndex = ebook.getLastPosition().getCurrentItemIndex();
        EBookContent fileContent = ebook.getReadableContentByIndex(currentIndex);
        EBookNoteEditFragment.createInstance(ebook.getId(), fileContent.getHref(), start, end)
                .show(getSupportFragmentManager(), null);
    }

    public boolean isHighlightsColorsViewVisible() {
        return mTextHighlightOptColorsView != null && mTextHighlightOptColorsView.getVisibility() == View.VISIBLE;
    }

    /**
     * True while any of the four info panel animations has started and not ended; used to skip
     * overlapping show or hide runs.
     */
    private boolean isAnimating() {
        if (mHideInfoPanelToTop.isInitialized() && mHideInfoPanelToTop.hasStarted() && !mHideInfoPanelToTop.hasEnded()) {
            return true;
        }
        if (mHideInfoPanelToBottom.isInitialized() && mHideInfoPanelToBottom.hasStarted() && !mHideInfoPanelToBottom.hasEnded()) {
            return true;
        }
        if (mShowInfoPanelFromTop.isInitialized() && mShowInfoPanelFromTop.hasStarted() && !mShowInfoPanelFromTop.hasEnded()) {
            return true;
        }
        if (mShowInfoPanelFromBottom.isInitialized() && mShowInfoPanelFromBottom.hasStarted() && !mShowInfoPanelFromBottom.hasEnded()) {
            return true;
        }
        return false;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(null);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // the default text selection menu is replaced by the reader's own options
        mode.getMenu().clear();
        // The menu is refreshed after clearing, so the emptied menu is what gets displayed.
        mode.invalidate();
        super.onActionModeStarted(mode);
    }

    /**
     * fromInt and toInt map 0, 1 and 2 to COMMON, NIGHT and SEPIA for the bundle;
     * fromReaderBackgroundColor maps stored background colors to themes, and any unknown value
     * means COMMON.
     */
    public enum BackgroundTheme {
        COMMON,
        NIGHT,
        SEPIA;

        public static BackgroundTheme fromInt(int value) {
            switch (value) {
                case 1:
                    return NIGHT;
                case 2:
                    return SEPIA;
                default:
                    return COMMON;
            }
        }

        public static BackgroundTheme fromReaderBackgroundColor(int color) {
            switch (color) {
                case Color.BLACK:
                    return NIGHT;
                case ReaderSettings.BACKGROUND_COLOR_SCHEME2:
                    return SEPIA;
                default:
                    return COMMON;
            }
        }

        public static int toInt(BackgroundTheme theme) {
            switch (theme) {
                case NIGHT:
                    return 1;
                case SEPIA:
                    return 2;
                default:
                    return 0;
            }
        }
    }

    /**
     * FIRST is the copy-to-clipboard action in onHighlightedTextOptionClick.
     */
    public enum HighlitedTextOption {
        FIRST,
        NOTE,
        HIGHLIGHT,
        SHARE,
        SEARCH
    }

    public enum HighlitedTextColor {
        BLUE,
        ORANGE,
        GREEN,
        PINK,
        PURPLE,
        NONE
    }

    /**
     * TEXT_HIGHLIGHT_MENU is the highlight footer that holds both the option row and the color
     * row.
     */
    public enum FootSettingsView {
        BRIGHTNESS,
        THEMES,
        MAIN,
        SEARCH,
        TEXT_HIGHLIGHT_MENU
    }
}

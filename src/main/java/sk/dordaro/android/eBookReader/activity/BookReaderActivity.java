/*
 * Shows a book one chapter at a time in a reader web view, and handles paging, navigation,
 * bookmarks, full-text search, display settings and link clicks. Chapter HTML comes from a string
 * cache kept in a retained fragment, and that cache's listener reads the HTML from the book.
 * loadEBook copies a cached string into data and posts renderContentTask, which gives it to the
 * web view. onPageLoaded then scrolls to the saved position and runs any one-shot script held in
 * runJavaScript. The web view's listener callbacks move the book's last position and call
 * loadEBook again, while onResume and onPause swap window brightness, orientation, wake lock and
 * sound in and out and save the book.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import sk.dordaro.android.eBookReader.ebook.EBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.StringCache;
import sk.dordaro.android.eBookReader.util.StringCacheHolder;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.view.ReaderViewListener;
import sk.dordaro.android.eBookReader.view.ReaderWebViewInterface;

/**
 * Listens both to the reader web view and to the whole-book seek bar, whose progress runs from 0
 * to 10000.
 */
public class BookReaderActivity extends AbstractActivity implements ReaderViewListener, SeekBar.OnSeekBarChangeListener {

	public static final String LOGTAG = "eBookReader";
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog; removeDialog with the same id makes
	 * the next showDialog build that dialog again from current data.
	 */
	public static final int DIALOG_NAVIGATION = 1;
	public static final int DIALOG_BOOKMARKS = 2;
	public static final int DIALOG_BRIGHTNESS = 3;

	/**
	 * Picked in onCreate from the stored scroll speed: a negative speed means flip mode, any other
	 * value scroll mode, and the mode decides which layout is inflated.
	 */
	public static final int MODE_FLIP = 1;
	public static final int MODE_SCROLL = 2;

	/**
	 * Full wake lock taken in onCreate and onResume and released in onPause and onDestroy, so the
	 * screen stays on only while the reader is in front.
	 */
	public PowerManager.WakeLock wakeLock;
	/**
	 * Static message read by showNotificationTask; it is assigned right before that task is
	 * posted, so the toast shows whatever text is set when the task runs.
	 */
	public static String notificationText = "";
	/**
	 * Splits chapter HTML into three groups: everything up to and including the opening body tag,
	 * the body content, and the closing body tag with all that follows. DOTALL lets the groups
	 * span line breaks and CASE_INSENSITIVE also matches BODY.
	 */
	public static Pattern bodyPattern = Pattern.compile("(.*<[\\ ]*body[^>]*>)(.*)(</[\\ ]*body[\\ ]*>.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Search state shared by doSearch, doSearchNext and doSearchPrev: the index of the match
     * stepped to (-1 right after a new search) and the number of highlight spans inserted. Being
     * static, these are shared by every instance of the activity.
     */
    public static int currentFullTextIndex = -1;
    public static int fullTextMatchCount = 0;

	public View layout;
	public View infoPanel;
	public View bookmarkView;
	public View searchPanel;
	public EditText searchView;
	public SeekBar seekBar;
	public TextView infoTextView;
	public ReaderWebViewInterface webView;
	/**
	 * Book opened in onCreate; later callbacks read it without a null check, since onCreate
	 * finishes the activity when no book object could be created.
	 */
	public AbstractBook ebook = null;
	/**
	 * Position under the seek bar thumb while dragging; it is applied to the book only when
	 * tracking stops.
	 */
	public AbstractBook.EBookPosition seekPosition = null;

	/**
	 * Background code, such as the cache listener, posts all UI work through this handler so that
	 * it runs on the main thread in posting order.
	 */
	public final Handler mainHandler = new Handler();
	public ProgressDialog loadingDialog = null;

	/**
	 * baseUri lets relative links and images in the chapter resolve. data is the HTML actually
	 * rendered and may carry search highlights; originalData keeps the chapter as loaded, so a new
	 * search starts clean and closing the search panel can restore it.
	 */
	public String baseUri = "";
	public String data = null;
	public String originalData = null;
    /**
     * One-shot script run by onPageLoaded after the next page load and then cleared. Navigation
     * and search set it before reloading, and paging clears it so an old jump is not replayed on
     * another chapter.
     */
    public String runJavaScript;


	/**
	 * Created in onResume and released in onPause; null whenever the sound could not be set up,
	 * which playPageFlipSound treats as no sound.
	 */
	public SoundPool soundPool = null;
	public int flipPageSoundId = -1;
	public int mode = MODE_FLIP;
	
	
	// screen brightness
	public float screenBrightness;
	
	// scroll mode
	public SeekBar scrollSpeedBar = null;
	public View scrollSpeedPanel = null;
	public ImageView scrollSpeedLeft = null;
	public ImageView scrollSpeedRight = null;
	
	/**
	 * Orientation that was requested before onResume applied the reader's setting; onPause
	 * requests it again.
	 */
	public int prevOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	public View appView;
	public TextView appLabelText;
	
	/**
	 * First and last visible position of the current page as bookmarks, rebuilt in
	 * onScrollPageChanged. Both start as the last position so the info panel and bookmark removal
	 * have a range before the first page report.
	 */
	public EBookBookmark pageStartBookmark = null;
	public EBookBookmark pageEndBookmark = null;

	/**
	 * Chapter cache taken from a fragment that outlives configuration changes; its listener loads
	 * chapter HTML and reports when a string is ready.
	 */
	public StringCache stringCache = null;

	/**
	 * Posted with a 3 second delay by onScrollSpeedChange, which removes the earlier post first,
	 * so the panel hides 3 seconds after the last speed change.
	 */
	public final Runnable hideScrollSpeedPanelTask = new Runnable() {
		@Override
		public void run() {
			scrollSpeedPanel.setVisibility(View.GONE);
		}
	};

	public final Runnable showLoadingDialogTask = new Runnable() {

		@Override
		public void run() {
			// Only one loading dialog at a time; a repeated post while one is up does nothing.
			if (loadingDialog != null && loadingDialog.isShowing()) return;


			loadingDialog = new ProgressDialog(BookReaderActivity.this);
			loadingDialog.setMessage(getResources().getString(R.string.book_loading));
			// Touches and other keys cannot close the dialog, but the back key handled below
			// closes both the dialog and the reader.
			loadingDialog.setCancelable(false);

			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						finish();
						return true;
					} else {
						return false;
					}
				}

			});

			loadingDialog.show();

		}

	};

	public final Runnable renderContentTask = new Runnable() {

		@Override
		public void run() {

			// Waits in 100 ms steps until some chapter HTML has been set, because the task can be
			// posted from menu and configuration handlers before any chapter is in data.
			while (data == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}


            Log.d(LOGTAG, "Book settings " + getFontColor() + " " + getBackgroundColor() + " " + getFontSize());


			// Colors and text size are applied before every load, so a render posted after a menu
			// change shows the new settings.
			webView.setColorScheme(getFontColor(), getBackgroundColor());
			webView.getSettings().setTextSize(getFontSize());
			// The base URL makes relative image and link paths in the chapter resolve against the
			// chapter's own location.
			webView.loadDataWithBaseURL(baseUri, data, "text/html", "utf-8", null, null);
		}

	};

	public final Runnable dismissLoadingDialogTask = new Runnable() {

		@Override
		public void run() {
			synchronized (BookReaderActivity.this) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		}
	};

	public final Runnable finishActivityTask = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};


	public final Runnable showInfoPanelTask = new Runnable() {

		@Override
		public void run() {
			// Already shown: nothing to animate or refill.
			if (infoPanel.getVisibility() == View.VISIBLE) {
				return;
			}

			AbstractBook.EBookPosition ebookPosition = ebook.getPosition();
			fillInfoPanel(ebookPosition);

			// The title bar slides in from above by its own height, for example from -56 when it
			// is 56 pixels tall; before layout the height is 0, so -40 is used instead.
			int offset = -appView.getHeight();
			if (offset == 0) {
				offset = -40;
			}

			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			TranslateAnimation transAnim = new TranslateAnimation(0, 0, offset, 0);
			transAnim.setDuration(500);

			appView.startAnimation(transAnim);
			infoPanel.startAnimation(alpha);

			appView.setVisibility(View.VISIBLE);
			infoPanel.setVisibility(View.VISIBLE);
			bookmarkView.setVisibility(View.VISIBLE);

			// Bookmarks whose share id is set to zero or less are left out, while ones with no
			// share id are kept; the bookmark dialog uses the same filter.
			List<EBookBookmark> bookmarks = new ArrayList<EBookBookmark>();
			for(EBookBookmark eBookBookmark : ebook.getBookmarks()) {
				if (eBookBookmark.getShareId() != null && eBookBookmark.getShareId() <= 0) {
					continue;
				}
				bookmarks.add(eBookBookmark);
			}

			boolean hasBookmark = false;

			// A bookmark belongs to this page when its global position lies in the half-open range
			// from page start to page end; with start 0.40 and end 0.42, 0.40 counts but 0.42 does
			// not.
			for(EBookBookmark bookmark : bookmarks) {
				if (bookmark.getGlobalPosition() >= pageStartBookmark.getGlobalPosition() && bookmark.getGlobalPosition() < pageEndBookmark.getGlobalPosition()) {
					hasBookmark = true;
				}
			}

			// Only one of the two buttons is shown, so the bookmark area either adds or removes.
			if (hasBookmark == true) {
				findViewById(R.id.book_reader_remove_bookmark).setVisibility(View.VISIBLE);
				findViewById(R.id.book_reader_add_bookmark).setVisibility(View.GONE);
			} else {
				findViewById(R.id.book_reader_remove_bookmark).setVisibility(View.GONE);
				findViewById(R.id.book_reader_add_bookmark).setVisibility(View.VISIBLE);
			}

		}
	};

	public final Runnable showNotificationTask = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(BookReaderActivity.this, notificationText, Toast.LENGTH_LONG).show();
		}

	};

	public final Runnable hideInfoPanelTask = new Runnable() {

		@Override
		public void run() {
			if (infoPanel.getVisibility() == View.GONE) {
				return;
			}

			// Reverse of the show animation; the views are set to GONE right after their
			// animations start.
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, -appView.getHeight());
			transAnim.setDuration(500);

			appView.startAnimation(transAnim);
			appView.setVisibility(View.GONE);
			infoPanel.startAnimation(alpha);
			infoPanel.setVisibility(View.GONE);
			bookmarkView.setVisibility(View.GONE);
		}
	};
	
    @Override
	public void onStart() {
		super.onStart();
	}
	
    @Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Moves the seek bar to the given position and writes the panel text, or clears both for a
     * null position. With the seek bar maximum of 10000, a global position of 0.25 gives progress
     * 2500.
     */
    private void fillInfoPanel(AbstractBook.EBookPosition position) {
    	if (position == null) {
    		seekBar.setProgress(0);
    		infoTextView.setText("");
    		return;
    	}

    	seekBar.setProgress((int)(position.getGlobalPosition() * (float) seekBar.getMax()));
    	// The chapter index is shown one-based next to the chapter count, followed by the global
    	// position.
    	infoTextView.setText(MessageFormat.format(getResources().getString(R.string.book_info_panel), position.getCurrentIndex() + 1, position.getMaxIndex(), position.getGlobalPosition()));
    }

    /* scroll mode */
    private void initScrollSpeedBar() {

    	// findViewById may have found no speed panel in the inflated layout; then there is nothing
    	// to wire.
    	if (scrollSpeedPanel == null) {
    		return;
    	}

    	scrollSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
    }

	/**
	 * Shows the chapter at the book's last position, always hiding the info panel first. If the
	 * cache already holds that chapter's HTML, it becomes both data and originalData and a render
	 * is posted. Otherwise only the loading dialog is posted, and the cache listener calls this
	 * method again once that chapter's string arrives. Either way the dialog stays up until
	 * onPageLoaded dismisses it.
	 */
	private void loadEBook() {

		mainHandler.post(hideInfoPanelTask);

		// Without a book the reader ends; the tasks are posted so they run on the main thread in
		// this order.
		if (ebook == null) {
			Log.e(LOGTAG, "book is null!!!");
			mainHandler.post(dismissLoadingDialogTask);
			mainHandler.post(finishActivityTask);
			return;
		}

		String stringFromCache = stringCache.getStringForIndex(ebook.getLastPosition().getCurrentItemIndex());
		if (stringFromCache == null) {
            Log.d(LOGTAG, "Loading not in cache !");
            mainHandler.post(showLoadingDialogTask);
		} else {
            mainHandler.post(showLoadingDialogTask);
			Log.d(LOGTAG, "Loading using cache !, currentIndex" + ebook.getLastPosition().getCurrentItemIndex());
            data = stringFromCache;
            originalData  = stringFromCache;
            // The base URI comes from the chapter's href so the chapter's relative resources
            // resolve.
            EBookContent readableContent = ebook.getReadableContentByIndex(ebook.getLastPosition().getCurrentItemIndex());
            baseUri = ebook.getBaseUri(readableContent.getHref());
            mainHandler.post(renderContentTask);
		}

	}

	@Deprecated
	private void loadEBook_old() {
		mainHandler.post(hideInfoPanelTask);
        new Thread() {

			@Override
			public void run() {

				try {

					mainHandler.post(showLoadingDialogTask);

					if (ebook == null) {
						Log.e(LOGTAG, "book is null!!!");
						mainHandler.post(dismissLoadingDialogTask);
						mainHandler.post(finishActivityTask);
						return;
					}

					long startLoad = System.currentTimeMillis();
					Log.d(LOGTAG, "Load book start: " + startLoad);

					ebook.load();
					EBookContent readableContent = ebook.getReadableContentByIndex(ebook.getLastPosition().getCurrentItemIndex());

					data = ebook.getReadableContent(readableContent);
					originalData = data;

					baseUri = ebook.getBaseUri(readableContent.getHref());

					long endLoad = System.currentTimeMillis();
					Log.d(LOGTAG, "Load book finish: " + endLoad + ", delta: " + (endLoad - startLoad));

					ebook.setLastAccessDate(new Date());

					mainHandler.post(renderContentTask);

				} catch (EPubParseException e) {
					Log.e(LOGTAG, "EPubParseException", e);
					notificationText = getResources().getString(R.string.book_open_parse_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
				} catch (FileNotFoundException e) {
					Log.e(LOGTAG, "FileNotFoundException", e);
					notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
				} catch (IOException e) {
					Log.e(LOGTAG, "IOException", e);

					notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
				}
			}

		}.start();
	}

	/**
	 * Looks up, by reflection on the runtime class of the web view settings, a nested enum named
	 * android.webkit.WebSettings.ZoomDensity. It then calls setDefaultZoom with a value chosen by
	 * screen density: 240 dpi uses FAR, 160 MEDIUM and 120 CLOSE. Other densities, or a class
	 * without that enum, leave the zoom as it was, and reflection errors are only logged.
	 */
	private void setDefaultZoom() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			WebSettings settings = webView.getSettings();
			Class<?> clazz = settings.getClass();


			Class<?>[] c = clazz.getClasses();
			if (c != null) {
				for (Class<?> element : c) {
					if (element.isEnum()) {

						if (element.getCanonicalName().equals("android.webkit.WebSettings.ZoomDensity")) {

							Object[] enumValues = element.getEnumConstants();


							if (enumValues != null) {
								for (Object object : enumValues) {
									if (metrics.densityDpi == 240) {
										if (object.toString().equals("FAR")) {
											Method setDefaultZoom = clazz.getDeclaredMethod("setDefaultZoom", element);
											setDefaultZoom.invoke(settings, object);
										}

									}
									if (metrics.densityDpi == 160) {
										if (object.toString().equals("MEDIUM")) {
											Method setDefaultZoom = clazz.getDeclaredMethod("setDefaultZoom", element);
											setDefaultZoom.invoke(settings, object);
										}

									}
									if (metrics.densityDpi == 120) {
										if (object.toString().equals("CLOSE")) {
											Method setDefaultZoom = clazz.getDeclaredMethod("setDefaultZoom", element);
											setDefaultZoom.invoke(settings, object);
										}

									}
								}
							}
						}
					}


				}
			}
		} catch (NoSuchMethodException e) {
			Log.i(LOGTAG, "NoSuchMethodException: " + e, e);
		} catch (InvocationTargetException e) {
			Log.i(LOGTAG, "InvocationTargetException: " + e, e);
		} catch (IllegalAccessException e) {
			Log.i(LOGTAG, "IllegalAccessException: " + e, e);
		} catch (IllegalArgumentException e) {
			Log.i(LOGTAG, "IllegalArgumentException: " + e, e);
		}
	}

	/**
	 * Plays the flip sound only when a sound pool exists and the setting allows it. Both channels
	 * get the music stream volume as a fraction of its maximum, for example 6 of 15 gives 0.4,
	 * with priority 1, no loop and normal rate. Any failure is logged and ignored.
	 */
	public void playPageFlipSound() {
		if (soundPool == null) {
			return;
		}
		if (!getReader().getSettings().isPlaySound()) {
			return;
		}
		
		try {
			Log.i(LOGTAG, "playing sound");
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float curVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float leftVolume = curVolume / maxVolume;
			float rightVolume = curVolume / maxVolume;
			int priority = 1;
			int no_loop = 0;
			float normal_playback_rate = 1f;
			soundPool.play(flipPageSoundId, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
		} catch (Exception e) {
			Log.i(LOGTAG, "could not init sound", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        int readerScrollSpeed = getReader().getSettings().getReaderScrollSpeed();

		mode = MODE_SCROLL;
		if (readerScrollSpeed < 0) {
			mode = MODE_FLIP;
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOGTAG);
		// Held from here so the screen stays on while reading; onPause releases it and onResume
		// takes it again.
		wakeLock.acquire();

		// Window features must be requested before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (mode == MODE_FLIP) {
			setContentView(R.layout.book_reader);
		} else {
			setContentView(R.layout.book_reader_scroll);
		}

		// The view is used through ReaderWebViewInterface, and the activity registers itself to
		// receive page, touch and link callbacks.
		webView = (ReaderWebViewInterface) findViewById(R.id.book_reader_web_view);

		webView.setReaderListener(this);
		// File access lets the web view load chapter files and images from local storage.
		webView.getSettings().setAllowFileAccess(true);

		setDefaultZoom();

		// Consuming every long click stops the web view's default long-press handling.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		findViewById(R.id.book_reader_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(v);
			}
		});

		findViewById(R.id.book_reader_search_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchPrev(v);
			}
		});

		findViewById(R.id.book_reader_search_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchNext(v);
			}
		});

		findViewById(R.id.book_reader_remove_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRemoveBookmark(v);
			}
		});

		findViewById(R.id.book_reader_add_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAddBookmark(v);
			}
		});

		layout = findViewById(R.id.book_reader_layout);
		seekBar = (SeekBar) findViewById(R.id.book_reader_seek_bar);
		// 10000 steps give the whole-book seek bar a resolution of 0.0001 of the book.
		seekBar.setMax(10000);
		seekBar.setOnSeekBarChangeListener(this);
		infoTextView = (TextView) findViewById(R.id.book_reader_info_text);
		infoPanel = findViewById(R.id.book_reader_info);
		// Panels start hidden; a tap on the page shows the info panel.
		infoPanel.setVisibility(View.GONE);
		
		bookmarkView = findViewById(R.id.book_reader_bookmark);
		// The add and remove bookmark handlers do nothing unless this view is visible, so the
		// buttons stay inert until the info panel has been shown.
		bookmarkView.setVisibility(View.INVISIBLE);

		searchPanel = findViewById(R.id.book_reader_search_panel);
		searchPanel.setVisibility(View.GONE);

		searchView = (EditText) findViewById(R.id.book_reader_search);

		// The keyboard's done action starts a search just like the search button.
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					doSearch(v);
					return true;
				} else {
					return false;
				}

			}
		});

		// These views may be missing from the inflated layout, so each later use checks for null.
		scrollSpeedPanel = findViewById(R.id.book_reader_speed);
		scrollSpeedLeft = (ImageView) findViewById(R.id.book_reader_speed_left);
		scrollSpeedRight = (ImageView) findViewById(R.id.book_reader_speed_right);
		scrollSpeedBar = (SeekBar) findViewById(R.id.book_reader_speed_bar);

		if (scrollSpeedBar != null) {
			// The speed bar runs from 0 to 20, and onScrollSpeedChange shows the speed on it
			// inverted.
			scrollSpeedBar.setMax(20);
			initScrollSpeedBar();
		}

		if (scrollSpeedLeft != null) {
			scrollSpeedLeft.setEnabled(false);
		}

		if (scrollSpeedRight != null) {
			scrollSpeedRight.setEnabled(false);
		}

		appView = findViewById(R.id.app_view);
		appLabelText = (TextView) findViewById(R.id.app_label);

		appView.setVisibility(View.GONE);

		try {

			// The last opened e-book id is used; without one, the last image book is opened
			// instead.
			String eBookId = getReader().getSettings().getLastEBookId();
			
			if (eBookId == null) {
				String lastImageBookId = getReader().getSettings().getLastImageBookId();
				ebook = getReader().loadImageBook(lastImageBookId);
			} else {
				ebook = getReader().loadEBook(eBookId);
			}
			
			// No book for the stored id ends the reader at once.
			if (ebook == null) {
				finish();
				return;
			}

			// The layout behind the web view takes the same background color as the page.
			layout.setBackgroundColor(getBackgroundColor());

			ebook.setLastAccessDate(new Date(System.currentTimeMillis()));
			// Saving the library stores the new access date.
			getReader().saveLibrary();
		} catch (IOException e) {
			// On an I/O error the reader goes on if a book object was still created; only a null
			// book ends it here.
			Toast.makeText(this, R.string.book_open_io_exception, Toast.LENGTH_LONG).show();
			Log.e(LOGTAG, "IOException cannot load ebook " + ebook, e);
			if (ebook == null) {
				finish();
				return;
			}
		} catch (EPubParseException e) {
			// A parse error always ends the reader.
			Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
			Log.e(LOGTAG, "EPubParseException cannot load ebook " + ebook, e);
			finish();
			return;
		}


		pageStartBookmark = ebook.getLastPosition();
		pageEndBookmark = ebook.getLastPosition();


		// The holder fragment has no view and is found again by its tag after a configuration
		// change, so the same cache object is reused instead of a new one.
		StringCacheHolder stringCacheHolder = (StringCacheHolder) getSupportFragmentManager().findFragmentByTag("StringCacheHolder");

		// If the Fragment is non-null, then it is being retained
		// over a configuration change.
		if (stringCacheHolder == null) {
			stringCacheHolder = new StringCacheHolder();
			getSupportFragmentManager().beginTransaction().add(stringCacheHolder, "StringCacheHolder").commit();
		}

		stringCache = stringCacheHolder.getStringCacheManager();

		// The listener is set again on every create so callbacks reach this activity instance;
		// onDestroy clears it.
		stringCache.setListener(new StringCache.StringCacheListener() {

			@Override
			public void stringHasLoaded(int index, String data) {
				Log.d("eBookReader - StringCache", "stringHasLoaded, threadid: " + Thread.currentThread().getId());
				Log.d("eBookReader - StringCache", "stringHasLoaded, index: " + index + ", string length: " + ((data == null) ? null : Integer.valueOf(data.length())));

				// Only the string for the chapter at the last position triggers a render; strings
				// for other indexes do not change what is shown.
				if (index == ebook.getLastPosition().getCurrentItemIndex()) {
					loadEBook();
				}
			}

			@Override
			public String loadStringForIndex(int index) {
				Log.d("eBookReader - StringCache", "loadStringForIndex, threadid: " + Thread.currentThread().getId());
				try {
					if (ebook == null) {
						Log.e(LOGTAG, "book is null!!!");
						mainHandler.post(dismissLoadingDialogTask);
						mainHandler.post(finishActivityTask);
						return null;
					}

					ebook.load();
					// An index equal to the item count is one past the last chapter and has no
					// content.
					if (ebook.getReadableItems().size() == index) {
						return null;
					}

					EBookContent readableContent = ebook.getReadableContentByIndex(index);
					String data = ebook.getReadableContent(readableContent);
					ebook.setLastAccessDate(new Date());

					return data;
				} catch (EPubParseException e) {
					Log.e(LOGTAG, "EPubParseException", e);
					notificationText = getResources().getString(R.string.book_open_parse_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
					return null;
				} catch (FileNotFoundException e) {
					Log.e(LOGTAG, "FileNotFoundException", e);
					notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
					return null;
				} catch (IOException e) {
					Log.e(LOGTAG, "IOException", e);
					notificationText = getResources().getString(R.string.book_open_io_exception) + " " + ebook.getFileName();
					mainHandler.post(showNotificationTask);

					mainHandler.post(dismissLoadingDialogTask);
					mainHandler.post(finishActivityTask);
					return null;
				} catch (Exception e) {
					Log.e(LOGTAG, "Exception", e);
					return null;
				}
			}
		});

		// Starts the cache at the chapter of the last position.
		stringCache.init(ebook.getLastPosition().getCurrentItemIndex());

        // Marks the book as changed for the cloud, for example because of its new access date.
        scheduleBookSync(ebook);

        Reader reader = Reader.getInstance();
        // Only on a fresh start, not when the activity is recreated with saved state, is the
        // server asked for a newer last position.
        if (savedInstanceState == null) {
            Log.d(LOGTAG, "Checking server lastposition ...");
            try {

                // Book ids that are not numbers, or are zero or less, skip the server check.
                int ebookIdInt = Integer.valueOf(ebook.getId());
                if (ebookIdInt > 0) {
                    (new GetUserSharesTask(reader.getUserId(), reader.getDeviceId(), ebookIdInt, GetUserShareService.ContentType.EBOOK)).execute();
                }
            }catch (NumberFormatException e) {
                // id is not numeric
            }
        }

	}

    /**
     * Fetches the user's shares for one book in the background and hands onPostExecute a server
     * bookmark only when it should replace the local last position.
     */
    public class GetUserSharesTask extends AsyncTask<Void, Void, EBookBookmark> {
        public int userId;
        public int deviceId;
        public int ebookId;
        public GetUserShareService.ContentType contentType;

        public GetUserSharesTask(int userId, int deviceId, int ebookId, GetUserShareService.ContentType contentType) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.ebookId = ebookId;
            this.contentType = contentType;
        }

        @Override
        protected EBookBookmark doInBackground(Void... params) {
            try {
                Log.d(LOGTAG, "GET USER SHARE SERVICE INIT");
                GetUserShareService getUserShareService = new GetUserShareService(userId, deviceId, ebookId, contentType);
                getUserShareService.execute();
                Log.d(LOGTAG, "GET USER SHARE SERVICE OK");

                GetUserShareService.GetUserSharesResponse response = getUserShareService.getResponse();

                if (response == null || response.isFault()) {
                    return null;
                }

                EBookBookmark currentBookmark = ebook.getLastPosition();
                EBookBookmark serverBookmark = null;
                for(GetUserShareService.GetUserSharesResponse.Share share : response.getShareList()) {
                    // Only shares for this book with share type 1 count; when several match, the
                    // last one in the list wins because each match overwrites serverBookmark.
                    if (share.contentId == Integer.valueOf(ebook.getId()).intValue() && share.shareType == 1) {
                        String userData = share.userData;
                        serverBookmark = (EBookBookmark) EBookBookmark.createInstanceFromUserData(userData);

                        if (serverBookmark != null) {
                            // The share's id and update time replace the values from the user
                            // data, so the date comparison below uses the server's update time.
                            serverBookmark.setShareId(share.shareId);
                            serverBookmark.setDateAdded(share.updated);
                        }
                    }
                }

                if (currentBookmark != null) {
                    // The local position is kept when there is no server bookmark, when the local
                    // one is as new or newer, or when both point at the same place. Example: local
                    // date 1000, server date 2000 and different places returns the server
                    // bookmark. With no local position, the server bookmark is returned as it is,
                    // even null.
                    if (serverBookmark == null || currentBookmark.getDateAdded() >= serverBookmark.getDateAdded() || currentBookmark.identicalToShareResource(serverBookmark)) {
                        Log.d(LOGTAG, "Get server last position - will use current lastPosition !");
                        return null;
                    }
                }

                Log.d(LOGTAG, "Get server last positino - will use server position !");
                return serverBookmark;

            } catch (IOException e) {
                // Network and parse failures leave the local position alone, since null is
                // returned.
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final EBookBookmark serverBookmark) {
            // A newer server position is offered in a dialog; the positive button moves the book
            // there and reloads, the negative one keeps the local position.
            if (serverBookmark != null) {
                Log.d(LOGTAG, "Server sast position - newer received");
                final Dialog dialog = new AlertDialog.Builder(BookReaderActivity.this)
                        .setMessage("Zobrat poslednu citanu poziciu zo servera?")
                        .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Clearing the pending script keeps an earlier jump from running
                                // on the new chapter.
                                ebook.setLastPosition(serverBookmark);
                                runJavaScript = null;
                                loadEBook();
                                dialogInterface.dismiss();

                            }
                        }).setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();

                dialog.show();

            } else {
                Log.d(LOGTAG, "Server last position - not newer");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NAVIGATION: {
			Set<EBookNavPoint> navPoints = ebook.getTableOfContent();

			String[] items = new String[navPoints.size()];

			int i = 0;
			for (EBookNavPoint eBookNavPoint : navPoints) {
				int deep = 0;
				if (eBookNavPoint.getPlayOrder() != null) {
					// Indent depth is the play order string length divided by 5 with integer
					// division, two spaces per level; a length of 12 gives depth 2 and four
					// leading spaces.
					deep = eBookNavPoint.getPlayOrder().length() / 5;
				}

				StringBuilder b = new StringBuilder();
				for (int j = 0; j < deep; j++) {
					b.append("  ");
				}
				b.append(eBookNavPoint.getLabel());

				items[i] = b.toString();
				i++;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.icon_context_menu);
			dialog.setTitle(R.string.book_dialog_toc_title);
			// The entry preselected is the one whose content URI equals the current chapter's href
			// exactly; when none matches, for example because the URI carries an anchor, the first
			// entry stays selected.
			int currentItemIndex = 0;

			EBookContent readableContent = ebook.getReadableContentByIndex(ebook.getLastPosition().getCurrentItemIndex());

			i = 0;
			for (EBookNavPoint eBookNavPoint : ebook.getTableOfContent()) {
				if (readableContent.getHref().equals(eBookNavPoint.getContentURI())) {
					currentItemIndex = i;
					break;
				}
				i++;
			}

			dialog.setSingleChoiceItems(items, currentItemIndex, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String navUri = null;

					Set<EBookNavPoint> toc = ebook.getTableOfContent();

					// The chosen row is found by walking the set again and counting to its index,
					// which relies on the set giving the same order as when the labels were built.
					int i = 0;
					for (EBookNavPoint eBookNavPoint : toc) {

						if (i == which) {
							navUri = eBookNavPoint.getContentURI();
							break;
						}
						i++;
					}


					if (navUri == null) {
						dialog.dismiss();
						Toast.makeText(BookReaderActivity.this, "could not find navPoint " + which, Toast.LENGTH_LONG).show();
						return;
					}

					int readableIndex = ebook.getReadableIndexByUri(navUri);

					if (readableIndex == -1) {
						dialog.dismiss();
						Toast.makeText(BookReaderActivity.this, "could not find readable content by uri: " + navUri, Toast.LENGTH_LONG).show();
						return;
					}

                    // Any anchor after the last # becomes a script that jumps there once the
                    // chapter has loaded; the anchor is escaped so quotes in it keep the script
                    // valid.
                    int index = navUri.lastIndexOf("#");
                    runJavaScript = null;
                    if (index != -1) {
                        runJavaScript = "window.location=\"" + escapeJavaScriptString(navUri.substring(index)) + "\"";
                    }

					Log.i(LOGTAG, "readableIndex:" + readableIndex + ", uri:" + navUri);

					// Opens the chapter at its start; the anchor script then moves to the exact
					// place.
					ebook.setLastPosition(readableIndex, 0.0f);

					loadEBook();

					dialog.dismiss();
					removeDialog(DIALOG_NAVIGATION);
				}

			});
			return dialog.create();
		}

		case DIALOG_BOOKMARKS: {

			// Same filter as the info panel: bookmarks with a share id of zero or less are hidden.
			List<EBookBookmark> bookmarks = new ArrayList<EBookBookmark>();
			for(EBookBookmark eBookBookmark : ebook.getBookmarks()) {
				if (eBookBookmark.getShareId() != null && eBookBookmark.getShareId() <= 0) {
					continue;
				}
				bookmarks.add(eBookBookmark);
			}

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(R.drawable.icon_context_menu);

			dialog.setTitle(getResources().getString(R.string.book_bookmark_title));

			int i = 1;
			// Row 0 is the add action, so bookmark k of the filtered list is shown on row k+1.
			String[] items = new String[bookmarks.size() + 1];
			items[0] = getResources().getString(R.string.book_bookmark_add);


            int currentItem = 0;
            for(EBookBookmark bookmark : bookmarks) {
                items[i++] = MessageFormat.format(getResources().getString(R.string.book_bookmark), bookmark.getCurrentItemIndex() + 1, ebook.getReadableItems().size(), bookmark.getGlobalPosition());
                // The row whose global position exactly equals the last position is preselected;
                // if several match, the last one wins, and with none the add row is selected.
                if (bookmark.getGlobalPosition() ==  ebook.getLastPosition().getGlobalPosition()) {
                    currentItem = i - 1;
                }
            }

            dialog.setSingleChoiceItems(items, currentItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Row 0 stores the current last position as a bookmark with the current time
                    // and schedules a sync.
                    if (which == 0) {
                        EBookBookmark currentBookmarkToAdd = ebook.getLastPosition();

                        currentBookmarkToAdd.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
                        ebook.addBookmark(currentBookmarkToAdd);

                        dialog.dismiss();
                        removeDialog(DIALOG_BOOKMARKS);
                        scheduleBookSync(ebook);

                        return;
                    }

                    // Counts rows from 1 to find the chosen bookmark, so which 2 picks the second
                    // bookmark. A new bookmark built from it, not the stored object itself,
                    // becomes the last position.
                    int i = 0;
                    for (EBookBookmark eBookBookmark : bookmarks) {
                        i++;
                        if (i == which) {
                            EBookBookmark lastPosition = new EBookBookmark(eBookBookmark);
                            ebook.setLastPosition(lastPosition);
                        }
                    }
                    runJavaScript = null;
                    loadEBook();
                    dialog.dismiss();
                    removeDialog(DIALOG_BOOKMARKS);
                }

            });
            return dialog.create();

        }

        case DIALOG_BRIGHTNESS: {


            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.brightness, null);
            layout.setMinimumWidth(dipToPx(280));

            final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.brightness_bar);
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    getReader().getSettings().setScreenBrighness((float) progress / (float) seekBar.getMax());
                    lp.screenBrightness = getReader().getSettings().getScreenBrighness();
                    getWindow().setAttributes(lp);
                }

            });

            // A negative stored brightness starts the bar at 0.
            if (getReader().getSettings().getScreenBrighness() < 0) {
                seekBar.setEnabled(true);
                seekBar.setProgress(0);
            } else {
                seekBar.setEnabled(true);
                seekBar.setProgress((int) (getReader().getSettings().getScreenBrighness() * (float) seekBar.getMax()));
            }

            dialog.setView(layout).setTitle(R.string.brightness_menu);

            dialog.setNeutralButton(R.string.brightness_dialog_btn_close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }

            });

            return dialog.create();
        }
        }
        return null;
	}

	/**
	 * Adds the current last position as a bookmark, but only while the bookmark view is visible.
	 * The bookmark dialog is dropped so it lists the new entry next time, and the buttons switch
	 * to remove.
	 */
	public void doAddBookmark(View view) {

		if (bookmarkView.getVisibility() != View.VISIBLE) {
			return;
		}

		EBookBookmark currentBookmarkToAdd = ebook.getLastPosition();

		currentBookmarkToAdd.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
		ebook.addBookmark(currentBookmarkToAdd);

		removeDialog(BookReaderActivity.DIALOG_BOOKMARKS);
		findViewById(R.id.book_reader_remove_bookmark).setVisibility(View.VISIBLE);
		findViewById(R.id.book_reader_add_bookmark).setVisibility(View.GONE);

		scheduleBookSync(ebook);
	}

	/**
	 * Removes the bookmarks of the current page, passing the page start and end as bounds, under
	 * the same visibility rule as adding.
	 */
	public void doRemoveBookmark(View view) {

		if (bookmarkView.getVisibility() != View.VISIBLE) {
			return;
		}

		ebook.removeBookmark(pageStartBookmark, pageEndBookmark);

		removeDialog(BookReaderActivity.DIALOG_BOOKMARKS);
		findViewById(R.id.book_reader_remove_bookmark).setVisibility(View.GONE);
		findViewById(R.id.book_reader_add_bookmark).setVisibility(View.VISIBLE);

        scheduleBookSync(ebook);
	}

	/**
	 * Highlights every match of the query in the current chapter and renders it. Each search
	 * starts from originalData, so earlier highlights are dropped. Queries shorter than 3
	 * characters are rejected with a toast.
	 */
	public void doSearch(View v) {

		if (data == null || originalData == null) {
			return;
		}
		String query = searchView.getText().toString();

		if (query.length() < 3) {
			Toast.makeText(this, R.string.fulltext_too_short, Toast.LENGTH_SHORT).show();
			return;
        }

        // Only the body part is searched and changed; head and tail are put back unchanged around
        // it. A chapter without a body tag shows an error toast.
        Matcher matcher = bodyPattern.matcher(originalData);
        if (matcher.find()) {
            if (matcher.groupCount() == 3) {
                String head = matcher.group(1);
                String body = matcher.group(2);
                String tail = matcher.group(3);

                String h = query;
                int pos = 0;

                // The match index is found in the converted copy but is used to cut the
                // unconverted body, so both strings must stay the same length; every
                // replacement below is made in both so their offsets keep lining up.
                String searchData = StringUtil.convertNonAscii(body);
                if (h.length() == 0) {
                    return;
                }

                // Query and text are converted the same way and compared in lower case, so neither
                // case nor the converted characters affect matching.
                h = StringUtil.convertNonAscii(h);

                int indexOf = searchData.toLowerCase().indexOf(h.toLowerCase());

                while (indexOf != -1) {
                    String prefixUntilIndex = searchData.substring(0, indexOf);
                    int lastOpenTag = prefixUntilIndex.lastIndexOf("<");
                    int lastClosedTag = prefixUntilIndex.lastIndexOf(">");

                    // A match is inside a tag when the last < before it comes after the last >
                    // before it. Example: in x<b class=abc>abc</b> with query abc, the match at 10
                    // follows the < at 1 with no > after it, so it is skipped; the one at 14
                    // follows the > at 13 and is highlighted.
                    boolean isInATag = (lastOpenTag != -1) && (lastClosedTag <= lastOpenTag);

                    if (isInATag) {
                        // The next search starts right after this match, and the offset found is
                        // shifted back into whole-string terms.
                        int nextIndex = searchData.substring(indexOf + h.length()).toLowerCase().indexOf(h.toLowerCase());
                        if (nextIndex != -1) {
                            indexOf = indexOf + nextIndex + h.length();
                        } else {
                            break;
                        }

                    } else {

                        // Each span wraps the body's own text of the match and gets the id
                        // fullTextIndex_ plus its number; the first is green, the rest yellow.
                        String searchHighLightReplace = "<span style=\"background-color:" + ((pos == 0) ? "green" : "yellow") + "\" id=\"fullTextIndex_" + pos + "\">" + body.substring(indexOf, indexOf + h.length()) + "</span>";
                        body = body.substring(0, indexOf) + searchHighLightReplace + body.substring(indexOf + h.length());
                        searchData = searchData.substring(0, indexOf) + searchHighLightReplace + searchData.substring(indexOf + h.length());

                        // Searching resumes after the inserted span, so its markup and text are
                        // not matched again.
                        int nextIndex = searchData.substring(indexOf + searchHighLightReplace.length()).toLowerCase().indexOf(h.toLowerCase());
                        pos++;

                        if (nextIndex != -1) {
                            indexOf = indexOf + nextIndex + searchHighLightReplace.length();
                        } else {
                            break;
                        }
                    }
                }

                // The number of spans is the match count that next and previous step through.
                fullTextMatchCount = pos;

                if (fullTextMatchCount <= 0) {
                    Toast.makeText(this, R.string.fulltext_not_found, Toast.LENGTH_SHORT).show();
				} else {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					// -1 means no match has been stepped to yet; the page itself jumps to the
					// first match once loaded.
					currentFullTextIndex = -1;
					runJavaScript = "window.location=\"#fullTextIndex_0\"";

				}

                // The page is rendered even with no match, which also removes highlights left from
                // an earlier search.
                data = head + body + tail;
                mainHandler.post(renderContentTask);
            }
        } else {
            Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
        }

	}

	/**
	 * Steps to the following match: the current span turns yellow, the next turns green and the
	 * page jumps to its anchor. Past the last match a toast appears and the index stays on the
	 * last one; with 3 matches at index 2, the index becomes 3 and is set back to 2.
	 */
	public void doSearchNext(View view) {
		if (fullTextMatchCount <= 0) {
			return;
		}

		String currentReplaceId = "fullTextIndex_" + currentFullTextIndex;
		currentFullTextIndex++;
		if (currentFullTextIndex >= fullTextMatchCount) {
			Toast.makeText(this, R.string.fulltext_next_not_found, Toast.LENGTH_LONG).show();
			currentFullTextIndex = fullTextMatchCount - 1;
		}
		String nextReplaceId = "fullTextIndex_" + currentFullTextIndex;


		webView.runJavaScript("document.getElementById(\"" + currentReplaceId + "\").style.backgroundColor=\"yellow\"");
		webView.runJavaScript("document.getElementById(\"" + nextReplaceId + "\").style.backgroundColor=\"green\"");
		webView.runJavaScript("window.location=\"#" + nextReplaceId + "\"");
	}

	/**
	 * Mirror of doSearchNext: steps back one match and stops at the first with a toast; at index 0
	 * the index becomes -1 and is set back to 0.
	 */
	public void doSearchPrev(View view) {
		if (fullTextMatchCount <= 0)
			return;
		String currentReplaceId = "fullTextIndex_" + currentFullTextIndex;
		currentFullTextIndex--;
		if (currentFullTextIndex <= -1) {
			Toast.makeText(this, R.string.fulltext_prev_not_found, Toast.LENGTH_SHORT).show();
			currentFullTextIndex = 0;
		}
		String nextReplaceId = "fullTextIndex_" + currentFullTextIndex;

		webView.runJavaScript("document.getElementById(\"" + currentReplaceId + "\").style.backgroundColor=\"yellow\"");
		webView.runJavaScript("document.getElementById(\"" + nextReplaceId + "\").style.backgroundColor=\"green\"");
		webView.runJavaScript("window.location=\"#" + nextReplaceId + "\"");
	}

	/**
	 * Only EBOOK books carry their own color; image books and a missing book always use the global
	 * setting.
	 */
	public int getBackgroundColor() {
		// -2 means the book has no own color, the global setting is used
		int backgroundColor = -2;
		if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
			backgroundColor = ((EBook) ebook).getBackgroundColor();
		}

		ReaderSettings settings = getReader().getSettings();
		return backgroundColor == -2 ? settings.getBackgroundColor() : backgroundColor;
	}

	/**
	 * Same lookup as getBackgroundColor, for the text color.
	 */
	public int getFontColor() {
		// -2 means the book has no own color, the global setting is used
		int fontColor = -2;
		if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
			fontColor = ((EBook) ebook).getFontColor();
		}

		ReaderSettings settings = getReader().getSettings();
		return fontColor == -2 ? settings.getFontColor() : fontColor;
	}

	/**
	 * An EBOOK book's own size wins when it maps to a TextSize. Otherwise the global stored index
	 * is used as an ordinal into TextSize, so 2 gives NORMAL.
	 */
	public TextSize getFontSize() {
		TextSize fontSize = null;
		if (ebook != null && ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
			// The stored font size is an ordinal into TextSize; -1 (unset) gives null, so the global size is used.
			fontSize = sk.dordaro.android.eBookReader.util.TextSize.getTextSizeValueForIndex(((EBook) ebook).getFontSizeInt());
		}

		ReaderSettings settings = getReader().getSettings();
		return fontSize == null ? TextSize.values()[settings.getFontSizeInt()] : fontSize;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (getReader().getSettings().getLanguage() != null) {
			Configuration config = getBaseContext().getResources().getConfiguration();
			Locale locale = new Locale(getReader().getSettings().getLanguage());
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		getMenuInflater().inflate(R.menu.book_reader, menu);

		ReaderSettings settings = getReader().getSettings();

		// Font checks compare with the resolved size, so a book's own size wins over the global
		// one.
		if (getFontSize() == TextSize.SMALLEST) {
			menu.findItem(R.id.menu_item_change_font1).setChecked(true);
		} else if (getFontSize() == TextSize.SMALLER) {
			menu.findItem(R.id.menu_item_change_font2).setChecked(true);
		} else if (getFontSize() == TextSize.NORMAL) {
			menu.findItem(R.id.menu_item_change_font3).setChecked(true);
		} else if (getFontSize() == TextSize.LARGER) {
			menu.findItem(R.id.menu_item_change_font4).setChecked(true);
		} else if (getFontSize() == TextSize.LARGEST) {
			menu.findItem(R.id.menu_item_change_font5).setChecked(true);
		}

		int bgColor = getBackgroundColor();
		// Only the three known backgrounds check an item; any other color leaves all of them
		// unchecked.
		switch (bgColor) {
		case ReaderSettings.BACKGROUND_COLOR_SCHEME3:
			menu.findItem(R.id.menu_item_change_colorscheme3).setChecked(true);
			break;
		case ReaderSettings.BACKGROUND_COLOR_SCHEME1:
			menu.findItem(R.id.menu_item_change_colorscheme1).setChecked(true);
			break;
		case ReaderSettings.BACKGROUND_COLOR_SCHEME2:
			menu.findItem(R.id.menu_item_change_colorscheme2).setChecked(true);
			break;
		}

		if (getReader().getSettings().isPlaySound()) {
			menu.findItem(R.id.menu_item_play_sound).setTitle(R.string.sound_off);
		} else {
			menu.findItem(R.id.menu_item_play_sound).setTitle(R.string.sound_on);
		}


		int currentLayoutMode = settings.getScreenOrientation();
		
		switch (currentLayoutMode) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			menu.findItem(R.id.menu_item_layout_landscape).setChecked(true);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			menu.findItem(R.id.menu_item_layout_portrait).setChecked(true);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			menu.findItem(R.id.menu_item_layout_auto).setChecked(true);
			break;
		}
		
		MenuItem readerModeMenu = menu.findItem(R.id.menu_item_reader_mode);
		
		// The mode item is titled with the mode it switches to.
		if (mode == MODE_FLIP) {
			readerModeMenu.setTitle(R.string.reader_mode_scroll);
		} else {
			readerModeMenu.setTitle(R.string.reader_mode_flip);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		ReaderSettings settings = getReader().getSettings();

		switch (item.getItemId()) {

		case R.id.menu_item_search: {

			// Closing the search panel puts back the chapter without highlights.
			if (searchPanel.getVisibility() == View.GONE) {
				searchPanel.setVisibility(View.VISIBLE);
			} else {
				searchPanel.setVisibility(View.GONE);
				data = originalData;
				mainHandler.post(renderContentTask);
			}

			break;
		}
		case R.id.menu_item_change_colorscheme1: {
			// EBOOK books keep their colors per book; other books change the global setting.
			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontColor(ReaderSettings.FONT_COLOR_SCHEME1);
				((EBook) ebook).setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME1);
			} else {
				getReader().getSettings().setFontColor(ReaderSettings.FONT_COLOR_SCHEME1);
				getReader().getSettings().setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME1);
			}
			item.setChecked(true);


			// The layout behind the web view is recolored directly, since the render only recolors
			// the page.
			layout.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME1);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_colorscheme2: {
			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontColor(ReaderSettings.FONT_COLOR_SCHEME2);
				((EBook) ebook).setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
			} else {
				getReader().getSettings().setFontColor(ReaderSettings.FONT_COLOR_SCHEME2);
				getReader().getSettings().setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);
			}
			item.setChecked(true);
			layout.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME2);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_colorscheme3: {
			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontColor(ReaderSettings.FONT_COLOR_SCHEME3);
				((EBook) ebook).setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME3);
			} else {
				getReader().getSettings().setFontColor(ReaderSettings.FONT_COLOR_SCHEME3);
				getReader().getSettings().setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME3);
			}
			item.setChecked(true);
			layout.setBackgroundColor(ReaderSettings.BACKGROUND_COLOR_SCHEME3);


			mainHandler.post(renderContentTask);


			break;
		}
		case R.id.menu_item_change_font1: {

			// As with colors, the size is stored on EBOOK books and globally for the rest, as a
			// TextSize ordinal.
			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontSizeInt(TextSize.SMALLEST.ordinal());
			} else {
				getReader().getSettings().setFontSize(TextSize.SMALLEST.ordinal());
			}
			item.setChecked(true);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_font2: {

			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontSizeInt(TextSize.SMALLER.ordinal());
			} else {
				getReader().getSettings().setFontSize(TextSize.SMALLER.ordinal());
			}
			item.setChecked(true);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_font3: {

			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontSizeInt(TextSize.NORMAL.ordinal());
			} else {
				getReader().getSettings().setFontSize(TextSize.NORMAL.ordinal());
			}
			item.setChecked(true);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_font4: {

			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontSizeInt(TextSize.LARGER.ordinal());
			} else {
				getReader().getSettings().setFontSize(TextSize.LARGER.ordinal());
			}
			item.setChecked(true);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_change_font5: {

			if (ebook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
				((EBook) ebook).setFontSizeInt(TextSize.LARGEST.ordinal());
			} else {
				getReader().getSettings().setFontSize(TextSize.LARGEST.ordinal());
			}
			item.setChecked(true);

			mainHandler.post(renderContentTask);

			break;
		}
		case R.id.menu_item_brightness: {
			showDialog(DIALOG_BRIGHTNESS);
			break;
		}
		case R.id.menu_item_navigation: {
			showDialog(DIALOG_NAVIGATION);
			break;
		}
		case R.id.menu_item_bookmarks: {
			showDialog(DIALOG_BOOKMARKS);
			break;
		}
		case R.id.menu_item_reader_mode: {

			// Switching from flip stores speed 10, and any other case stores -1, which onCreate
			// reads as flip. The activity then finishes and starts again so that onCreate inflates
			// the other layout.
			int readerMode = -1;
			if (mode == MODE_FLIP) {
				readerMode = 10;
			}

			getReader().getSettings().setReaderScrollSpeed(readerMode);
			finish();

			startActivity(new Intent().setClass(this, BookReaderActivity.class));
			break;
		}
		case R.id.menu_item_play_sound: {
			// The title names the action the next tap will take.
			if (settings.isPlaySound()) {
				settings.setPlaySound(false);
				item.setTitle(R.string.sound_on);
			} else {
				settings.setPlaySound(true);
				item.setTitle(R.string.sound_off);
			}
			break;
		}
		case R.id.menu_item_layout_portrait: {
			// Stored first, then requested, so onResume finds the same value and leaves it alone.
			settings.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setRequestedOrientation(settings.getScreenOrientation());
			item.setChecked(true);
			break;
		}
		case R.id.menu_item_layout_landscape: {
			settings.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setRequestedOrientation(settings.getScreenOrientation());
			item.setChecked(true);
			break;
		}
		case R.id.menu_item_layout_auto: {
			settings.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setRequestedOrientation(settings.getScreenOrientation());
			item.setChecked(true);
			break;
		}
		case R.id.menu_item_back: {
			finish();
			break;
		}
		default:
			return false;
		}
		return true;
	}

    /**
     * Marks the book as not synced and has an alarm start the Worker service about 10 ms later
     * with a sync task for the book id. Request code 0 with FLAG_UPDATE_CURRENT makes every call
     * share one pending intent whose extras come from the latest call, and cancel drops any
     * earlier alarm, so quick repeated calls leave one pending start.
     */
    public void scheduleBookSync(AbstractBook book) {
        // start sync to cloud
        book.setSynced_to_cloud(false);

        Intent addEbookTaskIntent = new Intent(BookReaderActivity.this, Worker.class);
        addEbookTaskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        addEbookTaskIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[]{book.getId()}));

        // schedule the worker service to sync data
        PendingIntent pendingIntent = PendingIntent.getService(BookReaderActivity.this, 0, addEbookTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10L, pendingIntent);
    }

    @Override
    public void onPause() {
		super.onPause();

		webView.cleanup();

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					getReader().saveLibrary();
					if (ebook != null) {
						ebook.saveBookState();
                        scheduleBookSync(ebook);
  					}
				} catch (IOException e) {
					Log.e(LOGTAG, "IOException: cannot save state", e);
				}
				return null;
			}


		}).execute();

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
        }

        setRequestedOrientation(prevOrientation);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);


    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ebook.pagebreakcsForContent_LANDSCAPE_SINGLE = null;
		ebook.pagebreakcsForContent_LANDSCAPE_TWOCOLUMN = null;
		ebook.pagebreakcsForContent_PORTRAIT = null;
		try {
			ebook.saveBookState();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		webView.resetPageBreaks();

		mainHandler.post(renderContentTask);
	}

	@Override
	public void onResume() {
		super.onResume();

		loadEBook();
		System.gc();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
        }

        if (soundPool == null) {
			try {
				// One stream is enough for the single flip sound; a failure leaves sound off.
				soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
				flipPageSoundId = soundPool.load(this, R.raw.sound_page_flip, 1);
			} catch (Exception e) {
				soundPool = null;
			}
		}

		// Saved before changing it, so onPause can restore it.
		prevOrientation = getRequestedOrientation();
		if (prevOrientation != getReader().getSettings().getScreenOrientation()) {
			setRequestedOrientation(getReader().getSettings().getScreenOrientation());
		}

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		screenBrightness = lp.screenBrightness;
		lp.screenBrightness = getReader().getSettings().getScreenBrighness();
		getWindow().setAttributes(lp);
        
        
	}

	@Override
	public void onDestroy() {
		if (stringCache != null) {
			stringCache.setListener(null);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public void onNextChapter() {

		int nextIndex = ebook.getLastPosition().getCurrentItemIndex() + 1;
		Log.i(LOGTAG, "starting to play sound 1");
		playPageFlipSound();

		// Example: with 5 chapters and current index 4, the next index 5 equals the count, so the
		// reader finishes.
		if (ebook.getReadableItems().size() == nextIndex) {
			ebook.setLastPosition(1.0f);
			finish();
		} else {
            runJavaScript = null;
			ebook.setLastPosition(nextIndex, 0.0f);
			loadEBook();
		}
	}

	@Override
	public void onPrevChapter() {
		// Moves back one chapter and opens it at local position 0.9999, near its end, so reading
		// continues backwards; before the first chapter the position goes to the start and the
		// reader closes.
		int nextIndex = ebook.getLastPosition().getCurrentItemIndex() - 1;
		Log.i(LOGTAG, "starting to play sound 2");
		playPageFlipSound();

		if (nextIndex < 0) {
			ebook.setLastPosition(0.0f);
			finish();
		} else {
            runJavaScript = null;
			ebook.setLastPosition(nextIndex, 0.9999f);
			loadEBook();
		}
	}
    @Override
    public void onHighlightSelected(int itemIndex, int start, String text) {

    }
    @Override
    public void onNoteSelected(int itemIndex, int start, String text, String note) {

    }

    @Override
	public void onTouch() {
		Log.i(LOGTAG, "onTouch");
		if (infoPanel.hasFocus()) {
			return;
		}

		Log.i(LOGTAG, "isVisible = " + (infoPanel.getVisibility() == View.VISIBLE));
		if (!infoPanel.hasFocus() && infoPanel.getVisibility() == View.VISIBLE) {
			mainHandler.post(hideInfoPanelTask);
		} else {
			mainHandler.post(showInfoPanelTask);
		}
	}

	@Override
	public void onShouldScrollToPosition(float progress) {
	}

	@Override
	public void onDoubleTouch(String tagName, String src) {
		Log.i(LOGTAG, "onDoubleTouch: " + baseUri);

		if ("IMG".equals(tagName) && src != null) {
			try {
				URL imageUrl = new URL(new URL(baseUri), src);
				Intent i = new Intent(this, ImageZoomActivity.class);
				i.putExtra("image_path", imageUrl.toExternalForm());
				startActivity(i);
			} catch (MalformedURLException e) {
				Log.e(LOGTAG, "Malformed image url", e);
			}
		}
	}

	@Override
	public void onNewPage(String url) {
		Log.i(LOGTAG, "new page: " + url);

		if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("www")) {
            Uri uri = Uri.parse(url.toLowerCase().startsWith("www") ? "http://" + url : url);
            if (uri.getHost().toLowerCase().contains(getResources().getString(R.string.eshop_url_host_substring))) {
                EShopActivity.eshopUrl = url;
                startActivity(new Intent(this, EShopActivity.class));
            } else {

				/* external link */
                Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.i(LOGTAG, "ActivityNotFoundException", e);
				}

            }

        } else if (url.toLowerCase().startsWith("mailto:")) {

            MailTo mt = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
            i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
            i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
            startActivity(i);

        } else {

			// The anchor is split off into the one-shot script, and the rest is decoded before
			// matching.
			int index = url.lastIndexOf("#");

            runJavaScript = null;
            if (index != -1) {
                runJavaScript = "window.location=\"" + escapeJavaScriptString(url.substring(index)) + "\"";
                url = url.substring(0, index);
            }

            String newPath = URLDecoder.decode(url);

			// Only paths under the book's contents folder name a chapter, and the part after the
			// prefix is looked up; prefix plus text/ch2.html gives text/ch2.html.
			String fileUriPrefix = "file://" + FileUtil.getDirName(ebook.getContentDirName()) + "/contents/";

			String uriPart = "";
			if (newPath.startsWith(fileUriPrefix)) {
				uriPart = newPath.substring(fileUriPrefix.length());
			}

			// For a path outside that folder the position is left as is and the current chapter
			// reloads, still running any anchor script.
			if (!uriPart.equals("")) {
				int readableIndex = ebook.getReadableContentIndexByUri(uriPart);
			
				Log.i(LOGTAG, "new page: " + newPath + ", baseUri:" + baseUri);
				ebook.setLastPosition(readableIndex, 0.0f);
			}
			loadEBook();

		}
	}

	/**
	 * Makes a value fit inside a double-quoted script string. Backslash, both quotes, angle
	 * brackets, control characters, DEL and the two Unicode line separators U+2028 and U+2029
	 * become a backslash, u and four hex digits; a double quote, for example, becomes backslash u
	 * 0022. All other characters pass unchanged.
	 */
	private static String escapeJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void onLinkClicked(String url) {
	}

	@Override
	public void onScrollSpeedChange(int speed) {
		
		getReader().getSettings().setReaderScrollSpeed(speed);
		
		if (scrollSpeedPanel == null) {
			return;
		}
		
		scrollSpeedPanel.setVisibility(View.VISIBLE);
		scrollSpeedBar.setProgress(20 - speed);
		
		mainHandler.removeCallbacks(hideScrollSpeedPanelTask);
		mainHandler.postDelayed(hideScrollSpeedPanelTask, 3000);
	}

	@Override
	public void onScrollPage(float progress) {
		if (mode == MODE_FLIP) {
			Log.i(LOGTAG, "starting to play sound 3");
			playPageFlipSound();
		}

		if (infoPanel.getVisibility() == View.VISIBLE) {
			mainHandler.post(hideInfoPanelTask);
		}

        ebook.setLastPosition(progress);
	}

	@Override
	public void onPageLoaded() {
		mainHandler.post(dismissLoadingDialogTask);

		appLabelText.setText(StringUtil.join(ebook.getAuthors()) + " - " + ebook.getTitle());

		webView.scrollToPosition(ebook.getLastPosition().getCurrentPosition());
        if(runJavaScript != null) {
            webView.runJavaScript(runJavaScript);
            runJavaScript = null;
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		seekPosition = ebook.getPosition(((float) progress / (float) seekBar.getMax()));

		fillInfoPanel(seekPosition);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (ebook != null && seekPosition != null) {
			ebook.setLastPosition(seekPosition.getCurrentIndex(), seekPosition.getLocalPosition());
			loadEBook();
		}
	}

	@Override
	public void setBrightnessGesto(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onScrollPageChanged(float pageStart, float pageEnd) {
		this.pageStartBookmark = new EBookBookmark(ebook.getLastPosition());
		this.pageStartBookmark.setCurrentPosition(pageStart);
		AbstractBook.EBookPosition posStart = ebook.getPosition(this.pageStartBookmark);
		this.pageStartBookmark.setGlobalPosition(posStart.getGlobalPosition());

		this.pageEndBookmark = new EBookBookmark(ebook.getLastPosition());
		this.pageEndBookmark.setCurrentPosition(pageEnd);
		AbstractBook.EBookPosition posEnd = ebook.getPosition(this.pageEndBookmark);
		this.pageEndBookmark.setGlobalPosition(posEnd.getGlobalPosition());
	}

	@Override
	public void onPageContentChanged() {

	}

    @Override
    public void onChapterCharsCount(int itemIndex, int charCount) {

    }

    @Override
    public void onHighlightsChanged(String highlightsJson) {

    }

    @Override
    public void onFatalErrorOcurred() {

    }

    @Override
    public void onTextSelected(String text) {

    }

    @Override
    public void onTextSelectionCancelled() {

    }
}

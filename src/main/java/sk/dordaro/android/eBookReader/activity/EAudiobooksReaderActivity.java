/*
 * Drives the audiobook player screen: it loads the last opened audiobook, shows its cover, title,
 * authors and chapter, and hands playback to an AudiobooksServiceController whose service reports
 * back through a DetachableResultReceiver into onReceiveResult. Those reports update shared fields
 * (position, duration, chapter, playing flag) that the seek bar, the bookmark markers and the
 * bookmark popup all read. Bookmarks are drawn as thin markers over the seek bar and created from
 * the bookmark button. A bookmark's note pops up when playback enters that bookmark's five-second
 * window. Lifecycle callbacks start and stop the polling timer, save the book state and queue
 * cloud sync. A background task offers to jump to a newer last position stored on the server.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.AudioBookBookmark;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.fragment.AudiobooksPlayerFragment;
import sk.dordaro.android.eBookReader.fragment.EAudioBookNoteEditFragment;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksServiceController;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

public class EAudiobooksReaderActivity extends MainAbstractActivity implements DetachableResultReceiver.Receiver {

	public static final String TAG = TextHelper.appendSimpleName(EAudiobooksReaderActivity.class, TextHelper.startBuilder("eBookReader - "));

	/**
	 * Request code for the chapter list screen; onActivityResult only acts on results carrying
	 * this value.
	 */
	public static final int ACTIVITY_AUDIOBOOKCONTENT_REQUEST_CODE = 49;

	/**
	 * Bundle keys for the pending bookmark; onSaveInstanceState writes them and onCreate reads the
	 * chapter id and position back to look the bookmark up again.
	 */
	public final String BUNDLE_NEW_BOOKMARK_POSITION = "bundle_bookmark_position";
	public final String BUNDLE_NEW_BOOKMARK_CHAPTER_ID = "bundle_bookmark_chapter_id";
	public final String BUNDLE_NEW_BOOKMARK_NOTE = "bundle_bookmark_note";

	/**
	 * Set in onStart and onStop; initBookmarkPopup checks it and skips showing the popup while the
	 * activity is stopped.
	 */
	public boolean isActivityStopped = false;
	/**
	 * Playback state mirrored from the service's reports in onReceiveResult; positions and
	 * duration are in milliseconds and the seek bar uses the same scale.
	 */
	public int duration_msec;
	public int current_pos_msec;
	public int current_chapter_id;
	public boolean is_playing;
	public boolean isSleepSet = false;
	public String audiobookId;
	public ImageView cover;
	public TextView txt_duration;
	public TextView txt_current_pos;
	public TextView txt_title;
	public TextView txt_author;
	public TextView txt_chapterName;
	public SeekBar seekBarPosition;
	public AudioBook book;
	public ImageView countdownButton;
	public AudiobooksPlayerFragment mPlayerFragment;
	public AudiobooksServiceController audiobooksController;
	public RelativeLayout bookmarksContainer;
	public TextView popupText;
	public PopupWindow bookmarkPopup;
	public Dialog sleep_dialog;

	/*
		New bookmark "TEMP" state !!!
	 */
	public AudioBookBookmark newBookmark;
	

	public EAudiobooksReaderActivity() {

	}

	@Override
	public void closeSettingsMenu() {

	}

	@Override
	public void searchAreaTextChanged(String newText) {

	}

	/**
	 * Shows the note popup for a stored bookmark when the current position is inside its window.
	 * It runs only when no unsaved bookmark is pending, or when the pending one is already in the
	 * book's list. Bookmarks with a negative share id are ignored.
	 */
	private void checkForDisplayBookmarkNote() {

		if ((newBookmark == null) || (book.getBookmarksAudioBook().contains(newBookmark))) {

			for (AudioBookBookmark bookmark : book.getBookmarksAudioBook()) {

				if ((bookmark.getShareId() == null) || (bookmark.getShareId() >= 0)) {

					// The window is five seconds starting at the bookmark. A bookmark at 60000
					// matches positions 60000 to 64999, so a report of 62000 opens its popup if
					// the popup is not already showing and the note is not empty.
					if ((bookmark.getChapterId() == current_chapter_id) &&
						(current_pos_msec >= bookmark.getChapterPosition()) &&
						(current_pos_msec < (bookmark.getChapterPosition() + (5 * 1000))) &&
						(bookmark.getNote() != null)) {

						if (((bookmarkPopup == null) || (!bookmarkPopup.isShowing())) &&
							(bookmark.getNote() != null) && (bookmark.getNote().length() != 0)) {
							initBookmarkPopup(bookmark);
						}
						// Stops at the first bookmark in the window even when its popup is not
						// opened, so later bookmarks in the same window are never shown.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Clears the pending bookmark, redraws the markers for the current chapter and closes any open
	 * popup. It then rechecks whether a stored note should be displayed at the current position.
	 */
	public void refreshBookmarks() {

		newBookmark = null;

		clearBookmarksFromLayout();
		setBookmarksIntoLayout(book.getBookmarksAudioBook());

		if (bookmarkPopup != null && bookmarkPopup.isShowing()) {
			Log.i(TAG, " refresh dismiss");
			bookmarkPopup.dismiss();
		}

		checkForDisplayBookmarkNote();
	}

	/**
	 * removeAllViews also detaches the seek bar, so it is added back first. Afterwards the
	 * container holds the seek bar plus one view per marker, which onActivityResult relies on when
	 * it compares child counts.
	 */
	private void clearBookmarksFromLayout() {

		bookmarksContainer.removeAllViews();
		bookmarksContainer.addView(seekBarPosition);
	}

	/**
	 * Draws a marker for each bookmark in the current chapter whose share id is null or
	 * non-negative. This is the same filter checkForDisplayBookmarkNote uses.
	 */
	private void setBookmarksIntoLayout(List<AudioBookBookmark> bookmarks) {

		for (AudioBookBookmark bookmark : bookmarks) {

			if ((bookmark.getShareId() == null) || (bookmark.getShareId() >= 0)) {
				if (bookmark.getChapterId() == current_chapter_id) {
					addBookmarkToPosition(bookmark.getChapterPosition());
				}
			}
		}
	}

	/**
	 * The argument is a chapter position in the same unit as duration_msec. The marker is a view 2
	 * pixels wide, centred vertically and pushed right by the computed left margin.
	 */
	private void addBookmarkToPosition(int sec) {

		View bookmark = getLayoutInflater().inflate(R.layout.n_audiobooks_bookmark, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(2,
				getResources().getDimensionPixelSize(R.dimen.audiobookmark_height));
		params.setMargins((int) computeLeftMargin(sec), 0, 0, 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		bookmarksContainer.addView(bookmark, params);
	}

	/**
	 * Maps a position to an x offset over the seek bar's track, which starts after the left
	 * padding plus half the thumb width and is shortened by that amount on both sides. Half the
	 * thumb width is taken with integer division before the value becomes a double.
	 */
	private double computeLeftMargin(int progress) {

		double thumbWidth = getResources().getDrawable(R.drawable.n_seek_bar_thumb).getIntrinsicWidth() / 2;
		double barWidth = seekBarPosition.getWidth();
		double seekBarPadding = seekBarPosition.getPaddingLeft();
		double mProgress = progress;
		double max = duration_msec;

		// Example: a thumb 40 wide (half is 20), padding 10, bar width 500, duration 100000 and
		// progress 50000 give 20 + 10 + (500 - 60) * 0.5 = 250.
		return thumbWidth + seekBarPadding + (((barWidth - ((seekBarPadding + thumbWidth) * 2)) * mProgress) / max);
	}
	
	/**
	 * Stores the current chapter and position as the book's last position, marks the book as not
	 * synced, and queues a cloud sync task for the book's id on the Worker service.
	 */
	private void scheduleBookSync(AbstractBook book) {
	
		// A chapter id and position that are both zero are not written, so an empty initial state
		// does not overwrite a saved last position.
		if ((current_chapter_id > 0) || (current_pos_msec > 0)) {
			book.setLastPosition(current_chapter_id, current_pos_msec);
		}
		book.setSynced_to_cloud(false);

		final Intent addTaskIntent = new Intent(EAudiobooksReaderActivity.this, Worker.class);
		addTaskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		addTaskIntent.putExtra("sk.dordaro.android.eBookReader.Task",
				new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD, new String[] { book.getId() }));
		startService(addTaskIntent);
	}

	/**
	 * The chapter label is the formatted chapter prefix followed by the chapter name. Only the
	 * prefix is coloured grey: the span runs from 0 to the prefix length, so a 10-character prefix
	 * colours characters 0 to 9.
	 */
	private void setChapterView(int chapterNo, String chapterName) {

		Spannable str = new SpannableString(MessageFormat.format(getResources().getString(R.string.audiobooks_reader_chapter), chapterNo) + chapterName);
		str.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7a7a")), 0,
				MessageFormat.format(getResources().getString(R.string.audiobooks_reader_chapter), chapterNo).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt_chapterName.setText(str);
		// Selecting the TextView lets its text scroll when the layout enables marquee.
		txt_chapterName.setSelected(true);
	}

	/**
	 * Finds and fills the views, then wires their listeners. It must run before the restore branch
	 * of onCreate and before onResume, because both use the views it assigns.
	 */
	private void initLayout() {

		this.cover = (ImageView) findViewById(R.id.audiobooks_img_cover);
		Bitmap b = book.getCoverImageBitmapHQ();
		if (b != null)
			cover.setImageBitmap(b);
		else {
			// With no high-quality cover, the default image is shown. A download task is queued
			// only when the book has both a general URL and an id.
			cover.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));
			if ((book.getGeneralURL() != null) && (book.getId() != null)) {
				final Intent addTaskIntent = new Intent(EAudiobooksReaderActivity.this, Worker.class);
				addTaskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
				addTaskIntent.putExtra("sk.dordaro.android.eBookReader.Task",
						new Task(Task.TaskTypes.DOWNLOAD_AUDIOBOOK_COVER, book.getId()));
				startService(addTaskIntent);
			}
		}
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audiobooksController.playPause();
			}
		});

		this.txt_duration = (TextView) findViewById(R.id.audiobooks_txt_duration);
		this.txt_current_pos = (TextView) findViewById(R.id.audiobooks_txt_current_pos);

		this.seekBarPosition = (SeekBar) findViewById(R.id.audiobooks_seekBar);
		seekBarPosition.setThumbOffset(0);

		seekBarPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made by the user seek the service. Progress set from
				// onReceiveResult arrives with fromUser false, so it does not send the position
				// back.
				if (fromUser) {
					audiobooksController.seekToPosition(progress);
					txt_current_pos.setText(AudioBook.getElapsedTimeMinutesSecondsString(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar s) {

			}

			public void onStopTrackingTouch(SeekBar s) {

			}
		});

		this.txt_title = (TextView) findViewById(R.id.audiobooks_txt_title);
		txt_title.setText(book.getName());
		txt_title.setSelected(true);

		this.txt_author = (TextView) findViewById(R.id.audiobooks_txt_author);
		List<String> authors = book.getAuthors();
		String authorNames = null;
		// Authors are joined with a comma and a space, so [A, B, C] becomes "A, B, C". An empty or
		// null list leaves authorNames null and shows the unknown-author string.
		if (authors != null) {
			if (authors.size() > 0)
				authorNames = authors.get(0);
			for (int i = 1; i < authors.size(); i++) {
				authorNames = authorNames.concat(TextHelper.startBuilder(", ").append(authors.get(i)).toString());
			}
		}
		if (authorNames != null)
			txt_author.setText(authorNames);
		else
			txt_author.setText(getString(R.string.n_audiobooks_authors_unknown));

        // Reads the first chapter to set the initial label; a chapter flagged not visible hides
        // the label instead.
        AudioBook.Chapter chapter = (AudioBook.Chapter) book.getChapters().get(0);
        this.txt_chapterName = (TextView) findViewById(R.id.audiobooks_txt_chapterName);
        if(!chapter.isVisible()) {
            txt_chapterName.setVisibility(View.GONE);
        } else {
            setChapterView(1, chapter.getName());
        }

		bookmarksContainer = (RelativeLayout) findViewById(R.id.audiobooks_bookmarks_seekbar_container);

		View shareButton = findViewById(R.id.ImageView_audiobook_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			    // The share link falls back from the book's detail URL to the selected e-shop URL
			    // and then to the default string. HTML entities are decoded and a host starting
			    // with "m." loses that prefix.
			    String shareUrl = book.getDetailUrl();
                if (shareUrl == null) {
                    final EshopUrl selectedEshop = Reader.getInstance().getSelectedEshop();
                    if (selectedEshop != null) {
                        shareUrl = selectedEshop.getEshopUrl();
                    } else {
                        shareUrl = getString(R.string.sharing_default_url);
                    }
                }
                shareUrl = Html.fromHtml(shareUrl).toString();
                shareUrl = shareUrl.replace("//m.", "//");

				String shareBody = MessageFormat.format(EAudiobooksReaderActivity.this.getResources().getString(R.string.sharing_text), book.getTitle());
				Intent sharingIntent = ShareCompat.IntentBuilder.from(EAudiobooksReaderActivity.this)
						.setText(shareBody.concat("\n").concat(shareUrl))
						.setSubject(book.getName())
						.setType("text/plain")
						.getIntent();
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.nav_about_eBook_menu_share)));
			}
		});

		countdownButton = (ImageView) findViewById(R.id.ImageView_audiobook_countdown);
		countdownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// While a sleep timer is set, the button cancels it; otherwise it opens a dialog
				// listing the sleep times from resources.
				if (isSleepSet) {
					audiobooksController.setSleepTimeOff();
				} else {

					ListView modeList = new ListView(EAudiobooksReaderActivity.this);
					ArrayAdapter<CharSequence> sleepTimes = ArrayAdapter.createFromResource(EAudiobooksReaderActivity.this,
							R.array.sleep_time, android.R.layout.simple_list_item_single_choice);
					sleepTimes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					modeList.setBackgroundColor(Color.WHITE);
					modeList.setAdapter(sleepTimes);

					// On item click listener
					modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

							// The dialog is dismissed and its reference cleared before the timer
							// is set, so the next tap builds a new dialog.
							if (sleep_dialog != null) {
								sleep_dialog.dismiss();
								sleep_dialog = null;
							}

							TextView selected = (TextView) view;
							String timeStr = selected.getText().toString();
							long sleepTime = 0;
							// The item text is parsed by stripping its unit suffix and converting
							// it to milliseconds. "30 min" gives 30 * 1000 * 60 = 1800000. A text
							// ending in " hod" is read as hours, so "1 hod" gives 3600000. Any
							// other text goes through the hours branch, and Float.valueOf fails
							// unless only a number remains.
							if (timeStr.contains("min")) {
								timeStr = timeStr.replace(" min", "");
								float minutes = Float.valueOf(timeStr);
								sleepTime += minutes * 1000 * 60;
							} else {
								timeStr = timeStr.replace(" hod", "");
								float hours = Float.valueOf(timeStr);
								sleepTime += hours * 1000 * 60 * 60;
							}
							audiobooksController.setSleepTime(sleepTime);
						}
					});

					sleep_dialog = new Dialog(EAudiobooksReaderActivity.this);
					sleep_dialog.setContentView(modeList);
					sleep_dialog.setTitle(R.string.n_sleep_time_message);
					sleep_dialog.show();
				}
			}
		});
	}

    private void initializeNavigationButtons() {

        ((ImageView) findViewById(R.id.ImageView_navigation_icon)).setImageResource(R.drawable.n_audiobooks_nav_icon);
        ((TextView) findViewById(R.id.TextView_navigation_reading_heading)).setText(R.string.audiobooks_reader_title);

        // The back button and the navigation icon both route through onBackPressed, so they get
        // its stop-service handling.
        findViewById(R.id.Button_navigation_backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EAudiobooksReaderActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.ImageView_navigation_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EAudiobooksReaderActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.Button_navigation_reading_content).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The chapter list is opened for a result; the chosen chapter comes back in
                // onActivityResult.
                Intent intent = new Intent(EAudiobooksReaderActivity.this, EAudioBookContentActivity.class);
                intent.putExtra("BOOK_ID", book.getId());

                startActivityForResult(intent, ACTIVITY_AUDIOBOOKCONTENT_REQUEST_CODE);
            }
        });

        findViewById(R.id.ImageView_audiobook_bookmark).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i(TAG, TextHelper.startBuilder("AUDIOBOOKMARK click ").append(current_chapter_id).append(" sec ").append(current_pos_msec).toString());

                // No bookmark is added when any bookmark in the current chapter lies within five
                // seconds either side. With one at 60000, a tap at 56000 is refused because 56000
                // is at least 55000 and below 65000. Unlike the drawing code, this check does not
                // filter on share id.
                for (AudioBookBookmark bookmark : book.getBookmarksAudioBook()) {
                    if (bookmark.getChapterId() == current_chapter_id &&
                            (current_pos_msec >= bookmark.getChapterPosition() - 5 * 1000 && current_pos_msec < bookmark.getChapterPosition() + 5 * 1000)) {
                        // a bookmark already exists near the current position
                        return;
                    }
                }

                addBookmarkMarker(EAudiobooksReaderActivity.this, current_pos_msec);

                // The new bookmark becomes the pending one that the popup edits and that
                // onReceiveResult clears once playback leaves its window.
                newBookmark = new AudioBookBookmark(current_chapter_id, current_pos_msec);

                Log.i(TAG, TextHelper.startBuilder("AUDIOBOOKMARK newBookmark ").append(newBookmark).toString());

                long mils = Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis();
                newBookmark.setDateAdded(mils);

                // The book is the lock for adding a bookmark, saving the state and queueing sync;
                // the popup's touch handler takes the same lock for the same steps.
                synchronized (book) {
                    book.addBookmark(newBookmark);

                    try {
                        book.saveBookState();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    scheduleBookSyncFor(EAudiobooksReaderActivity.this, book);
                }

                showBookmarkPopup(EAudiobooksReaderActivity.this, newBookmark);
            }
        });
    }


    @Override
	public void onCreate(final Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.n_audiobooks_reader);

		final Reader reader = Reader.getInstance();

		// The audiobook to open is the last one recorded in the reader settings. A missing id, or
		// a load that fails or throws a parse exception, leaves book null and finishes the
		// activity.
		this.audiobookId = reader.getSettings().getLastAudioBookId();
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_ID, audiobookId);
		if (audiobookId == null) {
			Log.e(TAG, "audiobook was not found");
			finish();
			return;
		}

		try {
			book = reader.loadAudioBook(audiobookId);
		} catch (EPubParseException e) {
			e.printStackTrace();
		}

		if (book == null) {
			Log.e(TAG, TextHelper.startBuilder("Could not get audiobook with id ").append(audiobookId).toString());
			finish();
			return;
		}

		// The server check runs only for a logged-in user, where -1 means none, and only for a
		// numeric book id. A non-numeric id skips it silently.
		if (reader.getUserId() != -1) {

			Log.d(TAG, "Checking server lastposition ...");

			int bookId;
			try {
				bookId = Integer.valueOf(book.getId());
				new GetUserSharesTask(reader.getUserId(), reader.getDeviceId(), bookId).execute();
			} catch (NumberFormatException e) {
			}
		}

		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_NAME, book.getTitle());
		SharedPreferencesManager.setShouldLoadLastOpenedBook(true, this);

		initLayout();

        initializeNavigationButtons();

		isActivityStopped = false;

		mPlayerFragment = (AudiobooksPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
		// The controller, result receiver and player fragment are wired together before any
		// playback call, so service reports reach onReceiveResult.
		audiobooksController = new AudiobooksServiceController(this, audiobookId);
		try {
			// The receiver saved in the bundle is reused after recreation so the service keeps a
			// working callback. Any failure to read it creates a new one.
			resultReceiver = (icicle != null) ? icicle.<DetachableResultReceiver> getParcelable("arg_result_receiver") : new DetachableResultReceiver(
					new Handler());
		} catch (Exception e) {
			resultReceiver = new DetachableResultReceiver(new Handler());
		}
		resultReceiver.setListener(this);
		audiobooksController.setReceiver(resultReceiver);
		mPlayerFragment.setAudiobookController(audiobooksController);

		// On a fresh start, the timer is set up from is_playing and playback is forced. On
		// recreation, the saved state is restored instead, and zero values are treated as absent.
		if (icicle == null) {

			if (is_playing) {
				audiobooksController.stopDataReceiveTimerTask();
			} else {
				audiobooksController.initDataReceiveTimerTask();
			}
			audiobooksController.forcePlay();
		} else {

			int current_pos_msec = icicle.getInt("bundle_current");
			if (current_pos_msec != 0) {
				this.current_pos_msec = current_pos_msec;
				this.seekBarPosition.setProgress(current_pos_msec);
				txt_current_pos.setText(AudioBook.getElapsedTimeMinutesSecondsString(current_pos_msec));
			}
			int duration_msec = icicle.getInt("bundle_duration");
			if (duration_msec != 0) {
				this.duration_msec = duration_msec;
				seekBarPosition.setMax(duration_msec);
				txt_duration.setText(AudioBook.getElapsedTimeMinutesSecondsString(duration_msec));
			}
			int current_chapter_id = icicle.getInt("bundle_current_chapter_id");
			if (current_chapter_id != 0) {
				Log.w(TAG, "onCreate icicle id = " + current_chapter_id);
				this.current_chapter_id = current_chapter_id;
				txt_chapterName.setText(icicle.getString("bundle_current_chapter_name"));
			}
			is_playing = icicle.getBoolean("bundle_is_playing");

			// Restore the pending bookmark and show its popup once the cover view is ready
			int bookChapterId = icicle.getInt(BUNDLE_NEW_BOOKMARK_CHAPTER_ID);
			if (bookChapterId != 0) {

				newBookmark = book.getBookmarkByPosition(bookChapterId, icicle.getInt(BUNDLE_NEW_BOOKMARK_POSITION));

				// The popup is posted to the cover view so it runs after the current lifecycle
				// callbacks, when the cover can anchor the popup window.
				cover.post(new Runnable() {
					public void run() {
						showBookmarkPopup(EAudiobooksReaderActivity.this, newBookmark);
					}
				});
			}
		}

		resultReceiver.setListener(this);
	}

	@Override
	public void onDestroy() {
		// The service is stopped only when nothing is playing, so playback continues after the
		// screen is destroyed.
		if (!is_playing && audiobooksController != null) {
			audiobooksController.stopService();
		}
		super.onDestroy();
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_ID, "none");
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_NAME, "none");
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// Posted so it runs after layout. computeLeftMargin reads the seek bar width, which is
		// zero before the view is measured.
		bookmarksContainer.post(new Runnable() {
			public void run() {

				bookmarksContainer.removeAllViews();
				bookmarksContainer.addView(seekBarPosition);
				showBookmarksOnLayout(EAudiobooksReaderActivity.this, book.getBookmarksAudioBook());

				// The pending bookmark's marker is drawn even when the chapter filter in
				// setBookmarksIntoLayout left it out.
				if (newBookmark != null) {
					addBookmarkMarker(EAudiobooksReaderActivity.this, newBookmark.getChapterPosition());
				}
			}
		});

		// Remote controls are released while the screen is visible and registered again in
		// onPause.
		audiobooksController.unregisterRemoteControls();

		if (is_playing && !audiobooksController.isDataReceiveTimerTaskSet()) {
			audiobooksController.initDataReceiveTimerTask();
		}
	}

	@Override
	public void onPause() {

		// While hidden, remote controls are registered and UI polling stops. The position is
		// queued for sync, then the book state and library are saved.
		audiobooksController.registerRemoteControls();
		audiobooksController.stopDataReceiveTimerTask();
		scheduleBookSync(book);
		try {
			book.saveBookState();
			Reader.getInstance().saveLibrary();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {

		// The keys written here match those read in the restore branch of onCreate.
		icicle.putParcelable("arg_result_receiver", resultReceiver);
		icicle.putInt("bundle_current", current_pos_msec);
		icicle.putInt("bundle_duration", duration_msec);
		icicle.putString("bundle_current_chapter_name", txt_chapterName.getText().toString());
		icicle.putInt("bundle_current_chapter_id", current_chapter_id);
		icicle.putBoolean("bundle_is_playing", is_playing);
		if (newBookmark != null) {
			icicle.putInt(BUNDLE_NEW_BOOKMARK_CHAPTER_ID, newBookmark.getChapterId());
			icicle.putInt(BUNDLE_NEW_BOOKMARK_POSITION, newBookmark.getChapterPosition());
			icicle.putString(BUNDLE_NEW_BOOKMARK_NOTE, newBookmark.getNote());
			bookmarkPopup.dismiss();
		}
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		switch (resultCode) {

			// A fatal service error shows a dialog that cannot be cancelled; its button closes the
			// screen.
			case AudiobooksService.RESULT_AUDIOBOOK_FATAL_ERROR:
				new AlertDialog.Builder(this).setCancelable(false)
						.setMessage(getString(R.string.open_audiobook_error))
						.setNeutralButton(getString(R.string.login_btn_error), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								EAudiobooksReaderActivity.this.finish();
							}
						}).show();
				break;

			case AudiobooksService.RESULT_AUDIOBOOK_POSITION: {

				int max_volume_level = resultData.getInt("bundle_max_volume_level");
				int current_volume_level = resultData.getInt("bundle_current_volume_level");
				// The sleep icon follows the service's flag on every report.
				isSleepSet = resultData.getBoolean("bundle_is_sleep_set");
				if (isSleepSet) {
					countdownButton.setImageResource(R.drawable.icon_sleep_active);
				} else {
					countdownButton.setImageResource(R.drawable.n_nav_audiobooks_icon);
				}

				int audiobookEnded = 0;

				// A zero duration is ignored, so the last known maximum stays on the seek bar.
				int duration_msec = resultData.getInt("bundle_duration");
				if (duration_msec != 0) {
					seekBarPosition.setMax(duration_msec);
					this.duration_msec = duration_msec;
					txt_duration.setText(AudioBook.getElapsedTimeMinutesSecondsString(duration_msec));
				}

				int current_pos_msec = resultData.getInt("bundle_current");

				// An unchanged or zero position is skipped here. A position beyond the known
				// duration is taken as the end of the book: polling stops and is_playing is forced
				// false below.
				if (this.current_pos_msec != current_pos_msec && current_pos_msec != 0) {

					if (current_pos_msec > this.duration_msec) {
						audiobooksController.stopDataReceiveTimerTask();
						audiobookEnded = 1;

					} else {

						this.current_pos_msec = current_pos_msec;
						this.seekBarPosition.setProgress(current_pos_msec);
						txt_current_pos.setText(AudioBook.getElapsedTimeMinutesSecondsString(current_pos_msec));

						checkForDisplayBookmarkNote();
					}
				}

				int current_chapter_id = resultData.getInt("bundle_current_chapter_id");
				// A chapter change redraws the markers for the new chapter and relabels it using
				// the chapter's order. A zero position, which the block above ignores, is applied
				// here so the bar resets to the start.
				if ((this.current_chapter_id != current_chapter_id) && current_chapter_id != 0) {
					this.current_chapter_id = current_chapter_id;
					if (current_pos_msec == 0) {
						this.current_pos_msec = current_pos_msec;
						this.seekBarPosition.setProgress(current_pos_msec);
						txt_current_pos.setText(AudioBook.getElapsedTimeMinutesSecondsString(current_pos_msec));

						checkForDisplayBookmarkNote();
					}
					if (book != null) {
						clearBookmarksFromLayout();
						setBookmarksIntoLayout(book.getBookmarksAudioBook());

						AudioBook.Chapter currentChapter = book.getChapterById(current_chapter_id);
						if (currentChapter != null) {
							setChapterView(currentChapter.getOrder(), currentChapter.getName());
						}
					}

				}

				// is_playing is only updated when the player fragment exists, and the later timer
				// decision uses whatever value it then holds.
				if (mPlayerFragment != null) {
					mPlayerFragment.setSeekbarVolumeAttributes(max_volume_level, current_volume_level);
					if (audiobookEnded == 1)
						is_playing = false;
					else
						is_playing = resultData.getBoolean("bundle_is_playing");
					mPlayerFragment.setIsPlayingButtonDrawable(is_playing);
				}

				if (!is_playing) {
					audiobooksController.stopDataReceiveTimerTask();
				} else if (!audiobooksController.isDataReceiveTimerTaskSet()) {
					audiobooksController.initDataReceiveTimerTask();
				}

				// The pending bookmark is dropped once playback leaves its ten-second window. For
				// a bookmark at 60000, a position of 65000 or 54999 dismisses the popup and clears
				// it.
				if (newBookmark != null &&
						(this.current_pos_msec < (newBookmark.getChapterPosition() - (5 * 1000)) ||
							this.current_pos_msec >= (newBookmark.getChapterPosition() + (5 * 1000)))) {

					bookmarkPopup.dismiss();
					newBookmark = null;
				}

				// The service can ask for the polling timer to be restarted, which is done by
				// stopping it and setting it up again.
				if (resultData.getBoolean("bundle_reset_timer_task")) {
					audiobooksController.stopDataReceiveTimerTask();
					audiobooksController.initDataReceiveTimerTask();
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ACTIVITY_AUDIOBOOKCONTENT_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				// The chapter list returns a chapter order and a position inside that chapter. The
				// label is updated from the chapter with that order before the controller jumps
				// there.
				Bundle res = data.getExtras();
				int chapterOrder = res.getInt("chapterOrder");
				int chapterPosition = res.getInt("chapterPosition");

				Log.d(TAG, "AudioBook content chooser result: " + chapterOrder);

				if (book != null) {

					AudioBook.Chapter chapter = book.getChapterByOrder(chapterOrder);
					if (chapter != null) {

						setChapterView(chapterOrder, chapter.getName());
					}
				}

				audiobooksController.jumpToChapter(chapterOrder, chapterPosition);

				// Markers are redrawn only when the number of marker views, the child count minus
				// the seek bar, differs from the number of bookmarks. This catches bookmarks added
				// or removed on the chapter screen.
				if (bookmarksContainer != null && book != null && (bookmarksContainer.getChildCount() - 1) != book.getBookmarksAudioBook().size()) {

					clearBookmarksFromLayout();
					setBookmarksIntoLayout(book.getBookmarksAudioBook());
				}
			}
			// Polling is set up for any result of this request, including a cancelled one.
			audiobooksController.initDataReceiveTimerTask();
		}
	}

    @Override
    public void onBackPressed() {

        // Leaving while paused stops the service and clears the flag that reopens the last book.
        // Leaving while playing keeps both.
        if (!is_playing) {
            audiobooksController.stopService();
            SharedPreferencesManager.setShouldLoadLastOpenedBook(false, this);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back key releases are consumed here and routed to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

	@Override
	public void onStart() {
		isActivityStopped = false;
		super.onStart();
	}

	@Override
	public void onStop() {
		isActivityStopped = true;
		super.onStop();
	}

	/**
	 * Fetches the server's last position on a background thread and, on the UI thread, asks
	 * whether to jump to it.
	 */
	public class GetUserSharesTask extends AsyncTask<Void, Void, AudioBookBookmark> {

		public int userId;
		public int deviceId;
		public int bookId;

		public GetUserSharesTask(int userId, int deviceId, int bookId) {

			this.userId = userId;
			this.deviceId = deviceId;
			this.bookId = bookId;
		}

		/**
		 * Returns the server position only when it should replace the local one. It returns null
		 * on a missing or fault response, when the local position wins, and on network or XML
		 * errors.
		 */
		public AudioBookBookmark fetchServerLastPosition() {

			try {

				Log.d(TAG, "GET USER SHARE SERVICE INIT");
				GetUserShareService gus = new GetUserShareService(userId, deviceId, bookId, GetUserShareService.ContentType.AUDIOBOOK);
				gus.execute();
				Log.d(TAG, "GET USER SHARE SERVICE OK");

				GetUserShareService.GetUserSharesResponse response = gus.getResponse();

				if (response == null) {
					return null;
				}
				if (!response.isFault()) {

					AudioBookBookmark book_lastPosition = book.getLastPositionAudioBook();

					AudioBookBookmark tmpBookmark = null;
					AudioBookBookmark server_lastPosition = null;

					// Only shares for this book with share type 1 are considered. Each match
					// overwrites the previous one, so the last matching share in the list is used,
					// with its share id and update time copied onto the bookmark.
					for (GetUserShareService.GetUserSharesResponse.Share share : response.getShareList()) {

						if (share.contentId == Integer.valueOf(book.getId()) && share.shareType == 1) {

							tmpBookmark = (AudioBookBookmark) AudioBookBookmark.createInstanceFromUserData(share.userData);
							server_lastPosition = tmpBookmark;
							if (tmpBookmark != null) {
								tmpBookmark.setShareId(share.shareId);
								tmpBookmark.setDateAdded(share.updated);
							}
						}
					}

					// The local position is kept when it exists and the server has none, or the
					// local one is not older, or both describe the same resource. Example: a local
					// dateAdded of 1000 against a server value of 900 keeps the local one and
					// returns null.
					if (book_lastPosition != null &&
						(server_lastPosition == null ||
							book_lastPosition.getDateAdded() >= server_lastPosition.getDateAdded() ||
							book_lastPosition.identicalToShareResource(server_lastPosition))) {

						Log.d(TAG, "Get server last position - will use current lastPosition !");
					} else {
						Log.d(TAG, "Get server last position - will use server position !");
						return server_lastPosition;
					}
				}
				return null;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public AudioBookBookmark doInBackground(Void... params) {

			return fetchServerLastPosition();
		}

		@Override
		public void onPostExecute(final AudioBookBookmark server_lastPosition) {

			try {
				// The dialog is built only if the book and controller still exist. Any exception
				// while showing it is swallowed.
				if ((server_lastPosition != null) && (book != null) && (audiobooksController != null)) {

					Log.d(TAG, "Server last position - newer received : " + server_lastPosition);
					new AlertDialog.Builder(EAudiobooksReaderActivity.this).setMessage(R.string.sync_audiobooks_lastposition)
							.setPositiveButton(R.string.sync_books_lastposition_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Accepting stores the server position and jumps to the
									// chapter whose order matches the position's chapter id. A
									// missing chapter or a controller error is only logged.
									book.setLastPosition(server_lastPosition);

									try {
										audiobooksController.jumpToChapter(book
												.getChapterById(server_lastPosition.getChapterId()).getOrder(),
												server_lastPosition.getChapterPosition());
									} catch (Exception e) {
										Log.e(TAG, TextHelper.startBuilder("audiobooksController.jumpToChapter error : ").append(e.getLocalizedMessage()).toString());
									}

									dialog.dismiss();
								}
							}).setNegativeButton(R.string.sync_books_lastposition_no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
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

    /* Bookmark popUp control methods */
    public static void showBookmarkPopup(EAudiobooksReaderActivity audioBooksReader, AudioBookBookmark newBookmark) {
        // These static helpers forward to the instance's private bookmark methods, and the
        // listeners and posted runnables call them with the activity.
        audioBooksReader.initBookmarkPopup(newBookmark);
    }

    public static void showBookmarksOnLayout(EAudiobooksReaderActivity audioBooksReader, List bookmarks) {
        audioBooksReader.setBookmarksIntoLayout(bookmarks);
    }

    public static void addBookmarkMarker(EAudiobooksReaderActivity audioBooksReader, int position) {
        audioBooksReader.addBookmarkToPosition(position);
    }

    public static void scheduleBookSyncFor(EAudiobooksReaderActivity audioBooksReader, AbstractBook book) {
        audioBooksReader.scheduleBookSync(book);
    }

    /**
     * A non-null argument becomes the pending bookmark, even when it is an already stored one
     * passed from checkForDisplayBookmarkNote. A null argument keeps the current pending bookmark
     * and shows its note.
     */
    private void initBookmarkPopup(AudioBookBookmark newBookmark) {

        if (newBookmark != null) {
            this.newBookmark = newBookmark;
        }

        Log.d(TAG, TextHelper.startBuilder("Bookmark popup: ").append(this.newBookmark).toString());

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.n_audiobooks_bookmark_popup, null);
        // The popup is touchable and reports outside touches but does not take focus, so playback
        // controls stay usable. The background drawable is set so PopupWindow delivers outside
        // touches.
        bookmarkPopup = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        bookmarkPopup.setTouchable(true);
        bookmarkPopup.setOutsideTouchable(true);
        bookmarkPopup.setFocusable(false);
        bookmarkPopup.setBackgroundDrawable(new BitmapDrawable());

        int width = getResources().getDimensionPixelSize(R.dimen.n_audiobook_bookmarkwindow_width);
        int height = getResources().getDimensionPixelSize(R.dimen.n_audiobook_bookmarkwindow_height);
        // The popup is centred on the cover and then resized to the dimension resources; while the
        // activity is stopped, it is created but not shown.
        if (!isActivityStopped) {
            bookmarkPopup.showAtLocation(cover, Gravity.CENTER, 0, 0);
            bookmarkPopup.update(0, 0, width, height);
        } else {
            Log.e(TAG, "Error: activity is stopped");
        }

        View.OnTouchListener audiobookNotePopupOnTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // An outside touch while the pending bookmark is not yet in the book stores it,
                // saves the state, queues sync, clears it and closes the popup. If it is already
                // stored, the touch is consumed and the popup stays open.
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE && !book.getBookmarksAudioBook().contains(EAudiobooksReaderActivity.this.newBookmark)) {

                    Log.d(TAG, "AUDIOBOOKNOTE onTouch");

                    if (EAudiobooksReaderActivity.this.newBookmark != null) {

                        synchronized (book) {
                            book.addBookmark(EAudiobooksReaderActivity.this.newBookmark);

                            try {
                                book.saveBookState();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            scheduleBookSyncFor(EAudiobooksReaderActivity.this, book);
                        }

                        EAudiobooksReaderActivity.this.newBookmark = null;

                        bookmarkPopup.dismiss();
                    }
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE && book.getBookmarksAudioBook().contains(EAudiobooksReaderActivity.this.newBookmark)) {
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // A press released within 150 ms of its ACTION_DOWN counts as a tap and opens
                    // the note editor for the pending bookmark's chapter and position.
                    if ((System.currentTimeMillis() - touchEventTimeMillis) < 150) {

                        EAudioBookNoteEditFragment audioBookNoteEditFragment = EAudioBookNoteEditFragment.createInstance(book.getId(),
                                EAudiobooksReaderActivity.this.newBookmark.getChapterId(), EAudiobooksReaderActivity.this.newBookmark.getChapterPosition());
                        audioBookNoteEditFragment.show(getSupportFragmentManager(), null);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    touchEventTimeMillis = System.currentTimeMillis();
                }
                // Returning false lets the popup handle every other event itself.
                return false;
            }
        };
        bookmarkPopup.setTouchInterceptor(audiobookNotePopupOnTouchListener);

        popupText = (TextView) popUpView.findViewById(R.id.audiobook_bookmark_popup_Text);

        if (this.newBookmark != null && this.newBookmark.getNote() != null) {
            popupText.setText(this.newBookmark.getNote());
        }
    }

    /**
     * Time of the last ACTION_DOWN on the popup, compared on ACTION_UP to detect a tap.
     */
    public long touchEventTimeMillis;
}

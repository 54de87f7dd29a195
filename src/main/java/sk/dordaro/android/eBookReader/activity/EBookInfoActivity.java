/*
 * Shows the details of one library e-book chosen by the numeric id in the LIBRARY_ITEM extra:
 * title, authors, description, cover and a progress bar for reading or downloading. onCreate looks
 * the book up in the Reader singleton, fills the views through handleItemData, then sets up the
 * navigation buttons for the book's ServerStatus, and finishes at once if no book is found.
 * Download and cancel requests go to the Worker service as intents. While the activity is resumed,
 * two broadcast receivers refresh the view when the book's status changes and move the progress
 * bar as downloaded-size updates arrive.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ConnectionChangeReceiver;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * Activity with info about current eBook
 *
 */
public class EBookInfoActivity extends MainAbstractActivity {
	/**
	 * Log tag used by every Log call in this class.
	 */
	public static final String TAG = TextHelper.appendSimpleName(EBookInfoActivity.class, TextHelper.startBuilder("WookySuperReader - "));

	public RatingBar mBookRatingBar;
	public EBook mEBook = null;
	/**
	 * Set only after both receivers were registered in onResume, so onPause unregisters only when
	 * registration succeeded.
	 */
	public boolean receiversRegistered = false;

	// Custom Broadcast receivers
	public BroadcastReceiver announceReceiver = null;
	public BroadcastReceiver downloadedSizeReceiver = null;

	/**
	 * Stays null until handleItemData has run, which is why updateReadingProgress checks it before
	 * use.
	 */
	public ProgressBar mProgressBar;

	/**
	 * Cancel-download prompt text, set in showDownloadingProgress and read later by the cancel
	 * button's dialog.
	 */
	public String message;

	/**
	 * Intent extra key holding the book id as an int; EBookRatingActivity reads the same key.
	 */
	public static final String LIBRARY_ITEM = "LIBRARY_ITEM";

	/**
	 * Fills the detail views from the book. The cast to EBook for descriptions means the argument
	 * must be an EBook, or a ClassCastException follows.
	 */
	private void handleItemData(AbstractBook aBook) {
		@SuppressWarnings("unused")
		String language = Reader.getInstance().getSettings().getLanguage();
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar_about_book);

		TextView textView;
		textView = (TextView) findViewById(R.id.TextView_about_book_title);
		textView.setText(aBook.getTitle());
		String autorString;
		List<String> list = aBook.getAuthors();
		// Authors are joined with ", ", so ["A", "B", "C"] gives "A, B, C", and an empty list
		// gives an empty string.
		autorString = list.size() > 0 ? list.get(0) : "";
		for (int i = 1; i < list.size(); i++) {
			autorString = autorString.concat(TextHelper.startBuilder(", ").append(list.get(i)).toString());
		}
		textView = (TextView) findViewById(R.id.TextView_about_book_autor);
		textView.setText(autorString);

		StringBuilder description = new StringBuilder();
		for (EBook.EBookDescription desc : ((EBook) aBook).getDescriptions()) {
			description.append(desc.getDescription());
		}

		textView = (TextView) findViewById(R.id.TextView_about_book_publisher);
		textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.TextView_about_book_speaker);
		textView.setVisibility(View.GONE);

		// When the joined descriptions are blank or only whitespace, a placeholder string resource
		// is shown instead.
		if (!"".equals(description.toString().trim())) {
			textView = (TextView) findViewById(R.id.TextView_about_book_description);
			textView.setText(description.toString());
		}
		else {
			textView = (TextView) findViewById(R.id.TextView_about_book_description);
			textView.setText(getResources().getText(R.string.about_ebook_TextView_description));
		}

		Bitmap coverBitmap = aBook.getCoverImageBitmap();
		ImageView imageView = (ImageView) findViewById(R.id.ImageView_about_book_cover);
		if (coverBitmap != null) {
			imageView.setImageBitmap(coverBitmap);
		}
		else {
			imageView.setImageResource(R.drawable.default_cover);
		}

		// set the progress bar

		switch (AbstractBook.ServerStatus.fromAbstractBook(aBook)) {
		// A book being downloaded gets the download-style bar and the cancel button.
		case DOWNLOADING:
			// progress should be red and visible, with some progress :)
			showDownloadingProgress();
			break;
		case LOCAL_PREVIEW:
		case LOCAL:
			mProgressBar.setVisibility(View.VISIBLE);
			Drawable customProgressBarDrawable = getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress);
			mProgressBar.setProgressDrawable(customProgressBarDrawable);
			mProgressBar.setProgress(0);
			// The reading fraction is scaled to a percentage, so 0.25 becomes progress 25.
			mProgressBar.setProgress((int) (100 * getReadedPercenatage(aBook)));
			break;
		default:
			break;
		}

		// Set ratings count
		textView = (TextView) findViewById(R.id.TextView_about_book_ratingsCount);
		// INVISIBLE rather than GONE, so the ratings count keeps its space in the layout.
		textView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns how far the book has been read as a fraction. Image books use the last page index
	 * over the spine size; other books use the global position. A null book gives 0.
	 */
	private float getReadedPercenatage(AbstractBook book) {
		if (book == null) {
			return 0;
		}
		float returnedValue = 0;
		if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
			returnedValue = book.getLastPositionImageBook().getPageIndex() / book.getSpineSize();
		}
		else {
			returnedValue = book.getPosition().getGlobalPosition();
		}
		return returnedValue;
	}

	/**
	 * Shows the download or read button, or neither, to match the book's current status.
	 * updateEBookView calls it again whenever that status changes, so the listeners are replaced
	 * each time.
	 */
	private void initializeNavigation() {
		initializeSettingsButtons();
		initializeSharingButton();

		Button downloadButton = (Button) findViewById(R.id.Button_navigation_aboutEBook_download);
		Button readButton = (Button) findViewById(R.id.Button_navigation_aboutEBook_read);
		String dialogMessage;

		switch (AbstractBook.ServerStatus.fromAbstractBook(mEBook)) {
		case DOWNLOADING:
			// Both buttons are hidden during a download; showDownloadingProgress shows the cancel
			// button instead.
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			showDownloadingProgress();
			break;
		case LOCAL_PREVIEW:
		case LOCAL:
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openBook(EBookInfoActivity.this, mEBook);
				}
			});
			break;
		case SERVER:
			downloadButton.setVisibility(View.VISIBLE);
			// The Wi-Fi check runs when the buttons are set up, not on click. A user with
			// "download over Wi-Fi only" set and no Wi-Fi connection sees the Wi-Fi warning text
			// in the dialog.
			dialogMessage = SharedPreferencesManager.downloadWifiOnly(EBookInfoActivity.this) && !ConnectionChangeReceiver.isConnectedWifi(EBookInfoActivity.this) ?
					getResources().getString(R.string.download_book_server_wifierror) : getResources().getString(R.string.download_book_server);
			String dialogHeading = getResources().getString(R.string.dialog_download_heading);
			downloadButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(EBookInfoActivity.this);
					builder.setCancelable(false).setMessage(dialogMessage).setPositiveButton(R.string.download_book_btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Queues the download, marks the book as downloading, and then
									// switches the screen to the download progress bar with its
									// cancel button.
									EBookInfoActivity.downloadBook(EBookInfoActivity.this, mEBook.getId());
									mEBook.setTypeDownloading();
									EBookInfoActivity.displayDownloadingProgress(EBookInfoActivity.this);
									dialog.dismiss();
								}

							}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.show();
				}

			});
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the book's rating and makes the rating area open EBookRatingActivity. Book ids that do
	 * not parse as int do nothing on click, because the rating screen reads its id as an int
	 * extra.
	 */
	private void initializeRatingBar() {
		mBookRatingBar = (RatingBar) findViewById(R.id.RatingBar_about_book);
		mBookRatingBar.setRating(mEBook.getRating());

		View view = findViewById(R.id.RelativeLayout_about_book_ratingBarArea);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int ids;
				try {
					ids = Integer.parseInt(mEBook.getId());
				}
				catch (NumberFormatException exc) {
					return;
				}

				Intent intent = new Intent(EBookInfoActivity.this, EBookRatingActivity.class);
				intent.putExtra(LIBRARY_ITEM, ids);
				startActivity(intent);

			}
		});
	}

	private void initializeSettingsButtons() {
		Button settingsButton = (Button) findViewById(R.id.Button_navigation_aboutBook_settings_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EBookInfoActivity.this, SettingsActivity.class);
				startActivity(intent);
				hideMenu(MenuViewSelector.SETTINGS, true);
			}
		});
	}

	/**
	 * Shows the share container only for a known user; a user id of -1 hides it. If the user id
	 * lookup throws UnsupportedOperationException, the container is hidden and the share button
	 * gets no listener.
	 */
	private void initializeSharingButton() {
		/* Sharing button */
		try {
			if (Reader.getInstance().getUserId() == -1) {

				View sharingContainer = findViewById(R.id.navigation_aboutBook_settings_share_container);
				sharingContainer.setVisibility(View.GONE);
			}
			else {
				View sharingContainer = findViewById(R.id.navigation_aboutBook_settings_share_container);
				sharingContainer.setVisibility(View.VISIBLE);
			}
		}
		catch (UnsupportedOperationException excep) {
			View sharingContainer = findViewById(R.id.navigation_aboutBook_settings_share_container);
			sharingContainer.setVisibility(View.GONE);
			return;
		}

		Button shareButton = (Button) findViewById(R.id.Button_navigation_aboutBook_settings_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// URL fallback order: the book's detail URL, then the selected e-shop's URL, then
				// the default sharing URL resource.
				String url = mEBook.getDetailUrl();
				if (url == null) {
					EshopUrl eshopUrl = Reader.getInstance().getSelectedEshop();
					if (eshopUrl != null) {
						url = eshopUrl.getEshopUrl();
					}
					else {
						url = getString(R.string.sharing_default_url);
					}
				}
				// HTML entities in the URL are decoded, and a host starting with the label "m."
				// loses that label.
				String eshopUrl = Html.fromHtml(url).toString().replace("//m.", "//");
				// The share text is the formatted sharing string with the title filled in, then a
				// newline and the URL.
				String text = MessageFormat.format(EBookInfoActivity.this.getResources().getString(R.string.sharing_text), mEBook.getTitle());
				Intent shareIntent = ShareCompat.IntentBuilder.from(EBookInfoActivity.this).setText(text.concat("\n").concat(eshopUrl))
						.setSubject(mEBook.getName()).setType("text/plain").getIntent();
				startActivity(Intent.createChooser(shareIntent, getString(R.string.nav_about_eBook_menu_share)));
			}
		});
	}

	/**
	 * Saves this book as the last opened e-book and clears the last image book id before starting
	 * the reader. If saving fails, a toast is shown, but the reader activity is still started.
	 */
	private void openBookReader(EBook aBook) {
		boolean openResult = false;
		Reader reader = Reader.getInstance();
		reader.getSettings().setLastEBookId(aBook.getId());
		reader.getSettings().setLastImageBookId(null);
		try {
			reader.getSettings().saveState();
			openResult = true;
		}
		catch (FileNotFoundException e) {
			Log.e(EBookInfoActivity.TAG, "FileNotFoundException", e);
		}
		catch (IOException e) {
			Log.e(EBookInfoActivity.TAG, "IOException", e);
		}

		if (!openResult) {
			Toast.makeText(EBookInfoActivity.this, R.string.open_book_error, Toast.LENGTH_LONG).show();
		}

		if (aBook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
			Intent mainIntent = new Intent(EBookInfoActivity.this, EBookReaderActivity.class);
			EBookInfoActivity.this.startActivity(mainIntent);
		}
		else {
			// Books that are not of type EBOOK open in the image reader, with the is_ebook flag
			// set to true.
			Intent k = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("is_ebook", true);
			k.putExtras(mBundle);
			k.setClass(EBookInfoActivity.this, ImageEBookReaderActivity.class);
			EBookInfoActivity.this.startActivity(k);
		}
	}

	/**
	 * Asks the Worker service to add a DOWNLOAD_BOOK task carrying this book's id as its only
	 * argument.
	 */
	private void performDownloadBook(String id) {
		// Task(TaskTypes.DOWNLOAD_BOOK, bookId) create new action and push it
		// to Worker service
		Intent serviceIntent = new Intent(this, Worker.class);
		serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[]{id}));
		startService(serviceIntent);
	}

	private void showDownloadingProgress() {
		// Progress bar settings
		mProgressBar.setVisibility(View.VISIBLE);
		// The bounds of the current drawable are copied onto the replacement drawable so it draws
		// in the same area of the bar.
		Rect rect = mProgressBar.getProgressDrawable().getBounds();
		Drawable customProgressBarDrawable = getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress);
		mProgressBar.setProgressDrawable(customProgressBarDrawable);
		mProgressBar.getProgressDrawable().setBounds(rect);
		mProgressBar.setProgress(0);

		Log.d(TAG, TextHelper.startBuilder("Progress bar visibility = ").append(mProgressBar.getVisibility()).toString());

		// The downloaded size is used as the progress value without scaling, so 42.7 becomes 42.
		mProgressBar.setProgress((int) mEBook.getSizeDownloaded());

		// Cancel download button
		message = getResources().getString(R.string.download_book_server_cancel);
		String dialogHeading = getResources().getString(R.string.dialog_download_heading);

		((Button) findViewById(R.id.Button_about_book_cancelDownload)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.Button_about_book_cancelDownload)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EBookInfoActivity.this);
				builder.setCancelable(false).setMessage(message)
						.setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent serviceIntent = new Intent(EBookInfoActivity.this, Worker.class);
								// Cancelling sends the Worker a CancelDownload request that names
								// this book's id.
								serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownload");
								serviceIntent.putExtra("sk.dordaro.android.eBookReader.BookId", mEBook.getId());

								startService(serviceIntent);
								dialog.dismiss();
							}

						}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.show();
			}

		});
	}

	/**
	 * Static forwarders like this one let listeners and receivers reach the private methods
	 * through an activity reference.
	 */
	public static void displayDownloadingProgress(EBookInfoActivity ebookInfoActivity) {
		ebookInfoActivity.showDownloadingProgress();

	}

	/**
	 * Called from the downloaded-size receiver. It always shows mEBook's downloaded size, even
	 * when the broadcast was about a different book.
	 */
	private void updateDownloadingProgress() {
		mProgressBar.setProgress((int) mEBook.getSizeDownloaded());

	}

	private void updateReadingProgress() {
		if (mProgressBar != null) {
			mProgressBar.setProgress(0);
			mProgressBar.setProgress((int) (100 * getReadedPercenatage(mEBook)));
		}

	}

	/**
	 * Runs on each ANNOUNCE broadcast. A download still in progress leaves the view as it is.
	 */
	private void updateEBookView() {

		switch (AbstractBook.ServerStatus.fromAbstractBook(mEBook)) {
		case DOWNLOADING:
			break;
		case LOCAL_PREVIEW:
		case LOCAL:
			// A finished download hides the cancel button, switches to the reading-style bar at
			// the same bounds, and rewires navigation so the read button appears.
			findViewById(R.id.Button_about_book_cancelDownload).setVisibility(View.INVISIBLE);
			Rect rect = mProgressBar.getProgressDrawable().getBounds();
			Drawable customProgressBarDrawable = getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress);
			mProgressBar.setProgressDrawable(customProgressBarDrawable);
			mProgressBar.getProgressDrawable().setBounds(rect);
			mProgressBar.setProgress(0);
			mProgressBar.setProgress((int) (getReadedPercenatage(mEBook) * 100));

			initializeNavigation();
			break;
		case SERVER:
			// A book back in the server state gets its download button again, and the cancel
			// button and progress bar are hidden.
			initializeNavigation();
			findViewById(R.id.Button_about_book_cancelDownload).setVisibility(View.INVISIBLE);
			mProgressBar.setProgress(0);
			mProgressBar.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}

	}

	public static void openBook(EBookInfoActivity ebookInfoActivity, EBook eBook) {
		ebookInfoActivity.openBookReader(eBook);
	}

	public static void downloadBook(EBookInfoActivity ebookInfoActivity, String id) {
		ebookInfoActivity.performDownloadBook(id);

	}

	public static void refreshDownloadingProgress(EBookInfoActivity ebookInfoActivity) {
		ebookInfoActivity.updateDownloadingProgress();
	}

	public static void refreshEBookView(EBookInfoActivity ebookInfoActivity) {
		ebookInfoActivity.updateEBookView();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.n_about_ebook);

		super.initializeSettingsButton();
		super.initializeBackButtons();

		boolean bookFound = false;
		EBook aBook = null;
		if (getIntent() != null) {
			// -1 is the default when the extra is missing; it is never looked up. The int id is
			// turned into a string for the Reader lookup.
			int ids = getIntent().getIntExtra(LIBRARY_ITEM, -1);
			if (ids != -1) {
				try {
					aBook = Reader.getInstance().getEBook(String.valueOf(ids));
					mEBook = aBook;
					if (aBook != null) {
						bookFound = true;
						handleItemData(aBook);
					}

				}
				catch (Exception ex) {
					// Any lookup failure is only logged; bookFound stays false and the activity
					// finishes below.
					Log.d(TAG, "Cannot open book :", ex);
				}
			}
		}

		if (bookFound) {
			initializeNavigation();
			// The rating area is hidden on this screen.
			findViewById(R.id.RelativeLayout_about_book_ratingBarArea).setVisibility(View.GONE);
		}
		else {
			finish();
		}
	}

	@Override
	public void searchAreaTextChanged(String searchString) {
	}

	@Override
	public void closeSettingsMenu() {
	}

	@Override
	public void onPause() {
		// Unregistering is guarded by the flag, because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (receiversRegistered) {
			unregisterReceiver(announceReceiver);
			unregisterReceiver(downloadedSizeReceiver);
			receiversRegistered = false;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// We create a new intent to start the worker.
		Intent serviceIntent = new Intent(this, Worker.class);
		serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		// Each resume queues a DOWNLOAD_BOOK_LIST task with the Worker.
		serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		// And start it.
		startService(serviceIntent);

		try {
			// Receivers are created once and reused; they are registered again on every resume
			// because onPause unregisters them.
			if (announceReceiver == null) {
				announceReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context arg0, Intent arg1) {
						refreshEBookView(EBookInfoActivity.this);
					}
				};
			}

			if (downloadedSizeReceiver == null) {
				downloadedSizeReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							Bundle extras = intent.getExtras();
							// The book is looked up first as an e-book, then as an image book.
							// Unknown ids are ignored. The percentage defaults to 0 when the extra
							// is absent.
							String bookId = extras.getString("sk.dordaro.android.eBookReader.BookId");
							float downloadedSize = extras.getFloat("sk.dordaro.android.eBookReader.SizePercent", 0f);

							Reader reader = Reader.getInstance();
							AbstractBook tmpBook = reader.getEBook(bookId);
							if (tmpBook == null) {
								tmpBook = reader.getImageBook(bookId);
							}
							if (tmpBook == null) {
								return;
							}

							tmpBook.setSizeDownloaded(downloadedSize);
							refreshDownloadingProgress(EBookInfoActivity.this);
						}
						catch (UnsupportedOperationException exc) {
							Log.w(TAG, exc);
						}
					}
				};
			}

			this.registerReceiver(announceReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
			this.registerReceiver(downloadedSizeReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE"));
			// If registration throws IllegalArgumentException, the flag stays false and the
			// exception is swallowed.
			receiversRegistered = true;
		}
		catch (IllegalArgumentException exception) {

		}

		// Reading progress is refreshed on resume, so a position saved by the reader shows up when
		// returning to this screen.
		updateReadingProgress();
	}
}

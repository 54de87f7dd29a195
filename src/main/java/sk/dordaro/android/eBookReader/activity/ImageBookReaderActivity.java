/*
 * Shows a book whose pages are images, one page at a time or as a two-page spread in landscape
 * when the heap is large enough. A page change first shows small scaled bitmaps at once, then a
 * background thread decodes the full-size bitmaps and posts updatePageHandler to put them on
 * screen. spineIndex and spineIndex2 are the shared cursor that swipes, keys, the gallery, the
 * previews grid, the TOC, addons and the server bookmark all write before they call updatePage.
 * Overlay panels (zoom buttons, gallery, TOC, previews) are shown and hidden by Runnables posted
 * on one Handler. Many of these are delayed so that a later tap can cancel an earlier one. On
 * pause the position is saved and a cloud sync is scheduled through an alarm.
 */
package sk.dordaro.android.eBookReader.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon.AddonType;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam.AddonParamType;
import sk.dordaro.android.eBookReader.ebook.ImageBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ImageBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.ImageBookPage;
import sk.dordaro.android.eBookReader.ebook.ImageBookSpine;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.DecryptionException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService.ContentType;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService.GetUserSharesResponse.Share;
import sk.dordaro.android.eBookReader.util.LazyImageBookThumbLoader;
import sk.dordaro.android.eBookReader.view.ReaderImageView;
import sk.dordaro.android.eBookReader.view.ReaderImageView.ReaderImageListener;

/**
 * The reader screen. Every mutable field is public and is read by the posted Runnables, by the
 * page-load thread and by the listeners, so treat these fields as shared state.
 */
public class ImageBookReaderActivity extends AbstractActivity {

	public static final String LOGTAG = ImageBookReaderActivity.class.getSimpleName();

	/**
	 * Keeps the calls that need API level 5 out of the calling code, so they run only after an
	 * SDK_INT check has passed.
	 */
	public class ApiLevel5Wrapper {
		public int getHeapSize(ActivityManager manager) {
			return manager.getMemoryClass();
		}

		public boolean getMultiTouchFeature(PackageManager manager) {
			return manager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		}
	}

	/**
	 * Wraps View.setLayerType. The only caller, updatePageHandler, reaches it only when SDK_INT is
	 * at least 14. Both methods ignore a null view.
	 */
	@SuppressLint("NewApi")
	public static class ApiLevel11Wrapper {

		public static void setHardware(View view) {
			if (view != null)
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		public static void setSoftware(View view) {
			if (view != null)
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Direction codes for updatePage. NONE_PAGE resets the view to the whole page, NEXT_PAGE
	 * starts the view to the left of the page and PREVIOUS_PAGE starts it to the right.
	 */
	public static final int NONE_PAGE = 0;

	public static final int NEXT_PAGE = 1;

	public static final int PREVIOUS_PAGE = 2;

	/**
	 * Compared with ActivityManager.getMemoryClass(), which is in megabytes. Below this value
	 * show2Pages always returns false, even in landscape.
	 */
	public static final int MIN_HEAP_SIZE_FOR_LANDSCAPE = 48;

	/**
	 * The zoom step for double-tap and the zoom buttons. The view rectangle is divided or
	 * multiplied by it. The field is static, so every instance shares it.
	 */
	public static float zoomFactor = 2.0f;

	public ProgressDialog dialog = null;

	public Handler handler = new Handler();

	public ReaderImageView imageView = null;

	/**
	 * Spine index of the single page, or of the left page of a spread. In two-page mode it is odd
	 * or -1, and -1 means the first spine entry is shown alone on the right.
	 */
	public int spineIndex;

	/**
	 * Spine index of the right page in two-page mode, always spineIndex + 1 there. It may equal
	 * the spine size, in which case updatePage sets loadedPage2 to null.
	 */
	public int spineIndex2;

	public Gallery gallery = null;

	public View gallerylayout = null;

	public View zoomlayout = null;

	public View toclayout = null;

	public Button zoomInButton = null;

	public Button zoomOutButton = null;

	public Button moveUpButton = null;

	public Button moveDownButton = null;

	public Button moveLeftButton = null;

	public Button moveRightButton = null;

	public ListView toc = null;

	public ImageBookTOCAdapter tocAdapter = null;

	public AbstractBook iBook = null;

	/**
	 * Full-size bitmaps for the left and right page. UpdatePageTaskNew and tryLoadFullImage write
	 * them, and they are recycled before each reload.
	 */
	public Bitmap drawingImage = null;

	/**
	 * Scaled bitmaps that updatePage creates on the UI thread for an immediate preview.
	 * updatePageHandler recycles them once the full images are set.
	 */
	public Bitmap drawingImageSmall = null;

	public Bitmap drawingImage2 = null;

	public Bitmap drawingImageSmall2 = null;

	/**
	 * When non-null, updatePageHandler animates the view to this rectangle, in unit page
	 * coordinates, instead of the spine's own rectangle.
	 */
	public RectF viewRectangle = null;

	/**
	 * The pages that currently belong to spineIndex and spineIndex2. updatePage sets them, and the
	 * load threads decode from them.
	 */
	public ImageBookPage loadedPage = null;

	public ImageBookPage loadedPage2 = null;

	public static int SDK_INT = android.os.Build.VERSION.SDK_INT;

	public ImageBookAddon selectedAddon = null;

	/**
	 * The current page-decoding thread. updatePage reuses it while it is alive and otherwise
	 * replaces it.
	 */
	public UpdatePageTaskNew task = null;

	public PowerManager.WakeLock wl;

	public BroadcastReceiver receiver = null;

	/**
	 * True when the device reports multitouch. When it is false, the zoom buttons stay visible
	 * because hideZoomRunnable returns at once.
	 */
	public boolean multi = false;

	public LazyImageBookThumbLoader lazyImageLoader = null;

	public ImageBookSpineGalleryAdapter spineGalleryAdapter = null;

	public ImageBookSpineGalleryLandscapeAdapter spineGalleryLandscapeAdapter = null;

	public GridView previewThumbnail = null;

	public View previewThumbnailLayout = null;

	public ImageBookPreviewsAdapter previewThumbnailAdapter = null;

	/**
	 * The orientation that was requested before onResume applied the user's setting. onPause
	 * restores it.
	 */
	public int prevOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/**
	 * Delay in milliseconds before the full-size decode is retried after an OutOfMemoryError.
	 */
	public static final int TRY_LOAD_LARGE_IMAGE_TIME = 20000;

	/**
	 * Acquires a full wake lock, builds the listeners, loads the last opened book, maps its saved
	 * position onto spineIndex and spineIndex2, and on a fresh start with a known user asks the
	 * server whether it has a newer reading position.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i(LOGTAG, "Creating imagebookreaderactivity");
		// The wake lock keeps the screen on while reading. onPause releases it and onResume
		// acquires it again if it is not held.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOGTAG);
		wl.acquire();

		// Below API 5 the multitouch query is not available, so those devices use the button-based
		// zoom.
		if (SDK_INT < 5) {
			multi = false;
		} else {
			ApiLevel5Wrapper wrap = new ApiLevel5Wrapper();
			multi = wrap.getMultiTouchFeature(getPackageManager());
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.image_book_reader);

		gallerylayout = findViewById(R.id.gallery_layout);
		toclayout = findViewById(R.id.toc_list_view_layout);
		previewThumbnailLayout = findViewById(R.id.previews_grid_layout);
		previewThumbnail = (GridView) findViewById(R.id.previews_grid);
		// A tap in the previews grid jumps to that page. The item is the page name, and the name
		// is mapped back to a spine index.
		previewThumbnail.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				String pageName = (String)parent.getItemAtPosition(position);
				if(pageName != null){
					// The old index only decides the slide direction. 4 → 7 is NEXT_PAGE and 7 → 4
					// is PREVIOUS_PAGE.
					int oldIndex = spineIndex;
					spineIndex = iBook.getSpineIndexforPageName(pageName);
					// An unknown page name gives an index outside the spine, and such a tap is
					// ignored. spineIndex still keeps the out-of-range value.
					if(!(spineIndex<0||spineIndex>=iBook.getSpine().size())) {
						if(show2Pages()){
							// Turns a single index into a spread pair: an even page is the right
							// page. Index 4 gives left 3 and right 4, index 0 gives -1 and 0, and
							// index 5 gives 5 and 6.
							if(spineIndex%2==0) {
								spineIndex2 = spineIndex;
								spineIndex = spineIndex-1;
							} else {
								spineIndex2 = spineIndex+1;
							}
						}
						if(oldIndex<spineIndex) {
							updatePage(NEXT_PAGE);
						} else {
							updatePage(PREVIOUS_PAGE);
						}
						handler.post(hidePreviewsRunnable);
					}
				}
			}
		});
		zoomlayout = findViewById(R.id.zoom_layout);

		// Devices without multitouch have no pinch zoom, so the zoom buttons are visible from the
		// start.
		if (!multi)
			zoomlayout.setVisibility(View.VISIBLE);

		zoomInButton = (Button) findViewById(R.id.zoom_in_button);
		zoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the pending Runnable before posting it again makes taps within 300 ms
				// collapse into one zoom step.
				handler.removeCallbacks(zoomInRunnable);
				handler.postDelayed(zoomInRunnable, 300);
			}
		});

		zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(zoomOutRunnable);
				handler.postDelayed(zoomOutRunnable, 300);
			}
		});

		moveUpButton = (Button) findViewById(R.id.move_up_button);
		moveUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears all four move Runnables, so that of quick presses on different directions
				// only the last one runs.
				handler.removeCallbacks(moveUpRunnable);
				handler.removeCallbacks(moveDownRunnable);
				handler.removeCallbacks(moveLeftRunnable);
				handler.removeCallbacks(moveRightRunnable);
				handler.postDelayed(moveUpRunnable, 300);
			}
		});

		moveDownButton = (Button) findViewById(R.id.move_down_button);
		moveDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(moveUpRunnable);
				handler.removeCallbacks(moveDownRunnable);
				handler.removeCallbacks(moveLeftRunnable);
				handler.removeCallbacks(moveRightRunnable);
				handler.postDelayed(moveDownRunnable, 300);
			}
		});

		moveLeftButton = (Button) findViewById(R.id.move_left_button);
		moveLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(moveUpRunnable);
				handler.removeCallbacks(moveDownRunnable);
				handler.removeCallbacks(moveLeftRunnable);
				handler.removeCallbacks(moveRightRunnable);
				handler.postDelayed(moveLeftRunnable, 300);
			}
		});

		moveRightButton = (Button) findViewById(R.id.move_right_button);
		moveRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(moveUpRunnable);
				handler.removeCallbacks(moveDownRunnable);
				handler.removeCallbacks(moveLeftRunnable);
				handler.removeCallbacks(moveRightRunnable);
				handler.postDelayed(moveRightRunnable, 300);
			}
		});

		// On the device whose Build.MODEL equals this literal, the four move buttons are shown.
		// Other code also skips the fade animations on that model.
		if ("A7EB-WK".equals(android.os.Build.MODEL)) {
			moveUpButton.setVisibility(View.VISIBLE);
			moveDownButton.setVisibility(View.VISIBLE);
			moveLeftButton.setVisibility(View.VISIBLE);
			moveRightButton.setVisibility(View.VISIBLE);
		}
		// Get ebook
		try {
			// An image book id takes precedence. When none is stored, the last EBook is opened
			// through the same reader.
			if(getReader().getSettings().getLastImageBookId()==null) {
				String bookId = getReader().getSettings().getLastEBookId();
				iBook = getReader().loadEBook(bookId);
			} else {
				String bookId = getReader().getSettings().getLastImageBookId();
				iBook = getReader().loadImageBook(bookId);
			}
			// A book that is missing or has no pages ends the activity at once, with a parse-error
			// toast.
			if (iBook == null) {
				Toast.makeText(this,
						R.string.image_book_open_parse_exception,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			iBook.load();
			List<ImageBookPage> pages = iBook.getPages();
			if (pages == null || pages.isEmpty()) {
				Toast.makeText(this,
						R.string.image_book_open_parse_exception,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Records this opening as the book's last access.
			iBook.setLastAccessDate(new Date(System.currentTimeMillis()));
		} catch (FileNotFoundException e) {
			Toast.makeText(this, R.string.image_book_open_parse_exception,
					Toast.LENGTH_LONG).show();
			Log.e(LOGTAG, "FileNotFoundException", e);
			finish();
			return;
		} catch (IOException e) {
			Toast.makeText(this, R.string.image_book_open_io_exception,
					Toast.LENGTH_LONG).show();
			Log.e(LOGTAG, "IOException", e);
			finish();
			return;
		} catch (EPubParseException e) {
			Toast.makeText(this, R.string.image_book_open_parse_exception,
					Toast.LENGTH_LONG).show();
			Log.e(LOGTAG, "EPubParseException", e);
			finish();
			return;
		}

		TextView title = (TextView) findViewById(R.id.app_label);
		title.setText(iBook.getName());

		imageView = (ReaderImageView) findViewById(R.id.book_reader_image_view);
		imageView.setImageBook(iBook);

		// The saved page index is the single-page index. In two-page mode it is converted into a
		// pair below.
		spineIndex = iBook.getLastPositionImageBook().getPageIndex();
		lazyImageLoader = new LazyImageBookThumbLoader(this, R.drawable.default_thumbnail, iBook);

		// Six thumbnail columns in landscape and four in portrait. onConfigurationChanged sets the
		// same counts.
		if (show2Pages()) {
			previewThumbnail.setNumColumns(6);
			if(spineIndex%2 == 0) {
				spineIndex2 = spineIndex;
				spineIndex = spineIndex -1;
			} else {
				spineIndex2 = spineIndex+1;
			}
			// For the cover spread (-1, 0) no left page exists, so loadedPage is cleared.
			if(spineIndex == -1) {
				loadedPage = null;
			}
		} else {
			previewThumbnail.setNumColumns(4);
		}
		Log.i(LOGTAG, "SpineIndex =" + spineIndex);

		// Listens for announcements about this book. For type 3 whose content id is in the TOC,
		// the TOC adapter is rebuilt. For any other content id of this book, the thumbnail
		// adapters are told to refresh.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle announcement = intent.getExtras();
				if (announcement.getInt("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE") == 3) {
					if (iBook.getId().equals(announcement.getString("sk.dordaro.android.eBookReader.BookId"))) {
						if (isContentInBookToc(announcement.getString("sk.dordaro.android.eBookReader.ContentId"), iBook.getTableOfContentImageBook())) {
							tocAdapter = new ImageBookTOCAdapter(ImageBookReaderActivity.this, iBook);
							toc.setAdapter(tocAdapter);
						} else {
							if(spineGalleryAdapter != null) {
								spineGalleryAdapter.notifyDataSetChanged();
							}
							if(spineGalleryLandscapeAdapter != null) {
								spineGalleryLandscapeAdapter.notifyDataSetChanged();
							}
							if(previewThumbnailAdapter != null) {
								previewThumbnailAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity instance.
		registerReceiver(receiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));

		imageView.setTouchMode(ReaderImageView.TOUCH_MODE_ALLOW_ZOOMIN | ReaderImageView.TOUCH_MODE_SNAP_TO_BOUNDS);
		// Gesture callbacks from the image view. imagePosition is relative to the tapped page
		// image, and getImageNumber() tells which image was hit: 0 for the first page and 1 for
		// the second page of a spread.
		imageView.setReaderImageListener(new ReaderImageListener() {

			@Override
			public void onClick(PointF relativePosition, ReaderImageView.RelativePosition imagePosition, PointF absolutePosition, boolean isFullPage) {
				Log.i(LOGTAG, "onClick: relative=" + imagePosition.x + "x" + imagePosition.y + ", absolute=" + absolutePosition.x + "x" + absolutePosition.y + ", fullPageMode:" + isFullPage);
				boolean openZoomLayout = true;
				// While the TOC is open, a tap only closes it and does nothing else.
				if(toclayout.getVisibility() == View.VISIBLE) {
					handler.post(hideTocRunnable);
				} else {
					Log.i(LOGTAG, "loadedPage.getAddons() = " + ((loadedPage==null)?"":loadedPage.getAddons()));
					// Hit-tests the addons of the first page in its relative coordinates. A hit
					// remembers the addon and posts the action after 300 ms, so that a double tap
					// can still cancel the confirmation dialog.
					if ((imagePosition.getImageNumber()==0) && loadedPage != null && loadedPage.getAddons() != null
							&& loadedPage.getAddons().size() > 0) {
						// TODO: berie to rozmer ako medzi 0 a 1, nie podla velkosti strany
						for (ImageBookAddon addon : loadedPage.getAddons()) {
							if (addon.getViewRectangle() != null && addon.getViewRectangle().contains(imagePosition.x, imagePosition.y)) {
								Log.i(LOGTAG, "Addon = " + addon);
								// selectedAddon is read later by the posted Runnable, so it must
								// be set before the Runnable runs. PAGE addons jump at once, and
								// every other type asks for confirmation first.
								selectedAddon = addon;
								if (selectedAddon.getType() == AddonType.PAGE) {
									handler.postDelayed(openAddonRunnable, 300);
								} else {
									handler.postDelayed(confirmAddonRunnable, 300);
								}
								openZoomLayout = false;
							}
						}
					}
					Log.i(LOGTAG, "loadedPage2.getAddons() = " + ((loadedPage2==null)?"":loadedPage2.getAddons()));
					// The same hit-test for the right page of a spread, against loadedPage2's
					// addons.
					if ((imagePosition.getImageNumber()==1)&&loadedPage2 != null && loadedPage2.getAddons() != null
							&& loadedPage2.getAddons().size() > 0) {
						// TODO: berie to rozmer ako medzi 0 a 1, nie podla velkosti strany
						for (ImageBookAddon addon : loadedPage2.getAddons()) {
							if (addon.getViewRectangle() != null && addon.getViewRectangle().contains(imagePosition.x, imagePosition.y)) {
								Log.i(LOGTAG, "Addon = " + addon);
								selectedAddon = addon;
								if (selectedAddon.getType() == AddonType.PAGE) {
									handler.postDelayed(openAddonRunnable, 300);
								} else {
									handler.postDelayed(confirmAddonRunnable, 300);
								}
								openZoomLayout = false;
							}
						}
					}
					// A tap that hit no addon toggles the chrome. If the zoom buttons (with
					// multitouch) or the gallery are visible, both are hidden. Otherwise both are
					// shown after 200 ms.
					if (openZoomLayout) {
						if (multi && zoomlayout.getVisibility() == View.VISIBLE
								|| gallerylayout.getVisibility() == View.VISIBLE) {
							handler.post(hideZoomRunnable);
							handler.post(hideGalleryRunnable);
						} else {
							handler.postDelayed(showZoomRunnable, 200);
							handler.postDelayed(showGalleryRunnable, 200);
						}
					}
				}
			}

			@Override
			public void onLongClick(PointF relativePosition, ReaderImageView.RelativePosition imagePosition, PointF absolutePosition) {
				Log.i(LOGTAG, "onLongClick: relative=" + relativePosition.x + "x" + relativePosition.y + ", absolute=" + absolutePosition.x + "x" + absolutePosition.y);
			}

			// Cancels the pending single-tap actions before zooming, so the first tap of a double
			// tap neither opens the dialog nor shows the chrome.
			@Override
			public void onDoubleClick(PointF relativePosition, ReaderImageView.RelativePosition imagePosition,
					PointF absolutePosition) {
				Log.i(LOGTAG, "onDoubleClick: relative=" + relativePosition.x + "x" + relativePosition.y + ", absolute=" + absolutePosition.x + "x" + absolutePosition.y);
				handler.removeCallbacks(confirmAddonRunnable);
				handler.removeCallbacks(showZoomRunnable);
				handler.removeCallbacks(showGalleryRunnable);
				handleDoubleClick(relativePosition.x,relativePosition.y);
			}

			@Override
			public boolean onTopSwipe() {
				Log.i(LOGTAG, "top swipe");
				return false;
			}

			// A right swipe goes back one page, or one spread in two-page mode. From spread (1,2)
			// it goes to (-1,0). At spineIndex 0 or -1 nothing happens. The method always returns
			// false.
			@Override
			public boolean onRightSwipe() {
				Log.i(LOGTAG, "right swipe");
				if(show2Pages()) {
					if(spineIndex>0) {
						spineIndex-=2;
						spineIndex2 = spineIndex+1;
						updatePage(PREVIOUS_PAGE);
						return false;
					}
				} else {
					if(spineIndex>0) {
						spineIndex--;
						updatePage(PREVIOUS_PAGE);
						return false;
					}
				}
				return false;
			}

			// A left swipe goes forward. In two-page mode the last left index allowed is size-3,
			// plus 1 when the size is even. Size 10 gives max 8, so 7 can still move to (9,10),
			// with 10 past the end. Size 9 gives max 6, so 5 moves to (7,8) and 7 stops.
			@Override
			public boolean onLeftSwipe() {
				Log.i(LOGTAG, "left swipe");
				if(show2Pages()) {
					int max = iBook.getSpine().size()-3;
					if(iBook.getSpine().size()%2==0) {
						max+=1;
					}

					if(spineIndex<max) {
						spineIndex+=2;
						spineIndex2 = spineIndex+1;
						updatePage(NEXT_PAGE);
					}
					return false;
				} else {
					// In single-page mode, paging forward stops at the last spine entry.
					if(spineIndex<iBook.getSpine().size()-1) {
						spineIndex++;
						updatePage(NEXT_PAGE);
					}
				}
				return false;
			}

			@Override
			public boolean onBottomSwipe() {
				Log.i(LOGTAG, "bottom swipe");
				return false;
			}

		});

		// A tap in the spine gallery jumps to that page, and the tap also hides the gallery and
		// the zoom panel.
		this.gallery = (Gallery) findViewById(R.id.spine_gallery);
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int pos,
					long id) {
				int index = iBook.getSpineIndexforPageName((String) parent.getItemAtPosition(pos));
				Log.i(LOGTAG, "getting item " + (String) parent.getItemAtPosition(pos) + ", " + index);
				// Equal indexes count as forward.
				int moveDirection = NONE_PAGE;
				if(spineIndex > index) {
					moveDirection = PREVIOUS_PAGE;
				} else {
					moveDirection = NEXT_PAGE;
				}
				spineIndex = index;
				// The same spread pairing as for the previews grid: an even index becomes the
				// right page.
				if(show2Pages()) {
					if(spineIndex%2==0) {
						spineIndex2 = spineIndex;
						spineIndex = spineIndex -1;
					} else {
						spineIndex2 = spineIndex+1;
					}

				}
				updatePage(moveDirection);
				handler.post(updateZoomButtonsRunnable);
				handler.post(hideGalleryRunnable);
				handler.post(hideZoomRunnable);
			}
		});

		toc = (ListView) findViewById(R.id.toc_list_view);
		tocAdapter = new ImageBookTOCAdapter(this, iBook);
		toc.setAdapter(tocAdapter);
		// A TOC item is a page name, optionally followed by '#' and a region to zoom into.
		toc.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				handler.post(hideTocRunnable);

				String content = (String) parent.getItemAtPosition(pos);
				Log.i(LOGTAG, "onItemClick = " + content);
				// After '#' the parse skips two more characters, drops the last character and
				// splits on commas. Four numbers are read as x, y, width and height:
				// "0.1,0.2,0.3,0.4" becomes RectF(0.1, 0.2, 0.4, 0.6). Any other count, or a
				// number that fails to parse, leaves rect null and the jump shows the whole page.
				if (content.contains("#")) {
					// go to image
					String toSplit = content.substring(0, content.indexOf('#'));
					String text = content.substring(content.indexOf("#") + 3, content.length() - 1);
					String[] coords = text.split(",");

					RectF rect = null;
					if (coords.length == 4) {
						try {
							rect = new RectF(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]), Float.parseFloat(coords[0]) + Float.parseFloat(coords[2]), Float.parseFloat(coords[1]) + Float.parseFloat(coords[3]));
						} catch (NumberFormatException e) {
							Log.w(LOGTAG, e);
						}
					}
					int oldIndex = spineIndex;
					spineIndex = iBook.getSpineIndexforPageName(toSplit);
					if(show2Pages()) {
						// In a spread the region is squeezed into half of the view. On the right
						// (even) page x becomes 0.5 + x/2, so left 0.2 and right 0.6 become 0.6
						// and 0.8. On the left page x becomes x/2, except when that page is the
						// last spine entry.
						if(spineIndex%2==0) {
							spineIndex2 = spineIndex;
							spineIndex = spineIndex -1;
							if(rect != null) {
								rect = new RectF((rect.left/2f) + 0.5f, rect.top, (rect.right/2f) + 0.5f, rect.bottom);
							}
						} else {
							spineIndex2 = spineIndex+1;
							if(spineIndex!=iBook.getSpine().size()-1) {
								if(rect != null) {
									rect = new RectF(rect.left/2f, rect.top, rect.right/2f, rect.bottom);
								}
							}
						}
					}
					// The region is passed on as the bounds to animate to.
					updatePage(oldIndex <= spineIndex ? NEXT_PAGE : PREVIOUS_PAGE, rect);
				} else {
					int oldIndex = spineIndex;
					spineIndex = iBook.getSpineIndexforPageName(content);
					if(show2Pages()){
						if(spineIndex%2==0) {
							spineIndex2 = spineIndex;
							spineIndex = spineIndex -1;
						} else {
							spineIndex2 = spineIndex+1;
						}
					}
					updatePage(oldIndex <= spineIndex ? NEXT_PAGE : PREVIOUS_PAGE);
				}
			}
		});

		// The server position is checked only for a known user (the id is not -1) and only on a
		// fresh start, so recreating the activity does not ask again.
		Reader reader = Reader.getInstance();
		if (reader.getUserId() != -1 && savedInstanceState == null){
			Log.d(LOGTAG, "Checking server lastposition ...");

			ContentType ct = ContentType.EPRESS;
			// An EBook is reported to the share service as EBOOK and any other book as EPRESS.
			// Integer.valueOf expects a numeric book id.
			ct = iBook instanceof EBook ? ContentType.EBOOK : ct; 

			GetUserSharesTask task = new GetUserSharesTask(reader.getUserId(), 
					reader.getDeviceId(), Integer.valueOf(iBook.getId()), ct);
			task.execute();
		}
	}

	/**
	 * Double tap in full-page mode zooms toward the tapped point, in relative coordinates. The new
	 * rectangle is the current view size divided by zoomFactor and centred on the tap, so a view
	 * 1.0 wide becomes 0.5 wide, from x-0.25 to x+0.25, and the edge checks then shift it. When
	 * the view is already zoomed, a double tap animates back to the full page.
	 */
	private void handleDoubleClick(float x, float y) {
		
		float scale = zoomFactor;
		RectF viewRect = imageView.getActualViewBounds();
		if (imageView.isFullPageMode()) {
			float newWidth = viewRect.width() / scale;
			float newHeight = viewRect.height() / scale;

			float y1 = y - newHeight / 2;
			float x1 = x - newWidth / 2;
			float x2 = x + newWidth / 2;
			float y2 = y + newHeight / 2;
			RectF imageRect = imageView.getBounds();
			if (x1 < imageRect.left || y1 < imageRect.right) {
				if (x1 < imageRect.left) {
					x2 = imageRect.left + newWidth;
					x1 = imageRect.left;
				} else if (x2 > imageRect.right) {
					x1 = imageRect.right - newWidth;
					x2 = imageRect.right;
				}
			}
			if (x2 > imageRect.top || y2 < imageRect.bottom) {
				if (y1 < imageRect.top) {
					y2 = imageRect.top + newHeight;
					y1 = imageRect.top;
				} else if (y2 > imageRect.bottom) {
					y1 = imageRect.bottom - newHeight;
					y2 = imageRect.bottom;
				}
			}

			RectF newRect = new RectF(x1, y1, x2, y2);
			imageView.animateToBounds(newRect);
		} else {
			imageView.animateToBounds();
		}
		// The zoom buttons are updated after 600 ms, which gives the animation time to settle
		// before the view bounds are read.
		handler.postDelayed(updateZoomButtonsRunnable, 600);
	}
	
	/**
	 * Searches the TOC tree depth-first for a nav point whose image id equals contentId. A null id
	 * or a null list gives false.
	 */
	private boolean isContentInBookToc(String contentId, List<ImageBookNavPoint> toc) {
		if (contentId == null || toc == null) {
			return false;
		}

		for (ImageBookNavPoint nav : toc) {
			if (nav.getImageIdRef().equals(contentId)) {
				return true;
			} else if (nav.getSubElements() != null && !nav.getSubElements().isEmpty()) {
				if (isContentInBookToc(contentId, nav.getSubElements()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Shows a non-cancelable loading dialog, and does nothing when one is already showing. Because
	 * the dialog cannot be cancelled, Back is caught by the key listener, which dismisses the
	 * dialog and closes the reader.
	 */
	private final Runnable showLoadingRunnable = new Runnable() {
		public void run() {
			if (dialog != null && dialog.isShowing())
				return;
			dialog = new ProgressDialog(ImageBookReaderActivity.this);
			dialog.setMessage(getResources().getString(R.string.book_loading));
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						di.dismiss();
						finish();
						return true;
					}
					return false;
				}
			});
			dialog.show();
		}
	};

	/**
	 * Dismisses the loading dialog. It holds the activity's lock while doing so.
	 */
	private final Runnable hideLoadingRunnable = new Runnable() {
		public void run() {
			synchronized (ImageBookReaderActivity.this) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	};

	/**
	 * Hides the zoom panel. Without multitouch it returns at once, so the buttons stay on screen.
	 * On the model checked below the panel is hidden without a fade, and elsewhere it fades out
	 * over 500 ms.
	 */
	public final Runnable hideZoomRunnable = new Runnable() {
		public void run() {
			if (!multi)
				return;
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (zoomlayout.getVisibility() == View.GONE)
				return;
			if (!animate) {
				zoomlayout.setVisibility(View.GONE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			zoomlayout.startAnimation(alpha);
			zoomlayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Hides the TOC panel. On the model checked below it disappears at once, and elsewhere it
	 * fades out over 500 ms.
	 */
	public final Runnable hideTocRunnable = new Runnable() {
		public void run() {
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (toclayout.getVisibility() == View.GONE)
				return;
			if (!animate) {
				toclayout.setVisibility(View.GONE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			toclayout.startAnimation(alpha);
			toclayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Drops the gallery adapters before the visibility check, so they are released even when the
	 * gallery is already gone. showGalleryRunnable builds them again.
	 */
	public final Runnable hideGalleryRunnable = new Runnable() {
		public void run() {
			deleteSpineGalleryAdapter();
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (gallerylayout.getVisibility() == View.GONE)
				return;
			if (!animate) {
				gallerylayout.setVisibility(View.GONE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			gallerylayout.startAnimation(alpha);
			gallerylayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Shows the zoom panel. On the animated path the button enable states are refreshed first, so
	 * the buttons appear in the right state.
	 */
	public final Runnable showZoomRunnable = new Runnable() {
		public void run() {
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (zoomlayout.getVisibility() == View.VISIBLE)
				return;
			if (!animate) {
				zoomlayout.setVisibility(View.VISIBLE);
				return;
			}
			handler.post(updateZoomButtonsRunnable);
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			zoomlayout.startAnimation(alpha);
			zoomlayout.setVisibility(View.VISIBLE);
		}
	};

	private final Runnable showTocRunnable = new Runnable() {
		public void run() {
			boolean animate = true;
			animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (toclayout.getVisibility() == View.VISIBLE)
				return;
			if (!animate) {
				toclayout.setVisibility(View.VISIBLE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			toclayout.startAnimation(alpha);
			toclayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Builds fresh gallery adapters, then fades the gallery in. The selection is set to the
	 * current spread or page, so the strip opens at the reader's position.
	 */
	public final Runnable showGalleryRunnable = new Runnable() {
		public void run() {
			createSpineGalleryAdapter(true);
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (gallerylayout.getVisibility() == View.VISIBLE)
				return;
			if (!animate) {
				gallerylayout.setVisibility(View.VISIBLE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			// Converts a left-page index to a spread number: -1 gives 0, 1 gives 1 and 3 gives 2,
			// which matches the spreads (-1,0), (1,2) and (3,4).
			if (show2Pages()) {
				gallery.setSelection((int)Math.ceil(spineIndex/2d));
			} else {
				gallery.setSelection(spineIndex);
			}
			gallerylayout.startAnimation(alpha);
			gallerylayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Builds the previews adapter before the panel is shown, so the grid fills from the current
	 * book and selects spineIndex.
	 */
	public final Runnable showPreviewsRunnable = new Runnable() {
		public void run() {
			createPreviewThumbnailAdapter();
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (previewThumbnailLayout.getVisibility() == View.VISIBLE)
				return;
			if (!animate) {
				previewThumbnailLayout.setVisibility(View.VISIBLE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			previewThumbnailLayout.startAnimation(alpha);
			previewThumbnailLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Drops the previews adapter when the panel is hidden. showPreviewsRunnable builds a new one.
	 */
	public final Runnable hidePreviewsRunnable = new Runnable() {
		public void run() {
			deletePreviewThumbnailAdapter();
			boolean animate = true;
			if ("A7EB-WK".equals(android.os.Build.MODEL))
				animate = false;
			if (previewThumbnailLayout.getVisibility() == View.GONE)
				return;
			if (!animate) {
				previewThumbnailLayout.setVisibility(View.GONE);
				return;
			}
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			previewThumbnailLayout.startAnimation(alpha);
			previewThumbnailLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Asks whether to open selectedAddon, in a non-cancelable dialog. Yes posts openAddonRunnable,
	 * so the dialog's click handler returns first.
	 */
	public final Runnable confirmAddonRunnable = new Runnable() {

		public void run() {

			new AlertDialog.Builder(ImageBookReaderActivity.this)
					.setCancelable(false)
					.setMessage(R.string.press_open_addon_question)
					.setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.post(openAddonRunnable);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	};

	/**
	 * Acts on selectedAddon according to its type. Only the first parameter is used. Addon version
	 * "0" always opens the book's lite addon URL in EShopActivity instead.
	 */
	public final Runnable openAddonRunnable = new Runnable() {
		public void run() {
			Log.i(LOGTAG, "startin addon= " + selectedAddon);
			Log.i(LOGTAG, "params: " + selectedAddon.getParams());
			Log.i(LOGTAG, "version: " + iBook.getAddonVersion());

			if (selectedAddon != null) {
				if (iBook.getAddonVersion().equals("0")) {
					// EShopActivity reads its start URL from this static field, so it must be set
					// before the activity is started.
					EShopActivity.eshopUrl = iBook.getLiteAddonUrl();
					Intent intent = new Intent(ImageBookReaderActivity.this, EShopActivity.class);
					startActivity(intent);
				} else if (selectedAddon.getParams().size() > 0) {
					ImageBookAddonParam param = selectedAddon.getParams().get(0);
					if (selectedAddon.getType() == AddonType.URL) {
						String url = param.getValue();
						Uri uri = Uri.parse(url);
						if (uri != null) {
							// The shop host is the host of the selected shop, or the host
							// substring from resources when none is selected. A URL whose host
							// contains it opens inside the app, and any other URL goes to an
							// external viewer.
							EshopUrl selectedEshop = getReader().getSelectedEshop();
							String eshopHost;
							eshopHost = getResources().getString(R.string.eshop_url_host_substring);
							if (selectedEshop != null)
								eshopHost = Uri.parse(selectedEshop.getEshopUrl()).getHost();

							if (uri.getHost() != null && uri.getHost().toLowerCase().contains(eshopHost)) {
								EShopActivity.eshopUrl = url;
								Intent intent = new Intent(ImageBookReaderActivity.this, EShopActivity.class);
								startActivity(intent);
							} else {
								// With no app to handle the URL, the failure is only logged.
								try {
									Intent myIntent = new Intent(
											android.content.Intent.ACTION_VIEW);
									myIntent.setData(uri);
									startActivity(myIntent);
								} catch (ActivityNotFoundException anf) {
									Log.w(LOGTAG, anf);
								}
							}
						}
					} else if (selectedAddon.getType() == AddonType.VIDEO) {
						if (param.getType() == AddonParamType.URL) {
							String url = param.getValue();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/*");
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(new File(iBook
											.getAddonsDirName(), param.getValue())),
									"video/*");
							startActivity(intent);
						}
					} else if (selectedAddon.getType() == AddonType.AUDIO) {
						if (param.getType() == AddonParamType.URL) {
							String url = param.getValue();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "audio/*");
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(new File(iBook
											.getAddonsDirName(), param.getValue())),
									"audio/*");
							startActivity(intent);
						}
					} else if (selectedAddon.getType() == AddonType.IMAGE_GALLERY) {
						// The gallery screen receives the addon itself and the book id as extras.
						Intent intent = new Intent(ImageBookReaderActivity.this,
								GalleryActivity.class);
						intent.putExtra(
								"sk.dordaro.android.EBookReader.ImageGallery",
								selectedAddon);
						intent.putExtra(
								"sk.dordaro.android.EBookReader.ImageBook",
								iBook.getId());
						System.gc();
						startActivity(intent);
					} else if (selectedAddon.getType() == AddonType.PAGE) {
						// A page-reference addon jumps like a TOC item: a page name, optionally
						// followed by '#' and a region, with the same spread mapping of the
						// region.
						if (param.getType() == AddonParamType.PAGE_REF) {
							String value = param.getValue();
							if (value.contains("#")) {
								// go to image
								String toSplit = value.substring(0,
										value.indexOf('#'));
								String text = value.substring(value.indexOf("#") + 3,
										value.length() - 1);
								String[] coords = text.split(",");

								RectF rect = null;
								if (coords.length == 4) {
									try {
										rect = new RectF(Float.parseFloat(coords[0]),
												Float.parseFloat(coords[1]),
												Float.parseFloat(coords[0])
														+ Float.parseFloat(coords[2]),
												Float.parseFloat(coords[1])
														+ Float.parseFloat(coords[3]));
									} catch (NumberFormatException e) {
										Log.w(LOGTAG, e);
									}
								}
								int oldIndex = spineIndex;
								spineIndex = iBook.getSpineIndexforPageName(toSplit);
								if(show2Pages()) {
									if(spineIndex%2==0) {
										spineIndex2 = spineIndex;
										spineIndex = spineIndex -1;
										if(rect != null) {
											rect = new RectF((rect.left/2f) + 0.5f, rect.top, (rect.right/2f) + 0.5f, rect.bottom);
										}
									} else {
										spineIndex2 = spineIndex+1;
										if(spineIndex!=iBook.getSpine().size()-1) {
											if(rect != null) {
												rect = new RectF(rect.left/2f, rect.top, rect.right/2f, rect.bottom);
											}
										}
									}
								}
								updatePage(oldIndex<=spineIndex?NEXT_PAGE:PREVIOUS_PAGE, rect);
							} else {
								int oldIndex = spineIndex;
								spineIndex = iBook.getSpineIndexforPageName(value);
								if(show2Pages()) {
									if(spineIndex%2==0) {
										spineIndex2 = spineIndex;
										spineIndex = spineIndex -1;
									} else {
										spineIndex2 = spineIndex+1;
									}
								}
								updatePage(oldIndex<=spineIndex?NEXT_PAGE:PREVIOUS_PAGE);
							}
						} else {
							Log.i(LOGTAG,
									"Cannot open addon - wrong param type");
						}
					}
				}
			}
		}
	};

	/**
	 * Zoom-out is disabled when the view is exactly as wide as the image, that is, fully zoomed
	 * out. Zoom-in is disabled from 3.2× magnification on, width ratio image/view.
	 */
	public final Runnable updateZoomButtonsRunnable = new Runnable() {
		public void run() {
			RectF viewRect = imageView.getActualViewBounds();
			RectF imageRect = imageView.getBounds();

			if (viewRect.width() == imageRect.width()) {
				zoomOutButton.setEnabled(false);
			} else {
				zoomOutButton.setEnabled(true);
			}

			if (imageRect.width() / viewRect.width() >= 3.2) {
				zoomInButton.setEnabled(false);
			} else {
				zoomInButton.setEnabled(true);
			}
		}
	};

	/**
	 * Divides the view size by zoomFactor and keeps the centre. A view from 0 to 1 becomes 0.25 to
	 * 0.75, because left moves in by half the width difference.
	 */
	public final Runnable zoomInRunnable = new Runnable() {
		public void run() {
			if (imageView != null) {
				RectF viewRect = imageView.getActualViewBounds();
				RectF imageRect = imageView.getBounds();
				if (viewRect != null) {
					float newWidth = viewRect.width() / zoomFactor;
					float newHeight = viewRect.height() / zoomFactor;

					Log.i(LOGTAG, "zoom in scale = " + imageRect.width() / newWidth);
					// When the step would reach 3.2× or more, the view is instead set to a quarter
					// of the image (4×) and zoom-in is disabled. A view 0.5 wide on an image 1.0
					// wide would become 0.25 wide, a ratio of 4.0, so it is capped at 0.25.
					if (imageRect.width() / newWidth >= 3.2) {
						newWidth = imageRect.width() / 4;
						newHeight = imageRect.height() / 4;
						zoomInButton.setEnabled(false);
					}
					Log.i(LOGTAG, "zoom in scale2 = " + imageRect.width() / newWidth);

					float top = viewRect.top + ((viewRect.height() - newHeight) / 2);
					float left = viewRect.left + ((viewRect.width() - newWidth) / 2);

					RectF newRect = new RectF(left, top, left + newWidth, top + newHeight);
					imageView.animateToBounds(newRect);
				}
				handler.postDelayed(updateZoomButtonsRunnable, 600);
			}
		}
	};

	/**
	 * Multiplies the view size by zoomFactor around the same centre, then clamps each edge to the
	 * image bounds. A view from 0.25 to 0.75 becomes 0 to 1.
	 */
	public final Runnable zoomOutRunnable = new Runnable() {
		public void run() {
			if (imageView != null) {
				RectF viewRect = imageView.getActualViewBounds();
				if (viewRect != null) {
					float newWidth = viewRect.width() * zoomFactor;
					float newHeight = viewRect.height() * zoomFactor;

					float top = viewRect.top - (viewRect.height() / 2);
					float left = viewRect.left - (viewRect.width() / 2);
					float right = left + newWidth;
					float bottom = top + newHeight;

					RectF imageRect = imageView.getBounds();
					if (left < imageRect.left) {
						left = imageRect.left;
					}

					if (top < imageRect.top) {
						top = imageRect.top;
					}

					if (right > imageRect.right) {
						right = imageRect.right;
					}

					if (bottom > imageRect.bottom) {
						bottom = imageRect.bottom;
					}

					RectF newRect = new RectF(left, top, right, bottom);
					imageView.animateToBounds(newRect);
				}
				handler.postDelayed(updateZoomButtonsRunnable, 600);
			}
		}
	};

	/**
	 * The move buttons only forward to the image view, which does the panning itself.
	 */
	public final Runnable moveUpRunnable = new Runnable() {
		public void run() {
			imageView.moveUp();
		}
	};

	public final Runnable moveDownRunnable = new Runnable() {
		public void run() {
			imageView.moveDown();
		}
	};

	public final Runnable moveLeftRunnable = new Runnable() {
		public void run() {
			imageView.moveLeft();
		}
	};

	public final Runnable moveRightRunnable = new Runnable() {
		public void run() {
			imageView.moveRight();
		}
	};

	/**
	 * Runs on the UI thread after a full-size decode. It puts the full bitmaps into the view in
	 * place of the previews and then restores the view bounds. It locks on this Runnable, not on
	 * the activity.
	 */
	public Runnable updatePageHandler = new Runnable() {
		public void run() {
			synchronized (this) {
				if (drawingImage != null||drawingImage2 != null) {
					if(drawingImage != null) {
						Log.i(LOGTAG, "==========drawing image =" + drawingImage.getHeight() * drawingImage.getRowBytes());
						Log.i(LOGTAG, "page size =" + drawingImage.getWidth() + "*" + drawingImage.getHeight());
					}
					if(drawingImage2 != null) {
						Log.i(LOGTAG, "==========drawing image2 =" + drawingImage2.getHeight() * drawingImage2.getRowBytes());
						Log.i(LOGTAG, "page size =" + drawingImage2.getWidth() + "*" + drawingImage2.getHeight());
					}
					
					// From API 14, views that draw a bitmap wider or taller than 2048 px on either
					// page are switched to a software layer, and all other cases use a hardware
					// layer.
					if (SDK_INT >= 14) {
						if (show2Pages()) {
							if((drawingImage!=null && (drawingImage.getWidth()>2048||drawingImage.getHeight()>2048))
									||((drawingImage2!=null && (drawingImage2.getWidth()>2048||drawingImage2.getHeight()>2048)))) {
								ApiLevel11Wrapper.setSoftware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setSoftware(imageView);
							} else {
								ApiLevel11Wrapper.setHardware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setHardware(imageView);
							}
						} else {
							if(drawingImage!=null && (drawingImage.getWidth()>2048||drawingImage.getHeight()>2048)) {
								ApiLevel11Wrapper.setSoftware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setSoftware(imageView);
							} else {
								ApiLevel11Wrapper.setHardware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setHardware(imageView);
							}
						}
					}
					
					// A page whose size is still unknown (0) takes its size from the decoded
					// bitmap. The view uses this size to lay out the page and its addons.
					if(loadedPage!=null && (loadedPage.getWidth()==0 || loadedPage.getHeight()==0)&&drawingImage!=null) {
						loadedPage.setWidth(drawingImage.getWidth());
						loadedPage.setHeight(drawingImage.getHeight());
					} 
					if(loadedPage2!=null && (loadedPage2.getWidth()==0 || loadedPage2.getHeight()==0)&&drawingImage2!=null) {
						loadedPage2.setWidth(drawingImage2.getWidth());
						loadedPage2.setHeight(drawingImage2.getHeight());
					}
					// Without a left page the first image is left empty. In single-page mode with
					// a valid index it still gets loadedPage2's size, so the layout keeps its
					// shape.
					if(loadedPage == null) {
						if(loadedPage2 == null || spineIndex<0 || show2Pages()) {
							Log.i(LOGTAG, "setting imagebitmap =" + null + ", w=" + 0 + ", h=" + 0);
							imageView.setImageBitmap(null,0,0,null);				
						} else {
							Log.i(LOGTAG, "setting imagebitmap =" + null + ", w2=" + loadedPage2.getWidth() + ", h2=" + loadedPage2.getHeight());
							imageView.setImageBitmap(null, loadedPage2.getWidth(), loadedPage2.getHeight(), null);				
						} 
					} else {
						Log.i(LOGTAG, "setting imagebitmap =" + drawingImage + ", w1=" + loadedPage.getWidth() + ", h1=" + loadedPage.getHeight());
						imageView.setImageBitmap(drawingImage, loadedPage.getWidth(), loadedPage.getHeight(), loadedPage.getAddons());
					}
										
					// The second image is filled only in two-page mode. When there is no right
					// page but a left page, it gets an empty image with the left page's size, as
					// long as spineIndex2 is in range.
					if(show2Pages()) {
						if(loadedPage2 == null) {
							if(loadedPage != null && spineIndex2<=iBook.getSpine().size()-1) {
								Log.i(LOGTAG, "setting imagebitmap2 =" + null + ", w1=" + loadedPage.getWidth() + ", h1=" + loadedPage.getHeight());
								imageView.setImageBitmap2(null, loadedPage.getWidth(), loadedPage.getHeight(), null);	
							} else {
								Log.i(LOGTAG, "setting imagebitmap =" + null + ", w=" + 0 + ", h=" + 0);
								imageView.setImageBitmap2(null, 0, 0,null);
							}
						} else {
							Log.i(LOGTAG, "setting imagebitmap2 =" + drawingImage2 + ", w2=" + loadedPage2.getWidth() + ", h2=" + loadedPage2.getHeight());
							imageView.setImageBitmap2(drawingImage2, loadedPage2.getWidth(), loadedPage2.getHeight(), loadedPage2.getAddons());	
						}
					} else {
						imageView.setImageBitmap2(null, 0, 0,null);
					}
					// Without previews nothing was animated before, so the full images are
					// animated into place here. With previews the view already stands where it
					// should.
					if(drawingImageSmall==null&&drawingImageSmall2==null) {
						imageView.animateToBounds();
					}
					if(drawingImageSmall!=null)
						drawingImageSmall.recycle();
					drawingImageSmall = null;
					if(drawingImageSmall2!=null)
						drawingImageSmall2.recycle();
					drawingImageSmall2 = null;
					
					imageView.invalidate();
				} 
				
				// Past the end of the spine there is no spine entry to take bounds from.
				// spineIndex -1 takes spineIndex2's entry instead.
				if (spineIndex >= iBook.getSpine().size()){
					return;
				}
				ImageBookSpine spine = null;
				if(spineIndex>=0) {
					spine = iBook.getSpine().get(
						spineIndex);
				} else {
					spine = iBook.getSpine().get(
							spineIndex2);
				}
				// viewRectangle wins over the spine's own rectangle. With neither, the bounds are
				// reset to the whole page without an animation.
				if (viewRectangle != null) {
					imageView.setBounds(new RectF(0, 0, 1, 1));
					imageView.animateToBounds(viewRectangle);
				} else if (spine.getViewRectangle() != null) {
					imageView.setBounds(spine.getViewRectangle());
					imageView.animateToBounds();
				} else {
					imageView.setBounds(new RectF(0, 0, 1, 1));
				}
			}
		}

	};

	private Thread fullImageThread = null;

	private final Runnable startTryLoadFullImage = new Runnable() {
		public void run() {
			fullImageThread = new Thread(tryLoadFullImage);
			fullImageThread.setDaemon(true);
			fullImageThread.start();
		}
	};

	/**
	 * A delayed retry of the full-size decode after an OutOfMemoryError. startTryLoadFullImage is
	 * posted to the handler and runs this on its own thread, kept in fullImageThread. updatePage
	 * removes it whenever the page changes.
	 */
	public Thread tryLoadFullImage = new Thread() {
		public void run() {
			// The old full bitmaps are recycled and a GC is requested before decoding, which frees
			// memory for the new allocation.
			if (drawingImage != null) {
				drawingImage.recycle();
				drawingImage = null;
			}
			if(drawingImage2 != null) {
				drawingImage2.recycle();
				drawingImage2 = null;
			}
			System.gc();
			
			try {
				Log.i(LOGTAG, "xxx Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
				Log.i(LOGTAG, "setting page = " + loadedPage);
				drawingImage = iBook.getPageBitmap(loadedPage, 1);
				if(show2Pages())
					drawingImage2 = iBook.getPageBitmap(loadedPage2, 1);
			} catch (DecryptionException e) {
				Log.w(LOGTAG, e);
			}  catch (OutOfMemoryError e) {
				Log.e(LOGTAG, "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
				Log.e(LOGTAG, "Heap size " + Debug.getNativeHeapSize() + ", allocated =" + Debug.getNativeHeapAllocatedSize());
				Log.w(LOGTAG, e);
				// A failed retry schedules itself again after 20 s and keeps retrying until
				// updatePage or onPause removes it.
				System.gc();
				handler.postDelayed(startTryLoadFullImage, TRY_LOAD_LARGE_IMAGE_TIME);
			}
			// Thread.interrupted() also clears the flag. Unless the thread was interrupted, the
			// view is updated, even after a failure.
			if (!Thread.interrupted())
				handler.post(updatePageHandler);
		}

	};

	private void showSpineGallery() {
		handler.post(showGalleryRunnable);
	}

	/**
	 * The background decoder. pendingPage is only a "work pending" signal: each pass decodes
	 * whatever loadedPage and loadedPage2 hold at that moment, so a queued request picks up the
	 * page that updatePage set last.
	 */
	public class UpdatePageTaskNew extends Thread {

		/**
		 * volatile, because the UI thread writes it through addToQueue while run() reads it.
		 */
		public volatile ImageBookPage pendingPage = null;

		/**
		 * Whether the finished decode should be posted. addToQueue clears it, so a decode made
		 * stale by a newer request is not shown. The next pass sets it again.
		 */
		public volatile boolean show = true;

		/**
		 * Set under the lock once run() has found no pending work. After that the thread takes
		 * no more requests.
		 */
		private boolean finished = false;

		public UpdatePageTaskNew(ImageBookPage pendingPage) {
			this.pendingPage = pendingPage;
		}

		/**
		 * Called from updatePage while the thread is alive. It marks new work and suppresses the
		 * result of the pass now running.
		 */
		public synchronized void addToQueue(ImageBookPage nextPage) {
			this.pendingPage = nextPage;
			this.show = false;
		}

		private synchronized boolean hasWork() {
			if (pendingPage == null)
				finished = true;
			return !finished;
		}

		private synchronized boolean offer(ImageBookPage nextPage) {
			if (finished)
				return false;
			addToQueue(nextPage);
			return true;
		}

		/**
		 * The loop ends when no work is pending or the thread is interrupted, so each page change
		 * runs at least one full pass. A request made during a pass causes exactly one more pass,
		 * however many requests come in.
		 */
		@Override
		public void run() {
			while (hasWork() && !Thread.currentThread().isInterrupted()) {
				// Taking the request under the same lock as addToQueue means a request cannot be
				// lost between the check and the clear.
				synchronized (this) {
					if (pendingPage == null)
						continue;
					pendingPage = null;
					show = true;
				}

				if (drawingImage != null) {
					drawingImage.recycle();
					drawingImage = null;
					System.gc();
				}
				if(drawingImage2 != null) {
					drawingImage2.recycle();
					drawingImage2 = null;
					System.gc();
				}	
								
				try {
					Log.i(LOGTAG, "xxx Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
					Log.i(LOGTAG, "setting page = " + loadedPage);
					// getPageBitmap decodes at full scale, on this thread, from the activity's
					// current pages.
					drawingImage = iBook.getPageBitmap(loadedPage, 1);
					if(show2Pages())
						drawingImage2 = iBook.getPageBitmap(loadedPage2, 1);
				} catch (DecryptionException e) {
					Log.w(LOGTAG, e);
					// A page that fails to decrypt is skipped and nothing is posted. The loop goes
					// on only if a newer request came in.
					show = false;
					continue;
				} catch (OutOfMemoryError e) {
					Log.e(LOGTAG, "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
					Log.e(LOGTAG, "Heap size " + Debug.getNativeHeapSize() + ", allocated =" + Debug.getNativeHeapAllocatedSize());
					Log.w(LOGTAG, e);

					if (drawingImage != null) {
						drawingImage.recycle();
						drawingImage = null;
					}
					if(drawingImage2 != null) {
						drawingImage2.recycle();
						drawingImage2 = null;
					}
					System.gc();
					// Out of memory: the partial bitmaps are freed, no update is posted and
					// tryLoadFullImage retries after TRY_LOAD_LARGE_IMAGE_TIME.
					show = false;
					Log.i(LOGTAG, "sheduling delayed load");
					handler.postDelayed(startTryLoadFullImage, TRY_LOAD_LARGE_IMAGE_TIME);
				}
				Log.i(LOGTAG, "show = " + show);
				// Posting to the handler hands the new bitmaps to the UI thread. There
				// updatePageHandler swaps them in.
				if (show) {
					Log.i(LOGTAG, "starting update PageHandler");
					handler.post(updatePageHandler);
				}
			}
			Log.i(LOGTAG, "---------------------------------Finishing page load thread---------------------------");
		}
	}

	/**
	 * Shows the page without a target region.
	 */
	private void updatePage(int direction) {
		updatePage(direction, null);
	}
	
	/**
	 * Changes the page in two phases. First, on this thread, it resolves the pages for spineIndex
	 * and spineIndex2, shows their scaled bitmaps and sets the view bounds, with bounds as the
	 * zoom target when given. Then it leaves the full-size decode to UpdatePageTaskNew. direction is
	 * NONE_PAGE, NEXT_PAGE or PREVIOUS_PAGE.
	 */
	private void updatePage(int direction, RectF bounds) {

		// A pending retry for the old page is cancelled, so it cannot draw over the new one.
		handler.removeCallbacks(startTryLoadFullImage);
		if (fullImageThread != null && fullImageThread.isAlive()) {
			fullImageThread.interrupt();
		}

		// Without a book or spine only a redraw is requested.
		if (iBook == null || iBook.getSpine() == null) {
			imageView.invalidate();
			return;
		}
		// An out-of-range index on either side clears that page. Later steps treat a null page as
		// an empty half.
		if (spineIndex < 0) {
			loadedPage = null;
		}
		if (spineIndex2 >= iBook.getSpine().size()) {
			loadedPage2 = null;
		}

		ImageBookSpine spine = null;
		if (spineIndex >= 0 && spineIndex < iBook.getSpine().size()) {
			spine = iBook.getSpine().get(spineIndex);
		}
		ImageBookSpine spine2 = null;
		if (spineIndex2 >= 0 && spineIndex2 < iBook.getSpine().size()) {
			spine2 = iBook.getSpine().get(spineIndex2);
		}
		if (spine != null) {
			loadedPage = spine.getPage();
		} else {
			loadedPage = null;
		}
		if (spine2 !=null) {
			loadedPage2 = spine2.getPage();
		} else {
			loadedPage2 = null;
		}

		// The old previews are recycled before they are replaced. The right preview is rebuilt
		// only in two-page mode.
		if (drawingImageSmall != null) {
			drawingImageSmall.recycle();
		}
		if(drawingImageSmall2 != null) {
			drawingImageSmall2.recycle();
			drawingImageSmall2 = null;
		}
		drawingImageSmall = iBook.getScaledPageBitmap(loadedPage, this);
		if(show2Pages()) {
			drawingImageSmall2 = iBook.getScaledPageBitmap(loadedPage2, this);
		}
		if(drawingImageSmall==null) {
			Log.i(LOGTAG, "============updating page, small image is null :(");
		} else {
			Log.i(LOGTAG, "============updating page " + drawingImageSmall.getHeight() * drawingImageSmall.getRowBytes());
		}
		if(drawingImageSmall2==null) {
			Log.i(LOGTAG, "============updating page, small image2 is null :(");
		} else {
			Log.i(LOGTAG, "============updating page2 " + drawingImageSmall2.getHeight() * drawingImageSmall2.getRowBytes());
		}
		
		if (loadedPage != null)
			Log.i(LOGTAG, "addons =" + loadedPage.getAddons());
		
		// Before the animation the view window is placed one page width to the side the page comes
		// from: x from 1 to 2 for PREVIOUS_PAGE and from -1 to 0 for NEXT_PAGE. The bounds are
		// then reset and animated to the unit rectangle, so the new page slides in from that side.
		// NONE_PAGE starts at the page itself.
		if(drawingImageSmall!=null||drawingImageSmall2!=null) {
			if(direction==PREVIOUS_PAGE) {
				RectF rect = imageView.getBounds();
				imageView.scrollToBounds(new RectF(1,rect.top,2,rect.bottom));
			} else if(direction == NEXT_PAGE) {
				RectF rect = imageView.getBounds();
				imageView.scrollToBounds(new RectF(-1,rect.top,0,rect.bottom));
			} else {
				imageView.scrollToBounds(new RectF(0,0,1,1));
			}
			if(direction==PREVIOUS_PAGE) {
				RectF rect = imageView.getBounds();
				imageView.scrollToBounds(new RectF(1,rect.top,2,rect.bottom));
			} else if(direction == NEXT_PAGE) {
				RectF rect = imageView.getBounds();
				imageView.scrollToBounds(new RectF(-1,rect.top,0,rect.bottom));
			} else {
				imageView.scrollToBounds();
			}
		}
		// Without a left preview the first image stays empty. It takes loadedPage2's size when
		// that page exists and spineIndex is not negative.
		if(drawingImageSmall!=null) {
			imageView.setImageBitmap(drawingImageSmall, loadedPage.getWidth(), loadedPage.getHeight(), loadedPage.getAddons());
		}  else {
			if (loadedPage2 == null || spineIndex < 0) {
				imageView.setImageBitmap(null, 0, 0, null);
			} else {
				imageView.setImageBitmap(null, loadedPage2.getWidth(), loadedPage2.getHeight(), null);
			}
		}
		if(show2Pages()) {
			if(loadedPage2 == null) {
				if(loadedPage != null && spineIndex2<=iBook.getSpine().size()) {
					imageView.setImageBitmap2(null,0,0,null);
				} else {
					imageView.setImageBitmap2(drawingImageSmall2, loadedPage.getWidth(), loadedPage.getHeight(),null);
				}
			} else {
				imageView.setImageBitmap2(drawingImageSmall2, loadedPage2.getWidth(), loadedPage2.getHeight(), loadedPage2.getAddons());
			}
		} else {
			imageView.setImageBitmap2(null,0,0,null);
		}

		// The view always ends at the whole page or at the requested region, in unit page
		// coordinates.
		if (bounds != null) {
			imageView.setBounds(new RectF(0, 0, 1, 1));
			imageView.animateToBounds(bounds);
		} else {
			imageView.setBounds(new RectF(0, 0, 1, 1));
			imageView.animateToBounds(new RectF(0, 0, 1, 1));
		}


		// When neither preview could be made, the default thumbnail is shown as a placeholder
		// until the full decode arrives.
		if (drawingImageSmall == null && drawingImageSmall2 == null) {
			Bitmap image = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.default_thumbnail)).getBitmap();
			imageView.setImageBitmap(image, image.getWidth(), image.getHeight(),null);
			imageView.setBounds(new RectF(0, 0, 1, 1));
			imageView.scrollToBounds();
		}

		// A live decoder takes the new page as queued work. Otherwise a new daemon thread is
		// started, which does not keep the process alive. The cover spread (spineIndex < 0) queues
		// the right page.
		if (task != null && task.isAlive() && !task.isInterrupted()
				&& task.offer(spineIndex<0 ? loadedPage2 : loadedPage)) {
			Log.i(LOGTAG, "page queued on running load thread");
		} else {
			if(spineIndex<0) {
				task = new UpdatePageTaskNew(loadedPage2);
			} else {
				task = new UpdatePageTaskNew(loadedPage);
			}
			task.setDaemon(true);
			task.setName("UpdatePageTask ");
			task.start();
		}
		imageView.invalidate();
	}

	/**
	 * Handles a rotation without recreating the activity. The gallery is rebuilt for the new
	 * adapter type, and the position is turned into a spread or back into a single page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The hide is only posted and runs later, so createSpineGalleryAdapter(false) switches the
		// existing adapters now, and showGalleryRunnable then builds fresh ones.
		if (gallerylayout!=null&&gallerylayout.getVisibility() == View.VISIBLE) {
			handler.post(hideGalleryRunnable);
			createSpineGalleryAdapter(false);
			handler.post(showGalleryRunnable);
		}
		// Landscape pairs the current page into a spread. Because show2Pages also checks the heap,
		// small-heap devices stay single-page.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			previewThumbnail.setNumColumns(6);
			if(show2Pages()) {
				if(spineIndex%2==0) {
					spineIndex2 = spineIndex;
					spineIndex = spineIndex -1;
				} else {
					spineIndex2 = spineIndex+1;
				}
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait keeps the left page of the former spread and clamps it into the spine, so
			// -1 becomes 0 and an index past the end becomes the last page. The second page is
			// dropped.
			previewThumbnail.setNumColumns(4);
			if(spineIndex<0) {
				spineIndex=0;
			}
			if(spineIndex>iBook.getSpine().size()-1) {
				spineIndex=iBook.getSpine().size()-1;
			}		
			loadedPage2 = null;
		}
		updatePage(NONE_PAGE);
		handler.post(updateZoomButtonsRunnable);
	}

	/**
	 * Applies the language from the settings as the default locale before the menu is inflated, so
	 * the menu labels use that language. A book with an empty TOC gets the menu without the TOC
	 * item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getReader().getSettings().getLanguage() != null) {
			Resources res = getBaseContext().getResources();
		    Configuration conf = res.getConfiguration();
		    Locale newloc = new Locale(getReader().getSettings().getLanguage());
		    Locale.setDefault(newloc);
		    conf.locale = newloc;
		    res.updateConfiguration(conf, res.getDisplayMetrics());
		}
		MenuInflater inflater = getMenuInflater();
		if (iBook.getTableOfContentImageBook() == null || iBook.getTableOfContentImageBook().isEmpty()) {
			inflater.inflate(R.menu.image_book_reader_without_toc, menu);
		} else {
			inflater.inflate(R.menu.image_book_reader, menu);
		}
		return true;
	}

	/**
	 * Back closes an open TOC or previews panel and otherwise ends the reader. Menu hides every
	 * overlay and then falls through to the default handling. DPAD left and right are not handled
	 * on key-down, so paging happens once, in onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pending hides are removed before they are posted again, so each runs once.
			if(toclayout.getVisibility() == View.VISIBLE || previewThumbnailLayout.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideGalleryRunnable);
				handler.removeCallbacks(hideZoomRunnable);
			
				handler.post(hideGalleryRunnable);
				handler.post(hideZoomRunnable);
				handler.post(hideTocRunnable);
				handler.post(hidePreviewsRunnable);
				return true;
			} else {
				finish();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			handler.removeCallbacks(hideGalleryRunnable);
			handler.removeCallbacks(hideZoomRunnable);
		
			handler.post(hideGalleryRunnable);
			handler.post(hideZoomRunnable);
			handler.post(hideTocRunnable);
			handler.post(hidePreviewsRunnable);
		} 
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * DPAD left and right page like the swipes, with the same limits. At a limit the key is
	 * consumed (true). After a page turn the method returns false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			Log.i(LOGTAG, "left button");
			if(show2Pages()) {
				if(spineIndex>0) {
					spineIndex-=2;
					spineIndex2 = spineIndex+1;
					updatePage(PREVIOUS_PAGE);
					return false;
				}
			} else {
				if(spineIndex>0) {
					spineIndex--;
					updatePage(PREVIOUS_PAGE);
					return false;
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			Log.i(LOGTAG, "right button");
			if(show2Pages()) {
				// The same forward limit as onLeftSwipe: size-3, plus 1 for an even size.
				int max = iBook.getSpine().size()-3;
				if(iBook.getSpine().size()%2==0) {
					max+=1;
				}

				if(spineIndex<max) {
					spineIndex+=2;
					spineIndex2 = spineIndex+1;
					updatePage(NEXT_PAGE);
					return false;
				}
			} else {
				if(spineIndex<(iBook.getSpine().size())-1) {
					spineIndex++;
					updatePage(NEXT_PAGE);
					return false;
				}
			}
			return true;
		}	
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Back closes the reader. The TOC item rebuilds the TOC adapter and shows the panel at once,
	 * without a fade. Previews closes the gallery and zoom panel first. Navigation opens the spine
	 * gallery.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_back:
			finish();
			break;
		case R.id.menu_item_top_articles:
			tocAdapter = new ImageBookTOCAdapter(this, iBook);
			toc.setAdapter(tocAdapter);
			toclayout.setVisibility(View.VISIBLE);
			break;
		case R.id.menu_item_previews:
			handler.post(hideGalleryRunnable);
			handler.post(hideZoomRunnable);
			handler.post(showPreviewsRunnable);
			break;
		case R.id.menu_item_navigation:
			showSpineGallery();
			break;
		}
		return true;
	}

	/**
	 * Stops all loading and saves the reading position. It schedules a cloud sync, saves the
	 * library, releases the wake lock, frees every bitmap and restores the earlier orientation.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Both the delayed retry and the decoder thread are stopped, so neither writes to the
		// bitmaps recycled below.
		handler.removeCallbacks(startTryLoadFullImage);

		if (task != null && !task.isInterrupted()) {
			task.interrupt();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (iBook != null) {

			// The cover spread's -1 is stored as 0. In two-page mode the stored value is the left
			// page of the spread, and onResume pairs it again: 3 becomes (3,4) and 0 becomes
			// (-1,0).
			if (spineIndex < 0) {
				spineIndex = 0;
			}
			iBook.setLastPosition(spineIndex);

			Log.d(LOGTAG, "iBook !!");
			// Marks the book unsynced and schedules the sync before the library is saved.
			scheduleBookSync(iBook);
			try {
				getReader().saveLibrary();
			} catch (Exception e) {
				Log.w(LOGTAG, e);
			}
		}

		if(wl.isHeld()) {
			wl.release();
		}
		if (drawingImage != null) {
			drawingImage.recycle();
			drawingImage = null;
		}
		if (drawingImage2 != null) {
			drawingImage2.recycle();
			drawingImage2 = null;
		}
		if (drawingImageSmall != null) {
			drawingImageSmall.recycle();
			drawingImageSmall = null;
		}
		if(drawingImageSmall2 != null) {
			drawingImageSmall2.recycle();
			drawingImageSmall2 = null;
		}
		System.gc();
		loadedPage = null;
		loadedPage2 = null;
		
		// Restores the orientation that was requested before onResume applied the setting.
		setRequestedOrientation(prevOrientation);

		if (iBook != null) {
			// Also stored as the image-book position, which onResume and onCreate read back
			// through getLastPositionImageBook.
			iBook.setLastPositionImageBook(spineIndex);
			try {
				iBook.saveBookState();
			} catch (Exception e) {
				Log.w(LOGTAG, e);
			}
		}
	}

	/**
	 * Acquires the wake lock again, applies the orientation from the settings, reads the saved
	 * page back, pairs it for spreads and redraws the page without a slide (NONE_PAGE).
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOGTAG, "resuming imagebookreaderactivity");
		if(!wl.isHeld()) {
			wl.acquire();
		}
		
		// The previous orientation is saved before it is changed, so onPause can restore it.
		prevOrientation = getRequestedOrientation();
		if(prevOrientation!=(getReader().getSettings().getScreenOrientation())) {
			setRequestedOrientation((getReader().getSettings().getScreenOrientation()));
		}

		spineIndex = iBook.getLastPositionImageBook().getPageIndex();
		if(show2Pages()) {
			if(spineIndex%2==0) {
				spineIndex2 = spineIndex;
				spineIndex = spineIndex -1;
			} else {
				spineIndex2 = spineIndex+1;
			}
		}
		updatePage(NONE_PAGE);
	}

	/**
	 * Marks the book as not synced and asks the Worker service to add a sync task:
	 * SYNC_EBOOK_TO_CLOUD for an EBook and SYNC_EPRESS_TO_CLOUD for an ImageBook. Any other book
	 * type sends the request without a task.
	 */
	public void scheduleBookSync(AbstractBook book) {
		
		book.setSynced_to_cloud(false);
		
		Intent serviceIntent = new Intent(this, Worker.class);
		serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		if (book instanceof EBook) {
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[] {book.getId()}));
			
		} else if (book instanceof ImageBook) {
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_EPRESS_TO_CLOUD, new String[] {book.getId()}));
			
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, every call yields the same PendingIntent
		// with fresh extras. The cancel then replaces an alarm that has not fired yet, so repeated
		// pauses do not stack syncs.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(pendingIntent);
		// Fires 10 ms from now on the elapsed-time clock and wakes the device if it sleeps.
		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10, pendingIntent);
	}
	
	/**
	 * Unregisters the announcement receiver and saves the position once more, with -1 stored as 0.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null)
			unregisterReceiver(receiver);
		if(wl.isHeld()) {
			wl.release();
		}
		if (iBook != null) {
			if (spineIndex < 0) {
				spineIndex = 0;
			}
			iBook.setLastPosition(spineIndex);
			try {
				getReader().saveLibrary();
			} catch (Exception e) {
				Log.w(LOGTAG, e);
			}
		}
		Log.i(LOGTAG, "imagebook reader on destroy");
	}
	
	/**
	 * Fetches the user's shares in the background and returns a server reading position only if it
	 * is newer than the local one. onPostExecute, on the UI thread, asks the user whether to jump
	 * there.
	 */
	public class GetUserSharesTask extends AsyncTask<Void, Void, ImageBookBookmark> {

		public int userId;
		public int deviceId;
		public int bookId;
		public ContentType contentType;
		
		public GetUserSharesTask(int userId, int deviceId, int bookId, ContentType ct) {
			this.userId = userId;
			this.deviceId = deviceId;
			this.bookId = bookId;
			this.contentType = ct;
		}
		
		@Override
		protected ImageBookBookmark doInBackground(Void... params) {

			try {
				Log.d(LOGTAG, "GET USER SHARE SERVICE INIT");
				GetUserShareService srv = new GetUserShareService(userId, deviceId, bookId, contentType);
				srv.execute();
				Log.d(LOGTAG, "GET USER SHARE SERVICE OK");

				// Null is returned whenever there is no usable answer: a fault response, no
				// matching share, a position that is not newer, or an I/O or XML error.
				GetUserShareService.GetUserSharesResponse response = srv.getResponse();
				if (response != null && !response.isFault()) {
					
					ImageBookBookmark localLastPosition = iBook.getLastPositionImageBook();
					ImageBookBookmark serverBookmark = null;
					// Only shares of this book with shareType 1 count. When several match, the
					// last one in the list wins.
					for(Share s : response.getShareList()){
						if (s.contentId == Integer.valueOf(iBook.getId()) && s.shareType==1) {
							
							serverBookmark = new ImageBookBookmark();
							serverBookmark = (ImageBookBookmark)ImageBookBookmark.createInstanceFromUserData(s.userData);
							
							if (serverBookmark != null){
								serverBookmark.setShareId(s.shareId);
								serverBookmark.setDateAdded(s.updated);
							}	
						}
					}

					if (serverBookmark == null){
						return null;
					}
					// The local position is kept when its date is equal or later, or when the
					// server's bookmark matches it. Only a strictly newer, different position is
					// offered.
					if (localLastPosition != null && (localLastPosition.getDateAdded() >= serverBookmark.getDateAdded() || serverBookmark.identicalToShareResource(localLastPosition))){
						Log.d(LOGTAG, "Get server last position - will use current lastPosition !");
						return null;
					}
					
					Log.d(LOGTAG, "Get server last positino - will use server position !");
					return serverBookmark;
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A newer server position opens a yes/no dialog. Yes stores the page as the book's
		 * position, pairs it for spreads and redraws without a slide. No only closes the dialog.
		 */
		@Override
		protected void onPostExecute(final ImageBookBookmark s) {

			if (s != null){
				Log.d(LOGTAG, "Server sast position - newer received");
				new AlertDialog.Builder(ImageBookReaderActivity.this)
				.setMessage("Zobrat poslednu citanu poziciu zo servera?")
				.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	iBook.setLastPositionImageBook(s.getPageIndex());
	                	spineIndex = s.getPageIndex();
	        			if(show2Pages()){
	        				if(spineIndex%2 == 0){
	        					spineIndex2 = spineIndex;
	        					spineIndex = spineIndex-1;
	        				}else{
	        					spineIndex2 = spineIndex+1;
	        				}
	        			}
	                	updatePage(NONE_PAGE);
	                	dialog.dismiss();
	                }
	             }).setNegativeButton("Nie", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {
	                     dialog.dismiss();
	                 }
	             }).create().show();
			} else {
				Log.d(LOGTAG, "Server last position - not newer");
			}
		}
		
	}

	/**
	 * Points the gallery at the landscape (spread) adapter or the portrait adapter. With create
	 * false the existing adapters are reused, and in that case they must already exist.
	 */
	private void createSpineGalleryAdapter(boolean create) {
		
		if(create){
			spineGalleryAdapter = new ImageBookSpineGalleryAdapter(this, iBook, lazyImageLoader); 
			spineGalleryLandscapeAdapter = new ImageBookSpineGalleryLandscapeAdapter(this, iBook, lazyImageLoader);
		}
		if(show2Pages()) {
			gallery.setAdapter(spineGalleryLandscapeAdapter);
			// The selection uses spread numbers in two-page mode and page numbers otherwise: left
			// page 3 is spread 2.
			gallery.setSelection((int)Math.ceil(spineIndex/2d));
		} else {
			gallery.setAdapter(spineGalleryAdapter);
			gallery.setSelection(spineIndex);
		}
	}

	/**
	 * Two-page mode needs a memory class of at least 48 MB and a landscape orientation. Below API
	 * 5 the memory class is taken as 16, so those devices never show spreads. The check runs again
	 * on every call.
	 */
	private boolean show2Pages(){
		ActivityManager manager = (android.app.ActivityManager) this
				.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		int heap = android.os.Build.VERSION.SDK_INT >= 5 ? new ApiLevel5Wrapper()
						.getHeapSize(manager) : 16;
		if(heap < MIN_HEAP_SIZE_FOR_LANDSCAPE) {
			return false;
		}
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Drops the references to both gallery adapters. showGalleryRunnable builds new ones.
	 */
	private void deleteSpineGalleryAdapter() {
		spineGalleryAdapter = null;
		spineGalleryLandscapeAdapter = null;
	}

	/**
	 * Builds a new previews adapter over the book and scrolls the grid to the current page.
	 */
	private void createPreviewThumbnailAdapter() {
		previewThumbnailAdapter = new ImageBookPreviewsAdapter(this, iBook, lazyImageLoader); 
		previewThumbnail.setAdapter(previewThumbnailAdapter);
		previewThumbnail.setSelection(spineIndex);
	}
	/**
	 * Drops the previews adapter reference. The grid keeps the adapter that was last set on it.
	 */
	private void deletePreviewThumbnailAdapter() {
		previewThumbnailAdapter = null;
	}
}

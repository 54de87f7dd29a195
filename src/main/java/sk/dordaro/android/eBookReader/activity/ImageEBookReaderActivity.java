/*
 * Full-screen reader for page-image books, and for e-books opened through the same page model,
 * that shows one page in portrait or a two-page spread in landscape on devices with enough memory.
 * Every page turn goes through updatePage, which maps spineIndex/spineIndex2 to pages, shows
 * scaled previews at once and hands full-resolution decoding to an UpdatePageTaskNew worker
 * thread; the worker posts updatePageHandler to the main thread, which swaps in the large bitmaps,
 * restores zoom and starts a reading interval on the ContentSUBObserver. The gallery strip, grid
 * previews, header and footer panels, brightness footer, bookmarks and page addons are driven by
 * Runnables posted to the shared Handler, so these UI changes run on the main thread in posting
 * order. Position and state are saved in onPause and onDestroy and restored in onCreate and
 * onResume, which also take and release the wake lock.
 */
package sk.dordaro.android.eBookReader.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBookReaderActivity.FootSettingsView;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam;
import sk.dordaro.android.eBookReader.ebook.ImageBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ImageBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.ImageBookPage;
import sk.dordaro.android.eBookReader.ebook.ImageBookSpine;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.DecryptionException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogTopNewsListListener;
import sk.dordaro.android.eBookReader.fragment.dialog.TopNewsDialog;
import sk.dordaro.android.eBookReader.sub.ContentSUBObserver;
import sk.dordaro.android.eBookReader.sub.ContentSUBObserver.OnContentReadTresholdReachedListener;
import sk.dordaro.android.eBookReader.sub.Interval;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.LazyImageBookThumbLoader;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.view.ReaderImageView;
import sk.dordaro.android.eBookReader.view.ReaderImageView.ReaderImageListener;
import sk.dordaro.android.eBookReader.view.ReaderImageView.RelativePosition;

import unnamed.TextHelper;

public class ImageEBookReaderActivity extends MainAbstractActivity
		implements IDialogTopNewsListListener, OnContentReadTresholdReachedListener {

	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back at the end
	 * of onCreate to restore the footer, brightness and grid panels. BUNDLE_IS_EBOOK is read from
	 * the launching Intent instead, only to choose which error toast to show.
	 */
	public static final String BUNDLE_FOORMANIN_VISIBLE = "is_footermain_visible";
	public static final String BUNDLE_FOORBRIGHTNESS_VISIBLE = "is_footerbrightness_visible";
	public static final String BUNDLE_TM_BRIGHTNESS = "tmp_brightness";
	public static final String BUNDLE_GRID_PREVIEW_VISIBLE = "is_grid_preview_visible";
	public static final String BUNDLE_IS_EBOOK = "is_ebook";
	public static final String TAG = TextHelper
			.appendSimpleName(ImageEBookReaderActivity.class, TextHelper.startBuilder("WookySuperReader: "));
	/**
	 * Direction codes passed to updatePage: NEXT_PAGE and PREVIOUS_PAGE pick which way the bounds
	 * are shifted before the new page is set, and NONE_PAGE resets to the whole page. NONE_PAGE
	 * (0) also serves as the lower bound in spine index comparisons, so "spineIndex > NONE_PAGE"
	 * means the current page is not the first.
	 */
	public static final int NONE_PAGE = 0;
	public static final int NEXT_PAGE = 1;
	public static final int PREVIOUS_PAGE = 2;
	/**
	 * Delay in milliseconds before tryLoadFullImage retries a full-size decode that ran out of
	 * memory, i.e. 20 seconds.
	 */
	public static final int TRY_LOAD_LARGE_IMAGE_TIME = 20000;
	/**
	 * Compared with ActivityManager.getMemoryClass() in show2Pages; below 48 the reader stays in
	 * single-page mode even in landscape.
	 */
	public static final int MIN_HEAP_SIZE_FOR_LANDSCAPE = 48;

	/**
	 * Acquired in onCreate and onResume and released in onPause, so the screen is held on only
	 * while this activity is in the foreground.
	 */
	public PowerManager.WakeLock wl;
	/**
	 * Brightness (0..1) being tried on the brightness footer; applied to the window at once, saved
	 * to settings only in confirmFootSetting, and kept across recreation through
	 * BUNDLE_TM_BRIGHTNESS.
	 */
	public float tmp_brightness = 0;

	public View mFooterView;
	public View mNavigationView;
	public Animation mShowInfoPanelFromBottom;
	public Animation mShowInfoPanelFromTop;
	public Animation mHideInfoPanelToBottom;
	public Animation mHideInfoPanelToTop;

	/**
	 * Set on the header and footer panels so that every touch on them is consumed and never
	 * reaches the page view lying underneath.
	 */
	public View.OnTouchListener mInterceptTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			return true;
		}
	};
	/**
	 * Which footer panel is showing; showFootSettingView and hideFootSettingView switch it, and
	 * cancel/confirm use it to decide whether the brightness is reverted or saved.
	 */
	public FootSettingsView mActualSettingsView = FootSettingsView.MAIN;

	public ProgressDialog dialog = null;
	public Handler handler = new Handler();

	public ReaderImageView imageView = null;
	public Gallery gallery = null;

	public SeekBar brightnessSeekBar;
	public View mFootMainView;
	public View mFootBrightnessView;
	public CheckBox mFootBrightnessCheckBox;
	public Button mNavGridButton;
	public float screenBrightness;
	public View gallerylayout = null;
	public View zoomlayout = null;
	public View toclayout = null;

	public Button zoomInButton = null;
	public Button zoomOutButton = null;

	public Button moveUpButton = null;
	public Button moveDownButton = null;
	public Button moveLeftButton = null;
	public Button moveRightButton = null;

	/**
	 * Static, so it is shared by every instance; handleDoubleClick divides the current visible
	 * width and height by it, so 2.0 zooms to half the current view size.
	 */
	public static float zoomFactor = 2.0f;

	public ListView toc = null;
	public ImageBookTOCAdapter tocAdapter = null;
	public AbstractBook iBook = null;
	/**
	 * Full-resolution bitmaps of the left (or single) page and the right page, produced by
	 * UpdatePageTaskNew or tryLoadFullImage. Each is recycled before being replaced and again in
	 * onPause, so no old reference may be drawn afterwards.
	 */
	public Bitmap drawingImage = null;
	/**
	 * Scaled previews that updatePage sets so a page appears immediately; updatePageHandler
	 * recycles and clears them once the full-size bitmaps are in the view.
	 */
	public Bitmap drawingImageSmall = null;

	public Bitmap drawingImage2 = null;
	public Bitmap drawingImageSmall2 = null;

	/**
	 * Spine positions of the visible page(s). In spread mode they form pairs (odd, odd+1): asking
	 * for page 4 gives spineIndex 3 and spineIndex2 4, page 5 gives 5 and 6, and page 0 gives -1
	 * and 0, so spineIndex is -1 for the opening spread whose left side is empty.
	 */
	public int spineIndex;
	public int spineIndex2;

	/**
	 * When non-null, updatePageHandler resets the view to the whole page and then animates to this
	 * rectangle once the full-size image arrives; it takes precedence over the spine entry's own
	 * view rectangle.
	 */
	public RectF viewRectangle = null;

	/**
	 * Pages for spineIndex and spineIndex2, resolved in updatePage; null when the index lies
	 * outside the spine, and cleared in onPause. The loader thread reads these fields rather than
	 * the page it was queued with, so it always decodes whatever is current when it runs.
	 */
	public ImageBookPage loadedPage = null;
	public ImageBookPage loadedPage2 = null;
	/**
	 * Addon hit by the last tap; set by the image listener and read later by showAddonDialogTask
	 * and openAddonTask after their 300 ms delay.
	 */
	public ImageBookAddon selectedAddon = null;

	/**
	 * Current page-loading thread; updatePage signals it while it is alive and otherwise starts a
	 * new one, and onPause interrupts it.
	 */
	public UpdatePageTaskNew task = null;

	public BroadcastReceiver receiver = null;

	/**
	 * Copy of Build.VERSION.SDK_INT used by the API-level checks in this class.
	 */
	public static int SDK_INT = Build.VERSION.SDK_INT;
	/**
	 * Whether the device reports the multitouch system feature; filled in onCreate.
	 */
	public boolean multi = false;
	/**
	 * Tracks which percentage range of the book is being read: updatePageHandler starts a new
	 * interval per page, onPause and onResume pause and continue it, and onDestroy stops and saves
	 * it.
	 */
	public ContentSUBObserver contentObserver;
	public LazyImageBookThumbLoader lazyImageLoader = null;
	public ImageBookSpineGalleryAdapter spineGalleryAdapter = null;
	public ImageBookSpineGalleryLandscapeAdapter spineGalleryLandscapeAdapter = null;
	public GridView previewThumbnail = null;
	public View previewThumbnailLayout = null;
	public ImageBookPreviewsAdapter previewThumbnailAdapter = null;

	/**
	 * Two-child flipper in the header: child 0 is shown when neither visible page is bookmarked,
	 * child 1 when one is.
	 */
	public ViewFlipper bookmarkSwitcher;

	{
		// loading dialog runnables, created but never posted
		new Runnable() {

			@Override
			public void run() {
				if ((dialog != null) && dialog.isShowing()) {
					return;
				}
				dialog = new ProgressDialog(ImageEBookReaderActivity.this);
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
		new Runnable() {

			@Override
			public void run() {
				synchronized (ImageEBookReaderActivity.this) {
					if ((dialog != null) && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		};
	}

	/**
	 * Shows the thumbnail strip. It does nothing while the brightness footer is open, and always
	 * rebuilds both gallery adapters first, attaching the spread adapter in two-page mode.
	 */
	public final Runnable showGallery = new Runnable() {

		@Override
		public void run() {
			if (isBrightnesVisible()) {
				return;
			}
			createSpineGalleryAdapter2(ImageEBookReaderActivity.this, true);

			boolean animate = true;
			// For the one device model equal to this literal, the fade is skipped and the layout
			// is simply made visible.
			if ("A7EB-WK".equals(Build.MODEL)) {
				animate = false;
			}

			if (gallerylayout.getVisibility() == View.VISIBLE) {
				return;
			}

			if (!animate) {
				gallerylayout.setVisibility(View.VISIBLE);
				return;
			}

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);

			if (isShow2Pages(ImageEBookReaderActivity.this)) {
				// In spread mode the strip has one item per pair, so the item is ceil(spineIndex /
				// 2): spineIndex 3 selects item 2, and the opening spread (-1) selects item 0.
				gallery.setSelection((int) (Math.ceil((double) spineIndex / 2)));
			} else {
				gallery.setSelection(spineIndex);
			}
			gallerylayout.startAnimation(fadeIn);
			gallerylayout.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * Shows the thumbnail grid in place of the page view; the page view is hidden before the
	 * visibility check, so it goes GONE even when the grid was already showing.
	 */
	public final Runnable showPreviews = new Runnable() {

		@Override
		public void run() {
			createPreviewThumbnailAdapter();
			imageView.setVisibility(View.GONE);
			boolean animate = true;
			if ("A7EB-WK".equals(Build.MODEL)) {
				animate = false;
			}

			if (previewThumbnailLayout.getVisibility() == View.VISIBLE) {
				return;
			}

			if (!animate) {
				previewThumbnailLayout.setVisibility(View.VISIBLE);
				return;
			}

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);

			previewThumbnailLayout.startAnimation(fadeIn);
			previewThumbnailLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Reverse of showPreviews: drops the grid adapter reference and shows the page view again
	 * before any fade-out.
	 */
	public final Runnable hidePreviews = new Runnable() {

		@Override
		public void run() {
			deletePreviewThumbnailAdapter();
			imageView.setVisibility(View.VISIBLE);
			boolean animate = true;
			if ("A7EB-WK".equals(Build.MODEL)) {
				animate = false;
			}
			if (previewThumbnailLayout.getVisibility() == View.GONE) {
				return;
			}

			if (!animate) {
				previewThumbnailLayout.setVisibility(View.GONE);
				return;
			}

			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);

			previewThumbnailLayout.startAnimation(fadeOut);
			previewThumbnailLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Asks before opening a non-page addon; only the positive button posts openAddonTask, the
	 * negative one just closes the dialog and leaves selectedAddon set.
	 */
	public final Runnable showAddonDialogTask = new Runnable() {

		@Override
		public void run() {
			new AlertDialog.Builder(ImageEBookReaderActivity.this).setCancelable(false)
					.setMessage(R.string.press_open_addon_question)
					.setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.post(openAddonTask);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).show();
		}
	};

	/**
	 * Opens selectedAddon by its type, always using its first parameter. An addon version of "0"
	 * sends the user to the book's lite addon URL in EShopActivity instead. URL addons open in
	 * EShopActivity when the host matches the e-shop, otherwise in an external viewer; video and
	 * audio use the parameter as a remote URL or as a file under this app's content provider;
	 * image galleries open GalleryActivity; page addons jump to a page, optionally zoomed.
	 */
	public final Runnable openAddonTask = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, TextHelper.startBuilder("startin addon= ").append(selectedAddon).toString());
			Log.i(TAG, TextHelper.startBuilder("params: ").append(selectedAddon.getParams()).toString());
			Log.i(TAG, TextHelper.startBuilder("version: ").append(iBook.getAddonVersion()).toString());

			if ((selectedAddon != null) && (iBook != null) && (iBook.getAddonVersion() != null)
					&& (iBook.getAddonVersion().equals("0"))) {

				EShopActivity.eshopUrl = iBook.getLiteAddonUrl();
				Intent intent = new Intent(ImageEBookReaderActivity.this, EShopActivity.class);
				startActivity(intent);
			} else {
				// An addon without parameters is ignored without any message.
				if (selectedAddon.getParams().size() > 0) {
					ImageBookAddonParam param = selectedAddon.getParams().get(0);
					if (selectedAddon.getType() == ImageBookAddon.AddonType.URL) {
						String url = param.getValue();

						Uri uri = Uri.parse(url);

						// here we must check if the url is set to "none" value
						// from server. If so, user is not registered and
						// something is wrong, so inform him that he should
						// register his device as well as should not open
						// samplebuy
						if ("none".equals(uri.getHost())) {
							Toast.makeText(ImageEBookReaderActivity.this,
									R.string.bookreader_press_samplebuy_unregistered_user, Toast.LENGTH_LONG).show();
						} else {
							// here check again if the url contain host part of
							// selected E-shop
							EshopUrl selectedEshop = getReader().getSelectedEshop();
							// Host to match: the selected e-shop's host when one is set, otherwise
							// the host text from resources.
							String host = getResources().getString(R.string.eshop_url_host_substring);
							if (selectedEshop != null) {
								Uri sampleUri = Uri.parse(selectedEshop.getEshopUrl());
								host = sampleUri.getHost();
							}
							if ((uri.getHost() != null) && (uri.getHost().toLowerCase().contains(host))) {
								EShopActivity.eshopUrl = url;
								Intent intent = new Intent(ImageEBookReaderActivity.this, EShopActivity.class);
								startActivity(intent);
							} else {
								// Links to any other host go to whichever app handles ACTION_VIEW;
								// when none exists the ActivityNotFoundException is only logged.
								try {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(uri);
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									Log.w(TAG, e);
								}
							}
						}
					} else if (selectedAddon.getType() == ImageBookAddon.AddonType.VIDEO) {
						if (param.getType() == ImageBookAddonParam.AddonParamType.URL) {
							String videoUrl = param.getValue();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(videoUrl), "video/*");
							startActivity(intent);
						} else {

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);

							Uri addonUri = null;

							// Local media are addressed through this app's content provider with a
							// path per book type and id and the parameter value as file name, e.g.
							// image book 12 with value "clip.mp4" gives
							// .../emagazine/12/addon/clip.mp4. A book of neither type leaves the
							// URI null.
							if (iBook.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
								addonUri = Uri.parse(TextHelper
										.startBuilder("content://sk.dordaro.android.eBookReader/emagazine/")
										.append(iBook.getId()).append("/addon/")
										.append(param.getValue()).toString());
							} else if (iBook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
								addonUri = Uri.parse(TextHelper
										.startBuilder("content://sk.dordaro.android.eBookReader/ebook/")
										.append(iBook.getId()).append("/addon/")
										.append(param.getValue()).toString());
							}
							intent.setDataAndType(addonUri, "video/*");
							startActivity(intent);
						}
					} else if (selectedAddon.getType() == ImageBookAddon.AddonType.AUDIO) {
						if (param.getType() == ImageBookAddonParam.AddonParamType.URL) {
							String audioUrl = param.getValue();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(audioUrl), "audio/*");
							startActivity(intent);
						} else {

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);

							Uri addonUri = null;

							if (iBook.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
								addonUri = Uri.parse(TextHelper
										.startBuilder("content://sk.dordaro.android.eBookReader/emagazine/")
										.append(iBook.getId()).append("/addon/")
										.append(param.getValue()).toString());
							} else if (iBook.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
								addonUri = Uri.parse(TextHelper
										.startBuilder("content://sk.dordaro.android.eBookReader/ebook/")
										.append(iBook.getId()).append("/addon/")
										.append(param.getValue()).toString());
							}
							intent.setDataAndType(addonUri, "audio/*");
							startActivity(intent);
						}

					} else if (selectedAddon.getType() == ImageBookAddon.AddonType.IMAGE_GALLERY) {
						Intent intent = new Intent(ImageEBookReaderActivity.this, GalleryActivity.class);
						intent.putExtra("sk.dordaro.android.EBookReader.ImageGallery", selectedAddon);
						intent.putExtra("sk.dordaro.android.EBookReader.ImageBook", iBook.getId());
						System.gc();
						startActivity(intent);

					} else if (selectedAddon.getType() == ImageBookAddon.AddonType.PAGE) {
						if (param.getType() == ImageBookAddonParam.AddonParamType.PAGE_REF) {
							String pageName = param.getValue();
							int oldSpine = spineIndex;

							RectF viewRectangle = null;
							// A page reference may carry a view rectangle after '#': the text from
							// three characters after '#' up to, but not including, the last
							// character is split on commas as x,y,w,h. For
							// "p7#ab(0.1,0.2,0.3,0.4)" that gives RectF(0.1, 0.2, 0.4, 0.6);
							// another count of numbers or a parse error leaves the rectangle null,
							// so only the page is opened.
							if (pageName.contains("#")) {
								String rectText = pageName.substring(pageName.indexOf('#') + 3, pageName.length() - 1);

								pageName = pageName.substring(0, pageName.indexOf('#'));
								String[] xywh = rectText.split(",");
								if (xywh.length == 4) {
									try {
										viewRectangle = new RectF(Float.parseFloat(xywh[0]),
												Float.parseFloat(xywh[1]),
												Float.parseFloat(xywh[0]) + Float.parseFloat(xywh[2]),
												Float.parseFloat(xywh[1]) + Float.parseFloat(xywh[3]));
									} catch (NumberFormatException e) {
										Log.w(TAG, e);
									}
								}
							}
							spineIndex = iBook.getSpineIndexforPageName(pageName);

							// In spread mode the target becomes its (odd, odd+1) pair and the
							// rectangle is squeezed into the half where the target sits: an even
							// page is the right half, so x maps to x/2 + 0.5 (0.2 becomes 0.6); an
							// odd page is the left half, so x maps to x/2, except when it is the
							// last spine entry.
							if (isShow2Pages(ImageEBookReaderActivity.this)) {
								if ((spineIndex % 2) == 0) {
									spineIndex2 = spineIndex;
									spineIndex = spineIndex - 1;
									if (viewRectangle != null) {
										viewRectangle = new RectF((viewRectangle.left / 2) + 0.5f, viewRectangle.top,
												(viewRectangle.right / 2) + 0.5f, viewRectangle.bottom);
									}
								} else {
									spineIndex2 = spineIndex + 1;
									if (spineIndex != iBook.getSpine().size() - 1) {

										if (viewRectangle != null) {
											viewRectangle = new RectF((viewRectangle.left / 2), viewRectangle.top,
													(viewRectangle.right / 2), viewRectangle.bottom);
										}
									}
								}
							}

							// Direction comes from the index before the jump, so jumping within
							// the same spread or to the same page counts as NEXT_PAGE.
							updatePageWithRect(ImageEBookReaderActivity.this,
									oldSpine <= spineIndex ? NEXT_PAGE : PREVIOUS_PAGE, viewRectangle);
						} else {
							Log.i(TAG, "Cannot open addon - wrong param type");
						}
					}

				}

			}
		}
	};

	private Thread fullImageThread = null;

	private final Runnable startTryLoadFullImage = new Runnable() {

		@Override
		public void run() {
			fullImageThread = new Thread(tryLoadFullImage);
			fullImageThread.setDaemon(true);
			fullImageThread.start();
		}
	};

	/**
	 * Retry of the full-size decode after an OutOfMemoryError. startTryLoadFullImage is handed to
	 * handler.postDelayed and runs this on its own thread, kept in fullImageThread. It
	 * recycles both large bitmaps, decodes the current loadedPage and loadedPage2 at scale 1 and
	 * posts updatePageHandler; another OutOfMemoryError schedules it again after
	 * TRY_LOAD_LARGE_IMAGE_TIME.
	 */
	public Thread tryLoadFullImage = new Thread() {

		@Override
		public void run() {

			synchronized (ImageEBookReaderActivity.this) {
				if (drawingImage != null) {
					drawingImage.recycle();
					drawingImage = null;
				}
				if (drawingImage2 != null) {
					drawingImage2.recycle();
					drawingImage2 = null;
				}
			}
			System.gc();
			try {
				Log.i(TAG, "xxx Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is "
						+ Runtime.getRuntime().freeMemory());
				Log.i(TAG, "setting page = " + loadedPage);
				Bitmap decoded = iBook.getPageBitmap(loadedPage, 1);
				synchronized (ImageEBookReaderActivity.this) {
					drawingImage = decoded;
				}

				if (isShow2Pages(ImageEBookReaderActivity.this)) {
					Bitmap decoded2 = iBook.getPageBitmap(loadedPage2, 1);
					synchronized (ImageEBookReaderActivity.this) {
						drawingImage2 = decoded2;
					}
				}

			} catch (DecryptionException e) {
				Log.w(TAG, e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, TextHelper.startBuilder("Total memory is ").append(Runtime.getRuntime().totalMemory())
						.append(", free memory is ").append(Runtime.getRuntime().freeMemory()).toString());
				Log.e(TAG, TextHelper.startBuilder("Heap size ").append(Debug.getNativeHeapSize()).append(", allocated =")
						.append(Debug.getNativeHeapAllocatedSize()).toString());
				Log.w(TAG, e);
				System.gc();
				handler.postDelayed(startTryLoadFullImage, TRY_LOAD_LARGE_IMAGE_TIME);

			}
			// interrupted() reads and also clears the interrupt status of whichever thread is
			// running this.
			if (!interrupted()) {
				handler.post(updatePageHandler);
			}

		}
	};

	/**
	 * Runs on the main thread once full-size bitmaps exist. Under the activity lock it puts them
	 * into the image view, fills in missing page sizes, drops the previews and restores the zoom;
	 * afterwards it starts a reading interval and moves the gallery selection. Both the loader
	 * thread and tryLoadFullImage end by posting this.
	 */
	public Runnable updatePageHandler = new Runnable() {

		@Override
		public void run() {

			synchronized (ImageEBookReaderActivity.this) {
				if ((drawingImage != null) || (drawingImage2 != null)) {
					if (drawingImage != null) {
						Log.i(TAG, TextHelper.startBuilder("==========drawing image =")
								.append((drawingImage.getHeight() * drawingImage.getRowBytes())).toString());
						Log.i(getTag(), TextHelper.startBuilder("page size =").append(getDrawingImage().getWidth())
								.append("*").append(getDrawingImage().getHeight()).toString());
					}
					if (drawingImage2 != null) {
						Log.i(TAG, TextHelper.startBuilder("==========drawing image2 =")
								.append((drawingImage2.getHeight() * getDrawingImage2().getRowBytes())).toString());
						Log.i(getTag(), TextHelper.startBuilder("page size =").append(getDrawingImage2().getWidth())
								.append("*").append(getDrawingImage2().getHeight()).toString());
					}
					// From API 14 on, the views are switched to a software layer when a shown
					// bitmap is wider or taller than 2048 pixels and to a hardware layer
					// otherwise, checking both pages in spread mode.
					if (SDK_INT >= 14) {
						if (isShow2Pages(ImageEBookReaderActivity.this)) {
							if (((drawingImage != null)
									&& ((getDrawingImage().getWidth() > 2048) || (getDrawingImage().getHeight() > 2048)))
									|| ((getDrawingImage2() != null)
											&& ((getDrawingImage2().getWidth() > 2048)
													|| (getDrawingImage2().getHeight() > 2048)))) {
								ApiLevel11Wrapper.setSoftware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setSoftware(getImageView());
							} else {
								ApiLevel11Wrapper.setHardware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setHardware(getImageView());
							}
						} else {
							if ((drawingImage != null) && ((getDrawingImage().getWidth() > 2048)
									|| (getDrawingImage().getHeight() > 2048))) {
								ApiLevel11Wrapper.setSoftware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setSoftware(getImageView());
							} else {
								ApiLevel11Wrapper.setHardware(findViewById(R.id.book_reader_layout));
								ApiLevel11Wrapper.setHardware(getImageView());
							}
						}
					}
					// A page whose size is still 0 takes it from its decoded bitmap, so later
					// layout and addon hit tests use real dimensions.
					if ((loadedPage != null) && ((getLoadedPage().getWidth() == 0)
							|| (getLoadedPage().getHeight() == 0))) {
						if (getDrawingImage() != null) {
							getLoadedPage().setWidth(getDrawingImage().getWidth());
							getLoadedPage().setHeight(getDrawingImage().getHeight());
						}
					}
					if ((loadedPage2 != null) && ((getLoadedPage2().getWidth() == 0)
							|| (getLoadedPage2().getHeight() == 0))) {
						if (getDrawingImage2() != null) {
							getLoadedPage2().setWidth(getDrawingImage2().getWidth());
							getLoadedPage2().setHeight(getDrawingImage2().getHeight());
						}
					}

					// Without a left page: in single-page mode with a right page present and
					// spineIndex not negative, an empty image is set with the right page's size;
					// otherwise an empty 0×0 image.
					if (getLoadedPage() == null) {
						if ((getLoadedPage2() != null)
								&& (getSpineIndex() >= NONE_PAGE && (!isShow2Pages(ImageEBookReaderActivity.this)))) {
							Log.i(getTag(),
									TextHelper.startBuilder("setting imagebitmap =").append((Object) null).append(", w2=")
											.append(getLoadedPage2().getWidth()).append(", h2=")
											.append(getLoadedPage2().getHeight()).toString());
							getImageView().setImageBitmap(null, getLoadedPage2().getWidth(),
									getLoadedPage2().getHeight(), null);
						} else {
							Log.i(getTag(), TextHelper.startBuilder("setting imagebitmap =").append((Object) null)
									.append(", w=").append(0).append(", h=").append(0).toString());
							getImageView().setImageBitmap(null, 0, 0, null);
						}
					} else {
						Log.i(getTag(),
								TextHelper.startBuilder("setting imagebitmap =").append(getDrawingImage()).append(", w1=")
										.append(getLoadedPage().getWidth()).append(", h1=")
										.append(getLoadedPage().getHeight()).toString());
						getImageView().setImageBitmap(getDrawingImage(), getLoadedPage().getWidth(),
								getLoadedPage().getHeight(), getLoadedPage().getAddons());
					}
					// Second slot in spread mode: empty 0×0 past the end of the spine or without a
					// left page, empty but sized like the left page when only the right page is
					// missing, otherwise the right bitmap with its addons. Single-page mode always
					// clears it.
					if (isShow2Pages(ImageEBookReaderActivity.this)) {
						if (getLoadedPage2() == null) {
							if ((getLoadedPage() == null)
									|| ((getSpineIndex2() > iBook.getSpine().size() - 1))) {
								Log.i(getTag(),
										TextHelper.startBuilder("setting imagebitmap =").append((Object) null)
												.append(", w=").append(0).append(", h=").append(0).toString());
								getImageView().setImageBitmap2(null, 0, 0, null);
							} else {
								Log.i(getTag(),
										TextHelper.startBuilder("setting imagebitmap2 =").append((Object) null)
												.append(", w1=").append(getLoadedPage().getWidth()).append(", h1=")
												.append(getLoadedPage().getHeight()).toString());
								getImageView().setImageBitmap2(null, getLoadedPage().getWidth(),
										getLoadedPage().getHeight(), null);
							}
						} else {
							Log.i(getTag(),
									TextHelper.startBuilder("setting imagebitmap2 =").append(getDrawingImage2())
											.append(", w2=").append(getLoadedPage2().getWidth()).append(", h2=")
											.append(getLoadedPage2().getHeight()).toString());
							getImageView().setImageBitmap2(getDrawingImage2(), getLoadedPage2().getWidth(),
									getLoadedPage2().getHeight(), getLoadedPage2().getAddons());
						}
					} else {
						getImageView().setImageBitmap2(null, 0, 0, null);
					}
					// The view animates to its bounds here only when no preview existed; the
					// previews are then recycled because the view now holds the large bitmaps.
					if ((getDrawingImageSmall() == null) && (getDrawingImageSmall2() == null)) {
						getImageView().animateToBounds();
					}
					if (getDrawingImageSmall() != null) {
						getDrawingImageSmall().recycle();
					}
					setDrawingImageSmall(null);
					if (getDrawingImageSmall2() != null) {
						getDrawingImageSmall2().recycle();
					}
					setDrawingImageSmall2(null);
					getImageView().invalidate();
				}
				// Past the end of the spine this return also skips the zoom restore, the reading
				// interval and the gallery update below.
				if (spineIndex >= iBook.getSpine().size()) {
					return;
				}

				ImageBookSpine theSpine = null;

				// The zoom comes from the left page's spine entry, or from the right one when
				// spineIndex is 0 or below. Priority: a pending viewRectangle, then the spine
				// entry's own rectangle, otherwise the whole page.
				if (spineIndex > NONE_PAGE) {
					theSpine = getBook(ImageEBookReaderActivity.this).getSpine()
							.get(getSpineIndex());
				} else {
					theSpine = getBook(ImageEBookReaderActivity.this).getSpine()
							.get(getSpineIndex2());
				}
				if (getViewRectangle() != null) {
					getImageView().setBounds(new RectF(0, 0, 1, 1));
					getImageView().animateToBounds(getViewRectangle());
				} else if (theSpine.getViewRectangle() != null) {
					getImageView().setBounds(theSpine.getViewRectangle());
					getImageView().animateToBounds();
				} else {
					getImageView().setBounds(new RectF(0, 0, 1, 1));
				}
			}
			// The interval is the share of the book on screen, in percent of the page count: with
			// 20 pages, spread 3–4 gives 15 to 25 and single page 3 gives 15 to 20.
			if (getContentObserver() != null) {
				Interval interval = null;
				double maxPagesCount = getBook(ImageEBookReaderActivity.this).getPages().size();
				if ((getSpineIndex2() != NONE_PAGE) && (getSpineIndex() != getSpineIndex2())) {
					interval = new Interval(((double) getSpineIndex()) / maxPagesCount * 100,
							((double) getSpineIndex2() + 1) / maxPagesCount * 100);
				} else {
					interval = new Interval(((double) getSpineIndex()) / maxPagesCount * 100,
							((double) getSpineIndex() + 1) / maxPagesCount * 100);
				}
				Log.d(getTag(), "TEST created interval = " + interval);
				getContentObserver().startReadingInterval(interval);
			}

			if (isShow2Pages(ImageEBookReaderActivity.this)) {
				gallery.setSelection((int) (Math.ceil((double) getSpineIndex() / 2)));
			} else {
				gallery.setSelection(getSpineIndex());
			}

		}
	};

	/**
	 * Hides the thumbnail strip, clearing the adapter references first so the next showGallery
	 * builds new ones.
	 */
	public final Runnable hideGallery = new Runnable() {

		@Override
		public void run() {

			deleteSpineGalleryAdapter();

			boolean animate = true;
			if ("A7EB-WK".equals(Build.MODEL)) {
				animate = false;
			}

			if (gallerylayout.getVisibility() == View.GONE) {
				return;
			}

			if (!animate) {
				gallerylayout.setVisibility(View.GONE);
				return;
			}

			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);

			gallerylayout.startAnimation(fadeOut);
			gallerylayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Slides the header in from the top and the footer from the bottom and, from API 19, leaves
	 * room for the system navigation bar; the gallery adapters are rebuilt and the current page
	 * selected first.
	 */
	public final Runnable showNavigationTask = new Runnable() {

		@Override
		public void run() {
			createSpineGalleryAdapter2(ImageEBookReaderActivity.this, true);
			if (isShow2Pages(ImageEBookReaderActivity.this)) {
				gallery.setSelection((int) (Math.ceil((double) spineIndex / 2)));
			} else {
				gallery.setSelection(spineIndex);
			}
			mNavigationView.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);

			mNavigationView.startAnimation(mShowInfoPanelFromTop);
			mFooterView.startAnimation(mShowInfoPanelFromBottom);

			showNavigationBarPanel();
		}
	};

	/**
	 * Both panels become GONE in the end listeners of the hide animations; the system navigation
	 * bar is hidden only when the user preference allows it.
	 */
	public final Runnable hideNavigationTask = new Runnable() {

		@Override
		public void run() {
			mNavigationView.startAnimation(mHideInfoPanelToTop);
			mFooterView.startAnimation(mHideInfoPanelToBottom);

			hideNavigationBarPanel();
		}
	};

	/**
	 * Page-loading worker. pendingPage is only a wake-up flag: run() loops while it is non-null,
	 * clears it under the lock and decodes whatever loadedPage and loadedPage2 hold at that
	 * moment. If addToQueue is called during a decode, show becomes false, so that result is not
	 * posted and the loop decodes again; once a round ends with nothing queued the thread exits
	 * and updatePage starts a new one next time.
	 */
	public class UpdatePageTaskNew extends Thread {

		public volatile ImageBookPage pendingPage = null;
		public volatile boolean show = true;

		/**
		 * Set under the lock once run() has found no pending work. After that the thread takes
		 * no more requests.
		 */
		private boolean finished = false;

		public UpdatePageTaskNew(ImageBookPage aPage) {
			pendingPage = aPage;
		}

		/**
		 * Called from updatePage while the thread is alive; the argument matters only as non-null,
		 * and clearing show keeps the decode in progress from being posted.
		 */
		public synchronized void addToQueue(ImageBookPage aItem) {
			pendingPage = aItem;
			show = false;
		}

		private synchronized boolean hasWork() {
			if (pendingPage == null) {
				finished = true;
			}
			return !finished;
		}

		private synchronized boolean offer(ImageBookPage aItem) {
			if (finished) {
				return false;
			}
			addToQueue(aItem);
			return true;
		}

		@Override
		public void run() {
			while (hasWork() && (!isInterrupted())) {
				synchronized (this) {
					if (pendingPage != null) {
						pendingPage = null;
					} else {
						continue;
					}
					show = true;
				}
				// Both large bitmaps are recycled before decoding so the old and new full-size
				// pages are not held at the same time.
				synchronized (ImageEBookReaderActivity.this) {
					if (drawingImage != null) {
						drawingImage.recycle();
						drawingImage = null;
						System.gc();
					}
					if (drawingImage2 != null) {
						drawingImage2.recycle();
						drawingImage2 = null;
						System.gc();
					}
				}

				try {
					Log.i(TAG, "xxx Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is "
							+ Runtime.getRuntime().freeMemory());
					Log.i(TAG, "setting page = " + loadedPage);
					Bitmap decoded = iBook.getPageBitmap(loadedPage, 1);
					synchronized (ImageEBookReaderActivity.this) {
						drawingImage = decoded;
					}

					if (isShow2Pages(ImageEBookReaderActivity.this)) {
						Bitmap decoded2 = iBook.getPageBitmap(loadedPage2, 1);
						synchronized (ImageEBookReaderActivity.this) {
							drawingImage2 = decoded2;
						}
					}

				} catch (DecryptionException e) {
					// A decryption failure posts nothing; the loop then ends unless another page
					// was queued meanwhile.
					Log.w(TAG, e);
					show = false;
					continue;
				} catch (OutOfMemoryError e) {
					// On out of memory both large bitmaps are freed and tryLoadFullImage is
					// scheduled 20 seconds later; show is cleared so nothing is posted and the
					// small previews stay on screen.
					Log.e(TAG, TextHelper.startBuilder("Total memory is ").append(Runtime.getRuntime().totalMemory())
							.append(", free memory is ").append(Runtime.getRuntime().freeMemory()).toString());

					Log.e(TAG, TextHelper.startBuilder("Heap size ").append(Debug.getNativeHeapSize()).append(", allocated =")
							.append(Debug.getNativeHeapAllocatedSize()).toString());
					Log.w(TAG, e);

					synchronized (ImageEBookReaderActivity.this) {
						if (drawingImage != null) {
							drawingImage.recycle();
							drawingImage = null;
						}
						if (drawingImage2 != null) {
							drawingImage2.recycle();
							drawingImage2 = null;
						}
					}
					System.gc();
					show = false;
					Log.i(TAG, "sheduling delayed load");
					handler.postDelayed(startTryLoadFullImage, TRY_LOAD_LARGE_IMAGE_TIME);
				}
				Log.i(TAG, TextHelper.startBuilder("show = ").append(show).toString());
				// Results are posted only when no new request arrived during the decode and no
				// error occurred.
				if (show) {
					Log.i(TAG, "starting update PageHandler");
					handler.post(updatePageHandler);
				}
			}

			Log.i(TAG, "---------------------------------Finishing page load thread---------------------------");

		}
	}

	private int getSpineIndex() {
		return spineIndex;
	}

	private Bitmap getDrawingImage2() {
		return drawingImage2;
	}

	private Bitmap setDrawingImageSmall2(Bitmap o) {
		return drawingImageSmall2 = o;
	}

	private Bitmap getDrawingImage() {
		return drawingImage;
	}

	private Bitmap getDrawingImageSmall() {
		return drawingImageSmall;
	}

	/**
	 * The static helpers around here each forward to the matching instance method or field of the
	 * given activity; the anonymous Runnables and listeners call them.
	 */
	private static void createSpineGalleryAdapter2(ImageEBookReaderActivity activity, boolean isInitial) {
		activity.createSpineGalleryAdapter(isInitial);
	}

	private ContentSUBObserver getContentObserver() {
		return contentObserver;
	}

	private Bitmap setDrawingImageSmall(Bitmap o) {
		return drawingImageSmall = o;
	}

	private Bitmap getDrawingImageSmall2() {
		return drawingImageSmall2;
	}

	private static void updatePageWithRect(ImageEBookReaderActivity activity, int direction, RectF overrideViewRectangle) {
		activity.updatePage(direction, overrideViewRectangle);
	}

	private int getSpineIndex2() {
		return spineIndex2;
	}

	private RectF getViewRectangle() {
		return viewRectangle;
	}

	private static String getTag() {
		return TAG;
	}

	private ImageBookPage getLoadedPage() {
		return loadedPage;
	}

	private ImageBookPage getLoadedPage2() {
		return loadedPage2;
	}

	private ReaderImageView getImageView() {
		return this.imageView;
	}

	private static void updatePageByDirection(ImageEBookReaderActivity activity, int direction) {
		activity.updatePage(direction);
	}

	private static boolean isShow2Pages(ImageEBookReaderActivity activity) {
		return activity.show2Pages();
	}

	private static boolean isContentInToc(ImageEBookReaderActivity activity, String imageId,
			List navpoints) {
		return activity.isContentInBookToc(imageId, navpoints);
	}

	private static AbstractBook getBook(ImageEBookReaderActivity activity) {
		return activity.iBook;
	}

	/**
	 * Layer-type setters used by updatePageHandler; a null view is ignored.
	 */
	public static class ApiLevel11Wrapper {

		@SuppressLint("NewApi")
		public static void setHardware(View view) {

			if (view != null)
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		}

		@SuppressLint("NewApi")
		public static void setSoftware(View view) {

			if (view != null)
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * getHeapSize returns the memory class in megabytes, compared with MIN_HEAP_SIZE_FOR_LANDSCAPE
	 * in show2Pages; getMultiTouchFeature reports the system multitouch feature.
	 */
	public class ApiLevel5Wrapper {

		@SuppressLint("NewApi")
		public int getHeapSize(ActivityManager am) {

			return am.getMemoryClass();
		}

		@SuppressLint("NewApi")
		public boolean getMultiTouchFeature(PackageManager pm) {

			return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		}
	}

	/**
	 * Shows the bookmarked state when any bookmark matches either visible page, and in that case
	 * also closes an open grid preview.
	 */
	public void checkBookmarkMenuItem() {
		boolean isBookmarked = false;
		List<ImageBookBookmark> bookmarks = iBook.getBookmarksImageBook();
		for (ImageBookBookmark bookmark : bookmarks) {
			if ((bookmark.getPageIndex() == spineIndex) || (show2Pages() && (bookmark.getPageIndex() == spineIndex2))) {
				isBookmarked = true;
			}
		}

		if (isBookmarked) {
			bookmarkSwitcher.setDisplayedChild(1);
			if (isGridPreviewVisible()) {
				Log.e(TAG, "Imagebookmark hide preview ");
				toggleGridGallery();
			}
		} else {
			bookmarkSwitcher.setDisplayedChild(0);
		}

	}

	/**
	 * Bookmarks the left or single page; the -1 of the opening spread is stored as page 0. The
	 * timestamp is epoch milliseconds, which the chosen time zone does not change. The book is
	 * queued for cloud sync and the header switches to the bookmarked state.
	 */
	public void doAddBookmark() {
		int pageIndex = spineIndex;
		if (pageIndex < 0) {
			pageIndex = NONE_PAGE;
		}
		ImageBookBookmark bookmark = new ImageBookBookmark(pageIndex);
		bookmark.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
		iBook.addBookmark(bookmark);
		scheduleBookSync(iBook);
		bookmarkSwitcher.setDisplayedChild(1);
		Toast.makeText(this, this.getResources().getString(R.string.reading_bookmark_successful_added),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes one bookmark on either visible page; when several match, the last in list order
	 * goes. Nothing happens, not even a toast, when none matches.
	 */
	public void doRemoveBookmark() {
		int pageIndex = spineIndex;
		if (pageIndex < 0) {
			pageIndex = NONE_PAGE;
		}

		ImageBookBookmark bookmark = null;
		List<ImageBookBookmark> bookmarks = iBook.getBookmarksImageBook();
		for (ImageBookBookmark bookmarkActual : bookmarks) {
			if ((bookmarkActual.getPageIndex() == pageIndex)
					|| (show2Pages() && (bookmarkActual.getPageIndex() == spineIndex2))) {
				bookmark = bookmarkActual;
			}
		}

		if (bookmark != null) {
			iBook.removeBookmark(bookmark);
			bookmarkSwitcher.setDisplayedChild(0);
			scheduleBookSync(iBook);
			Toast.makeText(this, this.getResources().getString(R.string.reading_bookmark_successful_removed),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Storage file for reading-interval data, one per book type and id under the app's files
	 * directory.
	 */
	@Override
	public File getSerializableFile(AbstractBook.AbstractBookType type, String id) {
		return new File(this.getFilesDir().getPath() + "/SUB/" + type.name() + "/" + id + "/wooky.SUB");
	}

	/**
	 * Depth-first search of the table of contents and its nested entries for an entry whose image
	 * reference equals contentId; null input gives false.
	 */
	private boolean isContentInBookToc(String contentId, List<ImageBookNavPoint> navpoints) {
		if ((contentId == null) || (navpoints == null)) {
			return false;
		}

		for (ImageBookNavPoint navPoint : navpoints) {
			if (navPoint.getImageIdRef().equals(contentId)) {
				return true;
			}
			if ((navPoint.getSubElements() != null) && (!navPoint.getSubElements().isEmpty())) {
				if (isContentInBookToc(contentId, navPoint.getSubElements())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void closeSettingsMenu() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Creating imagebookreaderactivity");

		// The wake lock is taken here, before anything can fail, and released in onPause.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		wl.acquire();

		if (SDK_INT < 5) {
			multi = false;
		} else {
			ApiLevel5Wrapper wrapper = new ApiLevel5Wrapper();
			multi = wrapper.getMultiTouchFeature(getPackageManager());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// If inflation fails, the out-of-space dialog is shown and setup goes on.
		try {
			setContentView(R.layout.n_image_ebook_reader);
		} catch (InflateException ie) {
			// it seems OutOfMemoryError was thrown, so that ImageView load did
			// not finished propertly - display out of memory dialog
			Log.w(TAG, TextHelper.startBuilder("inflating failed, possible out of memory issue ")
					.append(ie.getStackTrace()).toString());
			showEnospcDialog();
		}

		gallerylayout = (View) findViewById(R.id.gallery_layout);
		toclayout = (View) findViewById(R.id.toc_list_view_layout);
		previewThumbnailLayout = (View) findViewById(R.id.previews_grid_layout);
		previewThumbnail = (GridView) findViewById(R.id.previews_grid);

		boolean wasEBookExtra = false;

		// A launching Intent without extras throws here, which is taken as "not an e-book".
		try {
			wasEBookExtra = getIntent().getExtras().getBoolean(BUNDLE_IS_EBOOK, false);
		} catch (NullPointerException npe) {
			wasEBookExtra = false;
		}

		// The book to open is the last image book in the settings, or the last e-book when no
		// image book id is stored. A book that cannot be loaded or has no pages shows a toast
		// chosen by BUNDLE_IS_EBOOK and finishes the activity.
		try {
			String imageBookId = getReader().getSettings().getLastImageBookId();
			Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_PRESS_ID, imageBookId);

			if (imageBookId == null) {
				String eBookId = getReader().getSettings().getLastEBookId();
				iBook = getReader().loadEBook(eBookId);
			} else {
				String bookId = getReader().getSettings().getLastImageBookId();
				iBook = getReader().loadImageBook(bookId);
			}

			if (iBook != null) {
				iBook.load();
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_PRESS_NAME, iBook.getTitle());

				List<ImageBookPage> pageList = iBook.getPages();
				if ((pageList == null) || pageList.isEmpty()) {
					if (wasEBookExtra) {
						Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
					}

					finish();
					return;
				}
				iBook.setLastAccessDate(new Date(System.currentTimeMillis()));
				List<ImageBookNavPoint> TOCImageBook = iBook.getTableOfContentImageBook();
				// Without a table of contents, the top-news button and its divider are hidden.
				if (TOCImageBook == null || TOCImageBook.size() == 0) {
					findViewById(R.id.View_navigation_reading_settings_topnewsdivider).setVisibility(View.GONE);
					findViewById(R.id.Button_navigation_reading_settings_topnews).setVisibility(View.GONE);
				}

			} else {
				if (wasEBookExtra) {
					Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
				}
				finish();
				return;
			}
		} catch (FileNotFoundException fnfe) {
			// These load failures show the error toast and finish the activity.
			if (wasEBookExtra) {
				Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
			}
			Log.e(TAG, "FileNotFoundException", fnfe);
			finish();
			return;
		} catch (IOException e) {
			if (wasEBookExtra) {
				Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
			}
			Log.e(TAG, "IOException", e);
			finish();
			return;
		} catch (EPubParseException e) {
			if (wasEBookExtra) {
				Toast.makeText(this, R.string.book_open_parse_exception, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
			}
			Log.e(TAG, "EPubParseException", e);
			finish();
			return;
		}

		// Reading intervals are kept per book type and id.
		contentObserver = new ContentSUBObserver(ImageEBookReaderActivity.this, iBook.getBookType(), iBook.getId());

		// Marks this book to be reopened on the next start; leaving with the back key clears the
		// flag in onKeyUp.
		SharedPreferencesManager.setShouldLoadLastOpenedBook(true, this);

		lazyImageLoader = new LazyImageBookThumbLoader(this, R.drawable.default_thumbnail_small, iBook);

		bookmarkSwitcher = (ViewFlipper) findViewById(R.id.ViewFlipper_navigation_reading_settings_bookmarkswitcher);

		imageView = (ReaderImageView) findViewById(R.id.book_reader_image_view);

		imageView.setImageBook(iBook);

		// Starts from the stored last position, or page 0 when there is none, then pairs it for
		// spread mode.
		if (iBook.getLastPosition() != null) {
			spineIndex = iBook.getLastPositionImageBook().getPageIndex();
		} else {
			spineIndex = 0;
		}

		if (show2Pages()) {
			if ((spineIndex % 2) == 0) {
				spineIndex2 = spineIndex;
				spineIndex = spineIndex - 1;
			} else {
				spineIndex2 = spineIndex + 1;
			}

			// The opening spread (-1, 0) has no left page.
			if (spineIndex == -1) {
				loadedPage = null;
			}
		}
		Log.i(TAG, TextHelper.startBuilder("SpineIndex =").append(spineIndex).toString());
		// Listens for the app's ANNOUNCE broadcasts: type 3 for this book refreshes the gallery
		// and grid adapters unless the content id belongs to the table of contents, and type 4
		// shows the out-of-space dialog. onDestroy unregisters it.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent i) {
				Bundle data = i.getExtras();
				if (data.getInt("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE") == 3) {
					if (iBook.getId().equals(data.getString("sk.dordaro.android.eBookReader.BookId"))) {
						if (!isContentInToc(ImageEBookReaderActivity.this,
								data.getString("sk.dordaro.android.eBookReader.ContentId"),
								iBook.getTableOfContentImageBook())) {
							BaseAdapter adapter = spineGalleryAdapter;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							adapter = spineGalleryLandscapeAdapter;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							adapter = previewThumbnailAdapter;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} else if (data.getInt("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE") == 4) {
					Log.w(TAG, "ANNOUCE_TYPE == THUMBNAIL_ENOSPC...");
					showOutOfSpaceDialogFor(ImageEBookReaderActivity.this);
				}
			}
		};

		registerReceiver(receiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));

		// Touch mode allows zooming in and snapping back to bounds.
		imageView.setTouchMode(ReaderImageView.TOUCH_MODE_ALLOW_ZOOMIN | ReaderImageView.TOUCH_MODE_SNAP_TO_BOUNDS);
		imageView.setReaderImageListener(new ReaderImageListener() {

			// A tap first tests the addons of the page that was hit (image 0 left, 1 right)
			// against the relative tap position; a hit opens page addons directly and asks first
			// for the others, both after 300 ms. Only a tap that hits no addon toggles the header
			// and footer.
			@Override
			public void onClick(PointF relativePosition, RelativePosition imagePosition, PointF absolutePosition,
					boolean fullPageMode) {
				Log.i(TAG,
						TextHelper.startBuilder("onClick: relative=").append(imagePosition.x).append("x")
								.append(imagePosition.y).append(", absolute=").append(absolutePosition.x).append("x")
								.append(absolutePosition.y).append(", fullPageMode:").append(fullPageMode)
								.toString());
				boolean toggleNavigation = true;

				Log.i(TAG,
						TextHelper.startBuilder("loadedPage.getAddons() = ")
								.append(loadedPage == null ? "" : loadedPage.getAddons()).toString());

				if ((imagePosition.getImageNumber() == 0) && (loadedPage != null) && (loadedPage.getAddons() != null)
						&& (loadedPage.getAddons().size() > 0)) {
					toggleNavigation = true;
					for (ImageBookAddon addon : loadedPage.getAddons()) {
						if (addon.getViewRectangle() != null) {

							if (addon.getViewRectangle().contains(imagePosition.x, imagePosition.y)) {
								toggleNavigation = false;
								Log.i(TAG, TextHelper.startBuilder("Addon = ").append(addon).toString());
								selectedAddon = addon;
								if (selectedAddon.getType() == ImageBookAddon.AddonType.PAGE) {
									handler.postDelayed(openAddonTask, 300);
								} else {
									handler.postDelayed(showAddonDialogTask, 300);
								}
							}
						}
					}
				}

				Log.i(TAG,
						TextHelper.startBuilder("loadedPage2.getAddons() = ")
								.append(loadedPage2 != null ? loadedPage2.getAddons() : "").toString());

				if ((imagePosition.getImageNumber() == 1) && (loadedPage2 != null) && (loadedPage2.getAddons() != null)
						&& (loadedPage2.getAddons().size() > 0)) {
					for (ImageBookAddon addon : loadedPage2.getAddons()) {
						if (addon.getViewRectangle() != null) {

							if (addon.getViewRectangle().contains(imagePosition.x, imagePosition.y)) {
								toggleNavigation = false;
								Log.i(TAG, TextHelper.startBuilder("Addon = ").append(addon).toString());
								selectedAddon = addon;
								if (selectedAddon.getType() == ImageBookAddon.AddonType.PAGE) {
									handler.postDelayed(openAddonTask, 300);
								} else {
									handler.postDelayed(showAddonDialogTask, 300);
								}
							}
						}
					}
				}
				if (toggleNavigation) {
					if (mNavigationView.getVisibility() == View.VISIBLE) {
						showHideNavigation(true);
					} else {
						showHideNavigation(false);
					}
				}
			}

			// A double tap removes a pending addon confirmation and a pending gallery show, then
			// zooms; a pending page-addon jump is not removed.
			@Override
			public void onDoubleClick(PointF relativePosition, RelativePosition imagePosition, PointF absolutePosition) {
				Log.i(TAG, TextHelper.startBuilder("onDoubleClick: relative=").append(relativePosition.x).append("x")
						.append(relativePosition.y).append(", absolute=").append(absolutePosition.x).append("x")
						.append(absolutePosition.y).toString());
				handler.removeCallbacks(showAddonDialogTask);
				handler.removeCallbacks(showGallery);
				handleDoubleClick(relativePosition.x, relativePosition.y);

			}

			// Swiping right turns back and swiping left turns forward; top and bottom swipes are
			// only logged.
			@Override
			public boolean onRightSwipe() {
				return rightSwipe();
			}

			@Override
			public boolean onLeftSwipe() {
				return leftSwipe();
			}

			@Override
			public boolean onTopSwipe() {
				Log.i(TAG, "top swipe");
				return false;
			}

			@Override
			public boolean onBottomSwipe() {
				Log.i(TAG, "bottom swipe");
				return false;
			}

			@Override
			public void onLongClick(PointF relativePosition, RelativePosition imagePosition, PointF absolutePosition) {
				Log.i(TAG, TextHelper.startBuilder("onLongClick: relative=").append(relativePosition.x).append("x")
						.append(relativePosition.y).append(", absolute=").append(absolutePosition.x).append("x")
						.append(absolutePosition.y).toString());

			}
		});

		gallery = (Gallery) findViewById(R.id.spine_gallery);

		// Gallery items are page names; the chosen page is paired in spread mode, shown, and the
		// panels are hidden.
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				int index = iBook.getSpineIndexforPageName((String) parent.getItemAtPosition(position));
				Log.i(TAG, TextHelper.startBuilder("getting item ").append(((String) parent.getItemAtPosition(position)))
						.append(", ").append(index).toString());
				int direction = (spineIndex > index) ? PREVIOUS_PAGE : NEXT_PAGE;
				spineIndex = index;

				if (isShow2Pages(ImageEBookReaderActivity.this)) {
					if ((spineIndex % 2) == 0) {
						spineIndex2 = spineIndex;
						spineIndex = spineIndex - 1;
					} else {
						spineIndex2 = spineIndex + 1;
					}
				}
				updatePageByDirection(ImageEBookReaderActivity.this, direction);
				showHideNavigation(true);
			}
		});

		// For a signed-in user (id other than -1) and only on a fresh start, the server's last
		// reading position is fetched in the background.
		Reader reader = Reader.getInstance();
		if ((reader.getUserId() != -1) && (savedInstanceState == null)) {
			GetUserShareService.ContentType contentType = GetUserShareService.ContentType.EPRESS;
			if (iBook instanceof EBook) {
				contentType = GetUserShareService.ContentType.EBOOK;
			}
			GetUserSharesTask task = new GetUserSharesTask(reader.getUserId(), reader.getDeviceId(),
					Integer.valueOf(iBook.getId()), contentType);
			task.execute();
		}

		super.initializeViews(true);

		super.initializeBackButtons();
		initiallizeFootSettingsViews();
		initializeNavigationSettings();
		initializeInfoPanelAnimations();
		initializeNavigationButtons();

		TextView headingTextView = ((TextView) findViewById(R.id.TextView_navigation_reading_heading));
		headingTextView.setText(iBook.getName());

		// Restoring after recreation: mActualSettingsView starts as MAIN, so
		// showFootSettingView(MAIN, false) returns at once; otherwise footer and header are hidden
		// without animation.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(BUNDLE_FOORMANIN_VISIBLE, false)) {
				showFootSettingView(FootSettingsView.MAIN, false);
			} else {
				showHideFoot(true, false);
				hideNavigation(false);
			}
			if (savedInstanceState.getBoolean(BUNDLE_FOORBRIGHTNESS_VISIBLE, false)) {
				tmp_brightness = savedInstanceState.getFloat(BUNDLE_TM_BRIGHTNESS, 0);
				mFootBrightnessView.setVisibility(View.VISIBLE);
				gallerylayout.setVisibility(View.GONE);
				showFootSettingView(FootSettingsView.BRIGHTNESS, false);
				setBrihtness(tmp_brightness);
				setBrightnessProgress(tmp_brightness);
			}
			if (savedInstanceState.getBoolean(BUNDLE_GRID_PREVIEW_VISIBLE, false)) {
				toggleGridGallery();
			}
		}
		// The launching Intent's item type only chooses the header icon.
		Bundle bundle = getIntent().getExtras();
		if ((bundle != null) && bundle.containsKey("intent_item_type")) {
			int type = bundle.getInt("intent_item_type");
			handleNavigationItem(type);
		}

		// A top-news dialog restored by the fragment manager gets this activity back as its
		// listener.
		TopNewsDialog dialog = (TopNewsDialog) getSupportFragmentManager()
				.findFragmentByTag("topnews_dialog");
		if (dialog != null) {
			dialog.setOnDialogListener(this);
		}

		handler.post(showNavigationTask);
	}

	/**
	 * Type 2 shows the magazine icon, 3 the document icon, and 1 or any other value the e-book
	 * icon.
	 */
	private void handleNavigationItem(int type) {

		ImageView imageView = (ImageView) findViewById(R.id.ImageView_navigation_icon);
		switch (type) {
		case 1:
			imageView.setImageResource(R.drawable.n_ebooks_nav_icon);
			break;
		case 2:
			imageView.setImageResource(R.drawable.n_emagazines_nav_icon);
			break;
		case 3:
			imageView.setImageResource(R.drawable.n_edocuments_nav_icon);
			break;
		default:
			imageView.setImageResource(R.drawable.n_ebooks_nav_icon);
		}
	}

	/**
	 * In full-page mode a double tap zooms into a rectangle zoomFactor times smaller than the
	 * current view bounds, centred on the tapped relative point: with 1×1 bounds and a tap at
	 * (0.5, 0.5) that is (0.25, 0.25)–(0.75, 0.75). When already zoomed, it animates back to the
	 * full bounds.
	 */
	private void handleDoubleClick(float x, float y) {
		if (imageView.isFullPageMode()) {
			RectF actualViewBounds = imageView.getActualViewBounds();
			float zoomedWidth = actualViewBounds.width() / zoomFactor;
			float zoomedHeight = actualViewBounds.height() / zoomFactor;
			float halfHeight = zoomedHeight / 2;
			float top = y - halfHeight;
			float halfWidth = zoomedWidth / 2;
			float left = x - halfWidth;
			float right = x + halfWidth;
			float bottom = y + halfHeight;
			RectF bounds = imageView.getBounds();
			// keep the zoomed rectangle inside the page bounds
			if ((left < bounds.left) || (top < bounds.right)) {
				if (left < bounds.left) {
					right = bounds.left + zoomedWidth;
					left = bounds.left;
				} else if (right > bounds.right) {
					left = bounds.right - zoomedWidth;
					right = bounds.right;
				}
			}
			if ((right > bounds.top) || (bottom < bounds.bottom)) {
				if (top < bounds.top) {
					bottom = bounds.top + zoomedHeight;
					top = bounds.top;
				} else if (bottom > bounds.bottom) {
					top = bounds.bottom - zoomedHeight;
					bottom = bounds.bottom;
				}
			}
			imageView.animateToBounds(new RectF(left, top, right, bottom));
		} else {
			imageView.animateToBounds();
		}
	}

	/**
	 * Jumps to a table-of-contents entry chosen in the top-news dialog, reading an optional view
	 * rectangle after '#' the same way openAddonTask does. A bad number clears the override; a
	 * wrong count of numbers leaves it null, which updatePage treats as no override. The settings
	 * menu is closed afterwards.
	 */
	@Override
	public void onTopNewsItemSelected(String url) {
		Log.i(TAG, TextHelper.startBuilder("onTopNewsItemClick = ").append(url).toString());
		boolean useOverrideViewRectangle = false;
		RectF overrideViewRectangle = null;
		if (url.contains("#")) {
			useOverrideViewRectangle = true;
			String rectText = url.substring(url.indexOf('#') + 3, url.length() - 1);
			url = url.substring(0, url.indexOf('#'));
			String[] xywh = rectText.split(",");
			if (xywh.length == 4) {
				try {
					overrideViewRectangle = new RectF(Float.parseFloat(xywh[0]), Float.parseFloat(xywh[1]),
							Float.parseFloat(xywh[0]) + Float.parseFloat(xywh[2]),
							Float.parseFloat(xywh[1]) + Float.parseFloat(xywh[3]));
				} catch (NumberFormatException e) {
					useOverrideViewRectangle = false;
					overrideViewRectangle = null;
					Log.w(TAG, e);
				}
			}
		}
		int oldSpine = spineIndex;

		spineIndex = iBook.getSpineIndexforPageName(url);
		if (show2Pages()) {
			if ((spineIndex % 2) == 0) {
				spineIndex2 = spineIndex;
				spineIndex = spineIndex - 1;
				if (overrideViewRectangle != null) {
					overrideViewRectangle = new RectF((overrideViewRectangle.left / 2) + 0.5f,
							overrideViewRectangle.top, (overrideViewRectangle.right / 2) + 0.5f,
							overrideViewRectangle.bottom);
				}
			} else {
				spineIndex2 = spineIndex + 1;
				if (spineIndex != iBook.getSpine().size() - 1) {
					if (overrideViewRectangle != null) {
						overrideViewRectangle = new RectF((overrideViewRectangle.left / 2), overrideViewRectangle.top,
								(overrideViewRectangle.right / 2), overrideViewRectangle.bottom);
					}
				}
			}
		}
		int direction = (oldSpine <= spineIndex) ? NEXT_PAGE : PREVIOUS_PAGE;
		if (!useOverrideViewRectangle) {
			updatePageByDirection(ImageEBookReaderActivity.this, direction);
		} else {
			updatePageWithRect(ImageEBookReaderActivity.this, direction, overrideViewRectangle);
		}
		hideMenu(MenuViewSelector.SETTINGS, true);
	}

	/**
	 * Wires the header's settings buttons: brightness opens its footer with the confirm area, the
	 * bookmark buttons add or remove, settings opens SettingsActivity, top news opens its dialog,
	 * and the grid button toggles the previews.
	 */
	private void initializeNavigationSettings() {
		((Button) findViewById(R.id.Button_navigation_reading_settings_brightness))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageEBookReaderActivity.super.showConfirmArea(true);
						showFootSettingView(FootSettingsView.BRIGHTNESS, true);
						ImageEBookReaderActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
					}
		});

		// Progress runs 0..100 and maps to window brightness 0..1; it starts from the global
		// brightness, from the saved reader brightness, or at 50 when the saved value is negative.
		brightnessSeekBar = (SeekBar) findViewById(R.id.SeekBar_reading_foot_brightness);
		brightnessSeekBar.setMax(100);

		// then set actual brightness progress in relation by actual brightness
		// setting value
		if (getReader().getSettings().useGlobalBrightness()) {
			brightnessSeekBar.setEnabled(true);
			brightnessSeekBar
					.setProgress((int) (ReaderSettings.getGlobalBrightness(this.getContentResolver())
							* brightnessSeekBar.getMax()));
		} else {
			if (getReader().getSettings().getScreenBrighness() < 0) {
				brightnessSeekBar.setEnabled(true);
				brightnessSeekBar.setProgress(50);
			} else {
				brightnessSeekBar.setEnabled(true);
				brightnessSeekBar.setProgress((int) (getReader().getSettings().getScreenBrighness()
						* brightnessSeekBar.getMax()));
			}
		}
		brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

				// Progress 0 is ignored and leaves the brightness as it was; any other value turns
				// off global brightness and previews the value at once, e.g. 40 sets 0.4. It is
				// saved only on confirm.
				if (progress != 0) {
					Log.d(TAG, TextHelper.startBuilder("Set progress ").append(progress).toString());
					mFootBrightnessCheckBox.setChecked(false);
					getReader().getSettings().setUseGlobalBrightness(false);
					tmp_brightness = (float) progress / seek.getMax();
					setBrihtness(tmp_brightness);
				}
			}
		});

		((Button) findViewById(R.id.Button_navigation_reading_settings_toBookmarks))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageEBookReaderActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
						doAddBookmark();
					}
				});

		((Button) findViewById(R.id.Button_navigation_reading_settings_deleteBookmarks))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageEBookReaderActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
						doRemoveBookmark();
					}
				});

		((Button) findViewById(R.id.Button_navigation_reading_settings_settings))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ImageEBookReaderActivity.this, SettingsActivity.class);
						ImageEBookReaderActivity.this.startActivity(intent);
						ImageEBookReaderActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
					}
				});

		((Button) findViewById(R.id.Button_navigation_reading_settings_topnews))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showTopNewsDialog();
					}
				});

		mNavGridButton = (Button) findViewById(R.id.Button_navigation_reading_grid);
		mNavGridButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleGridGallery();

			}
		});
	}

	/**
	 * The content button opens EBookContentActivity with request code 90; cancel and confirm close
	 * the confirm area, revert or apply the current footer setting, and return to the main footer.
	 */
	private void initializeNavigationButtons() {
		findViewById(R.id.Button_navigation_reading_content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageEBookReaderActivity.this, EBookContentActivity.class);
				intent.putExtra("BOOK_ID", iBook.getId());
				startActivityForResult(intent, 90);
			}
		});

		findViewById(R.id.Button_navigation_reading_actionCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageEBookReaderActivity.super.hideConfirmArea(true);
				cancelFootSetting();
				hideFootSettingView();
			}
		});

		findViewById(R.id.Button_navigation_reading_actionConfirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageEBookReaderActivity.super.hideConfirmArea(true);
				confirmFootSetting();
				hideFootSettingView();
			}
		});
	}

	/**
	 * Builds a fresh grid adapter. A clicked page inside the spine is paired, shown with a
	 * direction taken from the old index, and the grid and header are closed. The first selection
	 * is spineIndex / 2 in integer division.
	 */
	private void createPreviewThumbnailAdapter() {
		previewThumbnailAdapter = new ImageBookPreviewsAdapter(this, iBook, lazyImageLoader);
		previewThumbnailAdapter.setOnItemClickListener(new ImageBookPreviewsAdapter.OnItemClickListener() {

			@Override
			public void pageClicked(String pageId) {
				if (pageId != null) {
					int index = spineIndex;
					spineIndex = iBook.getSpineIndexforPageName(pageId);
					if ((spineIndex >= 0) && (spineIndex < iBook.getSpine().size())) {

						if (isShow2Pages(ImageEBookReaderActivity.this)) {
							if ((spineIndex % 2) == 0) {
								spineIndex2 = spineIndex;
								spineIndex = spineIndex - 1;
							} else {
								spineIndex2 = spineIndex + 1;
							}
						}

						if (index < spineIndex) {
							updatePageByDirection(ImageEBookReaderActivity.this, NEXT_PAGE);
						} else {
							updatePageByDirection(ImageEBookReaderActivity.this, PREVIOUS_PAGE);
						}

						handler.post(hidePreviews);
						mNavGridButton.setBackgroundResource(R.drawable.n_nav_reading_button_gride_view);
						handler.post(hideNavigationTask);
						toggleGridGallery();
					}
				}

			}
		});

		previewThumbnail.setAdapter(previewThumbnailAdapter);
		previewThumbnail.setSelection(spineIndex / 2);
	}

	/**
	 * isInitial creates new adapters; false reuses the existing ones and only swaps which one the
	 * Gallery shows for the current mode.
	 */
	private void createSpineGalleryAdapter(boolean isInitial) {
		if (isInitial) {
			spineGalleryAdapter = new ImageBookSpineGalleryAdapter(this, iBook, lazyImageLoader);
			spineGalleryLandscapeAdapter = new ImageBookSpineGalleryLandscapeAdapter(this, iBook, lazyImageLoader);
		}
		if (show2Pages()) {
			gallery.setAdapter(spineGalleryLandscapeAdapter);
			gallery.setSelection((int) (Math.ceil((double) spineIndex / 2)));
		} else {
			gallery.setAdapter(spineGalleryAdapter);
			gallery.setSelection(spineIndex);
		}
	}

	/**
	 * Only the fields are cleared; the Gallery keeps whichever adapter it was last given.
	 */
	private void deleteSpineGalleryAdapter() {
		spineGalleryAdapter = null;
		spineGalleryLandscapeAdapter = null;
	}

	private void deletePreviewThumbnailAdapter() {
		previewThumbnailAdapter = null;
	}

	/**
	 * Show animations last 1 s; the end listeners of the hide animations set the panels GONE,
	 * which is how hideNavigationTask finally removes them.
	 */
	private void initializeInfoPanelAnimations() {

		mFooterView = (View) findViewById(R.id.RelativeLayout_reading_navigation_bottom);
		mNavigationView = (View) findViewById(R.id.RelativeLayout_navigation_reading_top);
		mFooterView.setOnTouchListener(mInterceptTouchListener);
		mNavigationView.setOnTouchListener(mInterceptTouchListener);

		mShowInfoPanelFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);
		mShowInfoPanelFromBottom.setDuration(1000);

		mShowInfoPanelFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
		mShowInfoPanelFromTop.setDuration(1000);

		mHideInfoPanelToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_bottom);
		mHideInfoPanelToTop = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_top);

		mHideInfoPanelToBottom.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFooterView.setVisibility(View.GONE);
			}
		});

		mHideInfoPanelToTop.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mNavigationView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The checkbox mirrors the global-brightness setting: checking it loads the system brightness
	 * into the seek bar, unchecking it loads the saved reader brightness or 50. The gallery layout
	 * doubles as the main footer view, and the gallery is shown at start-up.
	 */
	private void initiallizeFootSettingsViews() {

		// initialize views from foot brightness setting
		mFootBrightnessView = findViewById(R.id.LinearLayout_reading_foot_brightness);
		mFootBrightnessCheckBox = (CheckBox) findViewById(R.id.Checkbox_reading_foot_brightness);

		// set the checkbox according state of actual brightness setting value
		if (!getReader().getSettings().useGlobalBrightness()) {
			mFootBrightnessCheckBox.setChecked(false);
		} else {
			mFootBrightnessCheckBox.setChecked(true);
		}
		mFootBrightnessCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getReader().getSettings().setUseGlobalBrightness(isChecked);

				if (isChecked) {
					brightnessSeekBar.setEnabled(true);
					brightnessSeekBar
							.setProgress((int) (ReaderSettings
									.getGlobalBrightness(ImageEBookReaderActivity.this.getContentResolver())
									* brightnessSeekBar.getMax()));

					mFootBrightnessCheckBox.setChecked(true);
					getReader().getSettings().setUseGlobalBrightness(true);

				} else {
					if (getReader().getSettings().getScreenBrighness() < 0) {
						brightnessSeekBar.setEnabled(true);
						brightnessSeekBar.setProgress(50);
					} else {
						brightnessSeekBar.setEnabled(true);
						brightnessSeekBar.setProgress((int) (getReader().getSettings().getScreenBrighness()
								* brightnessSeekBar.getMax()));
					}
				}
			}
		});

		mFootMainView = gallerylayout;

		handler.post(showGallery);
	}

	/**
	 * Turns forward one page, or one spread in spread mode. The last spread depends on parity:
	 * with 9 entries spreads stop at (7, 8); with 10 at (9, 10), where 10 lies outside the spine
	 * and the right side stays empty. Always returns false.
	 */
	private boolean leftSwipe() {
		Log.i(TAG, "left swipe");

		if (show2Pages()) {
			int max = iBook.getSpine().size() - 3;
			if ((iBook.getSpine().size() % 2) == 0) {
				max = iBook.getSpine().size() - 2;
			}
			if (spineIndex < max) {
				spineIndex = spineIndex + 2;
				spineIndex2 = spineIndex + 1;
				updatePage(NEXT_PAGE);
			}
		} else {
			if (spineIndex < iBook.getSpine().size() - 1) {
				spineIndex = spineIndex + 1;
				updatePage(NEXT_PAGE);
			}
		}
		return false;
	}

	/**
	 * Turns back one page, or one spread, from (1, 2) down to the opening spread (-1, 0); at the
	 * first page nothing happens. Always returns false.
	 */
	private boolean rightSwipe() {
		Log.i(TAG, "right swipe");
		if (show2Pages()) {
			if (spineIndex > NONE_PAGE) {
				spineIndex = spineIndex - 2;
				spineIndex2 = spineIndex + 1;
				updatePage(PREVIOUS_PAGE);
			}
		} else {
			if (spineIndex > NONE_PAGE) {
				spineIndex = spineIndex - 1;
				updatePage(PREVIOUS_PAGE);
			}
		}
		return false;
	}

	/**
	 * Spread mode needs landscape and a memory class of at least 48 MB, with 16 assumed before API
	 * 5: a 64 MB device in landscape shows two pages, a 32 MB device shows one.
	 */
	private boolean show2Pages() {
		boolean enoughHeap = true;
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		int heapSize = 16;
		if (SDK_INT >= 5) {
			heapSize = new ApiLevel5Wrapper().getHeapSize(am);
		}
		if (heapSize < MIN_HEAP_SIZE_FOR_LANDSCAPE) {
			enoughHeap = false;
		}
		int orientation = getResources().getConfiguration().orientation;
		return (enoughHeap == false ? false : (orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false));
	}

	/**
	 * Saves which footer panels and the grid were open, plus the brightness being tried.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putFloat(BUNDLE_TM_BRIGHTNESS, tmp_brightness);
		outState.putBoolean(BUNDLE_FOORBRIGHTNESS_VISIBLE, isBrightnesVisible());
		outState.putBoolean(BUNDLE_FOORMANIN_VISIBLE, isMainFootVisible());
		outState.putBoolean(BUNDLE_GRID_PREVIEW_VISIBLE, isGridPreviewVisible());
		super.onSaveInstanceState(outState);
	}

	/**
	 * On rotation a visible gallery is rebuilt for the new mode; landscape pairs the index when
	 * spreads are allowed, portrait clamps it into the spine (so -1 becomes 0) and drops the right
	 * page; the page is then redrawn with NONE_PAGE.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ((gallerylayout != null) && (gallerylayout.getVisibility() == View.VISIBLE)) {
			handler.post(hideGallery);
			createSpineGalleryAdapter(false);
			handler.post(showGallery);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (show2Pages()) {
				if ((spineIndex % 2) == 0) {
					spineIndex2 = spineIndex;
					spineIndex = spineIndex - 1;
				} else {
					spineIndex2 = spineIndex + 1;
				}
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (spineIndex < NONE_PAGE) {
				spineIndex = 0;
			}
			if (spineIndex > iBook.getSpine().size() - 1) {
				spineIndex = iBook.getSpine().size() - 1;
			}
			loadedPage2 = null;
		}
		updatePage(NONE_PAGE);
	}

	/**
	 * Saves the reading intervals, stops thumbnail loading, unregisters the receiver and stores
	 * the last position, clamped so -1 is stored as 0. The crash-report keys are reset to "none".
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if ((wl != null) && wl.isHeld()) {
			wl.release();
		}

		if (contentObserver != null) {
			contentObserver.stopReadingInterval();
			contentObserver.saveSerializableIntervals();
		}

		if (lazyImageLoader != null) {
			lazyImageLoader.stop();
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (iBook != null) {
			if (spineIndex < 0) {
				spineIndex = 0;
			}
			iBook.setLastPosition(spineIndex);
			try {
				getReader().saveLibrary();
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		Log.i(TAG, "imagebook reader on destroy");
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_PRESS_ID, "none");
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_CURRENTLY_READ_PRESS_NAME, "none");

	}

	/**
	 * Horizontal D-pad keys return false here and are handled on key up. With volume paging on,
	 * volume down turns back and volume up turns forward, and both are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		} else if (SharedPreferencesManager.volumePaging(this)
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			Log.i(TAG, "volume KeyEvent.KEYCODE_VOLUME_DOWN");
			rightSwipe();
			return true;
		} else if (SharedPreferencesManager.volumePaging(this) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			Log.i(TAG, "volume KeyEvent.KEYCODE_VOLUME_UP");
			leftSwipe();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Menu toggles the settings menu. Back closes the confirm area or the grid first;
	 * otherwise it finishes the activity. D-pad left and right turn pages like swipes, returning
	 * false after a turn and true at an edge.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			super.toggleMenu(MenuViewSelector.SETTINGS);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (super.isConfirmAreaVisible()) {
				super.hideConfirmArea(true);
				hideFootSettingView();
				return true;
			} else if (previewThumbnailLayout.getVisibility() == View.VISIBLE) {
				toggleGridGallery();
				return true;
			} else {
				// Clearing the flag means the next start does not reopen this book.
				SharedPreferencesManager.setShouldLoadLastOpenedBook(false, this);
				finish();
			}
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			Log.i(TAG, "left button");
			if (show2Pages()) {
				if (spineIndex > NONE_PAGE) {
					spineIndex = spineIndex - 2;
					spineIndex2 = spineIndex + 1;
					updatePage(PREVIOUS_PAGE);
					return false;
				}
			} else {
				if (spineIndex > NONE_PAGE) {
					spineIndex = spineIndex - 1;
					updatePage(PREVIOUS_PAGE);
					return false;
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			Log.i(TAG, "right button");
			if (show2Pages()) {
				int max = iBook.getSpine().size() - 3;
				if ((iBook.getSpine().size() % 2) == 0) {
					max = iBook.getSpine().size() - 2;
				}
				if (spineIndex < max) {
					spineIndex = spineIndex + 2;
					spineIndex2 = spineIndex + 1;
					updatePage(NEXT_PAGE);
					return false;
				}
			} else {
				if (spineIndex < iBook.getSpine().size() - 1) {
					spineIndex = spineIndex + 1;
					updatePage(NEXT_PAGE);
					return false;
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void updatePage(int direction) {
		updatePage(direction, null);
	}

	/**
	 * Applies the language from settings to the default locale and the base context's
	 * configuration, then inflates the menu variant chosen by whether the book has a table of
	 * contents.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getReader().getSettings().getLanguage() != null) {
			Configuration config = getBaseContext().getResources().getConfiguration();

			Locale locale = new Locale(getReader().getSettings().getLanguage());
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		MenuInflater inflater = getMenuInflater();
		if ((iBook.getTableOfContentImageBook() != null) && (!iBook.getTableOfContentImageBook().isEmpty())) {
			inflater.inflate(R.menu.image_book_reader, menu);
		} else {
			inflater.inflate(R.menu.image_book_reader_without_toc, menu);
		}
		return true;
	}

	/**
	 * Menu items show the gallery strip, swap the strip for the grid previews, show the
	 * table-of-contents list, or close the reader; every item reports itself handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_navigation:
			showSpineGallery();
			break;
		case R.id.menu_item_previews:
			handler.post(hideGallery);
			handler.post(showPreviews);
			break;
		case R.id.menu_item_top_articles:
			tocAdapter = new ImageBookTOCAdapter(this, iBook);
			toc.setAdapter(tocAdapter);
			toclayout.setVisibility(View.VISIBLE);
			break;
		case R.id.menu_item_back:
			finish();
			break;
		}
		return true;
	}

	private void showSpineGallery() {
		handler.post(showGallery);
	}

	/**
	 * Pauses the reading interval, cancels a scheduled full-size retry, interrupts the loader,
	 * saves the last position and queues a cloud sync, releases the wake lock and recycles every
	 * page bitmap. The pages are cleared so onResume resolves them again through updatePage.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (contentObserver != null) {
			contentObserver.pauseReadingInterval();
		}

		handler.removeCallbacks(startTryLoadFullImage);

		if ((task != null) && (!task.isInterrupted())) {
			task.interrupt();
		}

		if ((dialog != null) && (dialog.isShowing())) {
			dialog.dismiss();
		}

		// The book is loaded before saving, the index is clamped so -1 is stored as 0, and any
		// failure in this block is only logged.
		if (iBook != null) {
			try {
				iBook.load();
				if (spineIndex < 0) {
					spineIndex = 0;
				}
				iBook.setLastPosition(spineIndex);
				iBook.setLastPositionImageBook(spineIndex);
				scheduleBookSync(iBook);
				iBook.saveBookState();
				getReader().saveLibrary();
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		if (wl.isHeld()) {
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
		if (drawingImageSmall2 != null) {
			drawingImageSmall2.recycle();
			drawingImageSmall2 = null;
		}
		System.gc();

		loadedPage = null;
		loadedPage2 = null;
	}

	/**
	 * Re-acquires the wake lock, reloads the stored position and pairs it, remembers the window's
	 * current brightness in screenBrightness, applies the global or saved brightness, and redraws
	 * with NONE_PAGE.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (contentObserver != null) {
			contentObserver.continueReadingInterval();
		}
		Log.i(TAG, "resuming imagebookreaderactivity");
		if (!wl.isHeld()) {
			wl.acquire();
		}
		spineIndex = iBook.getLastPositionImageBook().getPageIndex();
		// The gallery index is taken from the stored position minus one before pairing: a stored 4
		// in spread mode selects ceil(3 / 2) = 2.
		int galleryIndex = spineIndex - 1;

		if (isShow2Pages(ImageEBookReaderActivity.this)) {
			if ((spineIndex % 2) == 0) {
				spineIndex2 = spineIndex;
				spineIndex = spineIndex - 1;
			} else {
				spineIndex2 = spineIndex + 1;
			}
			gallery.setSelection((int) (Math.ceil((double) galleryIndex / 2)));
		} else {
			gallery.setSelection(galleryIndex);
		}
		// get initial screen light brightness
		LayoutParams brightnessparams_begin = getWindow().getAttributes();
		screenBrightness = brightnessparams_begin.screenBrightness;
		// then set actual brightness from setting values (if applied)
		if (getReader().getSettings().useGlobalBrightness()) {
			brightnessparams_begin.screenBrightness = ReaderSettings.getGlobalBrightness(this
					.getContentResolver());
		} else {
			brightnessparams_begin.screenBrightness = getReader().getSettings().getScreenBrighness();
		}
		getWindow().setAttributes(brightnessparams_begin);
		updatePage(NONE_PAGE);
	}

	/**
	 * Only when the user chose to hide the navigation bar: each focus change on API 19+ reapplies
	 * the layout flags that let content extend under it.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(!SharedPreferencesManager.navigationBarHide(this)) {
			return;
		}
		Log.d(TAG, "onWindowFocusChanged hasFocus " + hasFocus);
		if (Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
	
	private boolean isMainFootVisible() {
		return ((mFootMainView != null) && (mFootMainView.getVisibility() == View.VISIBLE));
	}

	private boolean isBrightnesVisible() {
		return ((mFootBrightnessView != null) && (mFootBrightnessView.getVisibility() == View.VISIBLE));
	}

	private boolean isNavigationVisible() {
		return findViewById(R.id.RelativeLayout_navigation_reading_top).getVisibility() == View.VISIBLE;
	}

	private boolean isGridPreviewVisible() {
		return previewThumbnailLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Switches between page and grid: opening the grid hides the brightness button, the footer and
	 * the bookmark flipper, and closing restores them; the grid button's icon follows the state.
	 */
	private void toggleGridGallery() {
		if (previewThumbnailLayout.getVisibility() == View.GONE) {
			findViewById(R.id.Button_navigation_reading_settings_brightness).setVisibility(View.GONE);
			showHideFoot(true, true);
			handler.post(showPreviews);
			mNavGridButton.setBackgroundResource(R.drawable.n_nav_reading_button_browse_view);
			bookmarkSwitcher.setVisibility(View.GONE);
		} else {
			findViewById(R.id.Button_navigation_reading_settings_brightness).setVisibility(View.VISIBLE);
			handler.post(hidePreviews);
			mNavGridButton.setBackgroundResource(R.drawable.n_nav_reading_button_gride_view);
			showHideFoot(false, true);
			bookmarkSwitcher.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the current footer panel for the requested one. Without animation the old panel is
	 * hidden at once; with it the old panel is hidden when its slide ends. Asking for the panel
	 * already shown does nothing.
	 */
	private void showFootSettingView(FootSettingsView view, boolean animate) {

		if (mActualSettingsView == view) {
			return;
		}

		View actualSettingView = null;
		switch (mActualSettingsView) {
		case MAIN:
			actualSettingView = mFootMainView;
			break;
		case BRIGHTNESS:
			actualSettingView = mFootBrightnessView;
			break;
		}

		Animation showAnimation = null;
		Animation hideAnimation = null;
		if (animate) {
			showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);
			hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_top);
			final View hiddenView = actualSettingView;
			hideAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hiddenView.setVisibility(View.GONE);
				}
			});
		}

		View settingView = null;
		switch (view) {
		case MAIN:
			settingView = mFootMainView;
			mActualSettingsView = FootSettingsView.MAIN;
			break;
		case BRIGHTNESS:
			settingView = mFootBrightnessView;
			mActualSettingsView = FootSettingsView.BRIGHTNESS;
			break;
		}

		settingView.setVisibility(View.VISIBLE);
		if (animate) {
			settingView.startAnimation(showAnimation);
			actualSettingView.startAnimation(hideAnimation);
		} else {
			actualSettingView.setVisibility(View.GONE);
		}

		mActualSettingsView = view;
	}

	/**
	 * Slides the brightness panel out and the main footer in; does nothing when the main footer is
	 * already current.
	 */
	private void hideFootSettingView() {
		if (mActualSettingsView == FootSettingsView.MAIN) {
			return;
		}

		View settingView = null;
		switch (mActualSettingsView) {
		case BRIGHTNESS:
			settingView = mFootBrightnessView;
			break;
		}

		if (settingView == null) {
			return;
		}

		Animation showMainAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
		Animation hideSettingAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_bottom);
		final View view = settingView;
		hideSettingAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);

			}
		});

		mFootMainView.setVisibility(View.VISIBLE);
		mFootMainView.startAnimation(showMainAnimation);
		view.startAnimation(hideSettingAnimation);

		mActualSettingsView = FootSettingsView.MAIN;

	}

	/**
	 * Hiding slides the footer down or hides it at once; showing also posts showGallery and sets
	 * the footer visible immediately. A call matching the current state does nothing.
	 */
	private void showHideFoot(boolean hide, boolean animate) {

		if (hide) {
			if (mFooterView.getVisibility() != View.GONE) {
				if (animate) {
					mFooterView.startAnimation(mHideInfoPanelToBottom);
				} else {
					mFooterView.setVisibility(View.GONE);
				}
			}
		} else {
			if (mFooterView.getVisibility() != View.VISIBLE) {
				if (animate) {
					mFooterView.startAnimation(mShowInfoPanelFromBottom);
				} else {
					mFooterView.setVisibility(View.VISIBLE);
				}

				handler.post(showGallery);
				mFooterView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The work is posted to the handler, so it runs after the current event; showing the gallery
	 * is delayed 200 ms and skipped while the brightness panel is open.
	 */
	private void showHideNavigation(boolean hide) {
		if (hide) {
			if (mNavigationView.getVisibility() != View.GONE) {
				handler.post(hideNavigationTask);
				handler.post(hideGallery);
			}
		} else {
			if (mNavigationView.getVisibility() != View.VISIBLE) {
				handler.post(showNavigationTask);
				if (!isBrightnesVisible()) {
					handler.postDelayed(showGallery, 200);
				}
			}
		}
	}

	private void hideNavigation(boolean animate) {
		if (animate) {
			mNavigationView.startAnimation(mHideInfoPanelToTop);
		} else {
			mNavigationView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancel puts the window back to the saved reader brightness and does nothing for the main
	 * footer.
	 */
	private void cancelFootSetting() {
		switch (mActualSettingsView) {
		case MAIN:

			break;
		case BRIGHTNESS:
			LayoutParams brightnessparams_cancel = getWindow().getAttributes();
			brightnessparams_cancel.screenBrightness = getReader().getSettings().getScreenBrighness();
			getWindow().setAttributes(brightnessparams_cancel);
			break;
		}
	}

	/**
	 * Confirm saves the brightness being tried as the reader brightness; the saved toast appears
	 * for either panel.
	 */
	private void confirmFootSetting() {
		switch (mActualSettingsView) {
		case MAIN:
			break;
		case BRIGHTNESS:
			getReader().getSettings().setScreenBrighness(tmp_brightness);
			hideConfirmArea(true);
			hideFootSettingView();
			break;
		}
		Toast.makeText(this, this.getResources().getString(R.string.reading_setting_successful_saved),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes the window's screen brightness (0..1) directly without saving it.
	 */
	private void setBrihtness(float bri) {
		LayoutParams brightnessparams_begin = getWindow().getAttributes();
		brightnessparams_begin.screenBrightness = bri;
		getWindow().setAttributes(brightnessparams_begin);
	}

	private void setBrightnessProgress(float bri) {
		brightnessSeekBar.setProgress((int) (bri * brightnessSeekBar.getMax()));
	}

	/**
	 * From API 19 the reading layout gets a margin on the side where the system navigation bar
	 * sits for the current rotation, 47 dp scaled by density (94 px at density 2.0), and the bar's
	 * layout flag is set.
	 */
	private void showNavigationBarPanel() {
		Log.i(TAG, "showNavigationBarPanel ");
		if (Build.VERSION.SDK_INT >= 19) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.reading_layout);
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(metrics);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int layoutMargin = (int) (47 * metrics.density);

			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				params.setMargins(0, 0, 0, layoutMargin);
				break;

			case Surface.ROTATION_90:
				params.setMargins(0, 0, layoutMargin, 0);
				break;
			case Surface.ROTATION_180:
				params.setMargins(0, layoutMargin, 0, 0);
				break;
			case Surface.ROTATION_270:
				params.setMargins(layoutMargin, 0, 0, 0);
				break;
			default:
				break;
			}
			layout.setLayoutParams(params);

			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}

	/**
	 * Only when the user chose to hide the navigation bar: removes the margin and hides the bar in
	 * immersive mode on API 19+.
	 */
	private void hideNavigationBarPanel() {
		Log.i(TAG, "hideNavigationBarPanel ");
		if (!SharedPreferencesManager.navigationBarHide(this)) {
			return;
		}
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= 19) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.reading_layout);
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(metrics);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			layout.setLayoutParams(params);

			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	/**
	 * Central page turn. It cancels a scheduled full-size retry, resolves spineIndex and
	 * spineIndex2 to pages (null outside the spine), replaces the scaled previews and shows them
	 * at once, zooms to overrideViewRectangle or the whole page, and falls back to the default
	 * thumbnail when no preview exists. Full-size decoding is then handed to the loader thread and
	 * the bookmark indicator refreshed.
	 */
	private void updatePage(int direction, RectF overrideViewRectangle) {

		handler.removeCallbacks(startTryLoadFullImage);
		if ((fullImageThread != null) && fullImageThread.isAlive()) {
			fullImageThread.interrupt();
		}

		// Without a book or spine, only the bookmark indicator and the view are refreshed.
		if ((iBook == null) || (iBook.getSpine() == null)) {
			checkBookmarkMenuItem();
			getImageView().invalidate();
			return;
		}
		if (spineIndex < NONE_PAGE) {
			loadedPage = null;
		}

		if (spineIndex2 >= iBook.getSpine().size()) {
			loadedPage2 = null;
		}

		ImageBookSpine theSpine = null;
		ImageBookSpine theSpine2 = null;

		if ((spineIndex >= 0) && (spineIndex < iBook.getSpine().size())) {
			theSpine = iBook.getSpine().get(spineIndex);
		}

		if ((spineIndex2 >= 0) && (spineIndex2 < iBook.getSpine().size())) {
			theSpine2 = iBook.getSpine().get(spineIndex2);
		}

		if (theSpine != null) {
			loadedPage = theSpine.getPage();
		} else {
			loadedPage = null;
		}

		if (theSpine2 != null) {
			loadedPage2 = theSpine2.getPage();
		} else {
			loadedPage2 = null;
		}

		// The old previews are recycled and replaced right after; the right preview is loaded only
		// in spread mode.
		if (drawingImageSmall != null) {
			drawingImageSmall.recycle();
		}
		if (drawingImageSmall2 != null) {
			drawingImageSmall2.recycle();
		}

		drawingImageSmall = iBook.getScaledPageBitmap(loadedPage, this);
		if (show2Pages()) {
			drawingImageSmall2 = iBook.getScaledPageBitmap(loadedPage2, this);
		}

		if (drawingImageSmall == null) {
			Log.i(TAG, "============updating page, small image is null :(");
		} else {
			Log.i(TAG, TextHelper.startBuilder("============updating page ").append(
					(drawingImageSmall.getHeight() * drawingImageSmall.getRowBytes())).toString());
		}
		if (drawingImageSmall2 == null) {
			Log.i(TAG, "============updating page, small image2 is null :(");
		} else {
			Log.i(TAG, TextHelper.startBuilder("============updating page2 ").append(
					(drawingImageSmall2.getHeight() * drawingImageSmall2.getRowBytes())).toString());
		}

		if (loadedPage != null) {
			Log.i(TAG, TextHelper.startBuilder("addons =").append(loadedPage.getAddons()).toString());
		}
		// Before the new bitmap is set, the bounds are moved one page width right (x 1 to 2) for
		// PREVIOUS_PAGE or left (x -1 to 0) for NEXT_PAGE, keeping top and bottom; the
		// animateToBounds call below then targets 0..1 again. NONE_PAGE resets to the whole page.
		if ((drawingImageSmall != null) || (drawingImageSmall2 != null)) {
			if (direction == PREVIOUS_PAGE) {
				RectF currentRectangle = getImageView().getBounds();
				getImageView().scrollToBounds(
						new RectF(1, currentRectangle.top, 2, currentRectangle.bottom));
			} else if (direction == NEXT_PAGE) {
				RectF currentRectangle = getImageView().getBounds();
				getImageView().scrollToBounds(
						new RectF(-1, currentRectangle.top, 0, currentRectangle.bottom));
			} else {
				getImageView().scrollToBounds(new RectF(0, 0, 1, 1));
			}

			if (direction == PREVIOUS_PAGE) {
				RectF currentRectangle = getImageView().getBounds();
				getImageView().scrollToBounds(
						new RectF(1, currentRectangle.top, 2, currentRectangle.bottom));
			} else if (direction == NEXT_PAGE) {
				RectF currentRectangle = getImageView().getBounds();
				getImageView().scrollToBounds(
						new RectF(-1, currentRectangle.top, 0, currentRectangle.bottom));
			} else {
				getImageView().scrollToBounds();
			}
		}
		// Without a left preview the view gets an empty image, sized like the right page when one
		// exists and spineIndex is not negative, otherwise 0×0.
		if (drawingImageSmall != null) {
			getImageView().setImageBitmap(drawingImageSmall, loadedPage.getWidth(),
					loadedPage.getHeight(), loadedPage.getAddons());
		} else {
			if ((loadedPage2 != null) && (spineIndex >= NONE_PAGE)) {
				getImageView().setImageBitmap(null, loadedPage2.getWidth(),
						loadedPage2.getHeight(), null);
			} else {
				getImageView().setImageBitmap(null, 0, 0, null);
			}
		}

		// In spread mode an empty second slot is set when the right page is missing but the left
		// page exists and spineIndex2 is at most the spine size.
		if (show2Pages()) {
			if (loadedPage2 == null) {
				if ((loadedPage != null)
						&& ((spineIndex2 <= iBook.getSpine().size()))) {
					getImageView().setImageBitmap2(null, 0, 0, null);
				} else {
					getImageView().setImageBitmap2(drawingImageSmall2, loadedPage.getWidth(),
							loadedPage.getHeight(), null);
				}
			} else {
				getImageView().setImageBitmap2(drawingImageSmall2, loadedPage2.getWidth(),
						loadedPage2.getHeight(), loadedPage2.getAddons());
			}
		} else {
			getImageView().setImageBitmap2(null, 0, 0, null);
		}

		if (overrideViewRectangle != null) {
			getImageView().setBounds(new RectF(0, 0, 1, 1));
			getImageView().animateToBounds(overrideViewRectangle);
		} else {
			getImageView().setBounds(new RectF(0, 0, 1, 1));
			getImageView().animateToBounds(new RectF(0, 0, 1, 1));
		}

		// With no preview at all the default thumbnail is shown; an out-of-memory error while
		// loading it is logged and skipped.
		if ((drawingImageSmall == null) && (drawingImageSmall2 == null)) {
			Bitmap thumby = null;
			try {
				thumby = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_thumbnail))
						.getBitmap();
			} catch (OutOfMemoryError e) {
				Log.w(TAG,
						TextHelper.startBuilder("load drawable failed, out of memory ").append(e
								.getStackTrace().toString()).toString());
				thumby = null;
			}

			if (thumby != null) {
				getImageView().setImageBitmap(thumby, thumby.getWidth(), thumby.getHeight(), null);
			}
			getImageView().setBounds(new RectF(0, 0, 1, 1));
			getImageView().scrollToBounds();
		}

		// A live loader is only signalled; otherwise a new daemon thread is started. In the
		// opening spread (spineIndex -1) loadedPage is null, so the right page is passed to keep
		// the signal non-null.
		if ((task != null) && (task.isAlive()) && !task.isInterrupted()
				&& task.offer((spineIndex < 0) ? loadedPage2 : loadedPage)) {
			Log.i(TAG, "page queued on running load thread");
		} else {
			if (spineIndex < 0) {
				task = new UpdatePageTaskNew(loadedPage2);
			} else {
				task = new UpdatePageTaskNew(loadedPage);
			}
			task.setDaemon(true);
			task.setName("UpdatePageTask ");
			task.start();
		}
		checkBookmarkMenuItem();

		getImageView().invalidate();

	}

	/**
	 * Dialog and threshold callbacks required by the implemented interfaces do nothing in this
	 * activity.
	 */
	@Override
	public void onPositiveButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog dialog) {

	}

	@Override
	public void onNegativeButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog dialog) {

	}

	@Override
	public void onTresholdReached() {

	}

	@Override
	public void searchAreaTextChanged(String searchText) {

	}

	/**
	 * Info dialog with a neutral button; its listener finishes the activity on the positive
	 * callback.
	 */
	private DialogFragment createEnospcDialog() {

		String dialogText = getResources().getString(R.string.dialog_enospc);
		String button = getResources().getString(R.string.dialog_Button_ok);
		DialogData data = new DialogData();
		data.setMessageText(dialogText);
		data.setHeadingText("Ouch!");
		data.setNeutralButtonText(button);

		DialogFragment dialog = CommonDialog.newInstance(CommonDialog.CommonType.INFO);
		((CommonDialog) dialog).setOnDialogListener(new IDialogListener() {

			@Override
			public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {
				finish();
			}

			@Override
			public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {

			}
		});

		((AbstractDialog) dialog).setData(data);

		return dialog;
	}

	/**
	 * Shown at most once: a fragment already present with the tag means the dialog is up. It
	 * cannot be cancelled.
	 */
	private void showEnospcDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_ENOSPC");
		if (prev != null) {
			return;
		}

		Log.w(TAG, "Creating ENOSPC dialog...");
		DialogFragment enospcDialog = createEnospcDialog();
		enospcDialog.setCancelable(false);

		ft.addToBackStack(null);
		enospcDialog.show(ft, "dialog_ENOSPC");
	}

	private static void showOutOfSpaceDialogFor(ImageEBookReaderActivity activity) {
		activity.showEnospcDialog();
	}

	/**
	 * Selections come back through onTopNewsItemSelected; the tag lets onCreate reattach the
	 * listener after recreation.
	 */
	private void showTopNewsDialog() {
		AbstractDialog dialog = TopNewsDialog.newInstance(iBook.getId());
		dialog.setOnDialogListener(this);

		showDialog(dialog, "topnews_dialog");
	}

	/**
	 * Background fetch of the last reading position the user shared on the server for this book.
	 * doInBackground returns a bookmark only when the server copy should win, and onPostExecute
	 * then asks the user whether to jump there.
	 */
	public class GetUserSharesTask extends AsyncTask<Void, Void, ImageBookBookmark> {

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
		public ImageBookBookmark doInBackground(Void... params) {
			return fetchServerLastPosition();
		}

		/**
		 * Runs the share service synchronously on the background thread. Among shares for this
		 * book with share type 1, the last in the list is parsed into a bookmark with its share id
		 * and update time. It is returned only when there is no local position, or the local one
		 * is older and not identical; faults and I/O or parse errors give null.
		 */
		public ImageBookBookmark fetchServerLastPosition() {

			ImageBookBookmark lastPosition = null;

			try {
				GetUserShareService service = new GetUserShareService(this.userId, this.deviceId, this.bookId,
						this.contentType);
				service.execute();
				GetUserShareService.GetUserSharesResponse response = service.getResponse();
				if ((response == null) || (response.isFault())) {
					return null;
				}

				ImageBookBookmark localLastPosition = iBook.getLastPositionImageBook();

				List<GetUserShareService.GetUserSharesResponse.Share> serverShares = response.getShareList();
				for (GetUserShareService.GetUserSharesResponse.Share serverShare : serverShares) {
					if ((serverShare.contentId == Integer.valueOf(iBook.getId()))
							&& (serverShare.shareType == 1)) {
						lastPosition = new ImageBookBookmark();
						lastPosition = (ImageBookBookmark) ImageBookBookmark
								.createInstanceFromUserData(serverShare.userData);
						if (lastPosition != null) {
							lastPosition.setShareId(serverShare.shareId);
							lastPosition.setDateAdded(serverShare.updated);
						}
					}
				}
				if (lastPosition == null) {
					return null;
				} else if ((localLastPosition == null) || ((localLastPosition.getDateAdded() < lastPosition
						.getDateAdded()) && !lastPosition.identicalToShareResource(localLastPosition))) {
					Log.d(TAG, "Get server last positino - will use server position !");
					return lastPosition;
				} else {
					Log.d(TAG, "Get server last position - will use current lastPosition !");
					return null;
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
		 * On the positive answer the position becomes the book's last image-book position, is
		 * paired for spread mode and shown with NONE_PAGE.
		 */
		@Override
		public void onPostExecute(final ImageBookBookmark lastPosition) {
			if (lastPosition != null) {
				Log.d(TAG, "Server sast position - newer received");
				new AlertDialog.Builder(ImageEBookReaderActivity.this).setMessage(R.string.sync_books_lastposition)
						.setPositiveButton(R.string.sync_books_lastposition_yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										int pageIndex = lastPosition.getPageIndex();
										iBook.setLastPositionImageBook(pageIndex);
										spineIndex = pageIndex;
										if (isShow2Pages(ImageEBookReaderActivity.this)) {
											if ((spineIndex % 2) == 0) {
												spineIndex2 = spineIndex;
												spineIndex = spineIndex - 1;
											} else {
												spineIndex2 = spineIndex + 1;
											}
										}
										updatePageByDirection(ImageEBookReaderActivity.this, NONE_PAGE);
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.sync_books_lastposition_no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				Log.d(TAG, "Server last position - not newer");
			}

		}
	}

	/**
	 * Marks the book unsynced and asks the Worker service to queue a cloud-sync task, typed by
	 * EBook or ImageBook and carrying the book id; any other book type starts the service without
	 * a task.
	 */
	public void scheduleBookSync(AbstractBook book) {

		book.setSynced_to_cloud(false);

		Intent taskIntent = new Intent(ImageEBookReaderActivity.this, Worker.class);
		taskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		if (book instanceof EBook) {
			taskIntent.putExtra("sk.dordaro.android.eBookReader.Task",
					new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[] { book.getId() }));
		} else if (book instanceof ImageBook) {
			taskIntent.putExtra("sk.dordaro.android.eBookReader.Task",
					new Task(Task.TaskTypes.SYNC_EPRESS_TO_CLOUD, new String[] { book.getId() }));
		}
		startService(taskIntent);

	}

}

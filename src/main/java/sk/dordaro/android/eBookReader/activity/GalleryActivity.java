/*
 * Shows the pages of a book's image add-on one at a time in a zoomable ReaderImageView, with a
 * Gallery strip for picking a page. Every page change (swipe, gallery tap, or the first call from
 * onCreate) goes through updateImage. updateImage shows a thumbnail at once, asks the Worker
 * service for a missing thumbnail, and hands the full image source to a background UpdatePageTask
 * thread. That thread loads the bitmap from a URL or from the book and posts drawImageRunnable to
 * the UI handler, which swaps the full image in and recycles the thumbnail. Between onResume and
 * onPause, a broadcast receiver reloads the current page when content is announced for this book,
 * and a full wake lock keeps the screen on.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.view.ReaderImageView;

import unnamed.TextHelper;

public class GalleryActivity extends AbstractActivity {
	public ImageBookAddonGalleryAdapter galleryAdapter = null;
	/**
	 * Acquired in onCreate and again in onResume if not held; released in onPause and onDestroy.
	 */
	public PowerManager.WakeLock wl;
	public static final String LOGTAG = "eBookReader";
	
	public AbstractBook iBook = null;
	public ImageBookAddon addon = null;
	public ImageBookAddonParam param = null;
	
	public ReaderImageView imageView = null;
	public Gallery gallery = null;
	public View zoomLayout = null;
	public Button zoomInButton = null;
	public Button zoomOutButton = null;
	
	/**
	 * Created during construction on the UI thread, so runnables posted to it from the loader
	 * thread run on the UI thread.
	 */
	public Handler handler = new Handler();
	
	/**
	 * Full-size page, written by the UpdatePageTask thread and read by drawImageRunnable on the UI
	 * thread; it is recycled before each new load and in onPause.
	 */
	public Bitmap drawingImage = null;
	/**
	 * Thumbnail or default placeholder shown while the full page loads; it is set to null once the
	 * full image is drawn, which the receiver uses to tell whether the page still needs loading.
	 */
	public Bitmap drawingImageSmall = null;
	public static final int NEXT_PAGE=1;
	public static final int PREVIOUS_PAGE=2;
	/**
	 * Index into addon.getParams() and into the gallery; callers change it before calling
	 * updateImage.
	 */
	public int selectedIndex = 0;
	
	public ProgressDialog dialog = null;
	
	/**
	 * Current loader thread; a new one is started whenever the old one is no longer alive or has
	 * left its loop.
	 */
	public UpdatePageTask task = null;
	/**
	 * Requested orientation saved in onResume and restored in onPause.
	 */
	public int prevOrientation = -1;
	
	/**
	 * Fades the zoom buttons in over 500 ms after refreshing their enabled state; it returns early
	 * when they are already visible, so repeated posts do not restart the fade.
	 */
	public final Runnable showZoomRunnable = new Runnable() {
		public void run() {
			if (zoomLayout.getVisibility() == View.VISIBLE) return;
			
			handler.post(updateZoomButtonsRunnable);
			
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(500);
			zoomLayout.startAnimation(anim);
			zoomLayout.setVisibility(View.VISIBLE);
		};
	};
	
	/**
	 * Mirror of showZoomRunnable: fades the buttons out unless they are already gone.
	 */
	public final Runnable hideZoomRunnable = new Runnable() {
		public void run() {
			if (zoomLayout.getVisibility() == View.GONE) return;
			
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(500);
			zoomLayout.startAnimation(anim);
			zoomLayout.setVisibility(View.GONE);
		};
	};
	
	/**
	 * Bounds are fractions of the page (the full page is 0..1). Zoom out is disabled when the
	 * visible width equals the page width. Zoom in is disabled from a 3.5x ratio: a page width of
	 * 1 shown 0.25 wide gives 4, so it is off.
	 */
	public final Runnable updateZoomButtonsRunnable = new Runnable() {
		public void run() {
			RectF viewRect = imageView.getActualViewBounds();
			RectF bounds = imageView.getBounds();
			
			if (viewRect.width() == bounds.width()) {
				zoomOutButton.setEnabled(false);
			} else {
				zoomOutButton.setEnabled(true);
			}
			
			if (bounds.width() / viewRect.width() >= 3.5) {
				zoomInButton.setEnabled(false);
			} else {
				zoomInButton.setEnabled(true);
			}
		};
	};
	
	/**
	 * Takes the param at selectedIndex and stores it in param, which the receiver later compares
	 * with announced content ids. URL params start with the default thumbnail. File params use the
	 * thumbnail file in the book's temp dir, or queue a high-priority
	 * PREPARE_THUMBNAIL_FOR_CONTENT task on the Worker and show the default until it is announced.
	 */
	private void updateImage(int position){
		ImageBookAddonParam selectedParam = addon.getParams().get(selectedIndex);
		this.param = selectedParam;
		if (selectedParam.getType() == ImageBookAddonParam.AddonParamType.URL) {
			
		    drawingImageSmall = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_thumbnail)).getBitmap();
		    try {
		    	// The copy gives this activity its own bitmap, which drawImageRunnable and onPause
		    	// later recycle; if the copy runs out of memory, the resource's bitmap stays
		    	// assigned.
		    	drawingImageSmall = drawingImageSmall.copy(Bitmap.Config.RGB_565, false);
		    } catch (OutOfMemoryError e) {
		    	Log.d(LOGTAG, "Error, out of memory when creating drawingImageSmall", e);
		    }
		} else {
			File smallImage = new File(iBook.getTempDirName(), selectedParam.getValue());
			if (!smallImage.exists()) {
				Intent intent = new Intent(this, Worker.class);
				intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
				intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, Task.PRIORITY_HIGH, new String[]{iBook.getId(), selectedParam.getValue()}));
				startService(intent);
				
				drawingImageSmall = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_thumbnail)).getBitmap();
				try {
					drawingImageSmall = drawingImageSmall.copy(Bitmap.Config.RGB_565, false);
				} catch (OutOfMemoryError e) {
					Log.d(LOGTAG, "Error, out of memory when creating drawingImageSmall", e);
				}
			} else {
				drawingImageSmall = BitmapFactory.decodeFile(smallImage.getAbsolutePath());
			}
		}
		
		// Covers a null result from decodeFile and a thumbnail recycled earlier (for example by
		// onPause), so a bitmap is in place before it is measured below.
		if (drawingImageSmall == null || drawingImageSmall.isRecycled()) {
			drawingImageSmall = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_thumbnail)).getBitmap();
			try {
				drawingImageSmall = drawingImageSmall.copy(Bitmap.Config.RGB_565, false);
			} catch (OutOfMemoryError e) {
				Log.d(LOGTAG, "Error, out of memory when creating drawingImageSmall", e);
			}
		}
		
		// The thumbnail is shown at its own pixel size, and the view animates back to the whole
		// page, dropping any zoom.
		imageView.setImageBitmap(drawingImageSmall, drawingImageSmall.getWidth(), drawingImageSmall.getHeight(), null);
		imageView.animateToBounds();
		
		// A live loader only has its pending path replaced, so fast swiping loads just the newest
		// page. Otherwise a daemon thread is started, which does not hold the JVM open.
		if (task != null && task.isAlive() && !task.isInterrupted()) {
			task.addToQueue(selectedParam.getValue(), selectedParam.getType() == ImageBookAddonParam.AddonParamType.URL);
		} else {
			task = new UpdatePageTask(selectedParam.getValue(), selectedParam.getType() == ImageBookAddonParam.AddonParamType.URL);
			task.setDaemon(true);
			task.start();
		}
		// Keeps the strip in step when the page was changed by a swipe.
		gallery.setSelection(selectedIndex);
	}
	
	/**
	 * Halves the visible rect around its own center, capped at a quarter of the page width.
	 * Example: visible width 0.5 of a page width of 1 would become 0.25, a ratio of 4, so the cap
	 * applies and zoom in is disabled.
	 */
	private void zoomIn() {
		if (imageView == null) return;

		RectF bounds = imageView.getActualViewBounds();
		RectF fullBounds = imageView.getBounds();
		if (bounds != null) {
			// zoom 2x in and keep in the center of the actual bounds
			float newWidth = bounds.width() / 2;
			float newHeight = bounds.height() / 2;
			Log.i(LOGTAG, TextHelper.startBuilder("zoom in scale = ").append(fullBounds.width() / newWidth).toString());
			if (fullBounds.width() / newWidth >= 4) {
				newWidth = fullBounds.width() / 4;
				newHeight = fullBounds.height() / 4;
				zoomInButton.setEnabled(false);
			}
			
			Log.i(LOGTAG, TextHelper.startBuilder("zoom in scale2 = ").append(fullBounds.width() / newWidth).toString());
			
			// Shifting by half the size difference keeps the center fixed: a visible rect 0..1
			// wide becomes 0.25..0.75.
			float newTop = bounds.top + (bounds.height() - newHeight) / 2;
			float newLeft = bounds.left + (bounds.width() - newWidth) / 2;
			
			RectF newBounds = new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
			imageView.animateToBounds(newBounds);
		}
		
		// The button state is recomputed 600 ms later from whatever bounds the view reports then.
		handler.postDelayed(updateZoomButtonsRunnable, 600);
	}

	/**
	 * Doubles the visible rect around its center, then clamps each edge to the page. Example:
	 * 0.25..0.75 becomes 0..1. By contrast, 0..0.5 becomes -0.25..0.75, which is clamped to
	 * 0..0.75, so the result is no longer centered or exactly doubled.
	 */
	private void zoomOut() {
		if (imageView == null) return;

		RectF bounds = imageView.getActualViewBounds();
		if (bounds != null) {
			// zoom out 2x and keep the actual bounds in the center
			float newWidth = 2 * bounds.width();
			float newHeight = 2 * bounds.height();
			
			float newTop = bounds.top - bounds.height() / 2;
			float newLeft = bounds.left - bounds.width() / 2;
			float newRight = newLeft + newWidth;
			float newBottom = newTop + newHeight;
			
			// get boundries to ensure we cannot zoom outside of the page bounds
			RectF boundaryBounds = imageView.getBounds();
			
			if (newLeft < boundaryBounds.left) newLeft = boundaryBounds.left;
			if (newTop < boundaryBounds.top) newTop = boundaryBounds.top;
			if (newRight > boundaryBounds.right) newRight = boundaryBounds.right;
			if (newBottom > boundaryBounds.bottom) newBottom = boundaryBounds.bottom;
			
			RectF newBounds = new RectF(newLeft, newTop, newRight, newBottom);
			imageView.animateToBounds(newBounds);
		}

		handler.postDelayed(updateZoomButtonsRunnable, 600);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       PowerManager pm = (PowerManager) this.getSystemService(
               Context.POWER_SERVICE);
       
       wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOGTAG);
       wl.acquire();
	
		setContentView(R.layout.gallery_activity);
	
		Intent intent = getIntent();
		
		String imageBook = intent.getStringExtra("sk.dordaro.android.EBookReader.ImageBook");
		iBook = getReader().getImageBook(imageBook);
		// a magazine delivered as an e-book (opened by ImageEBookReaderActivity) is in the e-book library
		if (iBook == null) iBook = getReader().getEBook(imageBook);
		addon = (ImageBookAddon) intent.getSerializableExtra("sk.dordaro.android.EBookReader.ImageGallery");	
		// load book 
		try{	
		  iBook.load();
		}catch(EPubParseException e){
			Log.w(LOGTAG, e);
			finish();
		}catch (IOException e) {
		   Log.w(LOGTAG, e);
		   finish();
		}
		
		gallery = (Gallery)findViewById(R.id.gallery);
		imageView = (ReaderImageView)findViewById(R.id.image);
		zoomLayout = findViewById(R.id.zoom_layout);
    	zoomInButton = (Button) findViewById(R.id.zoom_in_button);
    	zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
    	
    	zoomInButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				zoomIn();
			}
		});
    	
    	zoomOutButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				zoomOut();
			}
		});
    	
    	// Touch modes are bit flags, combined with OR.
    	imageView.setTouchMode(ReaderImageView.TOUCH_MODE_ALLOW_ZOOMIN | ReaderImageView.TOUCH_MODE_SNAP_TO_BOUNDS);
    	imageView.setReaderImageListener(new ReaderImageView.ReaderImageListener() {
			
			// A right swipe goes back a page and a left swipe goes forward; the index checks keep
			// selectedIndex within 0..count-1.
			public boolean onRightSwipe() {
				if (selectedIndex > 0) {
					selectedIndex--;
					updateImage(PREVIOUS_PAGE);
				}
				return false;
			}
			
			public void onLongClick(PointF point, ReaderImageView.RelativePosition imagePosition, PointF imageCoordinates) {
				
			}
			
			public boolean onLeftSwipe() {
				if (selectedIndex < galleryAdapter.getCount() - 1) {
					selectedIndex++;
					updateImage(NEXT_PAGE);
				}
				return false;
			}
			
			public void onDoubleClick(PointF point, ReaderImageView.RelativePosition imagePosition, PointF imageCoordinates) {
				handleDoubleClick(point.x, point.y);
			}
			
			// A single tap toggles the zoom buttons.
			public void onClick(PointF point, ReaderImageView.RelativePosition imagePosition, PointF imageCoordinates, boolean isScaleGesture) {
				if (zoomLayout.getVisibility() == View.VISIBLE) {
					handler.post(hideZoomRunnable);
				} else {
					handler.post(showZoomRunnable);
				}
			}

			public boolean onBottomSwipe() {
				return false;
			}

			public boolean onTopSwipe() {
				return false;
			}
		});
    	
    	galleryAdapter = new ImageBookAddonGalleryAdapter(this, addon, iBook, getResources());
		// Sets the page space to the unit square, so every bounds value in this class is a
		// fraction of the page.
		imageView.setBounds(new RectF(0, 0, 1, 1));
		
		gallery.setAdapter(galleryAdapter);
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position, long id) {
				    selectedIndex = position;
				    galleryAdapter.notifyDataSetChanged();
					updateImage(NEXT_PAGE);
			}
		});
		// Shows the first page, because selectedIndex starts at 0.
		updateImage(NEXT_PAGE);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	Log.i(LOGTAG, "Gallery on destroy");
    	// Guarded by isHeld because onPause may already have released the lock.
    	if (wl != null && wl.isHeld()) {
    		wl.release();
    	}
    }
    
    /**
     * Builds a non-cancelable loading dialog. Because setCancelable(false) makes it ignore back,
     * the key listener handles back itself by dismissing the dialog and finishing the activity.
     */
    private final Runnable showDialogRunnable = new Runnable() {
        public void run() {
        	
        	// At most one dialog is shown at a time.
        	if (GalleryActivity.this.dialog != null && GalleryActivity.this.dialog.isShowing()){
        		return;       		
        	}
	        GalleryActivity.this.dialog = new ProgressDialog(GalleryActivity.this);
	        GalleryActivity.this.dialog.setMessage(getResources().getString(R.string.book_loading));
	        GalleryActivity.this.dialog.setCancelable(false);
	        
	        GalleryActivity.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK){
						// dismiss dialog and finish activity
						dialog.dismiss();
						GalleryActivity.this.finish();
						return true;
					}
					return false;
				}
			});
	        GalleryActivity.this.dialog.show();
        };
    };
    
    /**
     * Dismisses the loading dialog if it is showing, while holding the activity's monitor.
     */
    private final Runnable updateImageWhenLoaded = new Runnable() {
        public void run() {
        	synchronized (GalleryActivity.this) {
            	
        		if (GalleryActivity.this.dialog != null && GalleryActivity.this.dialog.isShowing()) 
        			GalleryActivity.this.dialog.dismiss();
        }
        };
    };
    
    /**
     * pendingSource acts as a one-slot queue. addToQueue overwrites it, and run takes and clears
     * it under the same lock, so paths replaced before being taken are never loaded.
     */
    public class UpdatePageTask extends Thread {
    	public volatile String pendingSource = null;
    	/**
    	 * Set true when run takes a path. addToQueue sets it false, so if a newer path arrives
    	 * during a load, the finished image is not posted and the loop loads the newer path.
    	 */
    	public volatile boolean loadSucceeded = true;
    	public volatile boolean fromUrl = false;
    	/**
    	 * Read and written only under this task's monitor; set when the loop exits with nothing
    	 * pending.
    	 */
    	private boolean finished = false;
    	
    	public UpdatePageTask(String path, boolean fromUrl) {
    		super();
    		pendingSource = path;
    		this.fromUrl = fromUrl;
    		loadSucceeded = false;
    	}
    	
    	/**
    	 * If this thread has already left its loop, the path goes to a new thread, which replaces
    	 * the activity's task. Otherwise it becomes the next path to load.
    	 */
    	public synchronized void addToQueue(String path, boolean fromUrl) {
    		if (finished) {
    			task = new UpdatePageTask(path, fromUrl);
    			task.setDaemon(true);
    			task.start();
    			return;
    		}
    		pendingSource = path;
    		this.fromUrl = fromUrl;
    		loadSucceeded = false;
    	}
    	
		@Override
		public void run() {
			// The loop ends only under the same lock as addToQueue and marks the task finished,
			// so a path queued after that starts a new task instead of being lost.
			while (!isInterrupted()) {
				// This local shadows the field, which is reached as this.pendingSource inside the
				// lock.
				String pendingSource;
				synchronized (this) {
					if (this.pendingSource == null) {
						finished = true;
						break;
					}
					pendingSource = this.pendingSource;
					this.pendingSource = null;
					loadSucceeded = true;
				}
				
				// The previous full image is recycled before the next decode to free its memory.
				// drawImageRunnable checks isRecycled, so a draw already posted for it is skipped.
				if (drawingImage != null) {
					drawingImage.recycle();
					drawingImage = null;
					System.gc();
				}
				
				try {
					// URL sources are read from the connection's stream, which is closed in
					// finally even when decoding throws.
					if (fromUrl) {
						URL url = new URL(pendingSource);
						InputStream stream;
						stream = url.openConnection().getInputStream();
						try {
							drawingImage = BitmapFactory.decodeStream(stream);
						} finally {
							stream.close();
						}
					} else {
						drawingImage = iBook.getContentBitmap(true, pendingSource);
					}
					
					
					if (drawingImage != null) Log.i(LOGTAG, "drawingImage " + drawingImage.getWidth() + "*" + drawingImage.getHeight());					
				} catch (OutOfMemoryError e) {
					Log.e(LOGTAG, TextHelper.startBuilder("Total memory is ").append(Runtime.getRuntime().totalMemory()).append(", free memory is ").append(Runtime.getRuntime().freeMemory()).toString());
					Log.e(LOGTAG, "Heap size " + Debug.getNativeHeapSize() + ", allocated =" + Debug.getNativeHeapAllocatedSize());
					Log.w(LOGTAG, e);
					if (drawingImage != null) {
						drawingImage.recycle();
						drawingImage = null;
					}
					System.gc();
					
					loadSucceeded = false;
				} catch (Exception e) {
					Log.w(LOGTAG, e);
					loadSucceeded = false;
				}
				// Posting to the handler makes the swap happen on the UI thread.
				if (loadSucceeded) handler.post(drawImageRunnable);
			}
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
        if (wl.isHeld()){
        	wl.release();
        }
        
        if (dialog != null && dialog.isShowing()) {
        	dialog.dismiss();
        }
        // onResume detects these recycled bitmaps and reloads the current page.
        if (drawingImage != null) drawingImage.recycle();
        if (drawingImageSmall != null) drawingImageSmall.recycle();
        
        setRequestedOrientation(prevOrientation);

        // The receiver is registered in every onResume, so unregistering here keeps the calls
        // paired.
        unregisterReceiver(receiver);
    }
    
    public BroadcastReceiver receiver = null;
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (!wl.isHeld()){
        	wl.acquire();
        }

        // A bitmap recycled in onPause means the page must be loaded again.
        if ((drawingImage != null && drawingImage.isRecycled()) || (drawingImageSmall != null && drawingImageSmall.isRecycled())) {
        	updateImage(NEXT_PAGE);
        }

    	// Remembers the orientation requested before this screen applies the reader's setting, so
    	// onPause can put it back.
    	prevOrientation = getRequestedOrientation();
        if (prevOrientation != getReader().getSettings().getScreenOrientation()) {
        	setRequestedOrientation(getReader().getSettings().getScreenOrientation());
        }
        
        // The receiver is created once and reused on later resumes.
        if (receiver == null) {
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					int type = bundle.getInt("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE");
					String bookId = null;
					
					// Type 3 is the announcement this screen reacts to; only announcements for
					// this book and for the page now shown as a thumbnail start a reload.
					if (type == 3) {
						bookId = bundle.getString("sk.dordaro.android.eBookReader.BookId");
						if (iBook.getId().equals(bookId)) {
							galleryAdapter.notifyDataSetChanged();
							String contentId = bundle.getString("sk.dordaro.android.eBookReader.ContentId");
							final String pendingId = param.getValue();
							// A non-null drawingImageSmall means the full image has not been drawn
							// yet (drawImageRunnable nulls it), so only a page still showing its
							// placeholder is reloaded.
							if (pendingId.equals(contentId) && drawingImageSmall != null) {
								// Same reuse-or-start logic as in updateImage.
								if (task != null && task.isAlive() && !task.isInterrupted()) {
									task.addToQueue(pendingId, param.getType() == ImageBookAddonParam.AddonParamType.URL);
								} else {
									task = new UpdatePageTask(pendingId, param.getType() == ImageBookAddonParam.AddonParamType.URL);
									task.setDaemon(true);
									task.start();
								}
							}
						}
					} 
				}
			};
		}
        
        registerReceiver(receiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
    }
    
    /**
     * Runs on the UI thread. The full image is drawn only if it exists and is not recycled, but
     * the bounds reset to the whole page in either case.
     */
    public Runnable drawImageRunnable = new Runnable() {
    	public void run() {
    		Log.i(LOGTAG, TextHelper.startBuilder("Drawing image =").append(drawingImage).toString());
    		boolean drawn = drawingImage != null && !drawingImage.isRecycled();
    		if (drawn) imageView.setImageBitmap(drawingImage, drawingImage.getWidth(), drawingImage.getHeight(), null);
    		imageView.setBounds(new RectF(0, 0, 1, 1));
    		// The thumbnail is recycled only after the full image has replaced it in the view.
    		if (drawn) {
    			if (drawingImageSmall != null) drawingImageSmall.recycle();
    			drawingImageSmall = null;
    		}
    		
            imageView.scrollToBounds();
    	};
    };
    
    /**
     * In full-page mode it zooms 2x around the tapped point, using x and y in the same coordinates
     * as the view bounds; otherwise it animates back to the whole page. Example: on a 0..1 page, a
     * tap at x 0.1 gives width 0.5 and left -0.15, which is shifted to 0..0.5.
     */
    private void handleDoubleClick(float x, float y) {
    	Log.i(LOGTAG, "doubleclick zoom ");
		float newHeight;
		float newWidth;
		float newTop;
		float newLeft;
		
		float newRight;
		float newBottom;
	
		if (imageView.isFullPageMode()) {
		
			
			RectF viewBounds = imageView.getActualViewBounds();
			
			Log.i(LOGTAG, TextHelper.startBuilder("actual bounds l:").append(viewBounds.left).append(", t:").append(viewBounds.top).append(", r:").append(viewBounds.right).append(", b:").append(viewBounds.bottom).toString());
			// calculate new bounds half the size of the current bounds
			// and keeping click in the center of the new bounds
			
			newHeight = viewBounds.height() / 2;
			newWidth = viewBounds.width() / 2;
			
			newTop = y - newHeight / 2;
			newLeft = x - newWidth / 2;
			newRight = newLeft + newWidth;
			newBottom = newTop + newHeight;
			
			// get boundries to ensure we cannot zoom outside of the page bounds
			RectF boundaryBounds = imageView.getBounds();
			Log.i(LOGTAG, "New bounds couted l:" + newLeft + ", t:" + newTop + ", r:" + newRight + ", b:" + newBottom);
			if (newLeft < boundaryBounds.left || newTop < boundaryBounds.right) {
				if (newLeft < boundaryBounds.left) {
					Log.i(LOGTAG, "Limit bounds left " + newLeft);
					newLeft = boundaryBounds.left;
					newRight = newLeft + newWidth;
				} else if (newRight > boundaryBounds.right) {
					Log.i(LOGTAG, "Limit bounds right " + newRight);
					newRight = boundaryBounds.right;
					newLeft = newRight - newWidth;
				}
			}
			
			if (newRight > boundaryBounds.top || newBottom < boundaryBounds.bottom) {
				if (newTop < boundaryBounds.top) {
					Log.i(LOGTAG, "Limit bounds top " + newTop);
					newTop = boundaryBounds.top;
					newBottom = newTop + newHeight;
				} else if (newBottom > boundaryBounds.bottom) {
					Log.i(LOGTAG, "Limit bounds bottom " + newBottom);
					newBottom = boundaryBounds.bottom;
					newTop = newBottom - newHeight;
				}
			}
			
			RectF newBounds = new RectF(newLeft, newTop, newRight, newBottom);
			
			Log.i(LOGTAG, "New height calculated=" + newHeight + ", actual: " + newBounds.height() + ", New width calculated=" + newWidth + ", actual: " + newBounds.width());
			Log.i(LOGTAG, "New bounds l:" + newBounds.left + ", t:" + newBounds.top + ", r:" + newBounds.right + ", b:" + newBounds.bottom);
			imageView.animateToBounds(newBounds);
			
		} else {
			imageView.animateToBounds();
		}
		
		handler.postDelayed(updateZoomButtonsRunnable, 600);
	}
    
}

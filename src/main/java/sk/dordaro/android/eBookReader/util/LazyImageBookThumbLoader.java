/*
 * Shows book thumbnails in ImageViews without decoding on the main thread. setImageBitmap serves a
 * cached bitmap at once; otherwise it records which key the view wants, stacks the key, shows the
 * default image and messages a background HandlerThread. Each message pops the newest key, checks
 * that the view still wants it, loads the bitmap from the book's thumbnail directory, caches it
 * and posts it to the main thread, where the view is checked again. A missing thumbnail file
 * starts the Worker service to create it. The three maps are static, so all loaders share them.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

import unnamed.TextHelper;

public class LazyImageBookThumbLoader {

	public static final String TAG = TextHelper.startBuilder("WookySuperReader - ").append(LazyImageBookThumbLoader.class.getName()).toString();

	/**
	 * Bitmaps are held softly so the collector can reclaim them. getCachedBitmap then returns null
	 * just as for a missing key, and the bitmap is loaded again.
	 */
	public static Map<MapKey, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<MapKey, SoftReference<Bitmap>>());
	public static Map<MapKey, SoftReference<ImageView>> cacheContentIDToImageView = Collections.synchronizedMap(new HashMap<MapKey, SoftReference<ImageView>>());
	/**
	 * Holds the latest key each view asked for. The background handler and the posted runnable
	 * compare against it, so a load that finishes for an older key is dropped.
	 */
	public static Map<ImageView, MapKey> cacheImageViewToContentId = Collections.synchronizedMap(new HashMap<ImageView, MapKey>());

	public Bitmap defaultBitmap;

	public int def_img_ref = R.drawable.default_thumbnail_small;
	
	/**
	 * Last in, first out: the most recent request is loaded first. Each added key is paired with
	 * one message, and each message pops one key.
	 */
	public Stack<MapKey> toLoad = new Stack<MapKey>();
	
	public Context context;
	public AbstractBook iBook;

	public Handler uiHandler;
	public Handler backgroundHandler;
	public HandlerThread handlerThread;
	
	public static Bitmap getCachedBitmap(MapKey mapKey) {
		if (cache.containsKey(mapKey)) {
			return cache.get(mapKey).get();
		}
		return null;
	}

	public static void putCachedBitmap(MapKey mapKey, Bitmap bitmap) {
		cache.put(mapKey, new SoftReference<Bitmap>(bitmap));		
	}
	
	public LazyImageBookThumbLoader(Context context, int def_img_ref, AbstractBook iBook) {
		// Clearing here also wipes entries made by any other loader instance, because the caches
		// are static.
		clearCache();
		this.context = context;
		this.def_img_ref = def_img_ref;
		this.iBook = iBook;

		// init handlers
		uiHandler = new Handler(context.getMainLooper());
		handlerThread = new HandlerThread(LazyImageBookThumbLoader.class.getSimpleName());
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper()){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					// An empty stack throws EmptyStackException, which is caught and logged at the
					// end of this method.
					final MapKey mapKey = toLoad.pop();
					// The map entry is missing if clearCache ran between the push and this pop.
					final SoftReference<ImageView> imageViewRef = cacheContentIDToImageView.get(mapKey);
					if(imageViewRef==null) {
						return;
					}
					final ImageView imageView = imageViewRef.get();
					
					if(imageView==null) {
						return;
					}
					
					// Skips the work when the view has since been given another key.
					if(!mapKey.equals(cacheImageViewToContentId.get(imageView))){
						return;
					}

					final String secondaryAttachmentName = mapKey.secondaryName;
					if(secondaryAttachmentName == null) {
						final Bitmap bmp = getThumbItem(mapKey.primaryName);
						// null means the file was missing and its creation was queued, or decoding
						// failed. Nothing is cached, and the view keeps the default image.
						if(bmp==null) return;
						putCachedBitmap(mapKey, bmp);

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Checked again on the main thread because the view may have been
								// rebound while the bitmap was decoded.
								if(mapKey.equals(cacheImageViewToContentId.get(imageView))){
									imageView.setImageBitmap(bmp);
								}
							}
						});						
					} 
					else {
						// Same flow as above, for a key that names two attachments combined into
						// one bitmap.
						final Bitmap bmp = getThumbItem(mapKey.primaryName, secondaryAttachmentName);
						if(bmp==null) return;
						putCachedBitmap(mapKey, bmp);
						
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(mapKey.equals(cacheImageViewToContentId.get(imageView))){
									imageView.setImageBitmap(bmp);
								}
							}
						});						
					}
				}
				catch (EmptyStackException esex) {
					Log.d(TAG, "Stack to download is empty", esex);
				}
			}
		};
		
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), this.def_img_ref);
	}

	/**
	 * If the file is absent, a high-priority PREPARE_THUMBNAIL task carrying the book id and the
	 * name goes to the Worker service and null is returned. The bitmap appears only on a later
	 * request made after the file exists. An OutOfMemoryError while decoding is logged and gives
	 * null.
	 */
	private Bitmap getThumbItem(String attachmentName) {
		if(attachmentName==null) return null;
		
		File tfile = new File(iBook.getThumbDirName(), attachmentName);

		if (!tfile.exists()) {
			// queue thumbnail for creation
			Intent serviceIntent = new Intent(context, Worker.class);
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL, Task.PRIORITY_HIGH, new String[] {iBook.getId(), attachmentName}));
			context.startService(serviceIntent);
			
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
	    options.inPurgeable = true;  // Tell to gc that whether it needs free memory, the Bitmap can be cleared
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(tfile.getAbsolutePath(), options);
		}
		catch (OutOfMemoryError ome) {
			Log.w(LazyImageBookThumbLoader.class.toString(), TextHelper.startBuilder("getThumbItem failed, out of memory ").append(ome.getStackTrace().toString()).toString());
		}
		return bitmap;
	}

	
	/**
	 * Queues creation of each named file that is missing, and returns null while any of them is
	 * missing. If one decode yields null, the other is returned alone. Otherwise both are drawn
	 * side by side: 100x150 and 120x140 give a 220x150 RGB_565 bitmap, with the second image
	 * starting at x = 100.
	 */
	public Bitmap getThumbItem(String primaryAttachmentName, String secondaryAttachmentName) {
				
		File tfile1 = null;
		if(primaryAttachmentName!=null){
			tfile1 = new File(iBook.getThumbDirName(), primaryAttachmentName);
		}
		File tfile2 = null;
		if(secondaryAttachmentName!=null){
			tfile2 = new File(iBook.getThumbDirName(), secondaryAttachmentName);
		}

		// primary file
		if (primaryAttachmentName!=null && !tfile1.exists()) {
			// queue thumbnail for creation
			Intent serviceIntent = new Intent(context, Worker.class);
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL, Task.PRIORITY_HIGH, new String[] {iBook.getId(), primaryAttachmentName}));
			context.startService(serviceIntent);
		}
		
		// secondary file
		if (secondaryAttachmentName!=null && !tfile2.exists()) {
			// queue thumbnail for creation
			Intent serviceIntent = new Intent(context, Worker.class);
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
			serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL, Task.PRIORITY_HIGH, new String[] {iBook.getId(), secondaryAttachmentName}));
			context.startService(serviceIntent);
		}
		
		// primary && secondary file
		if( (primaryAttachmentName != null && !tfile1.exists()) || (secondaryAttachmentName != null && !tfile2.exists()) ){
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPurgeable = true;  // Tell to gc that whether it needs free memory, the Bitmap can be cleared

	    Bitmap  b1 = null;
		if(tfile1!=null){
			b1 = BitmapFactory.decodeFile(tfile1.getAbsolutePath(), options);
		}
		Bitmap  b2 = null;
		if(tfile2!=null){
			b2 = BitmapFactory.decodeFile(tfile2.getAbsolutePath(), options);
		}

		if (b1 == null) {
			return b2;
		}
		if (b2 == null) {
			return b1;
		}
		
		int bm1Width = b1.getWidth();
		int bm1Height = b1.getHeight();
		int bm2Width = b2.getWidth();
		int bm2Height = b2.getHeight();
		
		Bitmap b3 = Bitmap.createBitmap(bm1Width+bm2Width, Math.max(bm1Height, bm2Height), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(b3);
			
		canvas.drawBitmap(b1, 0, 0, null);
		canvas.drawBitmap(b2, b1.getWidth(), 0, null);
		
		return b3;
		
	}

	/**
	 * toLoad keeps its keys, and those keys are dropped when popped because their view entries are
	 * gone.
	 */
	public void clearCache() {
		cache.clear();
		cacheImageViewToContentId.clear();
		cacheContentIDToImageView.clear();
	}

	public void setImageBitmap(ImageView imageView, MapKey mapKey) {
		// The view's wanted key is recorded first, so a load still running for its previous key is
		// discarded when it finishes.
		cacheImageViewToContentId.put(imageView, mapKey);
		Bitmap bitmap = getCachedBitmap(mapKey);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// On a miss the default image stays until the loaded bitmap is posted.
			cacheContentIDToImageView.put(mapKey, new SoftReference<ImageView>(imageView));
			toLoad.add(mapKey);
			backgroundHandler.sendEmptyMessage(0);
			imageView.setImageBitmap(defaultBitmap);
		}
	}

	public void stop() {
		try {
			// Quitting the looper drops queued messages, so pending keys are never loaded. Later
			// setImageBitmap calls send messages that are never handled. Any exception is logged.
			backgroundHandler.getLooper().quit();
			defaultBitmap.recycle();
			defaultBitmap = null;
			clearCache();
		} catch (Exception ex) {
			Log.d(TAG, "Error stopping handler", ex);
		}
	}
	
	/**
	 * Identifies a thumbnail by one or two attachment names, either of which may be null. equals
	 * treats a null name as equal only to null, and a non-MapKey argument gives false. hashCode
	 * sums the hashes of the non-null names, so equal keys hash alike.
	 */
	public static class MapKey {
		public String primaryName;
		public String secondaryName;
		
		public MapKey(String name1, String name2){
			primaryName = name1;
			secondaryName = name2;
		}
		
		@Override
		public boolean equals(Object o){
			if(o instanceof MapKey){
				MapKey mapKey = (MapKey) o;
				
				if(this.primaryName == null && mapKey.primaryName != null){
					return false;
				}
				if(this.primaryName != null && mapKey.primaryName == null){
					return false;
				}
				if(this.secondaryName == null && mapKey.secondaryName != null){
					return false;
				}
				if(this.secondaryName != null && mapKey.secondaryName == null){
					return false;
				}
				
				return 
					(
						(this.primaryName == null && mapKey.primaryName == null) || 
						this.primaryName.equals(mapKey.primaryName)
					)
					&&
					(
						(this.secondaryName == null && mapKey.secondaryName == null) ||
						this.secondaryName.equals(mapKey.secondaryName)
					);
			}
			return super.equals(o);
		}
		
		@Override
		public int hashCode(){
			int rslt = 0;
			
			if(primaryName != null){
				rslt += primaryName.hashCode();
			}
			if(secondaryName != null){
				rslt += secondaryName.hashCode();
			}
			
			return rslt;
		}
	}

}

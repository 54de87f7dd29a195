/*
 * Runs as an Android service that keeps two static priority queues of tasks, one general and one
 * for downloads, alongside fields for the task and thread serving each queue and a shared lock
 * object. The helpers shown queue thumbnail and cache-update tasks, drop matching persisted tasks,
 * build download notifications and broadcast download progress. The longest path downloads an
 * image book's addons: it gets a download URL from the eshop service and waits out the server's
 * delay. It then streams the archive to a file while broadcasting percentages, and finally copies
 * each video or audio addon entry out into the addons directory.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.PriorityQueue;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.DownloadBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import javax.crypto.NoSuchPaddingException;
import sk.dordaro.android.eBookReader.activity.EAudiobooksActivity;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.EMagazinesActivity;
import sk.dordaro.android.eBookReader.activity.ImageBookListShelfAdapter;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.activity.NotificationListActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.ebook.AudioBook.AudioBookFileState;
import sk.dordaro.android.eBookReader.ebook.AudioBook.AudioBookTypes;
import sk.dordaro.android.eBookReader.ebook.AudioBook.Chapter;
import sk.dordaro.android.eBookReader.ebook.EBook.EBookTypes;
import sk.dordaro.android.eBookReader.ebook.ImageBook.ImageBookTypes;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon.AddonType;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam.AddonParamType;
import sk.dordaro.android.eBookReader.ebook.Task.TaskArraySerializable;
import sk.dordaro.android.eBookReader.ebook.Task.TaskTypes;
import sk.dordaro.android.eBookReader.ebook.exception.EShopApiException;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService.DownloadEbookResponse;
import sk.dordaro.android.eBookReader.eshopApi.DownloadFreeBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService;
import sk.dordaro.android.eBookReader.eshopApi.FreeDownloadService;
import sk.dordaro.android.eBookReader.eshopApi.FreeListService;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.ReaderListNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.ReaderSetNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.SetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.StoreReadingProgressService;
import sk.dordaro.android.eBookReader.eshopApi.UpdateListService;
import sk.dordaro.android.eBookReader.eshopApi.WookyNotification;
import sk.dordaro.android.eBookReader.service.pushnotification.PushNotificationService;
import sk.dordaro.android.eBookReader.service.pushnotification.PushServerUtilities;
import sk.dordaro.android.eBookReader.sub.Interval;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.MyFilterInputStream;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.StringUtil;
import unnamed.TextHelper;

// Background service that queues and runs download and preparation tasks.
public class Worker extends Service {

	public final static String LOGTAG = "eBookReader";
	// also declared as: private static final String TAG = "eBookReader";
	/// tag for log
	public static final String TAG = "eBookReader";

	/** Notifications */
	public NotificationManager mNotificationManager;

	/**
	 * Bytes read per loop pass in both cover downloads; it is public, static and mutable, so
	 * changing it affects every cover download.
	 */
	/**
	 * Bytes read per loop pass in the copy loop; a 1 MB file (1048576 bytes) takes 2048 reads.
	 */
	/**
	 * Read buffer size for the addon archive download; it is static and not final, so a change
	 * affects every later download.
	 */
	public static int BUFFSIZE = 512;

	/**
	 * Both queues order tasks with TaskPriorityComparator, so poll returns whichever task that
	 * comparator ranks first. The numbers 100 and 5 are only initial capacities, and the queues
	 * grow past them. Being static, the queues are shared by every instance of the service and by
	 * both worker threads.
	 */
	/**
	 * task queue
	 */
	/**
	 * Both queues are ordered by TaskPriorityComparator; 100 and 5 are only initial capacities, not
	 * limits.
	 */
	/**
	 * Both queues are static, so every service instance in the process shares them; 100 and 5 are
	 * only initial capacities, since a PriorityQueue grows as needed.
	 */
	public static PriorityQueue<Task> tasks = new PriorityQueue<Task>(100, new TaskPriorityComparator());
	/**
	 * Static, so every instance of the service shares one pending queue ordered by
	 * TaskPriorityComparator. The 5 is only the initial capacity, not a limit. The audiobook error
	 * path removes entries from it directly.
	 */
	/** Task priority queue and current running task */
	/**
	 * Shared by every Worker instance because it is static; ordered by TaskPriorityComparator, and
	 * 5 is only the initial capacity.
	 */
	/**
	 * extra download queue
	 */
	// also declared as: public static PriorityQueue<Task> downloadTasks = new PriorityQueue<>(5, new TaskPriorityComparator());
	public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());
	
	/**
	 * Each holds the task its thread is currently running, or null when that thread found nothing
	 * to do. The idle checks read both fields together with both queue sizes to decide whether any
	 * work is left anywhere.
	 */
	/**
	 * currently processing task
	 */
	/**
	 * addNewTask compares new tasks against these two, so a task equal to the current one is not
	 * queued again.
	 */
	/** The task being processed. */
	/**
	 * The task each queue is working on now, or null when idle.
	 */
	public static Task processingTask = null;
	/**
	 * Task currently being run. Both error paths check its isStopped() and skip notifications,
	 * cleanup and retry counting when it was stopped.
	 */
	/**
	 * downloadImageBook reads its stopped flag after a failed download to decide whether to
	 * notify, delete the book and count a retry.
	 */
	/**
	 * download task
	 */
	/**
	 * Checked once the download has finished: the method reports success only while this task is
	 * not stopped.
	 */
	/**
	 * Shared task checked after a completed download: if it reports stopped, the result becomes 0
	 * instead of 2. It is dereferenced without a null check, so it must be assigned before any
	 * download finishes.
	 */
	public static Task downloadTask = null;
	/**
	 * The worker threads poll under this monitor, and loadPersistedTasks fills downloadTasks under
	 * it, so those steps do not interleave.
	 */
	/**
	 * Monitor guarding the tasks changes in cancelTasksForBook and cancellAllTasks, and the swap of
	 * downloadThread in cancellAllTasks.
	 */
	public static final Object lock = new Object();
	/**
	 * Static handles let initializeAndRunThreads see whether a worker from an earlier start is
	 * still alive before starting another one.
	 */
	/**
	 * The cancel methods interrupt these threads; cancellAllTasks sets each one to null before
	 * interrupting it.
	 */
	/**
	 * Shared by all callers; it is re-created and started only when it is null or no longer alive.
	 */
	/**
	 * Runs the queued tasks; downloadBook replaces it only when it is null or no longer alive.
	 */
	public static Thread executerThread = null;
	public static Thread downloadThread = null;
	/**
	 * Static and shared by every notification method as the notification title; onCreate replaces
	 * this default with the localized app_name string.
	 */
	// also declared as: public static String appName="wooky";
	public static String appName = "wooky";

	
	/**
	 * Broadcast action and extra keys; ANNOUNCE_DOWNLOADED_SIZE carries a book id and a float
	 * percentage.
	 */
	public static final String ANNOUNCE = "sk.dordaro.android.eBookReader.ANNOUNCE";
	public static final String ANNOUNCE_TYPE = "sk.dordaro.android.eBookReader.ANNOUNCE_TYPE";
	public static final String ANNOUNCE_DOWNLOADED_SIZE = "sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE";
	public final static String TASK = "sk.dordaro.android.eBookReader.Task";
	public final static String TASK_MULTIPLE = "sk.dordaro.android.eBookReader.TaskMultiple";
	public final static String ADD_TASK = "sk.dordaro.android.eBookReader.AddTask";
	public final static String ADD_TASK_MULTIPLE = "sk.dordaro.android.eBookReader.AddTaskMultiple";
	public final static String BOOK_ID = "sk.dordaro.android.eBookReader.BookId";
	public final static String FILE_ID = "sk.dordaro.android.eBookReader.FileId";
	public final static String CONTENT_ID = "sk.dordaro.android.eBookReader.ContentId";
	public final static String UPDATE_LIST = "sk.dordaro.android.eBookReader.UpdateList";
	public final static String CANCEL_DOWNLOAD = "sk.dordaro.android.eBookReader.CancelDownload";
	public final static String CANCEL_DOWNLOAD_ADUDIOBOOK = "sk.dordaro.android.eBookReader.CancelDownloadAudioBook";

	public final static String CANCEL_TASKS = "sk.dordaro.android.eBookReader.CancelTasks";
	public final static String CANCEL_NOTIFICATIONS = "sk.dordaro.android.eBookReader.CancelNotifications";
	public final static String CANCEL_TASKS_FOR_IMAGE_BOOK = "sk.dordaro.android.eBookReader.CancelTasksForImageBook";
	public final static String INTENT_ARG_RESULT_RECEIVER = "RESULT_RECEIVER";
	
	public final static String UPDATE_WIDGET = "sk.dordaro.android.eBookReader.UpdateWidget";
	public final static String WIDGET_ID = "sk.dordaro.android.eBookReader.WidgetID";
	public final static String TYPE = "sk.dordaro.android.eBookReader.ServiceType";
	public final static String WIDGET_PARAM = "sk.dordaro.android.eBookReader.WidgetParam";
	public final static String SIZE_PERCENT = "sk.dordaro.android.eBookReader.SizePercent";

	/**
	 * Announcement types; their values overlap with the STATUS_ codes (5 appears in both groups),
	 * so a receiver must know which group an int comes from.
	 */
	public final static int SYCHRONIZATION_COMPLETE = 0;
	public final static int BOOK_DOWNLOAD_FINISHED = 1;
	public final static int IMAGE_BOOK_DOWNLOAD_FINISHED = 2;
	public final static int THUMBNAIL_FINISHED = 3;

	public final static int THUMBNAIL_ENOSPC = 4;
	public final static String DOWNLOAD_INFO_CHANNEL = "download_info";	
	public final static int AUDIO_BOOK_DOWNLOAD_FINISHED = 5;
	public final static String DOWNLOAD_CHANNEL = "download_progress";

	public final static int STATUS_PREPARING = 5;

	public final static int STATUS_ERROR = 0;
	public final static int STATUS_NEW_BOOK = 1;
	public final static int STATUS_DONE = 2;
	public final static int STATUS_NEW_BOOKS = 3;
	public final static int STATUS_UPDATE_BOOK_LIST = 4;
	public final static int STATUS_IMPORTED = 6;
	public final static int STATUS_IMPORTED_ERROR = 7;
	public final static int STATUS_DOWN_NOSPACE = 8;

	public final static int AUDIOBOOK_STATUS_PARTIAL = 9;
	
	/**
	 * Source for the audiobook storage directory read in downloadAudioBookFile.
	 */
	/**
	 * Used as the context for the connectivity checks and the push token calls. It starts null.
	 */
	/**
	 * Filled in onCreate from getApplicationContext(); stays null until then.
	 */
	public ApplicationContext appContext = null;
	
	/**
	 * This field is null whenever no server registration is running. notifications_register tests
	 * it before starting another one.
	 */
	public AsyncTask<Void, Void, Void> mRegisterTask = null;
	
	/**
	 * This instance field copies the platform constant for extra-large screens and is the mask
	 * isLargeDisplay tests against.
	 */
	// also declared as: public int Configuration_SCREENLAYOUT_SIZE_XLARGE = Configuration.SCREENLAYOUT_SIZE_XLARGE;
	/**
	 * Starts at 4 and is replaced in onCreate by the platform value when Configuration defines it.
	 */
    public int 	Configuration_SCREENLAYOUT_SIZE_XLARGE = 4;
	
	/**
	 * Tasks meant to survive restarts. They are matched either by equals or by type plus the book
	 * id in params[0]; a match is removed on success and its retries are raised on failure.
	 */
	/**
	 * Matched by book or chapter id and by Task.equals: entries are removed after a successful or
	 * unnecessary download and get retries incremented after a failure; it is not assigned
	 * anywhere in this file.
	 */
	/**
	 * Download tasks restored from disk. The download thread removes a task from this list when it
	 * drops an auto-download task because the setting is off.
	 */
	/**
	 * Holds the tasks that savePersistedTasks writes out; it is null after saving, so it must be
	 * reassigned before savePersistedTasks or storeReadingProgress runs again.
	 */
	/**
	 * Instance list that the cancel methods search by type and params[0], removing at most one match
	 * per call.
	 */
	/**
	 * Not initialised here, yet addNewTask uses it for persisted and STORE_READING_PROGRESS tasks,
	 * so it must be set before those arrive.
	 */
	/**
	 * May be null, in which case checkAndRemovePersistedTask does nothing.
	 */
	public List<Task> persistedTasks;
	
	// queues a thumbnail task for the nav point and, recursively, for all its sub elements
	private void addNavpointToThumbnailQueue(ImageBookNavPoint np, String bookId) {
		// A null node ends the recursion; each node queues one task holding the book id and its
		// image id ref, the parent before its children.
		if (np == null) return;
		addNewTask( new Task(Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, new String[] { bookId, np.getImageIdRef() } ) );
		if (np.getSubElements() != null) {
			for (ImageBookNavPoint subPoint : np.getSubElements()) {
				addNavpointToThumbnailQueue(subPoint, bookId);
			}
		}
	}

	/**
	 * Wraps the single task in an array and hands it to the batch overload.
	 */
	private void addNewTask(Task task) {
		addNewTask( new Task[] { task } );
	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the added separator keeps "/x/addons2/a" from
	 * matching base "/x/addons"; the directory itself does not count as inside.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * The BOOK_ID extra carries whatever fileName holds; the addon download passes the book id.
	 */
	private void annouceDownloadedSize(String fileName, float downPercent) {
		Intent intent = new Intent(ANNOUNCE_DOWNLOADED_SIZE);
		intent.putExtra(BOOK_ID, fileName);
		intent.putExtra(SIZE_PERCENT, downPercent);
		Log.i(LOGTAG, "announce download "+fileName+", "+downPercent);
		sendBroadcast( intent );
	}

	// removes the persisted task with the same type and the same params as the given task
	private void checkAndRemovePersistedTask(Task task, String[] params) {
		if (persistedTasks == null) return;
		Task found = null;
		for (Task persisted : persistedTasks) {
			if (persisted.type != task.type) continue;
			if (persisted.params == null && task.params == null) {
				found = persisted;
				break;
			}
			if (persisted.params != null && task.params != null && task.params.length == persisted.params.length) {
				boolean same = true;
				for (int i = 0; i < persisted.params.length; i++) {
					if (!task.params[i].equals(persisted.params[i])) {
						same = false;
						break;
					}
				}
				if (same) found = persisted;
			}
		}
		if (found != null) {
			persistedTasks.remove(found);
			Log.d(LOGTAG, "Removed persistent task " + found);
		}
	}
	
	private void checkUpdateUrlCache() {
		// Queues a cache-update task with an empty parameter array whenever the preferences report
		// the cache is due.
		if (SharedPreferencesManager.shouldUpdateCache(getApplicationContext() ) )
			addNewTask( new Task(Task.TaskTypes.UPDATE_ESHOPURL_CACHE, new String[] { } ) );
	}

	/**
	 * Returns an unposted builder; the caller sets progress and posts it. On API 26+ the channel
	 * is registered on every call, which Android treats as an update when it already exists.
	 */
	public static NotificationCompat.Builder createDownloadNotification(Context context, NotificationManager nm, String titleString, String contentText )
	{
		NotificationCompat.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel notChanel = new NotificationChannel(DOWNLOAD_INFO_CHANNEL, context.getString(R.string.info_channel), android.app.NotificationManager.IMPORTANCE_DEFAULT);
			notChanel.enableLights(true);
			notChanel.setLightColor(Color.BLUE);
			nm.createNotificationChannel(notChanel);
		}
		builder = new NotificationCompat.Builder(context, DOWNLOAD_INFO_CHANNEL)
				.setContentTitle(titleString)
				.setContentText(contentText)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.icon_notif);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));

		// Before API 26 lights are set per notification; from 26 the channel's light settings
		// apply instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) builder.setLights(Color.BLUE, 300, 100);
		return builder;
	}

	private void annouce() {
		// Announces a finished synchronisation with no book ids.
		annouce( SYCHRONIZATION_COMPLETE, null, null );
	}

	/**
	 * Returns false before any network use if the id is not an integer or the book fails to load.
	 */
	private boolean downloadAddonsForBook(final ImageBook ib) {
		int id;
		try {
			id = Integer.parseInt(ib.getId());
			ib.load();
		} catch (NumberFormatException nfe) {
			Log.w(LOGTAG, nfe);
			return false;
		} catch (EPubParseException epe) {
			Log.w(LOGTAG, epe);
			return false;
		}
		// Kept so the book's type can be restored after the temporary DOWNLOADING state on both
		// the success and the caught-exception paths.
		ImageBook.ImageBookTypes savedType = ib.getType();
		DownloadEbookService dcs = new DownloadEbookService(this.getReader().getUserId(), this.getReader().getDeviceId(), 
				id, DownloadEbookService.BookTypes.ADDON );
		try {
			dcs.execute();
			
			// Timing starts after execute returns, so only the time spent handling the response is
			// subtracted from the server delay.
			Calendar now = Calendar.getInstance();
			long start = now.getTimeInMillis();
			DownloadEbookService.DownloadEbookResponse dcr = dcs.getResponse();
			if (dcr == null || dcr.isFault()) {
				if (dcr == null) {
					Log.e(LOGTAG, "fatal error downloadBookService response is null" );
				} else {
					Log.e(LOGTAG, "faultCode:"+ dcr.getFaultCode() );
					Log.e(LOGTAG, "faultString:"+dcr.getFaultString() );
					Log.e(LOGTAG, "faultcode:"+dcr.getFaultcode() );
					Log.e(LOGTAG, "faultmsg:"+dcr.getFaultMessage() );
					Log.e(LOGTAG, "status:"+dcr.getStatus() );
				}
				return false;
			} 

			now = Calendar.getInstance();
			long end = now.getTimeInMillis();
			// Sleeps for the rest of the server-requested delay; for example, with a delay of 3000
			// ms and 200 ms elapsed it sleeps 2800 ms, and with none left it does not sleep.
			long delay = dcr.getDelay() - (end - start);
			if (delay > 0) {
				try {
					Thread.sleep( delay );
				} catch (InterruptedException ie ) {
					Log.w( LOGTAG, ie);
				}
			}

			ib.setType( ImageBook.ImageBookTypes.DOWNLOADING );

			DownloadBookFromURLService dbfu=
					new DownloadBookFromURLService( dcr.getDownloadURL() );

			File f = new File(ib.getAddonsDirName(), "addons.imageBook" );

			// The server delay is also passed to the URL service when the stream is opened.
			InputStream is = dbfu.getInputStream( dcr.getDelay() );
			int dataLength = dbfu.getContentLength();

			OutputStream os = null;
			boolean interrupted = false;
			try {
				os = new FileOutputStream( f );
				int readed = 0;
				int up;         
				float prevcount = 0;
				byte[] buffer=new byte[ BUFFSIZE ];
				float downPercentage = 0;
				while((up=is.read(buffer)) != -1 ) {
					// An interrupt stops the copy; the code still announces 100, but then reports
					// failure instead of going on to the extraction step.
					if (Thread.interrupted()) { interrupted = true; break; }
					os.write(buffer, 0, up);
					readed+= up;
					
				    // For example, 5120 of 51200 bytes gives 10; a broadcast goes out only once
				    // the value has grown by at least one point, so about a hundred broadcasts per
				    // download.
				    downPercentage = (float)readed/(float)dataLength*100;
				    if (downPercentage - prevcount >= 1) {
				    	annouceDownloadedSize( ib.getId(), downPercentage );
				    	prevcount = downPercentage;
				    }
		        }
				
				annouceDownloadedSize( ib.getId(), 100 );
			} finally {
				// Both streams are closed even when the read or write throws; the exception then
				// reaches the outer handlers.
				if (is != null) is.close();
				if (os != null) os.close();
			}
			if (interrupted) {
				ib.setType( savedType );
				return false;
			}

			// Records the downloaded archive so later getAddonFileInputStream calls can read
			// entries from it.
			ib.setAddonFileLocation( f.getAbsolutePath() );
			for (ImageBookAddon iba : ib.getAddons() ) {
				if (iba.getType() == ImageBookAddon.AddonType.VIDEO || iba.getType() == ImageBookAddon.AddonType.AUDIO) {
					//get first id_ref param from addon
					if (iba.getParams() != null && iba.getParams().size() > 0 && iba.getParams().get(0).getType() == ImageBookAddonParam.AddonParamType.ID_REF) {
						String idref = iba.getParams().get(0).getValue();
							String iAddonName = idref;
					    	f = new File(ib.getAddonsDirName(), iAddonName );
					    	// The entry name comes from the book data, so the resolved target must
					    	// stay under the addons directory; names that escape it are logged and
					    	// skipped.
					    	if (!isInsideDirectory(new File(ib.getAddonsDirName(), ""), f)) {
					    		Log.e(LOGTAG, "addon file outside of addons directory "+iAddonName);
					    		continue;
					    	}
					    	is = ib.getAddonFileInputStream( iAddonName);
							OutputStream out = null;
							try {
								//copy the addon stream to its own file
								out = new BufferedOutputStream(new FileOutputStream(f), 2048);
								byte[] buf = new byte[2048];
								int c;
								while ((c = is.read(buf, 0, buf.length)) != -1) {
									out.write(buf, 0, c);
								}
								out.flush();
							} catch (FileNotFoundException e) {
								Log.e(LOGTAG, "could not create file "+f, e);
							} catch (IOException e) {
								Log.e(LOGTAG, "IOException "+f, e);
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										//ignore
									}
								}
								if (out != null) {
									try {
										out.close();
									} catch (IOException e) {
										//ignore
									}
								}
							}							
					}
				}
			}
			
			// Restores the type saved before the download and announces completion only on the
			// success path.
			ib.setType( savedType );
			annouce( BOOK_DOWNLOAD_FINISHED, ib.getId(), null );
			
			return true;
		} catch (SAXException saxe) {
			Log.w(LOGTAG, saxe);
		} catch (ParserConfigurationException pce) {
			Log.w(LOGTAG, pce);
		} catch (IOException ioe) {
			Log.w(LOGTAG, ioe);
		}
		ib.setType( savedType );
		return false;
	}

	/*
	 * Runs queued download work as an Android service for audiobooks, their chapter files and ebooks,
	 * all held in the shared reader library. A book request is expanded into one file task per
	 * chapter, and that batch is sent back to this same service. Each chapter download then moves the
	 * audiobook from DOWNLOADING to PARTIAL and finally to LOCAL or LOCAL_PREVIEW. The static task
	 * queue, the current task and the persisted task list are shared state. Persisted tasks are
	 * dropped once their work is done or already local, and their retry count goes up when a download
	 * fails or the book is missing.
	 */
	/**
	 * Long-running service whose handlers are picked by task type; every handler locates its book by
	 * numeric id in the reader's library before doing any work.
	 */
    /**
     * Handles a whole-audiobook request: params[0] is the book id. It prepares the book and emits
     * one DOWNLOAD_AUDIO_BOOK_FILE task per chapter, but downloads nothing here.
     */
    private void downloadAudioBook(Task task, String[] parameters) {
        if (parameters == null || parameters.length == 0) {
            Log.e("eBookReader", "cannot download book with no parameters");
            return;
        }

        int audiobook_id;

        try {
            // The id is parsed to an int and compared as Integer.toString, so "0012" matches a
            // book whose id is "12". Text such as "abc" is only logged and the request is dropped.
            audiobook_id = Integer.valueOf(parameters[0]);
        } catch (NumberFormatException e) {

            Log.e("eBookReader", "cannot download book NumberFormatException " + parameters[0], e);
            return;
        }

        for (AudioBook book : getReader().getAudioBookLibrary()) {
            if (book.getId().equals(Integer.toString(audiobook_id))) {
                ArrayList<Task> multiTasks = new ArrayList<Task>();
                // The book counts as already present when it is LOCAL, or when it is a sample
                // preview that is already local. Its persisted request is removed instead of being
                // re-downloaded.
                if (book.getType() == AudioBook.AudioBookTypes.LOCAL
                        || (book.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW && book.getIsSample().equals("yes"))) {
                    Log.d("eBookReader", "Cannot download, audiobook already downloaded !: " + audiobook_id);

                    // delete current task from persistent queue
                    checkAndRemovePersistedTask(task, task.params);
                    continue;
                }

                // A PARTIAL book keeps its files on disk. Only chapters not yet LOCAL are queued;
                // for example, 2 local chapters out of 5 give 3 tasks.
                if (book.getType() == AudioBook.AudioBookTypes.PARTIAL) {
                    for (AudioBook.Chapter chapter : book.getChapters()) {
                        if (chapter.getState() != AudioBook.AudioBookFileState.LOCAL) {
                            // Params are ordered chapter id first, then book id, which is the
                            // order downloadAudioBookFile parses. Each child copies persistence,
                            // wifi-only, flags, notification types and priority, so it is queued
                            // and reported like its parent.
                            Task taskMulti = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE, new String[]{String.valueOf(chapter.getId()),book.getId()});
                            taskMulti.shouldPersist = task.shouldPersist;
                            taskMulti.setOnlyWifi(task.isOnlyWifi());
                            taskMulti.flags = task.flags;
                            taskMulti.notification_type_success = task.notification_type_success;
                            taskMulti.notification_type_error = task.notification_type_error;
                            taskMulti.priority = task.priority;
                            multiTasks.add(taskMulti);
                        }
                    }
                } else {
                    // DOWNLOADING must be set before any chapter finishes, because
                    // downloadAudioBookFile uses that state to decide that the chapter with order
                    // 1 promotes the book to PARTIAL.
                    book.setType(AudioBook.AudioBookTypes.DOWNLOADING);
                    // Crash reports carry the book being fetched. These keys go back to "none"
                    // once every chapter is local.
                    Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_ID, book.getId());
                    Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_NAME, book.getTitle());

                    // When the book cannot be created, its folder is deleted and a notification is
                    // shown. The method returns before any chapter task or state save happens.
                    try {
                        AudioBook.createAudioBook(book);
                    } catch (FileNotFoundException e) {
                        Log.e("eBookReader", "FileNotFoundException", e);
                        FileUtil.deleteFolder(book.getDirName());
                        showNotification(R.string.book_import_parse_exception, parameters[0], null);
                        return;
                    } catch (IOException e) {
                        Log.e("eBookReader", "IOException", e);
                        FileUtil.deleteFolder(book.getDirName());
                        showNotification(R.string.book_import_parse_exception, parameters[0], null);
                        return;
                    }
                    book.saveCoverImage();
                    for (AudioBook.Chapter chapter : book.getChapters()) {
                        // On a fresh download every chapter is marked REQUESTED and queued,
                        // whatever state it had before.
                        chapter.setState(AudioBook.AudioBookFileState.REQUESTED);
                        Task taskMulti = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE, new String[]{String.valueOf(chapter.getId()),book.getId()});
                        taskMulti.shouldPersist = task.shouldPersist;
                        taskMulti.setOnlyWifi(task.isOnlyWifi());
                        taskMulti.flags = task.flags;
                        taskMulti.notification_type_success = task.notification_type_success;
                        taskMulti.notification_type_error = task.notification_type_error;
                        taskMulti.priority = task.priority;
                        multiTasks.add(taskMulti);
                    }
                }

                // The list is empty only for a PARTIAL book whose chapters are all LOCAL. In that
                // case nothing is sent and only the state is saved.
                if(multiTasks.size() > 0) {
                    // The remaining-time tracking is seeded with the number of chapter tasks, for
                    // example 3 for three missing chapters.
                    book.startRemainingTimeProcessor((multiTasks.size()));

                    // The chapter tasks are not run inline. They go back to this same service as a
                    // new start command, carrying the batch as a TaskArraySerializable and the
                    // parent's result receiver.
                    Intent taskIntent = new Intent(this, Worker.class);
                    taskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTaskMultiple");
                    taskIntent.putExtra("sk.dordaro.android.eBookReader.TaskMultiple", new Task.TaskArraySerializable(multiTasks));
                    taskIntent.putExtra("RESULT_RECEIVER", task.resultReceiver);
                    this.startService(taskIntent);

                }

                // A failed state save is only printed. The chapter tasks have already been sent by
                // this point.
                try {
                    book.saveBookState();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // The loop ended without returning for this id.
        Log.e("eBookReader", "cannot find book with id: " + audiobook_id);

        // Only the first persisted task equal to this one is counted. A null or empty list means
        // no retry is recorded.
        if(persistedTasks != null && persistedTasks.size() > 0) {
            for(Task t : persistedTasks) {
                if(t.equals(task)) {
                    t.retries = t.retries + 1;
                    Log.d("eBookReader","Persisted task increase retrycount to " + t.retries);
                    break;
                }
            }
        }
    }

    /**
     * Synchronized, so cover saves from different threads on this instance run one at a time. A
     * missing book is ignored.
     */
    private synchronized void downloadAudioBookCoverImage(String[] parameters) {

        AudioBook book = Reader.getInstance().getAudioBook(parameters[0]);

        if (book != null) {
            book.saveCoverImage();
        }
    }

    /**
     * Downloads one chapter file; params are {chapterId, bookId}, for example {"4","12"} for
     * chapter 4 of book 12. It advances the book's state, removes finished persisted tasks and, on
     * failure, clears queued chapter tasks.
     */
    private void downloadAudioBookFile(Task task, String[] parameters) {
        if (parameters == null || parameters.length == 0) {
            Log.e("eBookReader", "cannot download file with no parameters");
            return;
        }

        int file_id;
        int audiobook_id;

        try {
            file_id = Integer.valueOf(parameters[0]);
            audiobook_id = Integer.valueOf(parameters[1]);
        } catch (NumberFormatException e) {
            Log.e("eBookReader", "cannot download book NumberFormatException " + parameters[0], e);
            return;
        }

        AudioBook book;
        // The storage directory is read once and passed to the overload that performs the
        // transfer.
        String audiobooksStorageTargetDir = SharedPreferencesManager.getAudiobooksStorageTargetDir(appContext);
        for (AudioBook book_iter : getReader().getAudioBookLibrary()) {
            if (book_iter.getId().equals(Integer.toString(audiobook_id))) {
                book = book_iter;
                // The delay on the remaining-time processor starts for every matched book, before
                // the state checks.
                book.getRemainingTimeProcesor().startProcessingDelay();
                if (book.getType() == AudioBook.AudioBookTypes.LOCAL
                        || (book.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW && book.getIsSample().equals("yes"))) {
                    // delete tasks from persistent queue
                    checkAndRemovePersistedTask(task, parameters);
                    continue;
                }

                // currently processed chapter / task
                AudioBook.Chapter chapter_current = null;
                // Both branches look for the chapter whose id equals file_id. A LOCAL match has
                // its persisted task removed in either branch.
                if (book.getType() == AudioBook.AudioBookTypes.PARTIAL) {
                    for (AudioBook.Chapter chapter : book.getChapters()) {
                        if (chapter.getId() == file_id) {
                            if (chapter.getState() == AudioBook.AudioBookFileState.LOCAL) {
                                Log.d("eBookReader", "Cannot download, audiobook file already downloaded !: " + audiobook_id);
                                // delete tasks from persistent queue
                                checkAndRemovePersistedTask(task, parameters);
                            }
                            // set the current task's chapter
                            chapter_current = chapter;
                        }
                    }
                } else {
                    for (AudioBook.Chapter chapter : book.getChapters()) {
                        if (chapter.getId() == file_id) {
                            if (chapter.getState() == AudioBook.AudioBookFileState.LOCAL) {
                                Log.d("eBookReader", "Cannot download, audiobook file already downloaded !: " + audiobook_id);
                                // delete tasks from persistent queue
                                checkAndRemovePersistedTask(task, parameters);
                                // This skips the LOCAL chapter, so chapter_current stays null and
                                // the method returns at the null check below.
                                continue;
                            }
                            // set the current task's chapter
                            chapter_current = chapter;
                        }
                    }
                }

                // Null here means no chapter had file_id, or the only match was already local.
                if (chapter_current == null) {
                    Log.d("eBookReader", "All files from audiobook are local or downloading !");
                    return;
                }

                // The chapter is marked DOWNLOADING before the transfer. The overload returns an
                // int code: 2 takes the success branch, and any other value takes the error branch
                // unless the task was stopped.
                chapter_current.setState(AudioBook.AudioBookFileState.DOWNLOADING);
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_ID, String.valueOf(chapter_current.getId()));
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_NAME, chapter_current.getName());
                int result = downloadAudioBookFile(chapter_current, book, audiobooksStorageTargetDir);
                if (result == STATUS_DONE) {
                    // chapter downloaded
                    if (book.getType() == AudioBook.AudioBookTypes.DOWNLOADING) {
                        // With several chapters, only the chapter with order 1 promotes
                        // DOWNLOADING to PARTIAL. For example, with 3 chapters, if order 2
                        // finishes first the book stays DOWNLOADING, and it becomes PARTIAL when
                        // order 1 finishes.
                        if (book.getChapters().size() > 1) {
                            if (chapter_current.getOrder() == 1) {
                                book.setType(AudioBook.AudioBookTypes.PARTIAL);
                                Log.d("eBookReader", "Audiobook with ID=" + book.getId() + " is in state PARTIAL");
                                showAudioBookNotification(AUDIOBOOK_STATUS_PARTIAL, book.getTitle(), book.getId());
                                // Bookmark objects come from the task: index 0 is the last
                                // position and the rest are added as bookmarks. The book is loaded
                                // first, and any failure is only printed.
                                Object[] bookmarkParams = task.getParamsObjects();
                                if (bookmarkParams != null && bookmarkParams.length > 0) {
                                    try {
                                        book.load();
                                        if (book.getBookType() == AbstractBook.AbstractBookType.AUDIOBOOK) {
                                            book.setLastPosition((AudioBookBookmark) bookmarkParams[0]);
                                            for (int i = 1; i < bookmarkParams.length; i++) {
                                                book.addBookmark((AudioBookBookmark) bookmarkParams[i]);
                                            }
                                            Log.d("eBookReader", "Bookmark set AUDIOBOOK, " + ((AudioBookBookmark) bookmarkParams[0]).getChapterId() + ((AudioBookBookmark) bookmarkParams[0]).getChapterPosition());
                                        }
                                        book.saveBookState();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Counts LOCAL chapters. When all are local the book reaches its
                                // final type; for example, 3 of 3 gives LOCAL, while 2 of 3 stays
                                // PARTIAL.
                                int downloadedChapters = 0;
                                for (AudioBook.Chapter ch : book.getChapters()) {
                                    if (ch.getState() == AudioBook.AudioBookFileState.LOCAL) {
                                        downloadedChapters += 1;
                                    }

                                }
                                if (downloadedChapters == book.getChapters().size()) {
                                    // Only an isSample of exactly "no" gives LOCAL; "yes", any
                                    // other value or null gives LOCAL_PREVIEW.
                                    if ("no".equals(book.getIsSample())) {
                                        book.setType(AudioBook.AudioBookTypes.LOCAL);
                                    } else {
                                        book.setType(AudioBook.AudioBookTypes.LOCAL_PREVIEW);
                                    }
                                }
                            }
                        } else if (book.getChapters().size() == 1) {
                            // A single-chapter book skips PARTIAL and goes straight to its final
                            // type.
                            if ("no".equals(book.getIsSample())) {
                                book.setType(AudioBook.AudioBookTypes.LOCAL);
                            } else {
                                book.setType(AudioBook.AudioBookTypes.LOCAL_PREVIEW);
                            }
                        } else {
                            Log.e("eBookReader", "AudioBook with less than 1 file... should not happen!!!");
                        }
                    } else {
                        // A book already past DOWNLOADING becomes final only when this chapter
                        // completes the set.
                        int downloadedChapters = 0;
                        for (AudioBook.Chapter ch : book.getChapters()) {
                            if (ch.getState() == AudioBook.AudioBookFileState.LOCAL) {
                                downloadedChapters += 1;
                            }

                        }
                        if (downloadedChapters == book.getChapters().size()) {
                            if ("no".equals(book.getIsSample())) {
                                book.setType(AudioBook.AudioBookTypes.LOCAL);
                            } else {
                                book.setType(AudioBook.AudioBookTypes.LOCAL_PREVIEW);
                            }
                        }
                    }
                    // On completion a success notification is shown and the book crash keys are
                    // reset. The parent DOWNLOAD_AUDIO_BOOK request is also removed from the
                    // persisted tasks.
                    if (book.getType() == AudioBook.AudioBookTypes.LOCAL || book.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW) {
                        showAudioBookNotification(task.notification_type_success, book.getTitle(), book.getId());
                        hideProgressNotificaiton();
                        Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_ID, "none");
                        Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_NAME, "none");
                        // A fresh task with the same type and id is built so
                        // checkAndRemovePersistedTask can match the persisted parent.
                        Task taskToRemove = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[]{book.getId()});
                        checkAndRemovePersistedTask(taskToRemove, taskToRemove.params);
                    }

                    // The persisted task for this chapter is removed after every successful
                    // chapter, not only the last one.
                    Task taskToRemove = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE, new String[]{String.valueOf(chapter_current.getId()),book.getId()});
                    checkAndRemovePersistedTask(taskToRemove, taskToRemove.params);
                    try {
                        book.saveBookState();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The book is synced after each downloaded chapter, so its state is pushed
                    // while download is still partial.
                    syncBookToCloud(null, new String[]{book.getId()}, AbstractBook.AbstractBookType.AUDIOBOOK);
                } else if (!downloadTask.isStopped()) {
                    // error downloading
                    if(result == STATUS_DOWN_NOSPACE) {
                        // Code 8 gets its own notification type in place of the task's error type.
                        showAudioBookNotification(STATUS_DOWN_NOSPACE, book.getName(), book.getId());
                        hideProgressNotificaiton();
                    } else {
                        showAudioBookNotification(task.notification_type_error, book.getName(), book.getId());
                        hideProgressNotificaiton();
                    }

                    // A book still DOWNLOADING is deleted entirely. A PARTIAL book keeps its
                    // files, and only this chapter returns to REQUESTED so it can be requested
                    // again.
                    if (book.getType() == AudioBook.AudioBookTypes.DOWNLOADING) {
                        Reader.getInstance().deleteAudioBook(book);
                    } else if (book.getType() == AudioBook.AudioBookTypes.PARTIAL) {
                        chapter_current.setState(AudioBook.AudioBookFileState.REQUESTED);
                    }

                    // The failed task's persisted copy counts one more retry, matched by equals.
                    if(persistedTasks != null && persistedTasks.size() > 0) {
                        for(Task t : persistedTasks) {
                            if(t.equals(task)) {
                                t.retries = t.retries + 1;
                                Log.d("eBookReader","Persisted task increase retrycount to " + t.retries);
                                break;
                            }
                        }
                    }
                    // remove all files from tasks so the service won't be processing them
                    for (AudioBook.Chapter c : book.getChapters()) {
                        // Queued file tasks for this book's chapters are dropped through the
                        // iterator, so the queue is not modified during a for-each. Matching uses
                        // params[0], the chapter id, alone.
                        Iterator<Task> queuedTasks = downloadTasks.iterator();
                        while (queuedTasks.hasNext()) {
                            Task t = queuedTasks.next();
                            if (t.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE && t.params != null && t.params.length > 0
                                    && String.valueOf(c.getId()).equals(t.params[0])) {
                                queuedTasks.remove();
                            }
                        }
                    }
                }

                try {
                    // The library is saved after both success and failure, since the book type or
                    // chapter state changed either way.
                    getReader().saveLibrary();
                } catch (IOException e) {

                    TextHelper.logStackTrace(e, TextHelper.startBuilder("IOException 13 "), "eBookReader", e);
                }
                // annouce is called with AUDIO_BOOK_DOWNLOAD_FINISHED and the book id on every
                // outcome that reaches this point, and the chapter crash keys are cleared.
                annouce(AUDIO_BOOK_DOWNLOAD_FINISHED, book.getId(), null);
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_ID, "none");
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_NAME, "none");

                return;
            }
        }

        // No library audiobook has this id; the retry count is raised as in the other handlers.
        Log.e("eBookReader", "cannot find audio book with id: " + audiobook_id);

        if(persistedTasks != null && persistedTasks.size() > 0) {
            for(Task t : persistedTasks) {
                if(t.equals(task)) {
                    t.retries = t.retries + 1;
                    Log.d("eBookReader","Persisted task increase retrycount to " + t.retries);
                    break;
                }
            }
        }
    }

    /**
     * Downloads a whole ebook or image book; params[0] is the book id. On success it restores the
     * bookmarks passed with the task and syncs the book.
     */
    private void downloadBook(Task task, String[] parameters) {
        if (parameters == null || parameters.length == 0) {
            Log.e("eBookReader", "cannot download book with no parameters");
            return;
        }

        int book_id;

        try {
            // Parsed the same way as the audiobook id, so leading zeros are dropped before the
            // lookup.
            book_id = new Integer(parameters[0]);
        } catch (NumberFormatException e) {

            Log.e("eBookReader", "cannot download book NumberFormatException " + parameters[0], e);
            return;
        }

        EBook book;
        getReader().getLibrary();
        for (EBook book_iter : getReader().getLibrary()) {
            if (book_iter.getId().equals(Integer.toString(book_id))) {
                book = book_iter;
                Task currentTask = null;
                // Already local: the persisted DOWNLOAD_BOOK with this id is found by type and
                // params[0]. The last match is removed, and the loop then moves on.
                if (book.getType() == EBook.EBookTypes.LOCAL
                        || (book.getType() == EBook.EBookTypes.LOCAL_PREVIEW && book.getIsSample().equals("yes"))) {
                    Log.d("eBookReader", "Cannot download, book already downloaded !: " + book_id);

                    //remove task from persistedTasks
                    for(Task t : persistedTasks) {
                        if(t.type == Task.TaskTypes.DOWNLOAD_BOOK) {
                            if(t.params != null && t.params.length > 0) {
                                if(book.getId().equals(t.params[0])) {
                                    currentTask = t;
                                }
                            }
                        }
                    }
                    if(currentTask != null) {
                        persistedTasks.remove(currentTask);
                        Log.d("eBookReader","Cannot download, Removed persistent task " + currentTask);
                    }
                    continue;
                }

                // The book is marked DOWNLOADING and its crash keys are set before the transfer
                // starts; a progress notification is shown for it.
                book.setType(EBook.EBookTypes.DOWNLOADING);
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_BOOK_WITH_ID, book.getId());
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_BOOK_WITH_NAME, book.getTitle());
                showProgressNotification(this, book,book.getTitle(), -1f, null, null);
                // The overload returns an int code; 2 is the success branch below.
                int result = downloadBook(book);
                if (result == STATUS_DONE) {
                    showNotification(task.notification_type_success, book.getTitle(), book.getId());
                    hideProgressNotificaiton();
                    // Index 0 is the last position. An EBOOK restores it as an EBookBookmark; an
                    // IMAGEBOOK uses only its page index. The remaining entries become bookmarks,
                    // and any failure is only printed.
                    Object[] bookmarkParams = task.getParamsObjects();
                    if (bookmarkParams != null && bookmarkParams.length > 0) {
                        try {
                            book.load();
                            if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                                book.setLastPosition((EBookBookmark) bookmarkParams[0]);
                                for (int i = 1; i < bookmarkParams.length; i++) {
                                    book.addBookmark((EBookBookmark) bookmarkParams[i]);
                                }
                                Log.d("eBookReader", "Bookmark set BOOK, " + ((EBookBookmark) bookmarkParams[0]).getCurrentItemIndex());
                            } else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
                                book.setLastPositionImageBook(((ImageBookBookmark) bookmarkParams[0]).getPageIndex());
                                for (int i = 1; i < bookmarkParams.length; i++) {
                                    book.addBookmark((ImageBookBookmark) bookmarkParams[i]);
                                }
                                Log.d("eBookReader", "Bookmark set IMAGEBOOK, " + ((ImageBookBookmark) bookmarkParams[0]).getPageIndex());
                            }
                            book.saveBookState();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // remove task from persistent queue
                    Task taskToRemove = null;
                    // Same type-and-id search as the already-local case; the last matching
                    // persisted task is removed.
                    for (Task task_iter : persistedTasks) {
                        if(task_iter.type == Task.TaskTypes.DOWNLOAD_BOOK){
                            if (task_iter.params != null && task_iter.params.length > 0) {
                                if (book.getId().equals(task_iter.params[0])) {
                                    taskToRemove = task_iter;
                                }
                            }
                        }
                    }
                    if (taskToRemove != null) {
                        persistedTasks.remove(taskToRemove);
                        Log.d("eBookReader","Success download, Removed persistent task " + taskToRemove);
                    }

                    // Before the cloud sync, the date-added field of the last position is set to
                    // -1L, for either book kind.
                    if(book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
                        book.getLastPosition().setDateAdded(-1L);
                    } else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
                        book.getLastPositionImageBook().setDateAdded(-1L);
                    }
                    syncBookToCloud(null, new String[]{book.getId()}, AbstractBook.AbstractBookType.EBOOK);
                } else {
                    // Any failure resets the type to SERVER, even for a stopped task.
                    // Notifications, deletion and retry counting happen only when the task was not
                    // stopped.
                    book.setType(EBook.EBookTypes.SERVER);

                    if (!downloadTask.isStopped()) {
                        if(result == STATUS_DOWN_NOSPACE) {
                            showNotification(STATUS_DOWN_NOSPACE, book.getTitle(), book.getId());
                            hideProgressNotificaiton();
                        } else {
                            showNotification(task.notification_type_error, book.getTitle(), book.getId());
                            hideProgressNotificaiton();
                        }

                        // The partly downloaded book is deleted after the notification. The
                        // persisted copy's retries then go up.
                        Reader.getInstance().deleteEBook(book);
                        if(persistedTasks != null && persistedTasks.size() > 0) {
                            for(Task t : persistedTasks) {
                                if(t.equals(task)) {
                                    t.retries = t.retries + 1;
                                    Log.d("eBookReader","Persisted task increase retrycount to " + t.retries);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The library is saved after success or failure, and a failed save is logged with
                // its stack trace.
                try {
                    getReader().saveLibrary();
                } catch (IOException e) {

                    Log.e("eBookReader", "IOException 12 " + Log.getStackTraceString(e), e);

                    e.toString().contains("ENOSPC");
                }
                // annouce is called with BOOK_DOWNLOAD_FINISHED and the book id after every
                // attempt on a found book; then the book crash keys are cleared.
                annouce(BOOK_DOWNLOAD_FINISHED, book.getId(), null);
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_BOOK_WITH_ID, "none");
                Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_BOOK_WITH_NAME, "none");
                return;
            }
        }

        // No library book has this id; the first equal persisted task gets one more retry.
        Log.e("eBookReader", "cannot find book with id: " + book_id);
        if(persistedTasks != null && persistedTasks.size() > 0) {
            for(Task t : persistedTasks) {
                if(t.equals(task)) {
                    t.retries = t.retries + 1;
                    Log.d("eBookReader","Persisted task increase retrycount to " + t.retries);
                    break;
                }
            }
        }
    }

	/*
	 * Acts as an Android Service that takes intents carrying a service-type string extra and
	 * dispatches them: widget counter updates, adding single or multiple tasks, cancellations and
	 * book-list refreshes. Every non-null intent ends with a call to initializeAndRunThreads. Download
	 * work is described by Task objects kept in a static priority queue shared by every instance,
	 * while persistedTasks is searched to drop finished tasks or to raise their retry count. The
	 * download helpers fetch cover images over HttpURLConnection, download image books and update
	 * their state, notifications and cloud sync, and import EPUB files into the reader library.
	 */
	/**
	 * Updates the book list; "supressnotif" as the first parameter suppresses notifications
	 */
	private void downloadBookList(String[] params) {
		// Only a null or empty array, or "supressnotif" as the first element, triggers an update;
		// any other first parameter does nothing. API errors are logged and not rethrown.
		try {
			if (params == null || params.length == 0) {
				updateBookList(false);
			}
			else if ("supressnotif".equals(params[0])) {
				updateBookList(true);
			}
		}
		catch (EShopApiException e) {
			// The exception may carry no response, so its fault fields are only read when one is
			// present.
			if (e.getResponse() == null) {
				Log.e("eBookReader", "fatal error updateService response is null");
			}
			else {
				Log.e("eBookReader", TextHelper.startBuilder("faultCode:").append(e.getResponse().getFaultCode()).toString());
				Log.e("eBookReader", "faultString:" + e.getResponse().getFaultString());
				Log.e("eBookReader", "faultcode:" + e.getResponse().getFaultcode());
				Log.e("eBookReader", "faultmsg:" + e.getResponse().getFaultMessage());
			}
		}
	}

	/**
	 * Downloads the cover image of the e-book with the given id
	 */
	private synchronized void downloadEBookCoverImage(String[] params) {
		// params[0] is the e-book id looked up in the reader library.
		EBook ebook = Reader.getInstance().getEBook(params[0]);
		// The cover directory must exist before FileOutputStream is opened, or creating the file
		// would fail with an IOException.
		FileUtil.createDir(ebook.getCoverDirName());
		String coverFileName = ebook.getCoverFileName();
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(ebook.getPreviewUrl()).openConnection();
			// 15-second connect and read timeouts make a stalled server end in an IOException
			// instead of blocking this call indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			inputStream = connection.getInputStream();
			fileOutputStream = new FileOutputStream(coverFileName);
			byte[] data = new byte[BUFFSIZE];
			int count;
			// read returns up to BUFFSIZE bytes, or -1 at the end, and only count bytes are
			// written, so the last partial buffer is not padded; for example, 1300 bytes are
			// copied as 512, 512 and 276.
			while ((count = inputStream.read(data)) != -1) {
				fileOutputStream.write(data, 0, count);
			}
		}
		catch (IOException e) {
			Log.e("eBookReader", "IOException ", e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
			catch (IOException e) {
				// closing failed, nothing more to do
			}
		}
	}

	/**
	 * Pokusi sa stiahnut prislusne audio subory knihy, ak su oznacene ako REQUESTED pre aktualnu batke knihu(ak subor existuje neprida task)
	 */
	private void downloadRequiredAudiobookFiles() {
		try {
			Reader reader = Reader.getInstance();
			// Holding the reader singleton's lock keeps the audiobook library from changing while
			// it is iterated and tasks are built.
			synchronized (reader) {
				ArrayList<Task> newTasks = new ArrayList<Task>();
				for (AudioBook tempAudiobook : reader.getAudioBookLibrary()) {
					// Only PARTIAL audiobooks are examined, so chapters of other types are never
					// scheduled here.
					if (tempAudiobook.getType() == AudioBookTypes.PARTIAL)
						for (Chapter chapter : tempAudiobook.getChapters()) {
							if (chapter.getState() == AudioBookFileState.REQUESTED) {
								// A chapter counts as already scheduled when a
								// DOWNLOAD_AUDIO_BOOK_FILE task whose params[0] equals the chapter
								// id exists in persistedTasks, or else in the downloadTasks queue;
								// only unscheduled chapters get a new task.
								boolean taskExists = false;
								for (Task task : persistedTasks) {
									if (task.type != Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE)
										continue;
									if (task.params != null && task.params.length > 0) {
										if (chapter.getId() == Integer.valueOf(task.params[0])) {
											taskExists = true;
											break;
										}
									}
								}
								if (taskExists == false) {
									for (Task task2 : downloadTasks) {
										if (task2.type != Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE)
											continue;
										if (task2.params != null && task2.params.length > 0) {
											if (chapter.getId() == Integer.valueOf(task2.params[0])) {
												taskExists = true;
												break;
											}
										}
									}
									if (taskExists == false) {
										Log.d("eBookReader", "TEST spustam download audiobook suboru s id=" + chapter.getId());
										// Task params are the chapter id first and the audiobook
										// id second; the duplicate checks above compare only the
										// first.
										newTasks.add(new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE, new String[] { String.valueOf(chapter.getId()), tempAudiobook.getId() }));
									}
								}
							}
						}
				}
				if (newTasks.size() > 0) {
					// New tasks are sent back to this service as one AddTaskMultiple intent, so
					// they go through handleIntent like external requests instead of being pushed
					// onto the queue directly.
					Intent addNewTask = new Intent(this, Worker.class);
					addNewTask.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTaskMultiple");
					addNewTask.putExtra("sk.dordaro.android.eBookReader.TaskMultiple", new TaskArraySerializable(newTasks));
					startService(addNewTask);
				}
			}
		}
		catch (UnsupportedOperationException e) {
			return;
		}
	}

	private void downloadImageBook(Task downloadBookTask, String[] params) {
		if (params == null || params.length == 0) {
			Log.e("eBookReader", "cannot download book with no parameters");
			return;
		}

		int id;
		try {
			// The id is parsed and later compared in its Integer.toString form, so "007" matches a
			// book with id "7"; a non-numeric id logs an error and returns.
			id = Integer.valueOf(params[0]);
		}
		catch (NumberFormatException e) {
			Log.e("eBookReader", TextHelper.startBuilder("cannot download book NumberFormatException ").append(params[0]).toString(), e);
			return;
		}
		Reader reader = getReader();
		for (ImageBook imageBook : reader.getImageBookLibrary()) {
			if (!imageBook.getId().equals(Integer.toString(id)))
				continue;
			// The download proceeds unless the book is LOCAL or is LOCAL_PREVIEW with isSample
			// "yes"; for example, a LOCAL_PREVIEW book whose isSample is "no" is downloaded.
			if (imageBook.getType() != ImageBookTypes.LOCAL && (imageBook.getType() != ImageBookTypes.LOCAL_PREVIEW || !imageBook.getIsSample().equals("yes"))) {
				imageBook.setType(ImageBookTypes.DOWNLOADING);
				// The Crashlytics keys record which press is downloading and are reset to "none"
				// once this branch finishes.
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_PRESS_WITH_ID, imageBook.getId());
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_PRESS_WITH_NAME, imageBook.getTitle());
				showProgressNotification(this, imageBook, imageBook.getTitle(), -1, null, null);
				int resultCode = downloadImageBook(imageBook);
				// In this method 2 means success; 8 gets its own notification type, and every
				// other code uses the task's error notification type.
				if (resultCode == STATUS_DONE) {
					showPressNotification(downloadBookTask.notification_type_success, imageBook.getName(), imageBook.getId());
					hideProgressNotificaiton();
					// The first element is an ImageBookBookmark whose page index becomes the last
					// position, and the rest are added as bookmarks; at least two elements are
					// required, so a lone position is not applied. Any exception here is only
					// printed.
					Object[] paramsObjects = downloadBookTask.getParamsObjects();
					if (paramsObjects != null && paramsObjects.length > 1) {
						try {
							imageBook.load();
							imageBook.setLastPositionImageBook(((ImageBookBookmark)paramsObjects[0]).getPageIndex());
							for (int i = 1; i < paramsObjects.length; i++) {
								imageBook.addBookmark((ImageBookBookmark)paramsObjects[i]);
							}
							imageBook.saveBookState();
							Log.d("eBookReader", "LastPosition set");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The matching task is remembered and removed after the loop, because removing
					// inside the for-each would throw ConcurrentModificationException; if several
					// match, the last one is removed.
					Task removeTask = null;
					for (Task task : persistedTasks) {
						if (task.type == Task.TaskTypes.DOWNLOAD_BOOK) {
							if (task.params == null || task.params.length <= 0)
								continue;
							if (imageBook.getId().equals(task.params[0])) {
								removeTask = task;
							}
						}
					}

					if (removeTask != null) {
						persistedTasks.remove(removeTask);
						Log.d("eBookReader", "Success download, Removed persistent task " + removeTask);
					}
					if (imageBook.getBookType() == AbstractBookType.EBOOK)
						imageBook.getLastPosition().setDateAdded(-1);
					else if (imageBook.getBookType() == AbstractBookType.IMAGEBOOK)
						imageBook.getLastPositionImageBook().setDateAdded(-1);
					// After the date reset, the book is synced to the cloud as an IMAGEBOOK.
					syncBookToCloud(null, new String[] { imageBook.getId() }, AbstractBookType.IMAGEBOOK);
				}
				else {
					// On failure the book returns to the SERVER state, so it can be downloaded
					// again later.
					imageBook.setType(ImageBookTypes.SERVER);
					// If the current task was stopped, the notifications, deletion and retry
					// increment are all skipped.
					if (!downloadTask.isStopped()) {
						if (resultCode == STATUS_DOWN_NOSPACE) {
							showPressNotification(STATUS_DOWN_NOSPACE, imageBook.getName(), imageBook.getId());
							hideProgressNotificaiton();
						} else {
							showPressNotification(downloadBookTask.notification_type_error, imageBook.getName(), imageBook.getId());
							hideProgressNotificaiton();
						}
						Reader.getInstance().deleteImageBook(imageBook);
						if (persistedTasks != null && persistedTasks.size() > 0) {

							// The failed task is found by equals and only the first match has its
							// retries raised.
							for (Task task : persistedTasks) {
								if (task.equals(downloadBookTask)) {
									task.retries++;
									Log.d("eBookReader", TextHelper.startBuilder("Persisted task increase retrycount to ").append(task.retries).toString());
									break;
								}
							}
						}
					}
				}
				// Reached after success or failure: the library is saved and listeners are told
				// with annouce(IMAGE_BOOK_DOWNLOAD_FINISHED, id, null) before returning.
				try {
					reader.saveLibrary();
				}
				catch (IOException e) {
					TextHelper.logStackTrace(e, TextHelper.startBuilder("IOException 13 "), "eBookReader", e);
				}
				annouce(IMAGE_BOOK_DOWNLOAD_FINISHED, imageBook.getId(), null);
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_PRESS_WITH_ID, "none");
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DOWNLOADING_PRESS_WITH_NAME, "none");
				return;
			}
			// Reached when the book is already local. After its persisted task is removed the loop
			// continues, so unless another book matches, execution also reaches the not-found log
			// and retry increment below.
			Log.d("eBookReader", "Cannot download, imagebook already downloaded !: " + id);
			Task removeTask = null;
			for (Task task : persistedTasks) {
				if (task.type == Task.TaskTypes.DOWNLOAD_BOOK) {
					if (task.params == null || task.params.length <= 0)
						continue;
					if (imageBook.getId().equals(task.params[0])) {
						removeTask = task;
					}
				}
			}

			if (removeTask != null) {
				persistedTasks.remove(removeTask);
				Log.d("eBookReader", "Cannot download, Removed persistent task " + removeTask);
			}
		}
		// Also reached when no library book has the requested id; the task's persisted copy then
		// gets one more retry.
		Log.e("eBookReader", "cannot find book with id: " + id);
		if (persistedTasks != null && persistedTasks.size() > 0) {
			for (Task task : persistedTasks) {
				if (task.equals(downloadBookTask)) {
					task.retries++;
					Log.d("eBookReader", TextHelper.startBuilder("Persisted task increase retrycount to ").append(task.retries).toString());
					break;
				}
			}
		}
	}

	/**
	 * Downloads the cover image of the image book with the given id
	 */
	private synchronized void downloadImageBookCoverImage(String[] params) {
		// Works like the e-book cover download but looks the id up among image books and writes to
		// the image book's cover file.
		ImageBook imageBook = Reader.getInstance().getImageBook(params[0]);
		FileUtil.createDir(imageBook.getCoverDirName());
		String coverFileName = imageBook.getCoverFileName();
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(imageBook.getPreviewUrl()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			inputStream = connection.getInputStream();
			fileOutputStream = new FileOutputStream(coverFileName);
			byte[] data = new byte[BUFFSIZE];
			int count;
			while ((count = inputStream.read(data)) != -1) {
				fileOutputStream.write(data, 0, count);
			}
		}
		catch (IOException e) {
			Log.e("eBookReader", "IOException ", e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
			catch (IOException e) {
				// closing failed, nothing more to do
			}
		}
	}

	private void handleIntent(Intent intent) {
		Log.i("eBookReader", "Starting worker");
		// A null intent returns before initializeAndRunThreads is called.
		if (intent == null)
			return;
		String type = intent.getStringExtra("sk.dordaro.android.eBookReader.ServiceType");
		Log.i("eBookReader", "widget type " + type);
		if ("sk.dordaro.android.eBookReader.UpdateWidget".equals(type)) {
			Log.i("eBookReader", "Starting update widget");
			// INVALID_APPWIDGET_ID is the fallback widget id when the extra is missing, and 0 is
			// the fallback step.
			int widgetID = intent.getIntExtra("sk.dordaro.android.eBookReader.WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
			int widgetParam = intent.getIntExtra("sk.dordaro.android.eBookReader.WidgetParam", 0);
			Log.i("eBookReader", "widget id= " + widgetID);
			Log.i("eBookReader", "widget param" + widgetParam);
			// Counters live in the private preference file named after the package plus
			// ".BookList" and are keyed per widget id.
			SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName() + ".BookList", MODE_PRIVATE);
			// Actions containing ".book." and ".press." adjust separate counters, and an action
			// containing both adjusts both. Each counter is clamped at 0: a value of 2 with param
			// -5 becomes 0, and with param +1 becomes 3.
			if (intent.getAction().contains(".book.")) {
				int widgetValue = sharedPreferences.getInt("book_widget" + widgetID, 0);
				Editor editor = sharedPreferences.edit();
				widgetValue = widgetValue + widgetParam < 0 ? 0 : widgetValue + widgetParam;
				Log.i("eBookReader", "new val = " + widgetValue);
				editor.putInt("book_widget" + widgetID, widgetValue);
				editor.commit();
			}
			if (intent.getAction().contains(".press.")) {
				int widgetValue = sharedPreferences.getInt("press_widget" + widgetID, 0);
				Editor editor = sharedPreferences.edit();
				widgetValue = widgetValue + widgetParam < 0 ? 0 : widgetValue + widgetParam;
				Log.i("eBookReader", "new val = " + widgetValue);
				editor.putInt("press_widget" + widgetID, widgetValue);
				editor.commit();
			}
			annouce();
		}
		if ("sk.dordaro.android.eBookReader.AddTask".equals(type)) {
			// The ResultReceiver travels as a separate parcelable extra and is attached to the
			// task after deserialization.
			Task task = (Task)intent.getSerializableExtra("sk.dordaro.android.eBookReader.Task");
			ResultReceiver resultReceiver = intent.getParcelableExtra("RESULT_RECEIVER");
			task.resultReceiver = resultReceiver;
			addNewTask(task);
		}
		if ("sk.dordaro.android.eBookReader.AddTaskMultiple".equals(type)) {
			TaskArraySerializable tasks = (TaskArraySerializable)intent.getSerializableExtra("sk.dordaro.android.eBookReader.TaskMultiple");
			ResultReceiver resultReceiver = intent.getParcelableExtra("RESULT_RECEIVER");
			
			// A missing or empty list is ignored, and all tasks in a batch share the same
			// receiver.
			if(tasks != null && tasks.getList() != null && tasks.getList().size() > 0) {
				List<Task> tempTasks = tasks.getList();
				for (Task task : tempTasks) {
					task.resultReceiver = resultReceiver;
				}
				addNewTask(tempTasks.toArray(new Task[tempTasks.size()]));
			}
		}
		if ("sk.dordaro.android.eBookReader.CancelTasks".equals(type)) {
			cancellAllTasks();
		}
		if ("sk.dordaro.android.eBookReader.CancelTasksForImageBook".equals(type)) {
			String bookId = intent.getStringExtra("sk.dordaro.android.eBookReader.BookId");
			// An empty or missing book id is ignored rather than passed to cancelTasksForBook.
			if (bookId != null && !bookId.equals(""))
				cancelTasksForBook(bookId);
		}
		if ("sk.dordaro.android.eBookReader.CancelNotifications".equals(type)) {
			if (mNotificationManager == null) {
				// The notification manager is fetched lazily on the first cancel request and
				// reused afterwards.
				mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.cancel(R.layout.n_ebooks);
		}
		if ("sk.dordaro.android.eBookReader.UpdateList".equals(type)) {
			try {
				updateBookList(false);
			}
			catch (EShopApiException e) {
				Log.w("eBookReader", e);
			}
		}
		if ("sk.dordaro.android.eBookReader.CancelDownload".equals(type)) {
			String bookId = intent.getStringExtra("sk.dordaro.android.eBookReader.BookId");
			cancelDownload(bookId);
		}
		if ("sk.dordaro.android.eBookReader.CancelDownloadAudioBook".equals(type)) {
			String bookId = intent.getStringExtra("sk.dordaro.android.eBookReader.BookId");
			cancelDownloadAudioBook(bookId);
		}
		// Runs for every non-null intent whatever its type, after the handlers above have
		// finished.
		initializeAndRunThreads();
	}

	private void importEbook(Task importEbookTask, String[] params) {
		// The library id is "_" plus the MD5 of the path bytes, so importing the same path always
		// maps to the same book.
		String id = "_" + StringUtil.md5hashData(params[0].getBytes());
		EBook ebook = getReader().getEBook(id);
		// An already imported book only gets its bookmarks reapplied and a success notification;
		// it is not parsed again.
		if (ebook != null) {
			// Here a single element is enough: the first is an EBookBookmark used as the last
			// position, and the rest are added as bookmarks.
			Object[] paramsObjects = importEbookTask.getParamsObjects();
			if (paramsObjects != null && paramsObjects.length > 0) {
				try {
					ebook.load();
					ebook.setLastPosition((EBookBookmark)paramsObjects[0]);
					for (int i = 1; i < paramsObjects.length; i++) {
						ebook.addBookmark((EBookBookmark)paramsObjects[i]);
					}
					ebook.saveBookState();
					Log.d("eBookReader", "Bookmarks set");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			showNotification(importEbookTask.notification_type_success, ebook.getTitle(), ebook.getId());
			return;
		}
		try {
			// The new book is added to the library and the success notification is shown before
			// bookmarks are applied; the ANNOUNCE broadcast is sent last.
			ebook = EBook.createEBook(id, params[0]);
			getReader().addEBookIntoLibrary(ebook);
			showNotification(importEbookTask.notification_type_success, ebook.getTitle(), ebook.getId());
			Object[] paramsObjects = importEbookTask.getParamsObjects();
			if (paramsObjects != null && paramsObjects.length > 0) {
				try {
					ebook.load();
					ebook.setLastPosition((EBookBookmark)paramsObjects[0]);
					for (int i = 1; i < paramsObjects.length; i++) {
						ebook.addBookmark((EBookBookmark)paramsObjects[i]);
					}
					ebook.saveBookState();
					Log.d("eBookReader", "Bookmarks set");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendBroadcast(new Intent("sk.dordaro.android.eBookReader.ANNOUNCE"));
		}
		catch (EPubParseException e) {
			// A parse failure and an IOException are both reported at the task's error level,
			// showing the path.
			Log.e("eBookReader", "EPubParseException", e);
			showNotification(importEbookTask.notification_type_error, params[0], null);
		}
		catch (IOException e) {
			Log.e("eBookReader", "IOException", e);
			showNotification(importEbookTask.notification_type_error, params[0], null);
		}
	}

	/*
	 * Runs the reader's background work as an Android service with two worker threads that drain
	 * shared static priority queues. The executer thread polls tasks and the download thread polls
	 * downloadTasks, each under the shared lock. Each thread then dispatches on the task type's
	 * ordinal to static run or start helpers and reports start and end through the task's result
	 * receiver. Downloads restored from disk by loadPersistedTasks feed the download queue. The
	 * service stops itself once both queues are empty and neither thread holds a task, while other
	 * helpers apply the saved language, reset a stale ping status, pick a display size class and
	 * register for push notifications.
	 */
    private void initLanguage() {
        try {
            // Reader.prepare runs first because the getReader calls that follow read its settings
            // and saved state.
            Reader.prepare(this);

            if (getReader().getSettings().getLanguage() != null) {
                String lang = getReader().getSettings().getLanguage();
                Log.i("eBookReader", "initLanguage : " + lang);

                // A Locale built from the stored language code replaces the resource
                // configuration's locale, so later resource lookups in this service use that
                // language. With no stored language, the configuration is left as it is.
                Locale l = new Locale(lang);
                Resources r = getResources();
                DisplayMetrics dm = r.getDisplayMetrics();
                Configuration conf = r.getConfiguration();
                conf.locale = l;
                r.updateConfiguration(conf, dm);
            }

            Calendar cal = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTime(getReader().getLastPing());
            // The last ping time is moved forward by 5000 days and compared with now. Only when
            // even that shifted time is already past does the code reset the ping to a fixed
            // constant time, set the account status to ERR_COULD_NOT_CONNECT and save the state.
            last.add(Calendar.DAY_OF_MONTH, 5000);

            if (last.before(cal)) {
                getReader().setLastPing(new GregorianCalendar(1970, Calendar.JANUARY, 1, 10, 0, 0).getTime());
                getReader().setAccountStatus("ERR_COULD_NOT_CONNECT");
                getReader().saveState();
            }
        } catch (UnsupportedOperationException e) {
            return;
        } catch (Exception e) {
        }
    }


    /**
     * Inicializuje thread|y ak ešte neexistujú
     */
    private void initializeAndRunThreads() {
        // A thread is rebuilt only when it is missing or has finished, since a Thread object can
        // be started just once. A live thread is left running, so calling this repeatedly never
        // starts duplicate workers.
        synchronized (lock) {
        if (executerThread == null || !executerThread.isAlive()) {
            this.initializeExecuterThread();
            executerThread.start();
        }
        if (downloadThread == null || !downloadThread.isAlive()) {
            this.initializeDownloadThread();
            downloadThread.start();
        }
        }
    }

    private void initializeDownloadThread() {
        // The download thread is built here but not started. Each pass of its loop takes at most
        // one task from downloadTasks, and the loop ends on interruption or by breaking after the
        // service stops.
        downloadThread = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {

                    Task mDownloadTask = null;

                    synchronized (lock) {
                        // A thread interrupted to stop takes no further task; this is checked
                        // under the lock that the idle branches interrupt under.
                        if (isInterrupted()) break;

                        Log.d("eBookReader", "DownloadThread has " + downloadTasks.size() + " tasks in queue");
                        // The polled task is published as downloadTask at once, so the other
                        // thread's idle check counts it as work in progress even before it runs.
                        mDownloadTask = downloadTasks.poll();
                        downloadTask = mDownloadTask;

                        if (mDownloadTask != null) {
                            // Flag bit 1 marks an auto-download task. Such a task is dropped when
                            // auto-download is now off, and skipped when auto-download is limited
                            // to Wi-Fi and the device is not on Wi-Fi. The task has already been
                            // polled, so a continue here leaves it out of the queue.
                            if ((mDownloadTask.flags & Task.FLAG_SOURCE_AUTODOWNLOAD) > 0) {
                                // Check if autodownload_content is on
                                if (!SharedPreferencesManager.autoDownloadContent(getApplicationContext())) {
                                    Log.d("eBookReader", "Task execute aborted, autodownload is now OFF");
                                    if (persistedTasks != null && persistedTasks.contains(mDownloadTask)) {
                                        persistedTasks.remove(mDownloadTask);
                                    }
                                    continue;
                                }
                                // Check if autodownload is wifi only
                                if (SharedPreferencesManager.downloadWifiOnly(getApplicationContext())) {
                                    if (ConnectionChangeReceiver.isConnectedWifi(appContext) == false) {
                                        Log.i("eBookReader", "Skipping task, autodownload is wifi only - persisting! " + mDownloadTask);
                                        continue;
                                    }
                                }
                            }

                            // connectivity checking

                            if (mDownloadTask.isShouldPersist() && ConnectionChangeReceiver.isConnected(appContext) == false) {
                                Log.i("eBookReader", "Skipping task, no internet connection - persisting ! " + mDownloadTask);
                                continue;
                            }

                            if (mDownloadTask.isShouldPersist() && mDownloadTask.isOnlyWifi() && ConnectionChangeReceiver.isConnectedWifi(appContext) == false) {
                                Log.i("eBookReader", "Skipping task, is wifi only - persisting! " + mDownloadTask);
                                continue;
                            }
                        }
                    }

                    // The task runs outside the lock, so a long download does not block the
                    // executer thread from polling its own queue.
                    if (mDownloadTask != null) {
                        Log.i("eBookReader", "spustam TASK " + mDownloadTask.type + ", priority=" + mDownloadTask.getPriority());
                        Log.i("eBookReader", "Download thread id=" + Thread.currentThread().getId());

                        try {
                            // Result code 0 signals the start. Code 1 is sent after the switch or
                            // from the catch, so a receiver gets 1 for every task whose run began,
                            // whether or not it succeeded.
                            if (mDownloadTask.resultReceiver != null) {
                                mDownloadTask.resultReceiver.send(0, new Bundle());
                            }


                            // Dispatch uses the task type's ordinal, so the case numbers depend on
                            // the declaration order of the type's constants. Reordering those
                            // constants would route tasks to other helpers. This thread handles
                            // ordinals 0 to 6 and ignores any other type.
                            switch (mDownloadTask.type.ordinal()) {
                                case 0: {
                                    // Each "updatebefore" entry in params first refreshes the book
                                    // list with the "supressnotif" parameter. Two such entries
                                    // refresh it twice.
                                    if (mDownloadTask.params != null) {
                                        for (String a : mDownloadTask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runDownloadBook(Worker.this, mDownloadTask, mDownloadTask.params);
                                    break;
                                }
                                case 1: {
                                    Worker.callDownloadBookList(Worker.this, mDownloadTask.params);
                                    break;
                                }
                                case 2: {
                                    if (mDownloadTask.params != null) {
                                        for (String a : mDownloadTask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runImageBookDownload(Worker.this, mDownloadTask, mDownloadTask.params);
                                    break;
                                }
                                case 3: {
                                    if (mDownloadTask.params != null) {
                                        for (String a : mDownloadTask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runAudioBookDownload(Worker.this, mDownloadTask, mDownloadTask.params);
                                    break;
                                }
                                case 4: {
                                    // An audio file download does nothing without params. Unlike
                                    // the executer path, this path leaves the task's persist flag
                                    // unchanged.
                                    if (mDownloadTask.params != null) {
                                        Worker.startAudioBookFileDownload(Worker.this, mDownloadTask, mDownloadTask.params);
                                    }
                                    break;
                                }
                                case 5: {
                                    createThumbnail(mDownloadTask.params);
                                    break;
                                }
                                case 6: {
                                    createThumbnailForContent(mDownloadTask.params);
                                    break;
                                }
                                default:
                                    break;
                            }

                            if (mDownloadTask.resultReceiver != null) {
                                mDownloadTask.resultReceiver.send(1, new Bundle());
                            }

                        } catch (Exception e) {
                            // Any exception ends only this task; the loop goes on to the next
                            // poll.
                            Log.i("eBookReader", "task " + mDownloadTask.type + " skoncil s chybou! " + Log.getStackTraceString(e), e);
                            if (mDownloadTask.resultReceiver != null) {
                                mDownloadTask.resultReceiver.send(1, new Bundle());
                            }
                        }
                        Log.i("eBookReader", "koniec TASKu " + mDownloadTask.type);
                    } else {
                        // No task was found, so the thread clears its published task. If the
                        // executer is idle too and both queues are empty, it stops the service,
                        // interrupts both threads and leaves the loop. This is decided under the
                        // lock, and a thread that leaves drops its handle, so a task added meanwhile
                        // is either seen here or starts a new thread.
                        synchronized (lock) {
                        downloadTask = null;
                        if (processingTask == null && tasks.isEmpty() && downloadTask == null && downloadTasks.isEmpty()) {
                            Log.i("eBookReader", "stopping service 3");
                            stopSelf();

                            if (downloadThread != null) {
                                downloadThread.interrupt();
                            }

                            if (executerThread != null) {
                                executerThread.interrupt();
                            }
                            downloadThread = executerThread = null;

                            break;
                        } else {
                            // If downloads are still queued, the loop polls again. Otherwise the
                            // thread interrupts itself, which ends its loop and leaves the
                            // remaining queued work to the executer.
                            if (downloadTask != null || !downloadTasks.isEmpty()) {
                                // still some downloads left
                                continue;
                            } else {
                                if (downloadThread != null) {
                                    // interrupt us, there is still something to process in executer!
                                    downloadThread.interrupt();
                                    downloadThread = null;
                                }
                            }
                        }
                        }
                    }
                }
            }
        };
        downloadThread.setName("downloadThread");
        // Minimum priority asks the scheduler to favour other threads over downloads.
        downloadThread.setPriority(Thread.MIN_PRIORITY);
    }


    private void initializeExecuterThread() {
        // The executer thread is built here but not started. It handles every type ordinal from 0
        // to 16, a superset of what the download thread runs.
        executerThread = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Task mtask = null;
                    synchronized (lock) {
                        // Only the poll and the publication as processingTask are locked; the task
                        // itself runs without holding the lock. An interrupted thread takes no
                        // further task.
                        if (isInterrupted()) break;
                        mtask = tasks.poll();
                        processingTask = mtask;
                    }

                    if (mtask != null) {
                        Log.i("eBookReader", "spustam TASK " + mtask.type + ", priority=" + mtask.getPriority());
                        Log.i("eBookReader", "Executer thread id=" + Thread.currentThread().getId());

                        try {

                            if (mtask.resultReceiver != null) {
                                mtask.resultReceiver.send(0, new Bundle());
                            }
                            switch (mtask.type.ordinal()) {
                                case 0: {
                                    if (mtask.params != null) {
                                        for (String a : mtask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runDownloadBook(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 1: {
                                    Worker.callDownloadBookList(Worker.this, mtask.params);
                                    break;
                                }
                                case 2: {
                                    if (mtask.params != null) {
                                        for (String a : mtask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }

                                    Worker.runImageBookDownload(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 3: {
                                    if (mtask.params != null) {
                                        for (String a : mtask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.callDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runAudioBookDownload(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 4: {
                                    if (mtask.params != null) {
                                        // Audio file downloads started from this queue are marked
                                        // to persist before they start, which the download
                                        // thread's connectivity checks use.
                                        mtask.setShouldPersist(true);
                                        Worker.startAudioBookFileDownload(Worker.this, mtask, mtask.params);
                                    }
                                    break;
                                }
                                case 5: {
                                    createThumbnail(mtask.params);
                                    break;
                                }
                                case 6: {
                                    createThumbnailForContent(mtask.params);
                                    break;
                                }
                                // Ordinals 7 to 16 run only on this thread. They cover import,
                                // cloud sync for the three book kinds, notification settings sync,
                                // URL cache update, cover images for the three kinds and storing
                                // reading progress.
                                case 7: {
                                    Worker.runImportEbook(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 8: {
                                    // The three sync cases share runSyncBookToCloud and differ
                                    // only in the book kind they pass.
                                    Worker.runSyncBookToCloud(Worker.this, mtask, mtask.params, AbstractBook.AbstractBookType.AUDIOBOOK);
                                    break;
                                }
                                case 9: {
                                    Worker.runSyncBookToCloud(Worker.this, mtask, mtask.params, AbstractBook.AbstractBookType.EBOOK);
                                    break;
                                }
                                case 10: {
                                    Worker.runSyncBookToCloud(Worker.this, mtask, mtask.params, AbstractBook.AbstractBookType.IMAGEBOOK);
                                    break;
                                }
                                case 11: {
                                    Worker.runNotificationSettingsSync(Worker.this);
                                    break;
                                }
                                case 12: {
                                    Worker.runUpdateUrlCache(Worker.this);
                                    break;
                                }
                                case 13: {
                                    Worker.callDownloadEBookCoverImage(Worker.this, mtask.params);
                                    break;
                                }
                                case 14: {
                                    Worker.callDownloadImageBookCoverImage(Worker.this, mtask.params);
                                    break;
                                }
                                case 15: {
                                    Worker.runAudioBookCoverImage(Worker.this, mtask.params);
                                    break;
                                }
                                case 16: {
                                    Worker.runStoreReadingProgress(Worker.this, mtask);
                                    break;
                                }
                                default:
                                    break;
                            }

                            if (mtask.resultReceiver != null) {
                                mtask.resultReceiver.send(1, new Bundle());
                            }
                        } catch (Exception e) {
                            Log.i("eBookReader", "task " + mtask.type + " skoncil s chybou! " + Log.getStackTraceString(e), e);
                            if (mtask.resultReceiver != null) {
                                mtask.resultReceiver.send(1, new Bundle());
                            }
                        }
                        Log.i("eBookReader", "koniec TASKu " + mtask.type);
                    } else {
                        // This branch mirrors the download thread's idle branch. When nothing is
                        // left anywhere the service stops and both threads are interrupted. If
                        // only downloads remain, the executer interrupts itself so its loop ends
                        // and the download thread carries on alone. As there, this is decided
                        // under the lock and a leaving thread drops its handle.
                        synchronized (lock) {
                        processingTask = null;

                        if (processingTask == null && tasks.isEmpty() && downloadTask == null && downloadTasks.isEmpty()) {
                            Log.i("eBookReader", "stopping service 2");
                            stopSelf();

                            if (downloadThread != null) {
                                downloadThread.interrupt();
                            }

                            if (executerThread != null) {
                                executerThread.interrupt();
                            }
                            downloadThread = executerThread = null;

                            break;
                        } else {
                            if (processingTask != null || !tasks.isEmpty()) {
                                continue;
                            } else {
                                if (executerThread != null) {
                                    executerThread.interrupt();
                                    executerThread = null;
                                }
                            }
                        }
                        }
                    }

                }
            }
        };
        // Unlike the download thread, the executer keeps the default thread priority.
        executerThread.setName("executerThread");
    }


    private void loadPersistedTasks() {
        // The file .worker_persistedtasks in the reader's directory holds an int count followed by
        // that many serialized Task objects, read back here in that order.
        ObjectInputStream ois = null;
        try {
            // The list is created before the file is opened, so a missing or unreadable file
            // leaves an empty list rather than null.
            persistedTasks = new ArrayList<Task>();
            ois = new ObjectInputStream(
                    new FileInputStream(Reader.getInstance().getDirName() + "/.worker_persistedtasks"));

            int qsize = ois.readInt();

            Task loadTask;

            Reader r = Reader.getInstance();
            // All additions to downloadTasks below happen under the lock, so they cannot
            // interleave with the worker threads' polls.
            synchronized (lock) {
                for (int i = 0; i < qsize; i++) {
                    // A failure while reading one object reaches the outer catch and ends the
                    // loading. Tasks added before it stay queued.
                    loadTask = (Task) ois.readObject();

                    Log.d("eBookReader", "Loaded task, " + loadTask + " persistcount: " + loadTask.retries);
                    // Auto-download tasks are dropped when the setting is off now, even if it was
                    // on when they were saved.
                    if ((loadTask.flags & Task.FLAG_SOURCE_AUTODOWNLOAD) > 0) {
                        // Check if autodownload_content is on
                        if (!SharedPreferencesManager.autoDownloadContent(getApplicationContext())) {
                            Log.d("eBookReader", "Task load aborted, autodownload is now OFF");
                            continue;
                        }
                    }

                    // A task retried more than five times is dropped. For example, retries 5 still
                    // loads and retries 6 does not.
                    if (loadTask.retries > 5) {
                        Log.d("eBookReader", "Maximal retry count reached for task: " + loadTask);
                        continue;
                    }

                    // When the first parameter object is an EBook, this block only logs its last
                    // position and bookmark count; the task is left unchanged.
                    if (loadTask.getParamsObjects() != null && loadTask.getParamsObjects().length > 0) {
                        Object po = loadTask.getParamsObjects()[0];
                        if (po instanceof EBook) {
                            Log.d("eBookReader", "Load LAST POSITION " + ((EBook) po).getLastPosition());
                            Log.d("eBookReader", "Load Bookmarks " + ((EBook) po).getBookmarks().size());
                        }
                    }

                    // An audio file task carries the chapter id in params[0] and the book id in
                    // params[1]. It is queued only when the book exists and is neither LOCAL nor
                    // LOCAL_PREVIEW, and the chapter exists and is neither LOCAL nor DOWNLOADING.
                    // A chapter already DOWNLOADING is skipped.
                    if (loadTask.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE) {
                        try {
                            // check for remote book
                            // continue if book is local
                            // continue if book is local preview
                            // continue if chapter is downloaded
                            // add to queue

                            AudioBook ab = r.getAudioBook(loadTask.params[1]);
                            if (ab == null) continue;

                            if (ab.getType() == AudioBook.AudioBookTypes.LOCAL) {
                                continue;
                            }
                            if (ab.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW) {
                                continue;
                            }


                            // A non-numeric chapter id throws NumberFormatException, which the
                            // catch below prints, skipping just this task.
                            AudioBook.Chapter ch = ab.getChapterById(Integer.parseInt(loadTask.params[0]));
                            if (ch == null) continue;

                            if (ch.getState() == AudioBook.AudioBookFileState.LOCAL) {
                                continue;
                            }

                            if (ch.getState() == AudioBook.AudioBookFileState.DOWNLOADING) {
                                continue;
                            }


                            persistedTasks.add(loadTask);
                            downloadTasks.add(loadTask);
                            Log.i("eBookReader", "+++++++pridany persistent TASK " + loadTask);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A whole-book task carries the book id in params[0], which is looked up as an
                    // ebook, an image book and an audio book alike. Any match that is LOCAL, or
                    // LOCAL_PREVIEW with isSample "yes", skips the task. A preview whose sample
                    // flag is anything else is still queued.
                    if (loadTask.type == Task.TaskTypes.DOWNLOAD_BOOK ||
                            loadTask.type == Task.TaskTypes.DOWNLOAD_IMAGE_BOOK ||
                            loadTask.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK) {
                        try {
                            // check for remote book
                            // continue if book is local
                            // continue if book is local preview
                            // add to queue

                            EBook eb = r.getEBook(loadTask.params[0]);
                            ImageBook ib = r.getImageBook(loadTask.params[0]);
                            AudioBook ab = r.getAudioBook(loadTask.params[0]);

                            if (eb != null) {
                                if (eb.getType() == EBook.EBookTypes.LOCAL) {
                                    continue;
                                } else if ((eb.getType() == EBook.EBookTypes.LOCAL_PREVIEW) && (eb.getIsSample().equals("yes"))) {
                                    continue;
                                }
                            }

                            if (ib != null) {
                                if (ib.getType() == ImageBook.ImageBookTypes.LOCAL) {
                                    continue;
                                } else if ((ib.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) && (ib.getIsSample().equals("yes"))) {
                                    continue;
                                }
                            }

                            if (ab != null) {
                                if (ab.getType() == AudioBook.AudioBookTypes.LOCAL) {
                                    continue;
                                } else if ((ab.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW) && (ab.getIsSample().equals("yes"))) {
                                    continue;
                                }
                            }

                            // A kept task goes into both the persisted list and downloadTasks, so
                            // the download thread picks it up on a later poll.
                            persistedTasks.add(loadTask);
                            downloadTasks.add(loadTask);
                            Log.i("eBookReader", "+++++++pridany persistent TASK " + loadTask);

                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            Log.i("eBookReader", "Loaded " + persistedTasks.size() + " persisted tasks");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path once it was opened; a failure while closing is
            // ignored.
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                }
        }
    }

    private ImageBookListShelfAdapter.DisplaySize isLargeDisplay() {
        // Each size constant is ANDed with screenLayout and compared with itself. With size bits 4
        // (extra large), 4 & 3 is 0, so large is false, and 4 & 4 matches, giving XLARGE. With 3,
        // the LARGE check matches first. Any other size, such as 2 (2 & 3 is 2 and 2 & 4 is 0),
        // gives NORMAL.
        boolean xlarge = ((getResources().getConfiguration().screenLayout &
                Configuration_SCREENLAYOUT_SIZE_XLARGE) == Configuration_SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_LARGE) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);

        return large ? ImageBookListShelfAdapter.DisplaySize.LARGE : xlarge ? ImageBookListShelfAdapter.DisplaySize.XLARGE : ImageBookListShelfAdapter.DisplaySize.NORMAL;
    }

    private void notification_check() {
        Log.d("eBookReader", "notification_check");

        try {
            // Push registration is attempted only for a logged-in user, whose id is not -1.
            if (Reader.getInstance().getUserId() == -1) // user is not logged in
                return;

            // check settings
            ReaderSettings rs = Reader.getInstance().getSettings();
            boolean should_register = false;

            // check if we have something to register for
            if (rs.getNotification_settings() == null
                    || rs.getNotification_settings().isEmpty()) {
                should_register = true;
            }

            if (!should_register) {
                for (WookyNotification sn : rs.getNotification_settings()) {
                    if ("1".equals(sn.getStatus()))
                        should_register = true;
                }
            }

            if (should_register) {
                Log.d("eBookReader", "Notification settings - enabled");

                // Registration runs only while the settings are not yet marked synced, so a synced
                // user is not registered again on each check.
                if (rs.isNotifications_synced() == false) {
                    Log.d("eBookReader", "Notification settings not synced !");
                    notifications_register();
                }
            }

        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void notifications_register() {
        Log.d("eBookReader", "notifications_register");
        // With no stored token, a new one is requested and no server registration happens on this
        // call. With a token, it is sent to the push server in the background.
        final String registerId = PushNotificationService.getToken_2(appContext);
        Log.d("eBookReader", "notifications_register registerID : " + registerId);

        if (registerId.equals("")) {
            Log.d("eBookReader", "Attempt to register to FCM");
            PushNotificationService.newToken(appContext);
        } else {
            // mRegisterTask marks a registration in progress. A call made while it is set only
            // logs. onPostExecute clears it on the main thread, so a later call can register
            // again.
            if (mRegisterTask == null) {
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Log.d("eBookReader", "Performing server registration");
                        PushServerUtilities.register(getApplicationContext(), registerId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        clearRegisterTask();
                    }

                    public void clearRegisterTask() {
                        mRegisterTask = null;
                    }
                };
                // The three null arguments fill the unused Void parameters of doInBackground.
                mRegisterTask.execute(null, null, null);
            } else {
                Log.d("eBookReader", "Server registration already in progress");
            }
            // the notification settings and the token go to the shop once the token exists
            addNewTask(new Task(Task.TaskTypes.NOTIFICATIONS_SYNC));

        }
    }

	/*
	 * Runs as an Android service that does background work for the reader: it syncs push-notification
	 * preferences with the eshop server, writes pending tasks to disk, shows one shared
	 * download-progress notification, records reading progress and queues cloud-sync tasks for local
	 * books. All instances share the static downloadTasks queue, while persistedTasks is per instance
	 * and is emptied and nulled by savePersistedTasks. Several paths check for a user id of -1 first
	 * and stop early, since that id marks an anonymous user.
	 */
	/**
	 * Works in two steps: if no notification list is stored locally, it first fetches one from the
	 * server with every type enabled, then it sends a set or unset operation for each stored type
	 * together with the push token.
	 */
	private void notifications_syncNotificationSettings() {
		Log.d(TAG, "notifications_syncNotificationSettings");
		try {
			Reader reader = Reader.getInstance();
			if (reader.getUserId() == -1) {
				Log.d(TAG, "Disabled sync notifications - anonymous user");
				return;
			}
			ReaderSettings settings = reader.getSettings();
			// The list is fetched only when the local one is null or empty, so user changes to a
			// stored list are never overwritten by the server.
			if (settings.getNotification_settings() == null || settings.getNotification_settings().isEmpty()) {
				ReaderListNotificationService request = new ReaderListNotificationService(reader.getUserId(), String.valueOf(reader.getDeviceId()),
						"cs".equals(reader.getSettings().getLanguage()) ? 1:2);
				try {
					request.execute();
					ReaderListNotificationService.ReaderListNotificationResponse response = request.getResponse();
					// Any fault, null status or status other than "0" ends the whole sync, so
					// nothing is sent and notifications_synced stays false.
					if (response == null || response.isFault() || response.getStatus() == null
							|| !response.getStatus().equals("0")) {
						if (response == null) {
							Log.e(TAG, "fatal error response is null");
						} else {
							Log.e(TAG, "faultCode:" + response.getFaultCode());
							Log.e(TAG, "faultString:" + response.getFaultString());
							Log.e(TAG, "faultcode:" + response.getFaultcode());
							Log.e(TAG, "faultmsg:" + response.getFaultMessage());
							Log.e(TAG, "status:" + response.getStatus());
						}
						return;
					}
					//enable all received notifications
					for (WookyNotification wookyNotification : response.getNotificationList()) {
						wookyNotification.setStatus("1");
					}
					settings.setNotification_settings(response.getNotificationList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//set notifications status
			List<WookyNotification> setNotifications = new ArrayList<WookyNotification>();
			// Maps the stored status to an operation: "1" becomes set, anything else (for example
			// "0" or null) becomes unset. If the list is still null here because the fetch threw,
			// the loop throws and the outer catch ends the method with nothing sent.
			for (WookyNotification wookyNotification : settings.getNotification_settings()) {
				setNotifications.add(new WookyNotification(wookyNotification.getType(), "1".equals(
						wookyNotification.getStatus()) ? WookyNotification.NotificationOperation.set : WookyNotification.NotificationOperation.unset));
			}
			String pushLocalTopken = PushNotificationService.getToken_2(appContext);
			ReaderSetNotificationService request = new ReaderSetNotificationService(reader.getUserId(), String.valueOf(reader.getDeviceId()), pushLocalTopken, setNotifications);

			try {
				request.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// notifications_synced is set only when execute did not throw, and saveState then
			// writes it to disk together with the notification list.
			request.getResponse();
			settings.setNotifications_synced(true);
			try {
				settings.saveState();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifications_unregister() {
		GCMRegistrar.unregister(getApplicationContext());
	}

	/**
	 * Writes an int count followed by that many serialized Task objects to
	 * ".worker_persistedtasks" in the reader directory, so whatever reads the file must read the
	 * count first. The list is cleared and nulled even when writing fails.
	 */
	private void savePersistedTasks() {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(Reader.getInstance().getDirName() + "/" + ".worker_persistedtasks"));
			os.writeInt(persistedTasks.size());
			for (Task task : persistedTasks) {
				os.writeObject(task);
				// Only the first parameter is inspected, and only an EBook is logged; other tasks
				// are written without logging.
				if (task.getParamsObjects() != null && task.getParamsObjects().length > 0) {
					Object obj = task.getParamsObjects()[0];
					if (obj instanceof EBook) {
						Log.d(TAG, "Save LAST POSITION "+((EBook)obj).getLastPosition());
						Log.d(TAG, "Save Bookmarks "+((EBook)obj).getBookmarks().size());
						
					}
				}
			}
			Log.i(TAG, "Saved " + persistedTasks.size() + " persisted tasks");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
		persistedTasks.clear();
		persistedTasks = null;
	}

	/**
	 * Chooses the texts and the activity to open by book type, and returns without notifying for
	 * any other type. A percentage of -1 means the size is still unknown: the initializing string
	 * is used and the bar is indeterminate. A non-null bold array replaces the default format
	 * arguments in every string.
	 */
	public static void showProgressNotification(Context context, AbstractBook book, String message, float percentage, Object[] bold, String downloadSpeed) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String tickerText = null;
		String downloadPercentageText = null;
		Intent resultIntent = null;
		PendingIntent resultPIntent = null;
		
		if(book instanceof EBook) {
			EBook eBook = (EBook) book;

			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_ebook), 
					bold != null ? bold : new Object[] { message });
			if (percentage == -1) {
				downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_ebook), 
								bold != null ? bold : new Object[] { message });
			} else {
				downloadPercentageText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_ebook), 
						bold != null ? bold : new Object[] { (int) percentage, message });
			}

			resultIntent = new Intent(context, EBooksActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The "notif" extra of -2 matches the id the notification is posted under, and the
			// book id tells the activity which download is meant.
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_bookID", eBook.getId());
			// With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same activity
			// replaces the extras, so a tap carries the most recent book's id.
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if(book instanceof AudioBook) {
			AudioBook audioBook = (AudioBook) book;
			
			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
					bold != null ? bold : new Object[] { message, (int)percentage });
			if (percentage == -1) {
				// A "(remaining speed) " prefix is added in the indeterminate case only when a
				// download speed is given.
				if(downloadSpeed != null) {
					downloadPercentageText = new StringBuilder(TextHelper.startBuilder("(").append(context.getString(R.string.notif_downloadprogress_audiobook_remaining)).append(" ").append(downloadSpeed).append(") ").toString()).append(MessageFormat
								.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
										bold != null ? bold : new Object[] { message, (int)percentage })).toString();
				} else {
					downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
								bold != null ? bold : new Object[] { message, (int)percentage });
				}
			} else {
				downloadPercentageText = new StringBuilder(TextHelper.startBuilder("(").append(context.getString(R.string.notif_downloadprogress_audiobook_remaining)).append(" ").append(downloadSpeed).append(") ").toString()).append(MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_audiobook), 
						bold != null ? bold : new Object[] { message, (int) percentage })).toString();
			}

			resultIntent = new Intent(context, EAudiobooksActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_audiobookID", audioBook.getId());
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if(book instanceof ImageBook) {
			ImageBook emag = (ImageBook) book;

			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_emagazine), 
					bold != null ? bold : new Object[] { message });
			if (percentage == -1) {
				downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_emagazine), 
								bold != null ? bold : new Object[] { message });
			} else {
				downloadPercentageText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_emagazine), 
						bold != null ? bold : new Object[] { (int) percentage, message });
			}

			resultIntent = new Intent(context, EMagazinesActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_emagazineID", emag.getId());
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return;
		}
		// Clamps the bar only, for example 130 becomes 100; the texts above were already formatted
		// with the unclamped value.
		if(percentage > 100) percentage = 100;
		
		// Notification channels are required from API 26, and creating a channel whose id already
		// exists does not add a second one, so doing this on every update is harmless.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("download_progress", context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		// The bar's maximum is 100, and Math.abs turns -1 into 1 while the indeterminate flag
		// hides it. Ongoing keeps the user from swiping it away, and setOnlyAlertOnce keeps
		// repeated updates silent.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "download_progress")
		.setSmallIcon(R.drawable.icon_notif)
			.setTicker(tickerText)
			.setContentTitle(appName)
			.setContentText(downloadPercentageText)
			.setProgress(100, Math.abs((int) percentage), percentage == -1)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(resultPIntent);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		}

		// All downloads share id -2, so each call replaces the previous progress notification
		// rather than adding a new one.
		mNotificationManager.notify(-2, mBuilder.build());

		try {
			// Removes any notification posted under the book's numeric id; a non-numeric id throws
			// NumberFormatException, which is caught and logged.
			mNotificationManager.cancel(Integer.valueOf(book.getId()).intValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects parameter 0 to be the book id as a numeric string and parameter 1 to be the list of
	 * read intervals. When the overload returns true, the task is removed from persistedTasks so
	 * the next save does not write it again.
	 */
	private void storeReadingProgress(Task t) {
		String bookId = (String) t.getParamsObjects()[0];
		@SuppressWarnings("unchecked")
		List<Interval> readIntervals = (List<Interval>) t.getParamsObjects()[1];
			if (storeReadingProgress(Integer.parseInt(bookId), readIntervals)) {
				downloadTasks.iterator();
				Iterator<Task> iterator = persistedTasks.iterator();
				while (iterator.hasNext()) {
					// Only the first task equal to t is removed, and the loop stops there.
					if (iterator.next().equals(t)) {
						iterator.remove();
						Log.i(TAG, "removing processed task " + t);
						break;
					}
				}
			}
	}

/**
 * Goes through the e-book, magazine and audiobook libraries and queues one cloud-sync task for
 * each local book that is not yet marked as synced. A load failure skips only that book, and an
 * UnsupportedOperationException (logged as the reader not being initialized) ends the scan.
 */
private void syncAllBooksToCloud(){
	try {
		if (Reader.getInstance().getUserId() == -1) {
			Log.i(TAG, "Sync books called for anonymous user");
			return;
		}
	} catch (UnsupportedOperationException e) {
		e.printStackTrace();
		return;
	}
	try {
		Log.d(TAG,"Sync to cloud - check all books");
		List<EBook> elibraryList = getReader().getLibrary();
		for (EBook book : elibraryList) {
			if (book == null || !book.isLocal()) continue;
			try {
				// Books are loaded on demand, and loaded is checked again afterwards so that a
				// book whose load did not complete is not queued.
				if (!book.contentParsed) {
				    book.load();
				}
				if (book.contentParsed && !book.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Book not synced "+book.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[] { book.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Only EPubParseException is caught for magazines and audiobooks, so an IOException from
		// their load would end the method.
		List<ImageBook> emagazineList = getReader().getImageBookLibrary();
		for (ImageBook book : emagazineList) {
			if (book == null || !book.isLocal()) continue;
			try {
				if (!book.contentParsed) {
				    book.load();
				}
				if (book.contentParsed && !book.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Imagebook not synced "+book.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_EPRESS_TO_CLOUD, new String[] { book.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			}
		}
		List<AudioBook> mp3audiobooks = getReader().getAudioBookLibrary();
		for (AudioBook audioBook : mp3audiobooks) {
			if (audioBook == null || !audioBook.isLocal())
				continue;
			try {
				if (!audioBook.contentParsed) {
				    audioBook.load();
				}
				if (audioBook.contentParsed && !audioBook.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Audiobook not synced "+audioBook.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD, new String[] { audioBook.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			}
		}
	} catch (UnsupportedOperationException e) {
		Log.d(TAG,"Sync to cloud - reader is not initialized");
	}
}

	/*
	 * Reconciles one book's bookmarks, highlights and last reading position with a remote share
	 * service. It pulls the server's shares first, drops local items the server no longer knows about
	 * and adds server items missing locally. It then sends one batch of set/unset requests for new and
	 * locally deleted items and for a newer last position. Each reply is matched back to its item by
	 * walking the local lists again in the same order. A local item's share id carries its state: null
	 * means not yet uploaded, a positive id means synced, and a negative id means marked for removal.
	 */
	/**
	 * args[0] is the book key passed to the reader lookup for the chosen type. Every failure path
	 * either returns early or only logs; callers get no result, and only a run that reaches the
	 * end marks the book as synced.
	 */
	private void syncBookToCloud(Task task, String[] args, AbstractBook.AbstractBookType bookType){
		// A user id of -1 stands for an anonymous user, who has no cloud shares to sync.
		if(Reader.getInstance().getUserId() == -1){
			Log.i("eBookReader", "Sync book called for anonymous user");
			return;
		}
		Log.d("eBookReader", "Should perform sync book to cloud");
		int contentId = 0;
		GetUserShareService.ContentType contentType = null;
		
		Reader reader = getReader();
			
		AbstractBook book = null; 
		// Chooses both the local book and the matching service content type; an IMAGEBOOK is sent
		// as EPRESS.
		switch(bookType){
		case EBOOK:
			book = reader.getEBook(args[0]);
			contentType = GetUserShareService.ContentType.EBOOK;
			break;
		case IMAGEBOOK:
			book = reader.getImageBook(args[0]);
			contentType = GetUserShareService.ContentType.EPRESS;
			break;
		case AUDIOBOOK:
			book = reader.getAudioBook(args[0]);
			contentType = GetUserShareService.ContentType.AUDIOBOOK;
		}
		if(book == null){
			Log.d("eBookReader", "Sync book error, book is null");
			return;
		}
		// The outer try catches failures from loading the book; the inner try catches failures
		// from the two network calls.
		try{
			//make sure that book is available for use
			if(!book.contentParsed){
				// The availability flag is checked again after load() because load can finish
				// without making the book usable.
				book.load();
				if(!book.contentParsed){
					Log.d("eBookReader", "Sync book error, cannot load book");
					return;
				}
			}
			
			try{
				// The server keys shares by a numeric content id, so a book whose id is not a
				// positive integer is skipped silently.
				contentId = Integer.valueOf(book.getId());
			}catch(Exception e){
				return;
			}
			
			if(contentId<=0) return;
			
			GetUserShareService getuserShares;
			try{
				Log.d("eBookReader", "Sync to cloud - Book not synced "+contentType.toString()+" "+book.getId()+" "+book.getName());
				getuserShares = new GetUserShareService(reader.getUserId(), reader.getDeviceId(), Integer.valueOf(book.getId()), contentType);
				getuserShares.execute();
				Log.d("eBookReader", "Sync to cloud - getusershare1 ok");
				GetUserShareService.GetUserSharesResponse res = getuserShares.getResponse();
				UserSharesResourceInterface serverLastPosition = null;
				// A null or fault reply skips all merging from the server, but local changes are
				// still uploaded below.
				if (res != null && !res.isFault()) {
				    // Remove server deleted items from local ----------------------------------*
					List<GetUserShareService.GetUserSharesResponse.Share> shares = res.getShareList();
					List<UserSharesResourceInterface> removeUserSharesResource = new ArrayList<UserSharesResourceInterface>();
					for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
						Log.d("eBookReader", "Sync to cloud - Checking bookmarkID for removal "+r.getShareId()+" "+r.getDateAdded());
						// Only items that already have a share id are checked. New items (null id)
						// stay local, and items marked for removal (negative id) never equal a
						// server id here, so both are kept.
						if(r.getShareId() != null && r.getShareId() > 0){
							boolean found = false;
							for(GetUserShareService.GetUserSharesResponse.Share s:shares){
								if(s.contentId == Integer.valueOf(book.getId()) && s.shareId == r.getShareId()){
									found = true;
									break;
								}
							}
							if(!found){
								//Delete
								Log.d("eBookReader", "Sync to cloud - Removing bookmark "+r.getShareId()+":"+r.getShareResourceUserData());
								removeUserSharesResource.add(r);
							}
						}
						
					}
					// Removal happens after the loop so the list being iterated is not changed
					// during the walk.
					book.removeUserShareableBookmarks(removeUserSharesResource);
					
					removeUserSharesResource = new ArrayList<UserSharesResourceInterface>();
					for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
						
						Log.d("eBookReader", "Sync to cloud - Checking highlightID for removal "+r.getShareId()+" "+r.getDateAdded());
						if(r.getShareId() != null && r.getShareId() > 0){
							boolean found = false;
							for(GetUserShareService.GetUserSharesResponse.Share s:shares){
								if(s.contentId == Integer.valueOf(book.getId()) && s.shareId == r.getShareId()){
									found = true;
									break;
								}
							}
							if(!found){
								//Delete
								Log.d("eBookReader", "Sync to cloud - Removing highlight "+r.getShareId()+":"+r.getShareResourceUserData());
								removeUserSharesResource.add(r);
							}
						}
						
					}
					book.removeUserShareableHighlights(removeUserSharesResource);
					// Add missing stuff to local ----------------------------------*
					for(GetUserShareService.GetUserSharesResponse.Share s:shares){
						// The reply can hold shares for other content; only this book's shares are
						// merged.
						if(s.contentId != Integer.valueOf(book.getId())) continue;
						switch(s.shareType){
						// Share type 1 is the last position, 2 a bookmark and 3 a highlight; the
						// same codes are used in the upload requests below.
						case 1:
							//Last position update if needed
							Log.d("eBookReader", "Sync to cloud - Last position server date "+s.updated);
							String ud = s.userData;
							switch(bookType){
							case EBOOK:
								serverLastPosition = EBookBookmark.createInstanceFromUserData(ud);
								break;
							case IMAGEBOOK:
								serverLastPosition = ImageBookBookmark.createInstanceFromUserData(ud);
								break;
							case AUDIOBOOK:
								serverLastPosition = AudioBookBookmark.createInstanceFromUserData(ud);
							}
							// The server's update time becomes the date used later to decide which
							// last position is newer.
							if(serverLastPosition != null){
								serverLastPosition.setShareId(s.shareId);
								serverLastPosition.setDateAdded(s.updated);
							}
							// For an EBook position, the global position is recomputed from this
							// book's own layout rather than taken from the stored data.
							if(serverLastPosition instanceof EBookBookmark){
								((EBookBookmark) serverLastPosition).setGlobalPosition(book.getPosition((EBookBookmark) serverLastPosition).getGlobalPosition());
							}
							
							break;
						case 2:
							Log.d("eBookReader", "Sync to cloud - Checking server shareId for bookmark addition "+s.shareId+" "+s.updated);
							boolean localExists = false;
							for(UserSharesResourceInterface b:book.getUserShareableBookmark()){
								// Math.abs makes a locally deleted bookmark, for example id -42,
								// match server share 42. This way it is not added back before its
								// unset request is sent.
								if(b.getShareId() != null && Math.abs(b.getShareId()) == s.shareId){
									localExists = true;
									break;
								}
							}
							if(!localExists){
								String u = s.userData;
								UserSharesResourceInterface b = null;
								switch(bookType){
								case EBOOK:
									b = EBookBookmark.createInstanceFromUserData(u);
									break;
								case IMAGEBOOK:
									b = ImageBookBookmark.createInstanceFromUserData(u);
									break;
								case AUDIOBOOK:
									b = AudioBookBookmark.createInstanceFromUserData(u);
								}
								
								// User data that cannot be parsed into a bookmark is skipped, as
								// in the highlight branch.
								if(b == null) break;
								b.setShareId(s.shareId);
								b.setDateAdded(s.updated);
								if(b instanceof EBookBookmark){
									float old = ((EBookBookmark) b).getGlobalPosition();
									AbstractBook.EBookPosition x = book.getPosition((EBookBookmark) b);
									((EBookBookmark) b).setGlobalPosition(x.getGlobalPosition());
									Log.d("Page test", "Recalculate bookmark global position from:"+old+" to:"+((EBookBookmark) b).getGlobalPosition());
								}
								book.addUserShareableBookmark(b);
							}
							break;
						case 3:
							Log.d("eBookReader", "Sync to cloud - Checking server shareId for highlight addition "+s.shareId+" "+s.updated);
							localExists = false;
							for(UserSharesResourceInterface b:book.getUserShareableHighlights()){
								if(b.getShareId() != null && Math.abs(b.getShareId()) == s.shareId){
									localExists = true;
									break;
								}
							}
							if(!localExists){
								Log.d("eBookReader", "Sync to cloud - adding highlight to local "+Integer.valueOf(s.shareId));
								EBookHighlight b = null;
								b = EBookHighlight.createInstanceFromUserData(s.userData);
								// Highlights whose user data cannot be parsed into an
								// EBookHighlight are skipped.
								if(b != null){
									b.setShareId(s.shareId);
									b.setDateAdded(s.updated);
									book.addUserShareableHighlight(b);
								}
								
							}
							break;
						}
					}
				}
				
				// Requests are added in a fixed order: bookmarks, then highlights, then the last
				// position. The reply loop below relies on this order to match responses by index.
				List<SetUserShareService.SetUserSharesShareRequest> setShares = new ArrayList<SetUserShareService.SetUserSharesShareRequest>();
				//bookmarks
				for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
					// A null id means the item was never uploaded, so it is sent with share id 0
					// and type 2. A negative id is negated back to the server id for an unset.
					if(r.getShareId() == null){
						//add to cloud
						String su = r.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								0, 
								Integer.valueOf(book.getId()), 
								2, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding bookmark to cloud "+su);
					}else if(r.getShareId() < 0){
						//remove from cloud
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
								(r.getShareId()*-1), 
								0, 
								0, 
								null,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Removing bookmark from cloud "+r.getShareId()+":"+r.getShareResourceUserData());
					}
				}
				
				//highlights
				for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
					// Same rules as for bookmarks, but with share type 3.
					if(r.getShareId() == null){
						//add to cloud
						String su = r.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								0, 
								Integer.valueOf(book.getId()), 
								3, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding highlight to cloud "+su);
					}else if(r.getShareId() < 0){
						//remove from cloud
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
								(r.getShareId()*-1), 
								0, 
								3, 
								null,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Removing highlight from cloud "+r.getShareId()+":"+r.getShareResourceUserData());
					}
				}
				
				//Last position
				UserSharesResourceInterface localLastPosition = null;
				// The last position is read through a type-specific getter; audio books need a
				// cast to AudioBook.
				if(book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK){
					localLastPosition = book.getLastPositionImageBook();
				}else if (book.getBookType() == AbstractBook.AbstractBookType.AUDIOBOOK) {
					localLastPosition = ((AudioBook) book).getLastPositionAudioBook();
				}else{
					localLastPosition = book.getLastPosition();
				}
				
				if(localLastPosition != null){
					Log.d("eBookReader", "Sync to cloud - Local last position "+localLastPosition.getDateAdded()+" "+localLastPosition.getShareResourceUserData());
				}
				if(serverLastPosition != null){
					Log.d("eBookReader", "Sync to cloud - Server last position "+serverLastPosition.getDateAdded()+" "+serverLastPosition.getShareResourceUserData());
				}
				
				// Dates are compared as numbers. For example, with server 1000 and local 2000, the
				// old server entry is unset and the local one is set with share id -1. With equal
				// dates, nothing is sent.
				if(localLastPosition != null){
					//TODO maybe add some accuracy to compare date ?
					if(serverLastPosition == null || serverLastPosition.getDateAdded() < localLastPosition.getDateAdded() ){
						//change/add last val
						if(serverLastPosition != null){
							setShares.add(new SetUserShareService.SetUserSharesShareRequest(
									SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
									serverLastPosition.getShareId(), 
									Integer.valueOf(book.getId()), 
									1, 
									null,
									contentType));
						}
						String su = localLastPosition.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								-1, 
								Integer.valueOf(book.getId()), 
								1, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding last position to cloud "+su);
					}
				}
				
				// An empty batch skips the service call but still marks the book as synced below.
				if(!setShares.isEmpty()){
					SetUserShareService setuserShares = new SetUserShareService(reader.getUserId(),  reader.getDeviceId(), setShares);
					setuserShares.execute();
					SetUserShareService.SerUserSharesResponse resp = setuserShares.getResponse();
					if (resp != null && !resp.isFault()) {
						List<UserSharesResourceInterface> removedBookmarks = new ArrayList<UserSharesResourceInterface>();
						List<UserSharesResourceInterface> removedHighlights = new ArrayList<UserSharesResourceInterface>();
						// idx moves forward only for items that produced a request, and in the
						// same order as they were built, so responses.get(idx) lines up with the
						// item's own request. This holds only if the bookmark and highlight lists
						// are unchanged between the two passes.
						int idx = 0;
						List<SetUserShareService.SetUserSharesShareItem> responses = resp.getOperationResponses();
						
						//bookmarks
						for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
							// On success, the new item takes the id assigned by the server. On
							// failure, its id stays null so the next sync sends it again.
							if(r.getShareId() == null){
								if(responses.get(idx).getStatus() == 0){
									r.setShareId(responses.get(idx).getShareid());
									Log.d("eBookReader", "Sync to cloud - Adding bookmark to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Adding bookmark to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								// For a bookmark marked for removal, the branch below drops it
								// locally whatever its status. For a highlight, a failed unset
								// keeps it so the next sync can retry.
								idx++;
							}else if(r.getShareId() < 0){
								//remove from cloud
								if(responses.get(idx).getStatus() == 0){
									removedBookmarks.add(r);
									Log.d("eBookReader", "Sync to cloud - Removing bookmark from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									//fail to delete remove from local
									removedBookmarks.add(r);
									Log.d("eBookReader", "Sync to cloud - ERROR Removing bookmark from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}
						}
						
						//highlights
						for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
							if(r.getShareId() == null){
								//add to cloud
								if(responses.get(idx).getStatus() == 0){
									r.setShareId(responses.get(idx).getShareid());
									Log.d("eBookReader", "Sync to cloud - Adding highlight to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Adding highlight to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}else if(r.getShareId() < 0){
								//remove from cloud
								if(responses.get(idx).getStatus() == 0){
									removedHighlights.add(r);
									Log.d("eBookReader", "Sync to cloud - Removing highlight from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Removing highlight from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}
						}
						
						//remove locally
						book.removeUserShareableBookmarks(removedBookmarks);
						// Local removal happens only after both loops, so the walk that uses idx
						// sees the same lists as the request builder.
						book.removeUserShareableHighlights(removedHighlights);
					} else {
						// A failed batch leaves every local id unchanged, so pending adds and
						// removals are sent again on the next sync.
						if(resp == null){
							Log.d("eBookReader", "Sync to cloud - Error communicating with service, no msg");
						}else{
							Log.d("eBookReader", "Sync to cloud - Error communicating with service: ");
							Log.e("eBookReader", "Sync to cloud - faultCode:" + resp.getFaultCode());
							Log.e("eBookReader", "Sync to cloud - faultString:" + resp.getFaultString());
							Log.e("eBookReader", "Sync to cloud - faultcode:" + resp.getFaultcode());
							Log.e("eBookReader", "Sync to cloud - faultmsg:" + resp.getFaultMessage());
							Log.e("eBookReader", "Sync to cloud - status:" + resp.getStatus());
						}
					}
				}

				// Reached after a fetch fault or an upload fault as well, because those cases only
				// log. The state is saved and annouce is then called with code 5 and the book id.
				book.setSynced_to_cloud(true);
				book.saveBookState();
				annouce(5, book.getId(), null);
				
			} catch (IOException e) {
				// A connection error returns before the book is marked as synced or saved.
				Log.d("eBookReader", "Sync to cloud stopped - error connecting !");
				return;
			} catch (SAXException e) {
				// Parser errors are only printed, and they also skip marking the book as synced.
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			}catch (EPubParseException e) {
				// Thrown when loading the book fails; nothing is synced in that case.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
	}

	/*
	 * Runs as an Android service that keeps static task queues and worker-thread references shared by
	 * every instance, and lets callers cancel book downloads and build page thumbnails. General tasks
	 * wait in tasks and downloads in downloadTasks, both ordered by TaskPriorityComparator. The task
	 * running from each queue is held in processingTask or downloadTask, while persistedTasks holds
	 * tasks kept across runs. Each cancel method stops a running match or drops a queued one, removes
	 * any persisted match, resets the book to its server type, saves the library through Reader and
	 * calls annouce. updateUrlCache refreshes the stored shop URL list from EshopListService.
	 */
	// Background service that runs queued tasks such as downloads and thumbnail creation.
  /**
   * Fetches shop URLs for the app id read from resources and stores them in shared preferences. An
   * IO or XML parse failure is logged and returns, leaving the stored URLs and the cache stamp
   * untouched.
   */
  private void updateUrlCache(){
    int appType = LoginActivity.getAppID(this.getResources());
    EshopListService s = new EshopListService(appType, null);
    try {
      Log.i("eBookReader", "Updating EshopList cache");
      s.execute();
    } catch(IOException e){
      Log.e("eBookReader", "IOException", e);
      return;
    } catch(SAXException e){
      Log.e("eBookReader", "SAXException", e);
      return;
    } catch(ParserConfigurationException e){
      Log.e("eBookReader", "ParserConfigurationException", e);
      return;
    }
    EshopListService.EshopListResponse r = s.getResponse();
    // Only a response with no fault and status "0" counts as success. A non-null response that
    // fails this check is logged field by field in the last branch.
    if(r != null && !r.isFault() && r.getStatus() != null && r.getStatus().equals("0")){
      int size = r.getEshopUrls().size();
      
      // An empty list saves nothing and leaves the cache unmarked, so the URLs stored earlier stay
      // in use.
      if(size > 0){
        // LinkedHashSet keeps the server's order and drops repeats, so the list a, b, a is stored
        // as a, b.
        Set<String> ac = new LinkedHashSet<String>(size);
        for(EshopUrl u: r.getEshopUrls())
          ac.add(u.getEshopUrl());
        
        SharedPreferencesManager.setEshopUrls(getApplicationContext(), ac);
        SharedPreferencesManager.setCacheUpdated(getApplicationContext());
      } 
    }else if(r == null){
      Log.e("eBookReader", "fatal error response is null");
    }else{
      Log.e("eBookReader", TextHelper.startBuilder("faultCode:").append(r.getFaultCode()).toString());
      Log.e("eBookReader", "faultString:"+r.getFaultString());
      Log.e("eBookReader", "faultcode:"+r.getFaultcode());
      Log.e("eBookReader", "faultmsg:"+r.getFaultMessage());
      Log.e("eBookReader", "status:"+r.getStatus());
    }
  }
  
  /**
   * Routes by library lookup, checking for an image book before an EBook; a null or empty id does
   * nothing. Audio books are not routed here, since cancelDownloadAudioBook handles them.
   */
  public void cancelDownload(String bookId) {

    if (bookId != null && !"".equals(bookId)) {
      if (Reader.getInstance().getImageBook(bookId) != null) {
        cancelDownloadImageBook(bookId);
      }
      else if (Reader.getInstance().getEBook(bookId) != null) {
        cancelDownloadBook(bookId);
      }
      else 
        Log.d("eBookReader", "Cancel Download, book with ID not found");
    }
  }
  
  /**
   * Returns at once for an id not in the library. Otherwise it cancels the whole book, then every
   * chapter file, and resets the saved state.
   */
  public void cancelDownloadAudioBook(String bookId) {
    
    Log.d("eBookReader", "Cancel download audiobook: " + bookId);
    
    Task t = null;

    AudioBook book = Reader.getInstance().getAudioBook(bookId);
    
    if (book == null)
      return;
    
    // A running match is stopped and its thread interrupted. The queue is searched only when no
    // running task matched.
    if (downloadTask != null && downloadTask.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK &&
        downloadTask.params != null && downloadTask.params.length > 0 &&
        bookId.equals(downloadTask.params[0])) {
      downloadTask.stop();
      downloadThread.interrupt();
      hideProgressNotificaiton();
    } else {
     
      // If the queue holds several matches, t ends as the last one and only that one is removed.
      synchronized (lock) {
      for (Task task : downloadTasks) {
        if (task.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK) {
          
          if (task.params != null && task.params.length > 0
              && bookId.equals(task.params[0]))
            t = task;
        }
      } 
      
      if (t != null)
        downloadTasks.remove(t);
      }
    }
    t = null;
    for(Task persistedTask: persistedTasks) {
      if (persistedTask.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK) {
        if (persistedTask.params != null && persistedTask.params.length > 0
            && bookId.equals(persistedTask.params[0]))
          t = persistedTask;
        
      }
    }
    if (t != null) {
      persistedTasks.remove(t);
      Log.d("eBookReader", "Removed persistent task " + t);
    }
    
    // Each chapter's file download is cancelled and reset to SERVER with size 0 before the book
    // type changes, so the saved library shows nothing downloaded.
    for (AudioBook.Chapter chapter : book.getChapters()) {
      cancelDownloadAudioBookFile(chapter.getId(),book.getId());
      chapter.setState(AudioBook.AudioBookFileState.SERVER);
      chapter.setDownloadedSize(0);
    }
    
    book.setType(AudioBook.AudioBookTypes.SERVER);

    try {
      Reader.getInstance().saveLibrary();
    } catch (IOException e) {
      Log.w("eBookReader",e);
    }
    
    // Deletion runs on a new thread, so this method returns before the files are gone; the library
    // has already been saved by then.
    new Thread(){
      @Override
      public void run(){
        Reader.getInstance().deleteAudioBook(bookId);
      }
    }.start();
    
    
    annouce();
  }
  
  /**
   * Matches tasks whose params[0] is the chapter id as text, so chapter 7 matches "7". Unlike the
   * book variants, the queue is searched even when the running task matched.
   */
  public void cancelDownloadAudioBookFile(int chapterId, String bookId) {
    
    Log.d("eBookReader", "Cancel download audiobook file: " + chapterId);
    
    Task t = null;
    
    if (downloadTask != null && downloadTask.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE &&
        downloadTask.params != null && downloadTask.params.length > 0 &&
        String.valueOf(chapterId).equals(downloadTask.params[0])) {
      downloadTask.stop();
      downloadThread.interrupt();
      hideProgressNotificaiton();
   
    }
    
    synchronized (lock) {
    for (Task task : downloadTasks) {
      if (task.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE) {
        
        if (task.params != null && task.params.length > 0
            && String.valueOf(chapterId).equals(task.params[0]))
          t = task;
      }
    }
    
    if (t != null)
      downloadTasks.remove(t);
    }
    
    // Builds a task of the same type and params only to pass to checkAndRemovePersistedTask.
    t = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE, new String[]{ String.valueOf(chapterId), bookId});
    checkAndRemovePersistedTask(t, t.params);
 
  }
  
  /**
   * Works like the audio book cancel without the chapter handling: it logs and returns for an
   * unknown id, then stops or dequeues the download and removes the persisted entry.
   */
  public void cancelDownloadBook(String bookId) {
    
    Log.d("eBookReader", "Cancel download book: " + bookId);
    Task t = null;
    EBook book = Reader.getInstance().getEBook(bookId);
    
    if (book == null) {
      Log.d("eBookReader", "Cancel download book: " + bookId + " book is NULL");
      return;
    }
    if (downloadTask != null && downloadTask.type == Task.TaskTypes.DOWNLOAD_BOOK &&
        downloadTask.params != null && downloadTask.params.length > 0 &&
        bookId.equals(downloadTask.params[0])) {
      downloadTask.stop();
      downloadThread.interrupt();
      Log.d("eBookReader", "Canceled current download Task: " + bookId);
      hideProgressNotificaiton();
   
    } else {
     
      synchronized (lock) {
      for (Task task : downloadTasks) {
        if (task.type == Task.TaskTypes.DOWNLOAD_BOOK) {
          
          if (task.params != null && task.params.length > 0
              && bookId.equals(task.params[0]))
            t = task;
        }
      } 
      
      if (t != null) {
        downloadTasks.remove(t);
        Log.d("eBookReader", "Canceled download Task in queue: " + bookId);
      }
      }
    }
    t = null;
   
      for(Task persistedTask: persistedTasks) {
        if (persistedTask.type == Task.TaskTypes.DOWNLOAD_BOOK) {
          if (persistedTask.params != null && persistedTask.params.length > 0
              && bookId.equals(persistedTask.params[0]))
            t = persistedTask;
          
        }
      }
      if (t != null) {
        persistedTasks.remove(t);
        Log.d("eBookReader", "Removed persistent task " + t);
      }
    
    
    
    // The type is set to SERVER even when nothing was found running, queued or persisted.
    book.setType(EBook.EBookTypes.SERVER);
    
    try {
      Reader.getInstance().saveLibrary();
    } catch (IOException e) {
      Log.w("eBookReader",e);
    }
    
    annouce();
  }
  
  /**
   * Follows the same order as cancelDownloadBook, with DOWNLOAD_IMAGE_BOOK tasks and the ImageBook
   * server type.
   */
  public void cancelDownloadImageBook(String bookId) {
    
    Log.d("eBookReader", "Cancel download imagebook: " + bookId);
    
    Task t = null;
    ImageBook book = Reader.getInstance().getImageBook(bookId);
    if (book == null) {
      return;
    }
    if (downloadTask != null && downloadTask.type == Task.TaskTypes.DOWNLOAD_IMAGE_BOOK &&
        downloadTask.params != null && downloadTask.params.length > 0 &&
        bookId.equals(downloadTask.params[0])) {
      downloadTask.stop();
      downloadThread.interrupt();
      hideProgressNotificaiton();
   
    } else {
     
      synchronized (lock) {
      for (Task task : downloadTasks) {
        if (task.type == Task.TaskTypes.DOWNLOAD_IMAGE_BOOK) {
          
          if (task.params != null && task.params.length > 0
              && bookId.equals(task.params[0]))
            t = task;
        }
      } 
      
      if (t != null)
        downloadTasks.remove(t);
      }
    }
    t = null;
      for(Task persistedTask: persistedTasks) {
        if (persistedTask.type == Task.TaskTypes.DOWNLOAD_IMAGE_BOOK) {
          if (persistedTask.params != null && persistedTask.params.length > 0
              && bookId.equals(persistedTask.params[0]))
            t = persistedTask;
          
        }
      }
      if (t != null) {
        persistedTasks.remove(t);
        Log.d("eBookReader", "Removed persistent task " + t);
      }
    
    
    
    book.setType(ImageBook.ImageBookTypes.SERVER);
    
    try {
      Reader.getInstance().saveLibrary();
    } catch (IOException e) {
      Log.w("eBookReader",e);
    }
    
    annouce();
  }
  
  /**
   * Unlike the download cancels, this matches the id in any position of params, not only
   * params[0], and covers the general tasks queue and processingTask.
   */
  public void cancelTasksForBook(String bookId) {
    Log.i("eBookReader", "canceling download " + bookId);
    
    if (bookId != null && !"".equals(bookId)) {
      synchronized (lock) {
        // Removal goes through the iterator, so the queue can shrink while it is being walked
        // under lock.
        for(Iterator<Task> it = tasks.iterator();it.hasNext();){
          Task next = it.next();
          
          if(next != null && next.params != null ){
            for(String p: next.params){
              if(bookId.equals(p)){
                it.remove();
              }
            }
            
          }
        }
      }
      // processingTask is read and stopped outside lock.
      if(processingTask != null && processingTask.params != null ){
        for(String p: processingTask.params){
          if(bookId.equals(p)){
            processingTask.stop();
          }
        }
        
      }
      // Only an image book in the DOWNLOADING state is reset and saved; books in other states are
      // left as they are.
      ImageBook book = getReader().getImageBook(bookId);  
      if (book.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
        book.setType(ImageBook.ImageBookTypes.SERVER);
        try {
          getReader().saveLibrary();
        } catch (IOException e) {
          Log.w("eBookReader",e);
        }
      }
    }
  }
  
  /**
   * Clears both queues and interrupts downloadThread inside lock, then stops the running tasks
   * with persistence turned off so they are not kept for a later run.
   */
  public void cancellAllTasks(){
    Log.d("eBookReader", "TEST cancel all tasks");
    Thread t = null;
    synchronized (lock) {
      if(tasks != null)
        tasks.clear();
      if(downloadTasks != null)
        downloadTasks.clear();
      if(downloadThread != null){
        t = downloadThread;
        downloadThread = null;
        t.interrupt();
        t = null;
      }
    }
    if(processingTask != null){
      // Persistence is switched off before stop, so the stopped task does not come back as a
      // persisted task.
      processingTask.setShouldPersist(false);
      processingTask.stop();
    }
    if(downloadTask != null){
      downloadTask.setShouldPersist(false);
      downloadTask.stop();
    }
    // executerThread is set to null and interrupted outside lock.
    if(executerThread != null){
      t = executerThread;
      executerThread = null;
      t.interrupt();
      t = null;
    }
  }
  
  /**
   * Synchronized on the service instance, so only one thumbnail is built at a time. It expects
   * params of bookId then pageId, and looks up an image book first, then an EBook.
   */
  public synchronized void createThumbnail(String[] params){
    try {
      if (params == null || params.length < 2) {
        Log.e("eBookReader", "cannot createThumbnail with less than 2 parameters");
        return;
      }
      String bookId = params[0];
      String pageId = params[1];
          
      if(bookId == null || bookId.length() < 1 || pageId == null || pageId.length() < 1){ 
        Log.e("eBookReader", "cannot createThumbnail becasuse bookId='" + bookId + "' or pageId='"+pageId+"' is null");
        return;
      }
      
      Log.i("eBookReader","getting book " + bookId);
          
      AbstractBook book = getReader().getImageBook(bookId);

      if (book == null)
        book = getReader().getEBook(bookId);

      if (book == null) {
        Log.e("eBookReader", "book is null");
        return;
      }

      
      // The book must be loaded before getPageById; a load failure is logged and ends the call.
      try {
        book.load();
      } catch (Exception e) {
        Log.e("eBookReader", "EPubParseException 10 " + Log.getStackTraceString(e),e);
        
        return;
      }
      
      ImageBookPage page = book.getPageById(pageId);
      if (page == null) {
        Log.e("eBookReader", "page is null");
        return;
      }

      File thumbDir = new File(book.getThumbDirName());
      File thumbTempDir = new File(book.getTempDirName());
      
      if(!thumbDir.exists())
        thumbDir.mkdirs();
      
      if(!thumbTempDir.exists())
        thumbTempDir.mkdirs();
      
      File thumbnailFile = new File(thumbDir,page.getName());
      File thumbnailTempFile = new File(thumbTempDir,page.getName());
      
      // Returns early only when both files exist. If just one is present, both are written again.
      if(thumbnailFile.exists() && thumbnailTempFile.exists()){
        return;
      }
      Bitmap pageBitmap = null;
      Bitmap thumbnailBitmap = null;
      FileOutputStream os = null;
      try {
        // The larger bitmap is saved to the temp directory at JPEG quality 60, and the small
        // thumbnail is made only if that compress succeeds.
        pageBitmap = book.getScaledPageBitmap(page, 500);
        Log.i("eBookReader","id= " + page.getName() + ",file=" + thumbnailFile.getAbsolutePath() + ", " + thumbnailTempFile.getAbsolutePath());
        
        os = new FileOutputStream(thumbnailTempFile);
        if (pageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, os)) {
          // The thumbnail is 200 pixels wide and half the source height, so a 400x600 source gives
          // 200x300.
          thumbnailBitmap = Bitmap.createScaledBitmap(pageBitmap, 200, (int) ((float) pageBitmap.getHeight() / 2), false);
          // Each bitmap is recycled and set to null right after use, which frees memory early and
          // stops finally from recycling it twice.
          pageBitmap.recycle();
          pageBitmap = null;
          os.flush();
          os.close();
          os = null;
          os = new FileOutputStream(thumbnailFile);
          thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
          thumbnailBitmap.recycle();
          thumbnailBitmap = null;
          os.flush();
          
          // THUMBNAIL_FINISHED is reported after both files are written, and THUMBNAIL_ENOSPC
          // after a failed compression or full storage.
          annouce(THUMBNAIL_FINISHED,book.getId(),pageId); 

        } else {
          Log.w("eBookReader", "pageBitmap failed...");
          annouce(THUMBNAIL_ENOSPC,book.getId(),pageId);
          // the book state is not saved when compression fails
          return;
        }
       
      } catch (FileNotFoundException e) {
        Log.e("eBookReader", "could not create file " + thumbnailFile.getAbsolutePath() + ", " + thumbnailTempFile.getAbsolutePath(), e);

      } catch (IOException e) {
        Log.e("eBookReader", "IOException 11 " + thumbnailFile.getAbsolutePath() + ", " + thumbnailTempFile.getAbsolutePath(), e);

        // A full disk is detected from the exception text; other IO errors are only logged.
        if(e.toString().contains("ENOSPC") || e.toString().contains("No space left")){
          Log.w("eBookReader","ENOSPC caught...");
          annouce(THUMBNAIL_ENOSPC,book.getId(),pageId);
        }
      } finally {
        if (pageBitmap != null) {
          pageBitmap.recycle();
        }
        if (thumbnailBitmap != null) {
          thumbnailBitmap.recycle();
        }
        // Closes whichever stream is still open, including the thumbnail stream, which the success
        // path flushes but does not close.
        if (os != null) {
          try {
            os.close();
          } catch (IOException ignore) {}
        }
      }
      // Runs after success and after a caught file error, but not after a compression failure,
      // which returns before this point.
      try {
        book.saveBookState();
      } catch (FileNotFoundException e) {
        Log.w("eBookReader",e);
      } catch (IOException e) {
        Log.w("eBookReader",e);
      }
    } catch (OutOfMemoryError e) {
      Log.w("eBookReader", "Service out of memory", e);
      System.gc();
    }
    
  }

	/*
	 * Runs as an Android Service that does the reader's background work. It turns image content of a
	 * book into two PNG previews, applies the user's chosen language to every resource lookup, and
	 * builds the ebook, press and audiobook notifications. It also pulls the free catalogue from the
	 * server and adds unseen items to the library. onCreate must run first: it sets the notification
	 * manager, the language and appName, restores persisted tasks and then starts the sync and
	 * download steps. onDestroy saves tasks and the Reader library and state, and every start intent
	 * goes to handleIntent. Library data is always reached through getReader().
	 */
	/**
	 * Each method locks on this one instance where it is synchronized, so thumbnail creation and the
	 * free-list update never overlap each other.
	 */
	private static final String LOG_TAG = "eBookReader";
	
	/**
	 * Expects params[0] as a book id and params[1] as a content id. It writes a 500 px wide PNG
	 * into the book's temp dir and a 200 px wide one into its thumb dir, both named by the content
	 * id. Every failure is logged and ends the call quietly, and annouce(THUMBNAIL_FINISHED, ...)
	 * fires only when both files were written.
	 */
	public synchronized void createThumbnailForContent(String[] params) {
		Bitmap bitmap = null;
		try {
			if (params == null || params.length<2){
				Log.e(LOG_TAG, "cannot createThumbnail with less than 2 parameters");
				return; 
			}
			String bookId = params[0];
			String contentId = params[1];
			
			if (bookId == null || bookId.length()<1 || contentId == null || contentId.length() < 1){
				Log.e(LOG_TAG, "cannot createThumbnail becasuse bookId='"+bookId+"' or contentId='"+contentId+"' is null");
				return;
			}
			// An image book with this id wins over an ebook with the same id.
			AbstractBook book = getReader().getImageBook(bookId);
			if (book==null)
				book = getReader().getEBook(bookId);
			if (book==null) {
				Log.e(LOG_TAG, "book is null"); 
				return;
			}
			// The book must be loaded before its content can be looked up by id; a load failure
			// ends the call.
			try {
				book.load();
			} catch (Exception ex) {
				Log.e(LOG_TAG, "EPubParseException 8 "+Log.getStackTraceString(ex), ex);
				return;
			}
			ImageBookContent currentContent = book.getImageBookContentById(contentId);
			
			if (currentContent == null){
				Log.e(LOG_TAG, "content is null");
				return;
			}

			// Content whose media type does not start with "image" is skipped without any log
			// line.
			if (currentContent.getMediaType().startsWith("image")) {
				FileUtil.createDir(book.getThumbDirName());
				File fileLarge = new File(book.getTempDirName(), currentContent.getId());
				File fileSmall = new File(book.getThumbDirName(), currentContent.getId());
				// Returns early only when both files exist; if one is missing, both are decoded
				// and written again.
				if (fileLarge.exists() && fileSmall.exists()){
					Log.i(LOG_TAG, "content alredy exists ="+fileSmall.getAbsolutePath()+","+fileLarge.getAbsolutePath());
					return; //content already exists , nothing new to do
				}
				try {
					MyFilterInputStream mfis = new MyFilterInputStream(book.getAddonFileInputStream(currentContent.getId()));
					int widthLarge = 500;
					int widthSmall = 200;
					
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image size and allocates no pixels. It
					// consumes the stream, which is why a second stream is opened before the real
					// decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(mfis, null, options);
					mfis.close();
					// BitmapFactory reports a negative outWidth when it cannot read the header.
					if (options.outWidth<0){
						Log.e(LOG_TAG, "cannot load image size="+contentId);
						return;
					}
					// Keeps the aspect ratio. For an 800x1200 image the factor is 500/800 = 0.625,
					// so heightLarge = 750.
					int heightLarge = (int)(((float)widthLarge/(float)options.outWidth)*options.outHeight);
					// For the same 800x1200 image, scale = 200/800 = 0.25 and heightSmall = 300.
					float scale = (float) widthSmall/(float) options.outWidth;
					int heightSmall = (int) (options.outHeight*scale);
					Log.i(LOG_TAG, "Bounds decoded =("+options.outHeight+"x"+options.outWidth+")");
					// The sample size is the whole-number ratio of the source width to 500, so 1
					// for an 800 px image, which decodes at full size. An image narrower than
					// 500 px gives 0, and BitmapFactory treats values up to 1 as no subsampling.
					int scaleTimes = (int) ((float) options.outWidth / (float) widthLarge);
					Log.i(LOG_TAG, "decoding image with scale ="+scale+", inSampleSize="+scaleTimes);
					Log.i(LOG_TAG, "decoding image widthLarge ="+widthLarge+", heightLarge="+heightLarge);
					
					BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
					decodeOptions.inSampleSize = scaleTimes;
					decodeOptions.inPurgeable = false;
					MyFilterInputStream decodeInput = new MyFilterInputStream(book.getAddonFileInputStream(currentContent.getId()));
					bitmap = BitmapFactory.decodeStream(decodeInput, null, decodeOptions);
					decodeInput.close();
					if (bitmap==null) {
						Log.e(LOG_TAG, "bitmap is null for entry="+contentId);
						return;
					}
					// Both output sizes are scaled from this single decoded bitmap, so it can be
					// recycled as soon as the large copy exists.
					Bitmap bitmapLarge = Bitmap.createScaledBitmap(bitmap, widthLarge, heightLarge, true);
					bitmap.recycle();
					
					Log.i(LOG_TAG,"id= "+currentContent.getId()+",content="+currentContent.getHref()+", type="+currentContent.getMediaType());
					
					
					FileOutputStream fos = null;
					try {
						// The large file is written first. The small bitmap is then scaled from
						// bitmapLarge, so bitmapLarge is recycled only after bitmapSmall exists.
						fos = new FileOutputStream(fileLarge);
						bitmapLarge.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						fos.close();
						fos = new FileOutputStream(fileSmall);
						Bitmap bitmapSmall = Bitmap.createScaledBitmap(bitmapLarge, widthSmall, heightSmall, true);
						bitmapLarge.recycle();
						bitmapSmall.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						bitmapSmall.recycle();
						// Tells listeners, with the book and content ids, that the new previews
						// are on disk.
						annouce(THUMBNAIL_FINISHED, book.getId(), contentId);
					} catch (FileNotFoundException e) {
						Log.e(LOG_TAG,"could not create file "+fileLarge, e);
					} catch (IOException e) {
						Log.e(LOG_TAG,"IOException 9 "+Log.getStackTraceString(e)+fileLarge, e);
					} finally{
						// fos points at whichever file stream was opened last, so this closes the
						// small file's stream or a stream that failed partway.
						if (fos!=null){
							try {
								fos.close();
							} catch (IOException e){
								//nothing to do
							}
						}
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, e);
				}
			} 
		} catch (OutOfMemoryError e) {
			Log.w(LOG_TAG, "Service out of memory", e);
			System.gc();
		}
	}
	
	@Override
	public Resources getResources(){
		try {
			if (getReader().getSettings().getLanguage() != null){
			    Configuration config = getBaseContext().getResources().getConfiguration();
		    	Locale locale = new Locale( getReader().getSettings().getLanguage());
			    Locale.setDefault(locale);
			    config.locale = locale;
			    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		      }
		} catch (Exception e){
			
		}
		return super.getResources();
	};

	/**
	 * Removes the notification posted under id -2.
	 */
	public void hideProgressNotificaiton(){
		NotificationManager mNotificationManager = 
	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(-2);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = (ApplicationContext) getApplicationContext();
		Log.i(LOG_TAG, "Creating worker");
		try {
			// Read by reflection so the service still starts on platforms without the constant;
			// any failure keeps the default.
			Configuration_SCREENLAYOUT_SIZE_XLARGE = Configuration.class.getField("SCREENLAYOUT_SIZE_XLARGE").getInt(null);
		} catch (IllegalAccessException e) {	
		} catch (IllegalArgumentException e) {
		} catch (NoSuchFieldException e) {
		} catch (SecurityException e) {
		}
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The language is set before app_name is read, so appName comes out localized.
		initLanguage();
		appName = getResources().getString(R.string.app_name);

		// Tasks are restored before the sync, notification, cache and audiobook steps that follow.
		loadPersistedTasks();

		syncAllBooksToCloud();
		notification_check();
		checkUpdateUrlCache();
		downloadRequiredAudiobookFiles();

	}

	@Override
	public void onDestroy() {
		// Tasks are saved and the progress notification is cleared first. The checked IO and
		// crypto errors from saving the library and state are only printed, so super.onDestroy
		// still runs.
		savePersistedTasks();
		hideProgressNotificaiton();
		try {
			Reader.getInstance().saveLibrary();
			Reader.getInstance().saveState();
		} catch (IOException er) {
			er.printStackTrace();
		} catch (InvalidKeyException er) {
			er.printStackTrace();
		} catch (NoSuchAlgorithmException er) {
			er.printStackTrace();
		} catch (NoSuchPaddingException er) {
			er.printStackTrace();
		} catch (UnsupportedOperationException er) {
			er.printStackTrace();
		}
		super.onDestroy();
		 Log.i(LOG_TAG,
		 "*************************DESTROYING WORKER*********************************");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(LOG_TAG, "onStart");
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "onStartCommand");
		handleIntent(intent);
		// Tells the system not to recreate the service after killing it unless new start intents
		// are waiting.
		return START_NOT_STICKY;
	}

	/**
	 * Formats the book name into either the completed or the failed add-on string and shows it
	 * under the n_login layout id.
	 */
	public void showAddonNotification(boolean completed, ImageBook book) {
		int sdkVersion = android.os.Build.VERSION_CODES.BASE;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (NumberFormatException nfe) {
		}
		String notifyText;
		if (completed){
			notifyText = MessageFormat.format(getResources().getString(R.string.press_download_addon_completed), book.getName());
		} else {
			notifyText = MessageFormat.format(getResources().getString(R.string.press_cannot_download_addon), book.getName());
		}	
		showPressNotification(appName, notifyText, R.layout.n_login, null);
	}

	/**
	 * Level codes: 8 no space, 1 one new book, 3 several new books with the count as title, 5
	 * preparing, 0 error, and 2 or 9 done. Done levels add the id as "read_audiobookID" to the
	 * bundle, and level 4 only announces. Every shown text is also stored through NotifUtil under
	 * the same numeric id.
	 */
	public void showAudioBookNotification(int level, String title, String id) {
		int sdkVersion = android.os.Build.VERSION_CODES.BASE;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (NumberFormatException nfe) {
		}
		Log.i(LOG_TAG, "showNotification");
		String notifyText;
		int idInt = R.layout.n_audiobooks;
		Bundle bundleToNotify = new Bundle();
		try {
			// The id doubles as the notification id. "1234" gives 1234, while null, "" or text
			// keeps the n_audiobooks layout id.
			idInt = Integer.valueOf(id);
		} catch (NumberFormatException nfe) {
		}
		switch (level) {
		case STATUS_DOWN_NOSPACE:
			notifyText = getResources().getString(R.string.audiobook_notif_nospace);
			annouce();
			break;
		case STATUS_NEW_BOOK:
			notifyText = getResources().getString(R.string.audiobook_notif_new_book);
			annouce();
			break;
		case STATUS_NEW_BOOKS:
			notifyText = getResources().getString(R.string.audiobook_notif_new_books);
			annouce();
			break;
		case STATUS_PREPARING:
			notifyText = getResources().getString(R.string.audiobook_notif_new_book_preparing);
			annouce();
			break;
		case STATUS_ERROR:
			notifyText = getResources().getString(R.string.audiobook_notif_error);
			annouce();
			break;
		case STATUS_DONE:
			annouce();
			bundleToNotify.putString("read_audiobookID", id);
			notifyText = getResources().getString(R.string.audiobook_notif_done);
			break;
		case STATUS_UPDATE_BOOK_LIST:
			annouce();
			// Level 4 only announces; nothing is saved or shown.
			return;
		case AUDIOBOOK_STATUS_PARTIAL:
			annouce();
			bundleToNotify.putString("read_audiobookID", id);
			notifyText = getResources().getString(R.string.audiobook_notif_done);
			break;
		default:
			notifyText = getResources().getString(R.string.audiobook_notif_done);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("");
		// The text is a MessageFormat pattern, and title fills its {0} slot.
		builder.append(MessageFormat.format(notifyText, title));
		String msgHtml = builder.toString();
		NotifUtil.save(msgHtml, String.valueOf(idInt), this);
		showAudioBookNotification(appName, MessageFormat.format(notifyText, title), idInt, bundleToNotify);
	}

	/**
	 * Same scheme for ebooks, with these differences. Levels 8 and 0 show without announcing.
	 * Level 6 shows the imported text but passes false as the display flag, and levels 7 and 4
	 * only announce. A done notification carries the id as "read_bookID".
	 */
	public void showNotification(int level, String title, String id) {
		Log.i(LOG_TAG, "showNotification");
		String notifyText;
		int idInt = R.layout.n_ebooks;
		Bundle bundleToNotify = new Bundle();
		try {
			idInt = Integer.valueOf(id);
		} catch (NumberFormatException nfe) {
		}
		boolean showNotification = true;
		switch (level) {
		case STATUS_DOWN_NOSPACE:
			notifyText = getResources().getString(R.string.notif_nospace);
			break;
		case STATUS_NEW_BOOK:
			notifyText = getResources().getString(R.string.notif_new_book);
			annouce();
			break;
		case STATUS_NEW_BOOKS:
			notifyText = getResources().getString(R.string.notif_new_books);
			annouce();
			break;
		case STATUS_ERROR:
			notifyText = getResources().getString(R.string.notif_error);
			break;
		case STATUS_DONE:
			annouce();
			bundleToNotify.putString("read_bookID", id);
			notifyText = getResources().getString(R.string.notif_done);
			break;
		case STATUS_IMPORTED_ERROR:
			annouce();
			return;
		case STATUS_IMPORTED:
			notifyText = getResources().getString(R.string.notif_imported);
			annouce();
			// The text is still saved through NotifUtil; only the flag passed to the display
			// overload changes.
			showNotification = false;
			break;
		case STATUS_UPDATE_BOOK_LIST:
			annouce();
			return;
		default:
			notifyText = getResources().getString(R.string.notif_done);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("");
		builder.append(MessageFormat.format(notifyText, title));
		String msgHtml = builder.toString();
		NotifUtil.save(msgHtml, String.valueOf(idInt), this);
		showNotification(appName, MessageFormat.format(notifyText, title), idInt, showNotification, bundleToNotify);

	}

	/**
	 * Press variant of the same scheme. Every level announces, level 4 stops there, and done
	 * carries the id as "read_magazineID".
	 */
	public void showPressNotification(int level, String title, String id) {
		int sdkVersion = android.os.Build.VERSION_CODES.BASE;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (NumberFormatException nfe) {
		}
		Log.i(LOG_TAG, "showNotification");
		String notifyText;
		int idInt = R.layout.n_ebooks;
		Bundle bundleToNotify = new Bundle();
		try {
			idInt = Integer.valueOf(id);
		} catch (NumberFormatException nfe) {
		}
		switch (level) {
		case STATUS_DOWN_NOSPACE:
			notifyText = getResources().getString(R.string.press_notif_nospace);
			annouce();
			break;
		case STATUS_NEW_BOOK:
			notifyText = getResources().getString(R.string.press_notif_new_book);
			annouce();
			break;
		case STATUS_NEW_BOOKS:
			notifyText = getResources().getString(R.string.press_notif_new_books);
			annouce();
			break;
		case STATUS_PREPARING:
			notifyText = getResources().getString(R.string.press_notif_new_book_preparing);
			annouce();
			break;
		case STATUS_ERROR:
			notifyText = getResources().getString(R.string.press_notif_error);
			annouce();
			break;
		case STATUS_DONE:
			annouce();
			bundleToNotify.putString("read_magazineID", id);
			notifyText = getResources().getString(R.string.press_notif_done);
			break;
		case STATUS_UPDATE_BOOK_LIST:
			annouce();
			return;
		default:
			notifyText = getResources().getString(R.string.press_notif_done);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("");
		builder.append(MessageFormat.format(notifyText, title));
		String msgHtml = builder.toString();
		NotifUtil.save(msgHtml, String.valueOf(idInt), this);
		showPressNotification(appName, MessageFormat.format(notifyText, title), idInt, bundleToNotify);
	}

	public int updateBookList(boolean firstLoad) throws EShopApiException {
		// Delegates to the two-argument overload with false as its first argument.
		return updateBookList(false, firstLoad);
	}

	/**
	 * Fetches the list of free books from the server and adds the new ones to the library.
	 * 
	 * @throws EShopApiException 
	 */
	public synchronized void updateFreeBookList() throws EShopApiException {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		// The shorter display side is sent to the server, so portrait and landscape give the same
		// value.
		int minDimension = display.getWidth()>display.getHeight() ? display.getHeight() : display.getWidth();
		int appId = LoginActivity.getAppID(getResources());
		int thumbWidth = 100;
		// The display class ordinal 2, 1 or 0 picks the x-large, large or normal thumbnail size
		// property; any other ordinal keeps 100.
		switch (isLargeDisplay().ordinal()){
			case 2:
				thumbWidth = Properties.getIntProperty("xLargeThumbSize");
				break;
			case 1:
				thumbWidth = Properties.getIntProperty("largeThumbSize");
				break;
			case 0:
				thumbWidth = Properties.getIntProperty("normalThumbSize");
				break;
		}
		Log.i(LOG_TAG, "updating with width="+thumbWidth);
		FreeListService service = new FreeListService(getReader(), appId, Reader.getUniqueDeviceId(getApplicationContext()), 1,thumbWidth,minDimension);
		try {
			service.execute();
			FreeListService.FreeListResponse response = service.getResponse();
			// A fault or missing response ends the update with EShopApiException. For
			// "ERR_REFUSED" it first sets the last ping to 1 Jan 1970 10:00 and stores the fault
			// message as the account status.
			if (response == null || response.isFault()) {
				if (response!=null){
					if ("ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())){
						getReader().setLastPing(new GregorianCalendar(1970, 0, 1, 10, 0, 0).getTime());
						getReader().setAccountStatus(response.getFaultMessage());
					}
					Log.e(LOG_TAG, "faultCode:" + response.getFaultCode());
					Log.e(LOG_TAG, "faultString:" + response.getFaultString());
					Log.e(LOG_TAG, "faultcode:" + response.getFaultcode());
					Log.e(LOG_TAG, "faultmsg:" + response.getFaultMessage());
					Log.e(LOG_TAG, "status:" + response.getStatus());
				}else{
					Log.e(LOG_TAG, "fatal error updateService response is null");
				}
				throw new EShopApiException("freeListException", null, response);
			}
			// found turns true whenever any item of any kind is added and is never reset. In the
			// press and audiobook blocks below, it can therefore trigger a level-4 announce when
			// only an earlier kind brought new items.
			boolean found = false;
			ArrayList<EBook> newBooks = new ArrayList<EBook>();
			ArrayList<ImageBook> newImageBooks = new ArrayList<ImageBook>();
			ArrayList<AudioBook> newAudioBooks = new ArrayList<AudioBook>();
			for (EBook book : response.getBooks()) {
				Log.d(LOG_TAG, "Book: " + book.getId());
				// Only ids not yet in the library are added, so repeated calls do not duplicate
				// books. Each new book's cover is saved right after it is added.
				if (getReader().getEBook(book.getId()) == null) {
					found = true;
					newBooks.add(book);
					getReader().addEBookIntoLibrary(book);
					book.saveCoverImage();
				}
			}
			if (newBooks.isEmpty() && found) {
				showNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}
			// Up to three new items get one notification each; four or more get a single summary
			// with the count, e.g. "5". None gives no notification.
			if (newBooks.size() < 4) {
				for (EBook eb : newBooks) {
					showNotification(STATUS_NEW_BOOK, eb.getTitle(), eb.getId());
				}
			} else {
				showNotification(STATUS_NEW_BOOKS, ""+newBooks.size(), null);
			}
			
			// Runs before the new image books are added, so it matches only groups used by image
			// books already in the library. Each book stops at its first matching group. An
			// unknown group is added, and a known one has its fields overwritten from the server
			// copy.
			List<ImageBookGroup> groups = response.getGroups();
			for (ImageBook imBook : getReader().getImageBookLibrary()) {
				for (ImageBookGroup group : groups) {
					if (group.getId() == imBook.getGroupId()){
						ImageBookGroup oldGroup = getReader().getGroup(group.getId());
						if (oldGroup==null){
							getReader().addGroupIntoLibrary(group);
						} else {
							oldGroup.setGroupName(group.getGroupName());
							oldGroup.setGroupLanguage(group.getGroupLanguage());
							oldGroup.setGroupNextEdition(group.getGroupNextEdition());
							oldGroup.setGroupOrderFrom(group.getGroupOrderFrom());
							oldGroup.setGroupOrderTo(group.getGroupOrderTo());
							oldGroup.setGroupPeriodicity(group.getGroupPeriodicity());
							oldGroup.setPeriodicities(group.getPeriodicities());
							oldGroup.setGroupReleases(group.getGroupReleases());
						}
						break;
					}
				}
				
			}
			
			// Same add, cover and notify pattern as the ebooks, using the press notifications.
			for (ImageBook book : response.getImagebooks()) {
				Log.d(LOG_TAG, "Book: " + book.getId());
				if (getReader().getImageBook(book.getId()) == null) {
					found = true;
					newImageBooks.add(book);
					getReader().addImageBookIntoLibrary(book);
					book.saveCoverImage();
				}
			}
			if (newImageBooks.isEmpty() && found) {
				showPressNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}
			if (newImageBooks.size() < 4) {
				for (ImageBook eb : newImageBooks) {
					showPressNotification(STATUS_NEW_BOOK, eb.getTitle(), eb.getId());
				}
			} else {
				showPressNotification(STATUS_NEW_BOOKS, ""+newImageBooks.size(), null);
			}
			// Same pattern for audiobooks, using the audiobook notifications.
			for (AudioBook audio : response.getAudiobooks()) {
				Log.d(LOG_TAG, "Book: " + audio.getId());
				if (getReader().getAudioBook(audio.getId()) == null) {
					found = true;
					newAudioBooks.add(audio);
					getReader().addAudioBookIntoLibrary(audio);
					audio.saveCoverImage();
				}
			}
			if (newAudioBooks.isEmpty() && found) {
				showAudioBookNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}
			if (newAudioBooks.size() < 4) {
				for (AudioBook eb : newAudioBooks) {
					showAudioBookNotification(STATUS_NEW_BOOK, eb.getTitle(), eb.getId());
				}
			} else {
				showAudioBookNotification(STATUS_NEW_BOOKS, ""+newAudioBooks.size(), null);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException 1 "+Log.getStackTraceString(e), e);
		} catch (SAXException e) {
			Log.e(LOG_TAG, "SAXException 2 "+Log.getStackTraceString(e), e);
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, "ParserConfigurationException 3 "+Log.getStackTraceString(e), e);
		}
	}

	/**
	 * Static entry that runs importEbook on the given worker with the task and its arguments.
	 */
	public static void runImportEbook(Worker worker, Task task, String[] args) {
		worker.importEbook(task, args);
	}

	/*
	 * Collects background tasks for an Android service and broadcasts announcements about them.
	 * addNewTask sorts each task into a static download queue, a general queue or persistedTasks, all
	 * under the shared lock. A task equal to one already waiting replaces it, and a task equal to the
	 * one currently being handled is not queued again. annouce can empty the queue of pending
	 * PREPARE_THUMBNAIL tasks before it sends its broadcast, and the static call methods let other
	 * code invoke private download methods on a given Worker.
	 */
  private void addNewTask(Task[] tas) {
    int i = 0;
    for(Task t: tas) {
      // Each task's time is offset by its position in the batch, so three tasks that all have time
      // 100 become 100, 101 and 102.
      t.setTime(t.getTime()+i);
      Log.i("eBookReader", "+++++++pridavam new TASK "+t);
      ++i;
      synchronized(lock) {
        if ((t.type == TaskTypes.DOWNLOAD_BOOK) || 
            (t.type == TaskTypes.DOWNLOAD_IMAGE_BOOK) || 
            (t.type == TaskTypes.DOWNLOAD_AUDIO_BOOK) ||
            (t.type == TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE)) {

          if (t.equals(downloadTask)) {
            continue;
          }
          // Only the first equal entry is removed before adding, so the new task takes the old
          // one's place instead of sitting beside it.
          Iterator<Task> it = downloadTasks.iterator();
          while(it.hasNext()) {
            Task task = it.next();
            if (task.equals(t)) {
              it.remove();
              Log.i("eBookReader", "removing old task "+t);
              break;
            }
          }          
          downloadTasks.add(t);
          
          if (t.isShouldPersist()) {
            it = persistedTasks.iterator();
            while(it.hasNext()) {
              Task task = it.next();
              if (task.equals(t)) {
                it.remove();
                Log.i("eBookReader", "removing old task "+t);
                break;
              }
            }
            persistedTasks.add(t);
          }
        }
        else if (t.type == TaskTypes.STORE_READING_PROGRESS) {
          Iterator<Task> it = downloadTasks.iterator();
          it = persistedTasks.iterator();
          while(it.hasNext()) {
            Task task = it.next();
            if (task.equals(t)) {
              it.remove();
              Log.i("eBookReader", "removing old task "+t);
              break;
            }
          }
          persistedTasks.add(t);          
          tasks.add(t);
        }
        else {
          Log.i("eBookReader", "+++++++executerTask "+t);

          // ak prave spracovavam tuto ulohu, tak ju preskoc
          if (t.equals(processingTask)) {
            continue;
          }
          
          Iterator it = tasks.iterator();
          while(it.hasNext()) {
            Task task = (Task) it.next();
            if (task.equals(t)) {
              it.remove();
              break;
            }
          }
          
          tasks.add(t);
        }
      }
    }
    // Called once for the whole batch, after the lock has been released.
    initializeAndRunThreads();
  }

  private void annouce(int announceType, String bookId, String contentId) {
    // no space left for thumbnails, so drop pending thumbnail tasks
    if (announceType == THUMBNAIL_ENOSPC) {
      Log.w("eBookReader", "THUMBNAIL ENOSPC...");
      // Takes the same lock as addNewTask, so this removal cannot interleave with a task being
      // added.
      synchronized(Worker.lock) {
        Iterator<Task> it = Worker.tasks.iterator();
        while(it.hasNext()) {
          Task t = it.next();
          if (t.type == TaskTypes.PREPARE_THUMBNAIL) {
            Log.w("eBookReader", "removing task...");
            it.remove();
          }
        }
        
      }
    }
    
    Intent intent = new Intent("sk.dordaro.android.eBookReader.ANNOUNCE");
    intent.putExtra("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE", announceType);
    // These extras are added only when non-null, so receivers must treat BookId and ContentId as
    // optional.
    if (bookId != null) {
      intent.putExtra("sk.dordaro.android.eBookReader.BookId", bookId);
    }
    if (contentId != null) {
      intent.putExtra("sk.dordaro.android.eBookReader.ContentId", contentId);
    }
    sendBroadcast(intent);
  }

  // Static entry points to the private download methods
  public static void callDownloadBookList(Worker worker, String[] ss) {
    worker.downloadBookList(ss);
  }

  public static void callDownloadEBookCoverImage(Worker worker, String[] ss) {
    worker.downloadEBookCoverImage(ss);
  }

  public static void callDownloadImageBookCoverImage(Worker worker, String[] ss) {
    worker.downloadImageBookCoverImage(ss);
  }

	/*
	 * Merges the server's catalog into the local library for a signed-in user; anonymous users are
	 * sent to updateFreeBookList instead. A request sized to the screen is run, and its reply is
	 * applied to three collections in turn: e-books, image books with their groups, and audio books.
	 * For each collection the reply is first reduced to one entry per id. Local entries inside the
	 * reply's window that the reply no longer lists are deleted, and each reply entry is then added,
	 * deleted or merged field by field into the stored one. New items may raise notifications and
	 * queue persistent download tasks. State is then saved and the count of new items is returned.
	 */
	/**
	 * Service whose shown work is the library update; every read and write of the library goes through
	 * getReader(), while the signed-in check uses Reader.getInstance().
	 */
	/**
	 * Synchronized, so concurrent calls on one service instance run one at a time and never
	 * interleave their library edits. mandatory drops the since-date from the request, and
	 * automatic suppresses every notification and download task. Returns the number of newly added
	 * e-books, image books and audio books. Returns 0 for anonymous users, for request or parse
	 * failures and for a stop request, and throws when the reply is missing or a fault.
	 */
	public synchronized int updateBookList(final boolean mandatory, final boolean automatic)
			throws EShopApiException {
		if (Reader.getInstance().getUserId() == -1) { //anonymous
			Log.i("eBookReader", "Update called for anonymous user");
			// The return that follows gives 0 whatever updateFreeBookList does, so callers never
			// see a new-item count for anonymous users.
			updateFreeBookList();
			return 0;
		}
		
		Log.i("eBookReader", "Update called for non anonymous user");
		
		WindowManager wm = (WindowManager) this.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Orientation is judged only by comparing the two sides, so a square display counts as
		// portrait.
		Boolean isLandscapeMode = display.getWidth() > display.getHeight();

		int width;
		// Takes the shorter side so the value sent does not change with rotation: an 800x480
		// landscape display and a 480x800 portrait one both give 480.
		if (isLandscapeMode) {
			width = display.getHeight();
		} else {
			width = display.getWidth();
		}

		// Thumbnail size by screen class: 0 = normal, 1 = large, 2 = xlarge
		int thumbWidth = 100;
		int screenClass = isLargeDisplay().ordinal();
		if (screenClass == 0) {
			thumbWidth = Properties.getIntProperty("normalThumbSize");
		} else if (screenClass == 1) {
			thumbWidth = Properties.getIntProperty("largeThumbSize");
		} else if (screenClass == 2) {
			thumbWidth = Properties.getIntProperty("xLargeThumbSize");
		}

		Log.i("eBookReader", "updating with width=" + thumbWidth);
		final UpdateListService updateService;
		// A mandatory update passes null where the stored last update date would go, so the
		// request is built without a since-date.
		if (mandatory)
			updateService = new UpdateListService(getReader(), null, thumbWidth, width);
		else
			updateService = new UpdateListService(getReader(),
					getReader().getLastUpdateDate(), thumbWidth, width);

		Log.i("eBookReader", "TEST updateBookList updateService.execute");
		// Each listed failure is logged and reported as 0 new items before the library or the last
		// update date is touched, so the next non-mandatory call asks again from the same stored
		// date.
		try {
			updateService.execute();
		} catch (IOException e) {
			Log.e("eBookReader","IOException 1 " + Log.getStackTraceString(e),e);
			return 0;
		} catch (SAXException e) {
			Log.e("eBookReader","SAXException 2 " + Log.getStackTraceString(e),e);
			return 0;
		} catch (ParserConfigurationException e) {
			Log.e("eBookReader","ParserConfigurationException 3 " + Log.getStackTraceString(e),e);
			return 0;
		}
		Log.i("eBookReader", "TEST updateBookList updateService.getResponse");
		UpdateListService.UpdateListResponse response = updateService.getResponse();
		// A null reply and a fault reply both go to the else branch, which throws.
		if (response != null && !response.isFault()) {

			Log.i("eBookReader", "library before ("
					+ getReader().getLibrary().size() + "):"
					+ getReader().getLibrary());

			int countNew = 0;
			int countChanged = 0;

			// Check for deleted books and set status of last posittion to "deleted"
			List<EBook> diffEBookLibrary = new ArrayList<EBook>(getReader().getLibrary());
			
			HashMap<String, EBook> responseBook = new HashMap<String, EBook>();
			// Walks the reply backwards and keeps, per id, the entry with the latest orderFrom; on
			// a tie the one nearer the end of the list wins. Example: if index 0 has the later
			// orderFrom and index 2 the earlier, index 2 is stored first and then replaced by
			// index 0.
			for (int i = response.getEbooks().size() - 1; i >= 0; --i) {
				// Stopping here leaves the library untouched, because no deletion or addition has
				// happened yet.
				if (Worker.processingTask != null && Worker.processingTask.stopped) {
					return 0;
				}
				
				// Checked for every entry, so a switch to the anonymous user while this loop runs
				// abandons the update with 0.
				if (Reader.getInstance().getUserId() == -1) { //anonymous
					return 0;
				}
				
				EBook book = response.getEbooks().get(i);
				if (responseBook.containsKey(book.getId())) {
					if (responseBook.get(book.getId()).getOrderFrom().compareTo(book.getOrderFrom()) < 0) {
						responseBook.remove(book.getId());
						responseBook.put(book.getId(), book);
					}
				} else {
					responseBook.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseBook:" + responseBook);
			
			// Without a lastUpdateFromDate in the reply, nothing is deleted for being absent. With
			// one, only local books whose orderFrom is at or after it are compared against the
			// reply, so older books missing from a partial reply are kept.
			if (response.getLastUpdateFromDate() != null) {				
				for (EBook book : diffEBookLibrary) {
					if ((book.getOrderFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseBook.containsKey(book.getId())) {
						// Position and status are reset on the object before it leaves the
						// library, so whatever deleteEBook does with the book sees the deleted
						// state.
						book.setLastPosition(0, 0);
						book.setStatus("deleted");
						getReader().deleteEBook(book);
						// countChanged is a 0/1 flag, not a tally; every branch sets it to 1.
						countChanged = 1;
						Log.d("eBookReader", "deleted book '" + book.getTitle() + "'");						
					}
				}				
			}

			// Holds only books added in this run; it alone decides which new-book notifications
			// and download tasks follow.
			ArrayList<EBook> bookList = new ArrayList<EBook>();
			int increment = 0;
			for (EBook book : responseBook.values()) {
				EBook existingBook = getReader().getEBook(book.getId());
				increment++;
				// annouce() runs after every 15th reply entry and once more after the loop: 40
				// entries give calls at 15 and 30, then the final one.
				if (increment%15 == 0) annouce();
				if (existingBook == null) {
					// A reply marking an unknown book deleted is skipped, so it is never added.
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						bookList.add(book);
						getReader().addEBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The order window is copied before the deleted check, so even a book about to
					// be deleted carries the reply's dates.
					existingBook.setOrderFrom(book.getOrderFrom());
					existingBook.setOrderTo(book.getOrderTo());
					if (book.getStatus().equals("deleted")) {
						existingBook.setLastPosition(0, 0);
						existingBook.setStatus(book.getStatus());
						getReader().deleteEBook(existingBook);
						countChanged = 1;
						continue;
					}
					// A changed preview URL re-saves the cover of the stored book; this change
					// alone does not raise countChanged.
					if (!book.getPreviewUrl().equals(existingBook.getPreviewUrl())) {
						existingBook.setPreviewUrl(book.getPreviewUrl());
						existingBook.saveCoverImage();
					}
					// A local full copy that the reply now marks as a sample is deleted and
					// replaced by the reply object, while the checks below keep updating the
					// removed object.
					if (book.getIsSample().equals("yes") && !existingBook.getIsSample().equals("yes") && existingBook.getType() == EBook.EBookTypes.LOCAL) {
						existingBook.setStatus(book.getStatus());
						getReader().deleteEBook(existingBook);
						getReader().addEBookIntoLibrary(book);
						countChanged = 1;
					}
					// Turning into a sample resets the reading position to the start; turning back
					// from a sample keeps the position.
					if (existingBook.getIsSample() != null && !existingBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							existingBook.setLastPosition(0, 0);
						}						
						existingBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}					
					if (existingBook.getTitle() != null && !existingBook.getTitle().equals(book.getTitle())) {
						existingBook.setTitle(book.getTitle());
						countChanged = 1;
					}
					if (existingBook.getAuthors() != null && !existingBook.getAuthors().equals(book.getAuthors())) {
						existingBook.setAuthors(book.getAuthors());
						countChanged = 1;
					}
					// Unlike its neighbours, this check also fills in a null local sort string.
					if (existingBook.getAuthorSortString() == null || !existingBook.getAuthorSortString().equals(book.getAuthorSortString())) {
						existingBook.setAuthorSortString(book.getAuthorSortString());					
						countChanged = 1;
					}
					if (existingBook.getOrderFrom() != null && !existingBook.getOrderFrom().equals(book.getOrderFrom())) {
						existingBook.setOrderFrom(book.getOrderFrom());
						countChanged = 1;
					}
					if (existingBook.getOrderTo() != null && !existingBook.getOrderTo().equals(book.getOrderTo())) {
						existingBook.setOrderTo(book.getOrderTo());
						countChanged = 1;
					}					
				}
			}

			// Final call covering the entries after the last multiple of 15.
			annouce();

			// Notification 4 is shown when something changed or was deleted but nothing was added.
			if (bookList.isEmpty() && countChanged == 1) {
				if (!automatic) showNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}

			// Fewer than four new books raise one notification each with title and id; four or
			// more raise one notification carrying the count. Example: 3 new books give 3
			// notifications, 5 give one with "5".
			if (bookList.size() < 4) {
				for (EBook book : bookList) {
					if (!automatic) {
						showNotification(STATUS_NEW_BOOK, book.getTitle(), book.getId());
						
						// The auto-download preference is read for every book; each queued task is
						// marked to persist, with flags set to 1.
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showNotification(STATUS_NEW_BOOKS, bookList.size() + "", null);				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (EBook book : bookList) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "library after ("
					+ getReader().getLibrary().size() + "):"
					+ getReader().getLibrary());

			Log.i("eBookReader", "press library before ("
					+ getReader().getImageBookLibrary().size() + "):"
					+ getReader().getImageBookLibrary());

			// Cleared so the press-only notification below reflects only image-book changes.
			countChanged = 0;
			// Check for deleted publicationss and set status of last posittion to "deleted"
			List<ImageBook> diffImageBookLibrary = new ArrayList<ImageBook>(getReader().getImageBookLibrary());
			
			
			// Same per-id reduction as for e-books, but the entry with the latest created value
			// wins.
			HashMap<String, ImageBook> responseImageBooks = new HashMap<String, ImageBook>();
			for (int i = response.getImagebooks().size() - 1; i >= 0; --i) {
				ImageBook book = response.getImagebooks().get(i);
				if (responseImageBooks.containsKey(book.getId())) {
					if (responseImageBooks.get(book.getId()).getCreated().compareTo(book.getCreated()) < 0) {
						responseImageBooks.remove(book.getId());
						responseImageBooks.put(book.getId(), book);
					}
				} else {
					responseImageBooks.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseBook:" + responseImageBooks);
			
			// The deletion window for image books is judged by validFrom rather than an order
			// date.
			if (response.getLastUpdateFromDate() != null) {				
				for (ImageBook book : diffImageBookLibrary) {
					if ((book.getValidFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseImageBooks.containsKey(book.getId())) {
						book.setLastPosition(0);
						book.setStatus("deleted");
						getReader().deleteImageBook(book);
						countChanged = 1;
						Log.d("eBookReader", "deleted press '" + book.getName() + "'");						
					}
				}				
			}			
			
			ArrayList<ImageBook> imageBooks = new ArrayList<ImageBook>();
			
			// countNew keeps growing here, so the method's result adds image books to the e-book
			// count.
			for (ImageBook book : responseImageBooks.values()) {
				Log.i("eBookReader", "Imagebook id=" + book +
						", groupId=" + book.getGroupId());
				ImageBook existingImageBook = getReader().getImageBook(book.getId());
				if (existingImageBook == null) {
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						imageBooks.add(book);
						getReader().addImageBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The validity window is copied before the deleted check, as with e-books.
					existingImageBook.setValidFrom(book.getValidFrom());
					existingImageBook.setValidTo(book.getValidTo());
					if (book.getStatus().equals("deleted")) {
						existingImageBook.setLastPosition(0);
						existingImageBook.setStatus(book.getStatus());
						getReader().deleteImageBook(existingImageBook);
						countChanged = 1;
						continue;
					}
					// A reply without a preview URL leaves the stored one alone; here a cover
					// change also raises the flag.
					if (book.getPreviewUrl() != null && !book.getPreviewUrl().equals(existingImageBook.getPreviewUrl())) {
						existingImageBook.setPreviewUrl(book.getPreviewUrl());
						existingImageBook.saveCoverImage();
						countChanged = 1;
					}
					// The reply's sample marker may be null here; a null marker skips both sample
					// checks.
					if (book.getIsSample() != null && book.getIsSample().equals("yes") && !existingImageBook.getIsSample().equals("yes") && existingImageBook.getType() == ImageBook.ImageBookTypes.LOCAL) {
						existingImageBook.setStatus(book.getStatus());
						getReader().deleteImageBook(existingImageBook);
						getReader().addImageBookIntoLibrary(book);
						countChanged = 1;
					}
					if (existingImageBook.getIsSample() != null && !existingImageBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							existingImageBook.setLastPosition(0);
						}						
						existingImageBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}
					if (existingImageBook.getGroupId() != book.getGroupId()) {
						existingImageBook.setGroupId(book.getGroupId());
						countChanged = 1;
					}
					if (existingImageBook.getEditionNo() != null && !existingImageBook.getEditionNo().equals(book.getEditionNo())) {
						existingImageBook.setEditionNo(book.getEditionNo());
						countChanged = 1;
					}
					if (existingImageBook.getName() != null && !existingImageBook.getName().equals(book.getName())) {
						existingImageBook.setName(book.getName());
						countChanged = 1;
					}
					if (existingImageBook.getValidFrom() != null && !existingImageBook.getValidFrom().equals(book.getValidFrom())) {
						existingImageBook.setValidFrom(book.getValidFrom());
						countChanged = 1;
					}
					if (existingImageBook.getValidTo() != null && !existingImageBook.getValidTo().equals(book.getValidTo())) {
						existingImageBook.setValidTo(book.getValidTo());
						countChanged = 1;
					}
					if (existingImageBook.getYear() != null && !existingImageBook.getYear().equals(book.getYear())) {
						existingImageBook.setYear(book.getYear());
						countChanged = 1;
					}
					if (existingImageBook.getSpineSize() != book.getSpineSize()) {
						existingImageBook.setSpineSize(book.getSpineSize());
						countChanged = 1;
					}
					if (existingImageBook.getFileSize() != book.getFileSize()) {
						existingImageBook.setFileSize(book.getFileSize());
						countChanged = 1;
					}
                    if (existingImageBook.getLiteAddonUrl() != null && !existingImageBook.getLiteAddonUrl().equals(book.getLiteAddonUrl())) {
                        existingImageBook.setLiteAddonUrl(book.getLiteAddonUrl());
						countChanged = 1;
                    }
                    if (existingImageBook.getTopRightCorner() != null && !existingImageBook.getTopRightCorner().equals(book.getTopRightCorner())) {
                        existingImageBook.setTopRightCorner(book.getTopRightCorner());
                        countChanged = 1;
                    }
					// Matching addon versions skip the closing flag update. For a reply version of
					// "1", addons are downloaded and the outcome is notified, and the version is
					// stored only on success. A failed download therefore leaves the versions
					// different, so the next update tries again. Any other version is stored
					// without a download.
					if (existingImageBook.getAddonVersion().equals(book.getAddonVersion())) {
                        continue;
                    } else {
                        if ("1".equals(book.getAddonVersion())) {
                            boolean downloadResult = downloadAddonsForBook(existingImageBook);
                            showAddonNotification(downloadResult, existingImageBook);
                            if (downloadResult) {
                                existingImageBook.setAddonVersion(book.getAddonVersion());
                            }
                        } else {
                            existingImageBook.setAddonVersion(book.getAddonVersion());
                        }
                    }
					countChanged = 1;
				}
			}
			
			// Groups are matched only against image books now in the library, after the merge
			// above; reply groups that no stored image book references are ignored.
			List<ImageBookGroup> imageBookGroups = response.getGroups();

			List<ImageBook> library = getReader().getImageBookLibrary();
			for (ImageBook book : library) {
				for (ImageBookGroup group : imageBookGroups) {
					// The inner loop breaks on the first matching group, so a duplicate group id
					// in the reply is applied once per book. Group updates never set countChanged.
					if (group.getId() == book.getGroupId()) {
						ImageBookGroup existingGroup = getReader().getGroup(group.getId());
						if (existingGroup == null) {
							getReader().addGroupIntoLibrary(group);
							break;
						} else {
							existingGroup.setGroupName(group.getGroupName());
							existingGroup.setGroupLanguage(group.getGroupLanguage());
							existingGroup.setGroupNextEdition(group.getGroupNextEdition());
							existingGroup.setGroupOrderFrom(group.getGroupOrderFrom());
							existingGroup.setGroupOrderTo(group.getGroupOrderTo());
							existingGroup.setGroupPeriodicity(group.getGroupPeriodicity());
							existingGroup.setPeriodicities(group.getPeriodicities());
							existingGroup.setGroupReleases(group.getGroupReleases());
							break;
						}
					}
				}				
			}
				
			// Same notification and download rules as for e-books, using the press notifications
			// and image-book download tasks.
			if (imageBooks.isEmpty() && countChanged == 1) {
				if (!automatic) showPressNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}

			// Below four new image books each gets its own notification and possible download
			// task; at four or more a single notification carries the count.
			if (imageBooks.size() < 4) {
				for (ImageBook book : imageBooks) {
					if (!automatic) {
						showPressNotification(STATUS_NEW_BOOK, book.getName(), book.getId());
						
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showPressNotification(STATUS_NEW_BOOKS, imageBooks.size() + "", null);
				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (ImageBook book : imageBooks) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "presslibrary after ("
					+ getReader().getImageBookLibrary().size() + "):"
					+ getReader().getImageBookLibrary());

			Log.i("eBookReader", "audiobooks library before ("
					+ getReader().getAudioBookLibrary().size() + "):"
					+ getReader().getAudioBookLibrary());

			// Cleared again, so the audio-book notification reflects only this pass.
			countChanged = 0;
			// Check for deleted publicationss and set status of last posittion to "deleted"
			List<AudioBook> diffAudioBookLibrary = new ArrayList<AudioBook>(getReader().getAudioBookLibrary());
			
			// Per id, the entry with the latest orderFrom wins, as for e-books.
			HashMap<String, AudioBook> responseAudioBooks = new HashMap<String, AudioBook>();
			for (int i = response.getAudiobooks().size() - 1; i >= 0; --i) {
				AudioBook book = response.getAudiobooks().get(i);
				if (responseAudioBooks.containsKey(book.getId())) {
					if (responseAudioBooks.get(book.getId()).getOrderFrom().compareTo(book.getOrderFrom()) < 0) {
						responseAudioBooks.remove(book.getId());
						responseAudioBooks.put(book.getId(), book);
					}
				} else {
					responseAudioBooks.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseAudioBook:" + responseAudioBooks);
			
			if (response.getLastUpdateFromDate() != null) {				
				for (AudioBook book : diffAudioBookLibrary) {
					if ((book.getOrderFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseAudioBooks.containsKey(book.getId())) {
						// The position of a vanished audio book is set to its first chapter, so
						// the book must have at least one chapter.
						book.setLastPosition(book.getChapterByOrder(1).getId(), 0);
						book.setStatus("deleted");
						getReader().deleteAudioBook(book);
						countChanged = 1;
						Log.d("eBookReader", "deleted book '" + book.getTitle() + "'");						
					}
				}				
			}			
			
			ArrayList<AudioBook> audiobooks = new ArrayList<AudioBook>();
					
			// New audio books also add to countNew, completing the total the method returns.
			for (AudioBook book : responseAudioBooks.values()) {
				Log.i("eBookReader", "Audiobook id=" + book);
				AudioBook existingAudioBook = getReader().getAudioBook(book.getId());
				if (existingAudioBook == null) {
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						audiobooks.add(book);
						getReader().addAudioBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The order window is copied before the deleted check, as in the other passes.
					existingAudioBook.setOrderFrom(book.getOrderFrom());
					existingAudioBook.setOrderTo(book.getOrderTo());
					if (book.getStatus().equals("deleted")) {
						existingAudioBook.setLastPosition(0, 0);
						existingAudioBook.setStatus(book.getStatus());
						getReader().deleteAudioBook(existingAudioBook);
						countChanged = 1;
						continue;
					}
					if (book.getPreviewUrl() != null && !book.getPreviewUrl().equals(existingAudioBook.getPreviewUrl())) {
						existingAudioBook.setPreviewUrl(book.getPreviewUrl());
						existingAudioBook.saveCoverImage();
						countChanged = 1;
					}
					if (book.getIsSample() != null && book.getIsSample().equals("yes") && !existingAudioBook.getIsSample().equals("yes") && existingAudioBook.getType() == AudioBook.AudioBookTypes.LOCAL) {
						existingAudioBook.setStatus(book.getStatus());
						getReader().deleteAudioBook(existingAudioBook);
						getReader().addAudioBookIntoLibrary(book);
						countChanged = 1;
					}
					if (existingAudioBook.getIsSample() != null && !existingAudioBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							// Becoming a sample rewinds to the first chapter at offset 0, which
							// again needs at least one chapter.
							existingAudioBook.setLastPosition(existingAudioBook.getChapterByOrder(1).getId(), 0);
						}						
						existingAudioBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}					
					if (existingAudioBook.getName() != null && !existingAudioBook.getName().equals(book.getName())) {
						// The reply's name is compared, and the stored book is updated through
						// setTitle.
						existingAudioBook.setTitle(book.getName());
						countChanged = 1;
					}
					if (existingAudioBook.getOrderFrom() != null && !existingAudioBook.getOrderFrom().equals(book.getOrderFrom())) {
						existingAudioBook.setOrderFrom(book.getOrderFrom());
						countChanged = 1;
					}
					if (existingAudioBook.getOrderTo() != null && !existingAudioBook.getOrderTo().equals(book.getOrderTo())) {
						existingAudioBook.setOrderTo(book.getOrderTo());
						countChanged = 1;
					}
					if (existingAudioBook.getSpineSize() != book.getSpineSize()) {
						existingAudioBook.setSpineSize(book.getSpineSize());
						countChanged = 1;
					}
					if (existingAudioBook.getAuthors() == null ? book.getAuthors() != null : !existingAudioBook.getAuthors().equals(book.getAuthors())) {
						existingAudioBook.setAuthors(book.getAuthors());
						countChanged = 1;
					}
					if (existingAudioBook.getDuration() != book.getDuration()) {
						existingAudioBook.setDuration(book.getDuration());
						countChanged = 1;
					}					
				}
			}
						
			// Same notification and download rules as the other passes, for audio books.
			if (audiobooks.isEmpty() && countChanged == 1) {
				if (!automatic) showAudioBookNotification(STATUS_UPDATE_BOOK_LIST, "", "");
			}

			// Below four new audio books each gets its own notification; at four or more one
			// notification carries the count.
			if (audiobooks.size() < 4) {
				for (AudioBook book : audiobooks) {
					if (!automatic) {
						showAudioBookNotification(STATUS_NEW_BOOK, book.getName(), book.getId());
						
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;					
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showAudioBookNotification(STATUS_NEW_BOOKS, audiobooks.size() + "", null);
				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (AudioBook book : audiobooks) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[] {book.getId()});
						autoDownload.flags = Task.FLAG_SOURCE_AUTODOWNLOAD;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "audiobooks library after ("
					+ getReader().getAudioBookLibrary().size() + "):"
					+ getReader().getAudioBookLibrary());

			
			// The library is saved only when countChanged is 1, and the last update date moves
			// only when the reply supplies one. The last ping is always set to now and saved with
			// the state.
			try {
				if (countChanged == 1) {
					getReader().saveLibrary();
				}
				if (response.getLastUpdateDate() != null)
					getReader()
							.setLastUpdateDate(response.getLastUpdateDate());
								
				getReader().setLastPing(new Date());
				getReader().saveState();
			} catch (FileNotFoundException e) {
				Log.e("eBookReader","FileNotFoundException 4 " + Log.getStackTraceString(e),e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("eBookReader","NoSuchAlgorithmException 5 " + Log.getStackTraceString(e),e);
			} catch (NoSuchPaddingException e) {
				Log.e("eBookReader","NoSuchPaddingException 6 " + Log.getStackTraceString(e),e);
			} catch (InvalidKeyException e) {
				Log.e("eBookReader","InvalidKeyException 7 " + Log.getStackTraceString(e),e);
			} catch (IOException e) {
				Log.e("eBookReader","IOException 8 " + Log.getStackTraceString(e),e);
			}
			// Sum over the three passes: 2 new e-books, 1 image book and no audio books return 3.
			return countNew;			
		} else {
			if (response != null) {
				// Compared case-insensitively. On this refusal, the last ping is set to a fixed
				// moment in the past and the fault message is stored as the account status, before
				// the exception below is thrown.
				if ("ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
					getReader().setLastPing(new GregorianCalendar(1970, 0, 1, 10, 0, 0).getTime());
					getReader().setAccountStatus(response.getFaultMessage());
				}
				
				Log.e("eBookReader", "faultCode:" + response.getFaultCode());
				Log.e("eBookReader", "faultString:" + response.getFaultString());
				Log.e("eBookReader", "faultcode:" + response.getFaultcode());
				Log.e("eBookReader", "faultmsg:" + response.getFaultMessage());
				Log.e("eBookReader", "status:" + response.getStatus());
			} else {
				Log.e("eBookReader", "fatal error updateService response is null");
			}
			// The exception carries the reply, which is null when no reply came back.
			throw new EShopApiException("updateBookListException",null, response);
		}

	}

	/*
	 * An Android Service that uploads reading-progress intervals for a signed-in user and posts
	 * status-bar notifications which open NotificationListActivity. The three notification methods
	 * follow one path: they replace null text with an empty string, build an activity intent carrying
	 * the notification id and message, wrap it in a PendingIntent, take a builder from
	 * createDownloadNotification, and post it through mNotificationManager. Both fields are public and
	 * start unset, so they must be assigned before any of these methods runs.
	 */
    /**
     * Delegates to appContext, which starts null, so calling this before appContext is assigned
     * throws a NullPointerException.
     */
    public Reader getReader() {
        return appContext.getReaderInstance();
    }

    private boolean storeReadingProgress(int vydavatel_id, List<Interval> intervals) {
        // A user id of -1 marks an anonymous user, so nothing is sent and false is returned.
        if(Reader.getInstance().getUserId() == -1) {
            Log.i("eBookReader", "storeReadingProgress called for anonymous user");
            return false;
        }
        Log.d("eBookReader", "Should perform store reading progress");
        StoreReadingProgressService service = new StoreReadingProgressService(Reader.getInstance().getUserId(), vydavatel_id, intervals);
        // Any exception from execute is logged and turned into false, so a true result only means
        // execute returned without throwing.
        try {
            service.execute();
            return true;
        } catch (Exception e) {
            Log.e("eBookReader", "Exception occured during store reading progress!!!");

            return false;
        }
    }

    private void showNotification(String type, String textInput, int notificationId, boolean usePulsatingAndInsistent, Bundle params) {
        // A null input becomes an empty string, so the intent extra and the builder always receive
        // a non-null text.
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        // Storing the intent's own URI, extras included, as its data makes intents with different
        // ids or messages unequal under Intent.filterEquals. Without it, every notification would
        // share one PendingIntent for request code 0, and FLAG_UPDATE_CURRENT would overwrite its
        // extras with those of the latest notification.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        // The default notification sound is attached only when the flag is true; otherwise the
        // builder's own settings stand.
        if (usePulsatingAndInsistent) {
            builder.setSound(soundUri);
        }
        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }

    private void showPressNotification(String type, String textInput, int notificationId, Bundle params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Unlike showNotification, this path never attaches the sound.
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }
    private void showAudioBookNotification(String type, String textInput, int notificationId, Bundle params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Builds the same notification as the press variant, with the same intent extras and no
        // sound.
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }

	/*
	 * Downloads a purchased or free book for the current reader and stores it on the device. The
	 * request goes to one of two eshop services, chosen by whether the user id is -1. It waits out the
	 * delay the server asks for, then streams the file to disk and announces progress at a throttled
	 * rate. Last, it prepares the book and, for image books, queues thumbnail tasks on the shared
	 * static queue run by the static executerThread.
	 */
	/**
	 * Returns 0 on any failure or interruption and 8 when an IO error's text mentions ENOSPC or
	 * "No space left". It returns 2 when the book is ready and downloadTask is not stopped.
	 */
	private int downloadImageBook(ImageBook book) {
		int userId = getReader().getUserId();
		
		DownloadEbookService downloadBookService = null;
		DownloadEbookService.DownloadEbookResponse response = null;

		//anonymous user
		if (userId == -1)
		{
			Log.d("eBookReader","Downloading book for anonymous user");
			// Anonymous downloads are identified by app id and unique device id instead of a user
			// id.
			FreeDownloadService service = new FreeDownloadService(LoginActivity.getAppID(getResources()),Reader.getUniqueDeviceId(getApplicationContext()), Integer.valueOf(book.getId()), FreeDownloadService.BookTypes.EPRESS);
			try {
				service.execute();
			}catch (IOException e) {
				Log.e("eBookReader", "IOException 14 " + Log.getStackTraceString(e), e);
				return 0;
			}catch (SAXException ex){
				Log.e("eBookReader", "SAXException 15" + Log.getStackTraceString(ex), ex);
				return 0;
			}catch (ParserConfigurationException ex){
				Log.e("eBookReader", "ParserConfigurationException 16" + Log.getStackTraceString(ex), ex);
				return 0;
			}
			response = service.getResponse();
		}
		//regular user
		else
		{
			Log.d("eBookReader","Downloading book for regular user");
			downloadBookService = new DownloadEbookService(getReader().getUserId(),getReader().getDeviceId(), Integer.valueOf(book.getId()), DownloadEbookService.BookTypes.EPRESS);
			try{
				downloadBookService.execute();
			}catch (IOException e) {
				Log.e("eBookReader", "IOException 14 " + Log.getStackTraceString(e), e);
				return 0;
			}catch (SAXException ex){
				Log.e("eBookReader", "SAXException 15" + Log.getStackTraceString(ex), ex);
				return 0;
			}catch (ParserConfigurationException ex){
				Log.e("eBookReader", "ParserConfigurationException 16" + Log.getStackTraceString(ex), ex);
				return 0;
			}
			response = downloadBookService.getResponse();
		}
		
		
		
		// The clock starts after the request returns, so only the time spent saving the cover
		// counts against the server delay.
		long connectionStart = Calendar.getInstance().getTimeInMillis();
		if (response == null || response.isFault()) {
			if (response == null) {
				Log.e("eBookReader", "fatal error downloadBookService response is null");
			} else {
				Log.e("eBookReader", "faultCode:" + response.getFaultCode());
				Log.e("eBookReader", "faultString:" + response.getFaultString());
				Log.e("eBookReader", "faultcode:" + response.getFaultcode());
				Log.e("eBookReader", "faultmsg:" + response.getFaultMessage());
				Log.e("eBookReader", "status:" + response.getStatus());
			}
			return 0;
		}
		
		book.saveCoverImage();
		
		try {
			long connectionEnd = Calendar.getInstance().getTimeInMillis();
			// The delay is used as milliseconds by Thread.sleep; with a delay of 3000 and 1200 ms
			// spent saving the cover, the thread sleeps 1800 ms.
			long timeToWait = response.getDelay() - (connectionEnd - connectionStart);
			if (timeToWait > 0) {
				Thread.sleep(timeToWait);
			}
		} catch (InterruptedException e) {
			Log.w("eBookReader", e);
			return 0;
		}
		
		DownloadBookFromURLService downloadBookFromURL = null;
		if(userId == -1)
		{
			downloadBookFromURL = new DownloadFreeBookFromURLService(response.getDownloadURL());
		}
		else
			downloadBookFromURL = new DownloadBookFromURLService(response.getDownloadURL());
		
		InputStream inst = null;
		// The size from the response is a fallback; a positive content length from the stream
		// replaces it, while -1 keeps the response value.
		int totalLength = response.getFileSize();
		ImageBook imgBook = null;		
		try {
			inst = downloadBookFromURL.getInputStream(response.getDelay());
			int streamLength = downloadBookFromURL.getContentLength();
			if (streamLength > 0) {
				totalLength = streamLength;
			}
			FileOutputStream out = null;
			int downloadedBytes = 0;
			float percents = 0;
			float lastAnnouncedPercents = 0;
			boolean interrupted = false;
			boolean isPreview = false;
			// A preview is recognised only from the URL text, and it decides LOCAL_PREVIEW versus
			// LOCAL later.
			if (response.getDownloadURL().contains("preview")) {
				isPreview = true;
			}
			showProgressNotification(this, book, book.getTitle(), 0, null,
					null);
			
			imgBook = ImageBook.createImageBook(book.getId(),isPreview,book.getBookType());

			try {
				out = new FileOutputStream(imgBook.getFileName());
				byte buffer[] = new byte[BUFFSIZE];
				// Starting 5000 ms in the past means the 3500 ms gap is already met, so the first
				// chunk that reaches 1% can be announced at once.
				long last = System.currentTimeMillis() - 5000;
				int readed = 0;
				while ((readed = inst.read(buffer)) != -1) {
					// Thread.interrupted clears the flag; it is tested after each read and before
					// writing, so the chunk read at interruption is dropped.
					interrupted =  Thread.interrupted();
					if( interrupted)break;
					out.write(buffer, 0, readed);
					downloadedBytes += readed;
					// Example: 51200 of 1024000 bytes gives 5.0 percent.
					percents = 100F * ((float) downloadedBytes / (float) totalLength);
					// Announces only when progress has grown by at least one point and more than
					// 3500 ms have passed; 5.0 then 5.8 percent is skipped.
					if ((percents - lastAnnouncedPercents) >= 1 && (last + 3500 < System.currentTimeMillis())) {
						annouceDownloadedSize(imgBook.getId(), percents);
						showProgressNotification(this, book, book.getTitle(), percents, null, null);
						last = System.currentTimeMillis();
						lastAnnouncedPercents = percents;
					}
				}
				// Sent even after an interrupted break; the interrupted branch below resets it to
				// 0.
				annouceDownloadedSize(imgBook.getId(), 100);
				showProgressNotification(this, book, book.getTitle(), 100, null, null);
			} catch (IOException e) {
				Log.e("eBookReader", "IOException 24 " + Log.getStackTraceString(e), e);
				// Running out of space is detected only from the exception text.
				if (e.toString().contains("ENOSPC") || (e.toString().contains("No space left"))) {
					return 8;
				}
				return 0;
			} finally {
				if (inst != null) {
					inst.close();
				}
				if (out != null) {
					out.close();
				}
			}
			downloadBookFromURL.closeConnection();
			System.gc();
			
			// An interrupted download leaves nothing behind: progress goes back to 0 and the
			// book's folder is deleted.
			if (interrupted) {
				annouceDownloadedSize(imgBook.getId(), 0);
				FileUtil.deleteFolder(imgBook.getDirName());
				return 0;
			} else {
				// Non-image books are only unpacked and typed; no thumbnail tasks are queued for
				// them.
				if (imgBook.getBookType() != AbstractBook.AbstractBookType.IMAGEBOOK)
				{
					imgBook.prepareEbook();
					if (isPreview) {
						book.setType(ImageBook.ImageBookTypes.LOCAL_PREVIEW);
					} else {
						book.setType(ImageBook.ImageBookTypes.LOCAL);
					}
				}
				else
				{
					// Images are prepared unless the addon version is "1"; that version gets
					// gallery thumbnails from addon params below instead.
					boolean prepareImages = !"1".equals(book.getAddonVersion());
					
					imgBook = (ImageBook) imgBook.prepareImageBook(prepareImages);
					book.setLastAccessDate(null);
					// The spine size is filled in from the prepared book only when none is already
					// known.
					if (book.getSpineSize() < 1)
					{
						book.setSpineSize(imgBook.getSpine().size());
					}
					if (isPreview) {
						book.setType(ImageBook.ImageBookTypes.LOCAL_PREVIEW);
					} else {
						book.setType(ImageBook.ImageBookTypes.LOCAL);
					}
					
					if (imgBook.getTableOfContent() != null) {
						// Walks the table of contents from the last index down to the first,
						// queueing one thumbnail job per nav point.
						for (int i = imgBook.getTableOfContent().size() - 1; i >= 0; i--) {
							addNavpointToThumbnailQueue(imgBook.getTableOfContentImageBook().get(i),
									imgBook.getId());
						}
					}

					if (imgBook.getPages() != null) {
						// One PREPARE_THUMBNAIL task per page, carrying the book id and page name,
						// added from the last page to the first.
						for (int i = imgBook.getPages().size() - 1; i >= 0; i--) {
							addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL, new String[] { imgBook.getId(),
									imgBook.getPages().get(i).getName() }));
						}
					}
					
					Log.i("eBookReader","addons :" + imgBook.getAddons());
					// Only version "1" addons have their IMAGE_GALLERY ID_REF params queued for
					// content thumbnails.
					if ((imgBook.getAddons() != null) && ("1".equals(imgBook.getAddonVersion())))
					{
						for(ImageBookAddon addon : imgBook.getAddons())
						{
							if (addon.getType() == ImageBookAddon.AddonType.IMAGE_GALLERY)
							{
								for(ImageBookAddonParam param : addon.getParams())
								{
									if (param.getType() == ImageBookAddonParam.AddonParamType.ID_REF)
									{
										addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, new String[] { imgBook.getId(),
											param.getValue() }));													
									}
								}
							}
						}
					}

					// A new Thread is built each time because a finished Thread cannot be started
					// again.
					if ((executerThread == null) || (!executerThread.isAlive())) {
						initializeExecuterThread();
						executerThread.start();
					}
					
				}
			}
		} catch (EPubParseException e) {
			Log.e("eBookReader", "EPubParseException 23 " + Log.getStackTraceString(e), e);
			if (imgBook != null) {
				FileUtil.deleteFolder(imgBook.getDirName());
			}
			return 0;
		} catch (IOException e) {
			Log.e("eBookReader", "IOException 24 " + Log.getStackTraceString(e), e);
			if (imgBook != null) {
				FileUtil.deleteFolder(imgBook.getDirName());
			}
			if (e.toString().contains("ENOSPC") || (e.toString().contains("No space left"))) {
				return 8;
			}
			return 0;
		} catch (Exception ex) {
			Log.e("eBookReader", "Exception 25 " + Log.getStackTraceString(ex), ex);
			if (imgBook != null) {
				FileUtil.deleteFolder(imgBook.getDirName());
			}
			return 0;
		} finally {
			if (inst != null) {
				try {
					inst.close();
				} catch (IOException e) {
					Log.e("eBookReader", "IOException 26 " + Log.getStackTraceString(e), e);
				}
			}
		}
		// A completed download still returns 0 if its task was stopped meanwhile.
		if (!downloadTask.isStopped()) {
			return 2;
		}
		return 0;
	}

	// (public class Worker extends Service, brace on the next line)
	/*
	 * Fetches a book from the e-shop in two stages and stores it locally, as a whole ebook or as one
	 * audiobook chapter. First a request service returns a download URL, a delay and fault details:
	 * DownloadEbookService for a registered user, FreeDownloadService when the user id is -1. The code
	 * then waits out what remains of the delay, streams the content from that URL and parses it into
	 * local storage. Image books also queue thumbnail tasks and make sure the static executerThread is
	 * running. Both methods read the static downloadTask at the end, so it must be set before they
	 * return from a download.
	 */
	/**
	 * Returning null means clients cannot bind to this service, only start it.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }

	/**
	 * Downloads the book and stores it locally.
	 * @param book book to download
	 * @return 0 unsuccessful, 2 successful, 8 no space left on the device
	 */
	private int downloadBook(EBook book) {
		 
		DownloadEbookService downloadBookService = null;
		DownloadEbookResponse bookResponse = null;
		// A value of -1 selects the anonymous path here, and again later when choosing the URL
		// download service.
		int userId = getReader().getUserId();
		
		if ( userId == -1 ) {
			Log.d(TAG, "Downloading book for anonymous user");
			// Anonymous requests carry the app id and the device id instead of a user id.
			FreeDownloadService freeDownloadService = new FreeDownloadService(
					LoginActivity.getAppID(getResources()),
					Reader.getUniqueDeviceId(getApplicationContext()), 
					Integer.valueOf(book.getId()).intValue());

			// Any failure in this request stage returns 0 at once, before a response is examined.
			try { freeDownloadService.execute(); } 
			catch (IOException e) {
				Log.e(TAG, "IOException 14 "+e.toString(), e);
				return 0;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException 15"+Log.getStackTraceString(e), e);
				return 0;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException 16"+Log.getStackTraceString(e), e);
				return 0;
			}
			bookResponse = freeDownloadService.getResponse();
			
		} else {
			Log.d(TAG, "Downloading book for regular user");
			downloadBookService = new DownloadEbookService(getReader().getUserId(), getReader().getDeviceId(), 
					Integer.valueOf(book.getId()).intValue());

			try { downloadBookService.execute(); } 
			catch (IOException e) {
				Log.e(TAG, "IOException 14 "+e.toString(), e);
				return 0;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException 15"+Log.getStackTraceString(e), e);
				return 0;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException 16"+Log.getStackTraceString(e), e);
				return 0;
			}
			bookResponse = downloadBookService.getResponse();
		}
		
		// Both timestamps are taken after the request, so the elapsed time only covers saving the
		// cover image in between.
		long sTime = Calendar.getInstance().getTimeInMillis();
		if (bookResponse != null && !bookResponse.isFault()) {
			book.saveCoverImage();
			InputStream inputStream = null;
			try {
				long rTime = Calendar.getInstance().getTimeInMillis();
				// For example, a delay of 3000 ms with 400 ms spent saving the cover gives a 2600
				// ms sleep; if more than the delay has passed, there is no sleep.
				long waitTime = bookResponse.getDelay() - (rTime - sTime);
				if (waitTime > 0) {
					Thread.sleep(waitTime);
				}
			} catch (InterruptedException e) {
				Log.w(TAG, e);
				// Being interrupted while waiting aborts the download with 0.
				return 0;
			}
			
			DownloadBookFromURLService downloadBookFromURLService = null;
			if ( userId == -1 ) {
				// Anonymous downloads use DownloadFreeBookFromURLService, and regular users use
				// the base class.
				downloadBookFromURLService = new DownloadFreeBookFromURLService(bookResponse.getDownloadURL());
			} else {
				downloadBookFromURLService = new DownloadBookFromURLService(bookResponse.getDownloadURL());
			}
			EBook ebook = null;
			try {
				inputStream = downloadBookFromURLService.getInputStream(bookResponse.getDelay());
				// A URL containing "preview" marks the stored book as LOCAL_PREVIEW rather than
				// LOCAL.
				boolean isPreview = bookResponse.getDownloadURL().contains("preview");
				ebook = EBook.createEBook(getApplicationContext(),
							book.getTitle(), book.getId(), inputStream, isPreview, book.getBookType(),
							bookResponse.getFileSize());
				// the stream is closed early here, and once more when leaving
				try { inputStream.close(); } catch (Exception e) { }
				downloadBookFromURLService.closeConnection();
				// prihlyadaj, ci sa uspesne stiahol
				if (ebook != null && !Thread.interrupted()) {
					if (ebook.getBookType() == AbstractBookType.IMAGEBOOK) {
						// The argument is true whenever the stored addon version is anything but
						// "1", including null.
						ebook.prepareImageBook(!"1".equals(book.getAddonVersion()));
						
						book.setLastAccessDate(null);
						// The spine size is filled from the parsed book only when it is not yet
						// known, that is, below 1.
						if (book.getSpineSize() < 1) {
							book.setSpineSize(ebook.getSpine().size());
						}
						
						// make sure the thumbnails will be created for all navpoints
						if (ebook.getTableOfContent() != null) {
							// Navpoints are queued from the last one to the first.
							for (int i = ebook.getTableOfContent().size() - 1; i >= 0; i--) {
								addNavpointToThumbnailQueue(ebook.getTableOfContentImageBook().get(i), ebook.getId());
							}
						}

						// make sure the thumbnails will be created for all pages 
						if (ebook.getPages() != null) {
							for (int i = ebook.getPages().size() - 1; i >= 0; i--) {
								addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL, 
										new String[]{ebook.getId(), ebook.getPages().get(i).getName()}));
							}
						}

						Log.i(TAG, "addons :" +ebook.getAddons() );
						// Gallery thumbnails are queued only for addon version "1", and only
						// ID_REF params produce a task, with the param value as the content
						// reference.
						if (ebook.getAddons() != null  && "1".equals(ebook.getAddonVersion()) ) {
							for ( ImageBookAddon addon : ebook.getAddons() ) {
								if ( addon.getType() == AddonType.IMAGE_GALLERY ) {
									for (ImageBookAddonParam param : addon.getParams()) {
										if ( param.getType() == AddonParamType.ID_REF) {
											addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, 
													new String[] {ebook.getId(),param.getValue()  }));
										} 
									}
								}
							}
						}

						// The thumbnail tasks queued above need the executor, so a missing or
						// finished thread is replaced and started.
						if (executerThread == null || !executerThread.isAlive()) {
							initializeExecuterThread();
							executerThread.start();
						}
					}
					
					// This applies to every book type, not only image books.
					if (isPreview) {
						book.setType(EBookTypes.LOCAL_PREVIEW);
					}else {
						book.setType(EBookTypes.LOCAL);
					}
				} else {
					return 0;
				}
			} catch (EPubParseException e) {
				Log.e(TAG, "EPubParseException 17 "+Log.getStackTraceString(e), e);
				return 0;
			}catch (IOException e) {
				Log.e(TAG,"IOException 18 "+Log.getStackTraceString(e), e);
				// A full disk is recognised only by the exception text, and code 8 lets the caller
				// tell it apart from other failures.
				if (e.toString().contains("ENOSPC") || e.toString().contains("No space left"))
				{
					return 8;
				}
				else
				{
					return 0;				
				}
			} finally {
				// This runs on every exit from the try, including the early returns of 0 and 8.
				if (inputStream != null) {
					try { inputStream.close(); } catch(IOException e) { Log.e(TAG, "IOException 19 "+e.toString(), e);	}
				}
			}
			
			System.gc();
			
			// Even a fully stored book yields 0 when the shared task was stopped in the meantime.
			if (!downloadTask.isStopped()) return 2;
		} else {
			// A missing response or a fault response falls through to 0 after its details are
			// logged.
			if (bookResponse == null) {
				Log.e(TAG, "fatal error downloadBookService response is null");
			} else {
				Log.e(TAG, "faultCode:" + bookResponse.getFaultCode());
				Log.e(TAG, "faultString:" + bookResponse.getFaultString());
				Log.e(TAG, "faultcode:" + bookResponse.getFaultcode());
				Log.e(TAG, "faultmsg:" + bookResponse.getFaultMessage());
				Log.e(TAG, "status:" + bookResponse.getStatus());
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Downloads one file of an audiobook.
	 * @param audioBookFile chapter to download
	 * @param audioBook audiobook the chapter belongs to
	 * @return 0 unsuccessful, 2 successful, 8 no space left on the device
	 */
	private int downloadAudioBookFile(Chapter audioBookFile, AudioBook audioBook, String storageDir) {
		DownloadEbookResponse bookResponse = null;
		int userId = getReader().getUserId();
		
		// The progress notification is shown before the request, with the book title and the
		// chapter order.
		showProgressNotification(this, audioBook, audioBook.getTitle(), -1, new Object[] {audioBook.getTitle(), audioBookFile.getOrder()}, null);		

		if (userId == -1) {
			Log.d(TAG, "Downloading audiobook file for anonymous user");
			FreeDownloadService freeDownloadService = new FreeDownloadService(
					LoginActivity.getAppID(getResources()),
					Reader.getUniqueDeviceId(getApplicationContext()), 
					Integer.valueOf(audioBookFile.getFileId()).intValue(),
					FreeDownloadService.BookTypes.AUDIOBOOK);

			// As in downloadBook, each request failure returns 0 immediately.
			try { freeDownloadService.execute(); } 
			catch (IOException e) {
				Log.e(TAG, "IOException 14 "+e.toString(), e);
				return 0;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException 15"+Log.getStackTraceString(e), e);
				return 0;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException 16"+Log.getStackTraceString(e), e);
				return 0;
			}
			bookResponse = freeDownloadService.getResponse();
		} else {
			Log.d(TAG, "Downloading audiobook file for regular user");
			DownloadEbookService downloadBookService = new DownloadEbookService(
					getReader().getUserId(),
					getReader().getDeviceId(), 
					audioBookFile.getFileId(),
					DownloadEbookService.BookTypes.AUDIOBOOK);

			try { downloadBookService.execute(); } 
			catch (IOException e) {
				Log.e(TAG, "IOException 20 "+e.toString(), e);
				return 0;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException 21 "+Log.getStackTraceString(e), e);
				return 0;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException 22 "+Log.getStackTraceString(e), e);
				return 0;
			}
			bookResponse = downloadBookService.getResponse();
		}
		
		long sTime = Calendar.getInstance().getTimeInMillis();
		if (bookResponse != null && !bookResponse.isFault()) {
			try {
				long rTime = Calendar.getInstance().getTimeInMillis();
				// The elapsed time here is only the gap between the two timestamps, so nearly the
				// full delay is slept.
				long waitTime = bookResponse.getDelay() - (rTime - sTime);
				if (waitTime > 0) {
					Thread.sleep(waitTime);
				}
			} catch (InterruptedException e) {
				Log.w(TAG, e);
				return 0;
			}
			
			// The id is the current time in tenths of a second; for example, 12,345 ms gives 123.
			long bookId = System.currentTimeMillis() / 100;
			
			DownloadBookFromURLService downloadBookFromURLService = null;
			if ( userId == -1 ) {
				downloadBookFromURLService = new DownloadFreeBookFromURLService(bookResponse.getDownloadURL());
			}
			else {
				downloadBookFromURLService = new DownloadBookFromURLService(bookResponse.getDownloadURL());
			}
			Chapter newBookFile = null;
			InputStream inputStream = null;
			try {
				inputStream = downloadBookFromURLService.getInputStream(bookResponse.getDelay());
				boolean isPreview = bookResponse.getDownloadURL().contains("preview");
				// A null result means the chapter was not stored, and the method returns 0 after
				// closing the connection.
				newBookFile = AudioBook.createAudioBookFile(getApplicationContext(),
							storageDir, audioBookFile.getName(), audioBookFile.getId(), 
							inputStream, isPreview, audioBookFile.getFileSize(), audioBook, audioBookFile, bookId);
				downloadBookFromURLService.closeConnection();
				System.gc();
				if (newBookFile == null) {
					return 0;
				}
				// On success, the chapter from the book's own list takes over the new file's path
				// and state, is marked 100 downloaded, and counts toward the remaining-time
				// estimate.
				audioBook.getRemainingTimeProcesor().addFileDownloaded();
				audioBookFile.copyPath(newBookFile.getPath());
				audioBookFile.setState(newBookFile.getState());
				audioBookFile.setDownloadedSize(100);
			} catch (IOException e) {
				Log.e(TAG, "IOException 24 "+Log.getStackTraceString(e), e);
				if (e.toString().contains("ENOSPC") || e.toString().contains("No space left"))
				{
					return 8;
				}
				else
				{
					return 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception 25 "+Log.getStackTraceString(e), e);
				if (newBookFile != null) {
					FileUtil.deleteFolder(newBookFile.getName());							
				}
				return 0;
			} finally {
				if (inputStream != null) {
					try { inputStream.close(); } catch(IOException e) { Log.e(TAG, "IOException 26 "+e.toString(), e); }
				}
			}
			
			// As for whole books, a stopped shared task turns success into 0.
			if (!downloadTask.isStopped()) return 2;
		} else {
			if (bookResponse == null) {
				Log.e(TAG, "fatal error downloadBookService response is null");
			} else {
				Log.e(TAG, "faultCode:" + bookResponse.getFaultCode());
				Log.e(TAG, "faultString:" + bookResponse.getFaultString());
				Log.e(TAG, "faultcode:" + bookResponse.getFaultcode());
				Log.e(TAG, "faultmsg:" + bookResponse.getFaultMessage());
				Log.e(TAG, "status:" + bookResponse.getStatus());
			}
		}
		
		return 0;
	}

	// Static entry points the worker threads call, each handing on to its task handler
	static void runDownloadBook(Worker worker, Task task, String[] args) { worker.downloadBook(task, args); }
	static void runImageBookDownload(Worker worker, Task task, String[] args) { worker.downloadImageBook(task, args); }
	static void runAudioBookDownload(Worker worker, Task task, String[] args) { worker.downloadAudioBook(task, args); }
	static void startAudioBookFileDownload(Worker worker, Task task, String[] args) { worker.downloadAudioBookFile(task, args); }
	static void runSyncBookToCloud(Worker worker, Task task, String[] args, AbstractBook.AbstractBookType type) { worker.syncBookToCloud(task, args, type); }
	static void runNotificationSettingsSync(Worker worker) { worker.notifications_syncNotificationSettings(); }
	static void runUpdateUrlCache(Worker worker) { worker.updateUrlCache(); }
	static void runAudioBookCoverImage(Worker worker, String[] args) { worker.downloadAudioBookCoverImage(args); }
	static void runStoreReadingProgress(Worker worker, Task task) { worker.storeReadingProgress(task); }
}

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

// Background service that queues and runs download and preparation tasks.
public class Worker extends Service {

	public final static String LOGTAG = "eBookReader";

	public NotificationManager mNotificationManager;

	/**
	 * Read buffer size for the addon archive download; it is static and not final, so a change
	 * affects every later download.
	 */
	public static int BUFFSIZE = 512;

	/**
	 * Both queues are static, so every service instance in the process shares them; 100 and 5 are
	 * only initial capacities, since a PriorityQueue grows as needed.
	 */
	public static PriorityQueue<Task> tasks = new PriorityQueue<Task>(100, new TaskPriorityComparator());
	public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());
	
	/**
	 * The task each queue is working on now, or null when idle.
	 */
	public static Task processingTask = null;
	public static Task downloadTask = null;
	public static final Object lock = new Object();
	public static Thread executerThread = null;
	public static Thread downloadThread = null;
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
	
	public ApplicationContext appContext = null;
	
	public AsyncTask<Void, Void, Void> mRegisterTask = null;
	
    public int 	Configuration_SCREENLAYOUT_SIZE_XLARGE = 4;
	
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
		if (android.os.Build.VERSION.SDK_INT >= 26)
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
		if (android.os.Build.VERSION.SDK_INT >= 21 ) builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));

		// Before API 26 lights are set per notification; from 26 the channel's light settings
		// apply instead.
		if (android.os.Build.VERSION.SDK_INT < 26 ) builder.setLights(Color.BLUE, 300, 100);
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
		} catch (IOException ioe) {
			Log.w(LOGTAG, ioe);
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
			try {
				os = new FileOutputStream( f );
				int readed = 0;
				int up;         
				float prevcount = 0;
				byte[] buffer=new byte[ BUFFSIZE ];
				float downPercentage = 0;
				while((up=is.read(buffer)) != -1 ) {
					// An interrupt stops the copy, but the code still announces 100 and goes on to
					// the extraction step.
					if (Thread.interrupted()) break;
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

			// Records the downloaded archive so later getAddonFileInputStream calls can read
			// entries from it.
			ib.setAddonFileLocation( f.getAbsolutePath() );
			for (ImageBookAddon iba : ib.getAddons() ) {
				if (iba.getType() == ImageBookAddon.AddonType.VIDEO || iba.getType() == ImageBookAddon.AddonType.AUDIO) {
					//get first id_ref param from addon
					if (iba.getParams() != null && iba.getParams().size() > 0 && ((ImageBookAddonParam) iba.getParams().get(0)).getType() == ImageBookAddonParam.AddonParamType.ID_REF) {
						String idref = ((ImageBookAddonParam) iba.getParams().get(0)).getValue();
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
								is.close();
								out.flush();
							} catch (FileNotFoundException e4) {
								Log.e(LOGTAG, "could not create file "+f, e4);
							} catch (IOException e) {
								Log.e(LOGTAG, "IOException "+f, e);
							} finally {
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

}

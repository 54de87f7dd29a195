/*
 * Acts as an Android Service that takes intents carrying a service-type string extra and
 * dispatches them: widget counter updates, adding single or multiple tasks, cancellations and
 * book-list refreshes. Every non-null intent ends with a call to initializeAndRunThreads. Download
 * work is described by Task objects kept in a static priority queue shared by every instance,
 * while persistedTasks is searched to drop finished tasks or to raise their retry count. The
 * download helpers fetch cover images over HttpURLConnection, download image books and update
 * their state, notifications and cloud sync, and import EPUB files into the reader library.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.ebook.AudioBook.AudioBookFileState;
import sk.dordaro.android.eBookReader.ebook.AudioBook.AudioBookTypes;
import sk.dordaro.android.eBookReader.ebook.AudioBook.Chapter;
import sk.dordaro.android.eBookReader.ebook.ImageBook.ImageBookTypes;
import sk.dordaro.android.eBookReader.ebook.Task.TaskArraySerializable;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.ebook.exception.EShopApiException;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.StringUtil;

import unnamed.TextHelper;

public class Worker extends Service {
	/** Notifications */
	public NotificationManager mNotificationManager;

	/**
	 * Bytes read per loop pass in both cover downloads; it is public, static and mutable, so
	 * changing it affects every cover download.
	 */
	public static int BUFFSIZE = 512;
	public static String appName = "wooky";
	/** Task priority queue and current running task */
	public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());
	/**
	 * downloadImageBook reads its stopped flag after a failed download to decide whether to
	 * notify, delete the book and count a retry.
	 */
	public static Task downloadTask = null;
	/**
	 * Matched by book or chapter id and by Task.equals: entries are removed after a successful or
	 * unnecessary download and get retries incremented after a failure; it is not assigned
	 * anywhere in this file.
	 */
	public List<Task> persistedTasks;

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
				if (resultCode == 2) {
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
						if (resultCode == 8) {
							showPressNotification(8, imageBook.getName(), imageBook.getId());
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
				// with annouce(2, id, null) before returning.
				try {
					reader.saveLibrary();
				}
				catch (IOException e) {
					TextHelper.logStackTrace(e, TextHelper.startBuilder("IOException 13 "), "eBookReader", e);
				}
				annouce(2, imageBook.getId(), null);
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
			// A parse failure is reported with the import parse message, and an IOException with
			// the book-exists message, both showing the path.
			Log.e("eBookReader", "EPubParseException", e);
			showNotification(R.string.book_import_parse_exception, params[0], null);
		}
		catch (IOException e) {
			Log.e("eBookReader", "IOException", e);
			showNotification(R.string.book_exists, params[0], null);
		}
	}
}

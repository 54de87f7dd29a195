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
package sk.dordaro.android.eBookReader.ebook;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.activity.ImageBookListShelfAdapter;
import sk.dordaro.android.eBookReader.eshopApi.WookyNotification;
import sk.dordaro.android.eBookReader.service.pushnotification.PushNotificationService;
import sk.dordaro.android.eBookReader.service.pushnotification.PushServerUtilities;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

public class Worker extends Service {

    public static String appName = "wooky";

    /**
     * Both queues order tasks with TaskPriorityComparator, so poll returns whichever task that
     * comparator ranks first. The numbers 100 and 5 are only initial capacities, and the queues
     * grow past them. Being static, the queues are shared by every instance of the service and by
     * both worker threads.
     */
    public static PriorityQueue<Task> tasks = new PriorityQueue<Task>(100, new TaskPriorityComparator());
    public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());

    /**
     * Each holds the task its thread is currently running, or null when that thread found nothing
     * to do. The idle checks read both fields together with both queue sizes to decide whether any
     * work is left anywhere.
     */
    public static Task processingTask = null;
    public static Task downloadTask = null;

    /**
     * The worker threads poll under this monitor, and loadPersistedTasks fills downloadTasks under
     * it, so those steps do not interleave.
     */
    public static final Object lock = new Object();
    /**
     * Static handles let initializeAndRunThreads see whether a worker from an earlier start is
     * still alive before starting another one.
     */
    public static Thread executerThread = null;
    public static Thread downloadThread = null;

    /**
     * Download tasks restored from disk. The download thread removes a task from this list when it
     * drops an auto-download task because the setting is off.
     */
    public List<Task> persistedTasks;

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
        if (executerThread == null || !executerThread.isAlive()) {
            this.initializeExecuterThread();
            executerThread.start();
        }
        if (downloadThread == null || !downloadThread.isAlive()) {
            this.initializeDownloadThread();
            downloadThread.start();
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
                            if ((mDownloadTask.flags & 1) > 0) {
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
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runDownloadBook(Worker.this, mDownloadTask, mDownloadTask.params);
                                    break;
                                }
                                case 1: {
                                    Worker.runDownloadBookList(Worker.this, mDownloadTask.params);
                                    break;
                                }
                                case 2: {
                                    if (mDownloadTask.params != null) {
                                        for (String a : mDownloadTask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runImageBookDownload(Worker.this, mDownloadTask, mDownloadTask.params);
                                    break;
                                }
                                case 3: {
                                    if (mDownloadTask.params != null) {
                                        for (String a : mDownloadTask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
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
                        // interrupts both threads and leaves the loop.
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
                        // itself runs without holding the lock.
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
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }
                                    Worker.runDownloadBook(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 1: {
                                    Worker.runDownloadBookList(Worker.this, mtask.params);
                                    break;
                                }
                                case 2: {
                                    if (mtask.params != null) {
                                        for (String a : mtask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
                                        }
                                    }

                                    Worker.runImageBookDownload(Worker.this, mtask, mtask.params);
                                    break;
                                }
                                case 3: {
                                    if (mtask.params != null) {
                                        for (String a : mtask.params) {
                                            if ("updatebefore".equals(a))
                                                Worker.runDownloadBookList(Worker.this, new String[]{"supressnotif"});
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
                                    Worker.startEbookImport(Worker.this, mtask, mtask.params);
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
                                    Worker.runDownloadEBookCoverImage(Worker.this, mtask.params);
                                    break;
                                }
                                case 14: {
                                    Worker.runDownloadImageBookCoverImage(Worker.this, mtask.params);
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
                        // and the download thread carries on alone.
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

                            break;
                        } else {
                            if (processingTask != null || !tasks.isEmpty()) {
                                continue;
                            } else {
                                if (executerThread != null) {
                                    executerThread.interrupt();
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
                    if ((loadTask.flags & 1) > 0) {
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

    /**
     * Used as the context for the connectivity checks and the push token calls. It starts null.
     */
    public ApplicationContext appContext = null;
    /**
     * This instance field copies the platform constant for extra-large screens and is the mask
     * isLargeDisplay tests against.
     */
    public int Configuration_SCREENLAYOUT_SIZE_XLARGE = Configuration.SCREENLAYOUT_SIZE_XLARGE;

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

        }
    }
    /**
     * This field is null whenever no server registration is running. notifications_register tests
     * it before starting another one.
     */
    public AsyncTask<Void, Void, Void> mRegisterTask = null;

}

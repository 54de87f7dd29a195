/*
 * Runs queued download work as an Android service for audiobooks, their chapter files and ebooks,
 * all held in the shared reader library. A book request is expanded into one file task per
 * chapter, and that batch is sent back to this same service. Each chapter download then moves the
 * audiobook from DOWNLOADING to PARTIAL and finally to LOCAL or LOCAL_PREVIEW. The static task
 * queue, the current task and the persisted task list are shared state. Persisted tasks are
 * dropped once their work is done or already local, and their retry count goes up when a download
 * fails or the book is missing.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * Long-running service whose handlers are picked by task type; every handler locates its book by
 * numeric id in the reader's library before doing any work.
 */
public class Worker extends Service {

    /**
     * Static, so every instance of the service shares one pending queue ordered by
     * TaskPriorityComparator. The 5 is only the initial capacity, not a limit. The audiobook error
     * path removes entries from it directly.
     */
    public static PriorityQueue<Task> downloadTasks = new PriorityQueue<>(5, new TaskPriorityComparator());

    /**
     * Task currently being run. Both error paths check its isStopped() and skip notifications,
     * cleanup and retry counting when it was stopped.
     */
    public static Task downloadTask = null;

    /**
     * Tasks meant to survive restarts. They are matched either by equals or by type plus the book
     * id in params[0]; a match is removed on success and its retries are raised on failure.
     */
    public List<Task> persistedTasks;

    /**
     * Source for the audiobook storage directory read in downloadAudioBookFile.
     */
    public ApplicationContext appContext = null;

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
                if (result == 2) {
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
                                showAudioBookNotification(9, book.getTitle(), book.getId());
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
                    if(result == 8) {
                        // Code 8 gets its own notification type in place of the task's error type.
                        showAudioBookNotification(8, book.getName(), book.getId());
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
                // annouce is called with 5 and the book id on every outcome that reaches this
                // point, and the chapter crash keys are cleared.
                annouce(5, book.getId(), null);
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
                if (result == 2) {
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
                        if(result == 8) {
                            showNotification(8, book.getTitle(), book.getId());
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
                // annouce is called with 1 and the book id after every attempt on a found book;
                // then the book crash keys are cleared.
                annouce(1, book.getId(), null);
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

}

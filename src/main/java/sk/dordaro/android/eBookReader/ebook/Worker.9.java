/*
 * Collects background tasks for an Android service and broadcasts announcements about them.
 * addNewTask sorts each task into a static download queue, a general queue or persistedTasks, all
 * under the shared lock. A task equal to one already waiting replaces it, and a task equal to the
 * one currently being handled is not queued again. annouce can empty the queue of pending
 * PREPARE_THUMBNAIL tasks before it sends its broadcast, and the static call methods let other
 * code invoke private download methods on a given Worker.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.Service;
import android.content.Intent;
import android.util.Log;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import sk.dordaro.android.eBookReader.ebook.Task.TaskTypes;

public class Worker extends Service {
  public static String appName = "wooky";

  /**
   * Both queues are ordered by TaskPriorityComparator; 100 and 5 are only initial capacities, not
   * limits.
   */
  public static PriorityQueue<Task> tasks = new PriorityQueue<Task>(100, new TaskPriorityComparator());
  public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());
  
  /**
   * addNewTask compares new tasks against these two, so a task equal to the current one is not
   * queued again.
   */
  public static Task processingTask = null;
  public static Task downloadTask = null;
  public static final Object lock = new Object();
  
  /**
   * Not initialised here, yet addNewTask uses it for persisted and STORE_READING_PROGRESS tasks,
   * so it must be set before those arrive.
   */
  public List<Task> persistedTasks;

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
            return;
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
        }
        else {
          Log.i("eBookReader", "+++++++executerTask "+t);

          // ak prave spracovavam tuto ulohu, tak ju preskoc
          if (t.equals(processingTask)) {
            return;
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
    // 4: no space left for thumbnails, so drop pending thumbnail tasks
    if (announceType == 4) {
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
}

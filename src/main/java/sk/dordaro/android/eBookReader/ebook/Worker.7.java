/*
 * Runs as an Android service that keeps static task queues and worker-thread references shared by
 * every instance, and lets callers cancel book downloads and build page thumbnails. General tasks
 * wait in tasks and downloads in downloadTasks, both ordered by TaskPriorityComparator. The task
 * running from each queue is held in processingTask or downloadTask, while persistedTasks holds
 * tasks kept across runs. Each cancel method stops a running match or drops a queued one, removes
 * any persisted match, resets the book to its server type, saves the library through Reader and
 * calls annouce. updateUrlCache refreshes the stored shop URL list from EshopListService.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.Service;
import android.graphics.Bitmap;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

// Background service that runs queued tasks such as downloads and thumbnail creation.
public class Worker extends Service {
  
  public static String appName = "wooky";
  
  /**
   * task queue
   */
  public static PriorityQueue<Task> tasks = new PriorityQueue<Task>(100, new TaskPriorityComparator());
  
  /**
   * extra download queue
   */
  public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());
  
  /**
   * currently processing task
   */
  public static Task processingTask = null;
  
  /**
   * download task
   */
  public static Task downloadTask = null;
  
  /**
   * Monitor guarding the tasks changes in cancelTasksForBook and cancellAllTasks, and the swap of
   * downloadThread in cancellAllTasks.
   */
  public static final Object lock = new Object();
  
  /**
   * The cancel methods interrupt these threads; cancellAllTasks sets each one to null before
   * interrupting it.
   */
  public static Thread executerThread = null;
  public static Thread downloadThread = null;
  
  /**
   * Instance list that the cancel methods search by type and params[0], removing at most one match
   * per call.
   */
  public List<Task> persistedTasks;
    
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
      String buf = "";
              
      buf = TextHelper.newBuilder("faultCode:").append(r.getFaultCode()).toString();
      Log.e("eBookReader", buf);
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
    
    for (Task task : downloadTasks) {
      if (task.type == Task.TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE) {
        
        if (task.params != null && task.params.length > 0
            && String.valueOf(chapterId).equals(task.params[0]))
          t = task;
      }
    }
    
    if (t != null)
      downloadTasks.remove(t);
    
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
      Bitmap b = null;
      Bitmap bb = null;
      FileOutputStream os = null;
      try {
        // The larger bitmap is saved to the temp directory at JPEG quality 60, and the small
        // thumbnail is made only if that compress succeeds.
        b = book.getScaledPageBitmap(page, 500);
        Log.i("eBookReader","id= " + page.getName() + ",file=" + thumbnailFile.getAbsolutePath() + ", " + thumbnailTempFile.getAbsolutePath());
        
        os = new FileOutputStream(thumbnailTempFile);
        if (b.compress(Bitmap.CompressFormat.JPEG, 60, os)) {
          // The thumbnail is 200 pixels wide and half the source height, so a 400x600 source gives
          // 200x300.
          bb = Bitmap.createScaledBitmap(b, 200, (int) ((float) b.getHeight() / 2), false);
          // Each bitmap is recycled and set to null right after use, which frees memory early and
          // stops finally from recycling it twice.
          b.recycle();
          b = null;
          os.flush();
          os.close();
          os = null;
          os = new FileOutputStream(thumbnailFile);
          bb.compress(Bitmap.CompressFormat.JPEG, 60, os);
          bb.recycle();
          bb = null;
          os.flush();
          
          // Code 3 is reported after both files are written, and code 4 after a failed compression
          // or full storage.
          annouce(3,book.getId(),pageId); 

        } else {
          Log.w("eBookReader", "pageBitmap failed...");
          annouce(4,book.getId(),pageId);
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
          annouce(4,book.getId(),pageId);
        }
      } finally {
        if (b != null) {
          b.recycle();
        }
        if (bb != null) {
          bb.recycle();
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
}

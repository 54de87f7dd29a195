/*
 * Downloads a purchased or free book for the current reader and stores it on the device. The
 * request goes to one of two eshop services, chosen by whether the user id is -1. It waits out the
 * delay the server asks for, then streams the file to disk and announces progress at a throttled
 * rate. Last, it prepares the book and, for image books, queues thumbnail tasks on the shared
 * static queue run by the static executerThread.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.Service;
import android.util.Log;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.DownloadBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService;
import sk.dordaro.android.eBookReader.eshopApi.DownloadFreeBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.FreeDownloadService;
import sk.dordaro.android.eBookReader.util.FileUtil;

public class Worker extends Service {
	/**
	 * Bytes read per loop pass in the copy loop; a 1 MB file (1048576 bytes) takes 2048 reads.
	 */
	public static int BUFFSIZE = 512;

	/**
	 * Shared by all callers; it is re-created and started only when it is null or no longer alive.
	 */
	public static Thread executerThread = null;
	/**
	 * Checked once the download has finished: the method reports success only while this task is
	 * not stopped.
	 */
	public static Task downloadTask = null;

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
							addNavpointToThumbnailQueue(((ImageBookNavPoint) imgBook.getTableOfContentImageBook().get(i)),
									imgBook.getId());
						}
					}

					if (imgBook.getPages() != null) {
						// One PREPARE_THUMBNAIL task per page, carrying the book id and page name,
						// added from the last page to the first.
						for (int i = imgBook.getPages().size() - 1; i >= 0; i--) {
							addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL, new String[] { imgBook.getId(),
									((ImageBookPage) imgBook.getPages().get(i)).getName() }));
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
}

/*
 * Fetches a book from the e-shop in two stages and stores it locally, as a whole ebook or as one
 * audiobook chapter. First a request service returns a download URL, a delay and fault details:
 * DownloadEbookService for a registered user, FreeDownloadService when the user id is -1. The code
 * then waits out what remains of the delay, streams the content from that URL and parses it into
 * local storage. Image books also queue thumbnail tasks and make sure the static executerThread is
 * running. Both methods read the static downloadTask at the end, so it must be set before they
 * return from a download.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.ebook.AudioBook.Chapter;
import sk.dordaro.android.eBookReader.ebook.EBook.EBookTypes;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon.AddonType;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam.AddonParamType;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.DownloadBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService.DownloadEbookResponse;
import sk.dordaro.android.eBookReader.eshopApi.DownloadFreeBookFromURLService;
import sk.dordaro.android.eBookReader.eshopApi.FreeDownloadService;
import sk.dordaro.android.eBookReader.util.FileUtil;

public class Worker extends Service
{
	/// tag for log
	public static final String TAG = "eBookReader";

	/**
	 * Shared task checked after a completed download: if it reports stopped, the result becomes 0
	 * instead of 2. It is dereferenced without a null check, so it must be assigned before any
	 * download finishes.
	 */
	public static Task downloadTask = null;
	
	/**
	 * Runs the queued tasks; downloadBook replaces it only when it is null or no longer alive.
	 */
	public static Thread executerThread = null;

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
								addNavpointToThumbnailQueue((ImageBookNavPoint) ebook.getTableOfContentImageBook().get(i), ebook.getId());
							}
						}

						// make sure the thumbnails will be created for all pages 
						if (ebook.getPages() != null) {
							for (int i = ebook.getPages().size() - 1; i >= 0; i--) {
								addNewTask(new Task(Task.TaskTypes.PREPARE_THUMBNAIL, 
										new String[]{ebook.getId(), ((ImageBookPage)ebook.getPages().get(i)).getName()}));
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
	 * @param ebook audiobook the chapter belongs to
	 * @return 0 unsuccessful, 2 successful, 8 no space left on the device
	 */
	private int downloadAudioBookFile(Chapter audioBookFile, AudioBook ebook, String coverPath) {
		DownloadEbookResponse bookResponse = null;
		int userId = getReader().getUserId();
		
		// The progress notification is shown before the request, with the book title and the
		// chapter order.
		showProgressNotification(this, ebook, ebook.getTitle(), -1, new Object[] {ebook.getTitle(), audioBookFile.getOrder()}, null);		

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
							coverPath, audioBookFile.getName(), audioBookFile.getId(), 
							inputStream, isPreview, audioBookFile.getFileSize(), ebook, audioBookFile, bookId);
				downloadBookFromURLService.closeConnection();
				System.gc();
				if (newBookFile == null) {
					return 0;
				}
				// On success, the chapter from the book's own list takes over the new file's path
				// and state, is marked 100 downloaded, and counts toward the remaining-time
				// estimate.
				ebook.getRemainingTimeProcesor().addFileDownloaded();
				audioBookFile.copyPath(newBookFile.getPath());
				audioBookFile.setState(newBookFile.getState());
				audioBookFile.setDownloadedSize(100);
			} catch (EPubParseException e) {
				Log.e(TAG, "EPubParseException 23 "+Log.getStackTraceString(e), e);
				return 0;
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
}

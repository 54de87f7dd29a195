/*
 * Runs as an Android Service that does the reader's background work. It turns image content of a
 * book into two PNG previews, applies the user's chosen language to every resource lookup, and
 * builds the ebook, press and audiobook notifications. It also pulls the free catalogue from the
 * server and adds unseen items to the library. onCreate must run first: it sets the notification
 * manager, the language and appName, restores persisted tasks and then starts the sync and
 * download steps. onDestroy saves tasks and the Reader library and state, and every start intent
 * goes to handleIntent. Library data is always reached through getReader().
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.ebook.exception.EShopApiException;
import sk.dordaro.android.eBookReader.eshopApi.FreeListService;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.MyFilterInputStream;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.Properties;

/**
 * Each method locks on this one instance where it is synchronized, so thumbnail creation and the
 * free-list update never overlap each other.
 */
public class Worker extends Service {
	/**
	 * Filled in onCreate from getApplicationContext(); stays null until then.
	 */
	public ApplicationContext appContext = null;
	
	private static final String LOG_TAG = "eBookReader";
	public NotificationManager mNotificationManager;
	
	/**
	 * Static and shared by every notification method as the notification title; onCreate replaces
	 * this default with the localized app_name string.
	 */
	public static String appName="wooky";
	
	/**
	 * Expects params[0] as a book id and params[1] as a content id. It writes a 500 px wide PNG
	 * into the book's temp dir and a 200 px wide one into its thumb dir, both named by the content
	 * id. Every failure is logged and ends the call quietly, and annouce(3, ...) fires only when
	 * both files were written.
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
					// The sample size is the whole-number ratio of the source width to 200, so 4
					// for an 800 px image, which decodes at about 200x300. An image narrower than
					// 200 px gives 0, and BitmapFactory treats values up to 1 as no subsampling.
					int scaleTimes = (int) (1/scale);
					Log.i(LOG_TAG, "decoding image with scale ="+scale+", inSampleSize="+scaleTimes);
					Log.i(LOG_TAG, "decoding image widthLarge ="+widthLarge+", heightLarge="+heightLarge);
					
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = scaleTimes;
					options2.inPurgeable = false;
					MyFilterInputStream mfis2 = new MyFilterInputStream(book.getAddonFileInputStream(currentContent.getId()));
					bitmap = BitmapFactory.decodeStream(mfis2, null, options2);
					mfis2.close();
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
						annouce(3, book.getId(), contentId);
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

	/**
	 * Starts at 4 and is replaced in onCreate by the platform value when Configuration defines it.
	 */
	public int Configuration_SCREENLAYOUT_SIZE_XLARGE = 4;
	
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
		case 8:
			notifyText = getResources().getString(R.string.audiobook_notif_nospace);
			annouce();
			break;
		case 1:
			notifyText = getResources().getString(R.string.audiobook_notif_new_book);
			annouce();
			break;
		case 3:
			notifyText = getResources().getString(R.string.audiobook_notif_new_books);
			annouce();
			break;
		case 5:
			notifyText = getResources().getString(R.string.audiobook_notif_new_book_preparing);
			annouce();
			break;
		case 0:
			notifyText = getResources().getString(R.string.audiobook_notif_error);
			annouce();
			break;
		case 2:
			annouce();
			bundleToNotify.putString("read_audiobookID", id);
			notifyText = getResources().getString(R.string.audiobook_notif_done);
			break;
		case 4:
			annouce();
			// Level 4 only announces; nothing is saved or shown.
			return;
		case 9:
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
		case 8:
			notifyText = getResources().getString(R.string.notif_nospace);
			break;
		case 1:
			notifyText = getResources().getString(R.string.notif_new_book);
			annouce();
			break;
		case 3:
			notifyText = getResources().getString(R.string.notif_new_books);
			annouce();
			break;
		case 0:
			notifyText = getResources().getString(R.string.notif_error);
			break;
		case 2:
			annouce();
			bundleToNotify.putString("read_bookID", id);
			notifyText = getResources().getString(R.string.notif_done);
			break;
		case 7:
			annouce();
			return;
		case 6:
			notifyText = getResources().getString(R.string.notif_imported);
			annouce();
			// The text is still saved through NotifUtil; only the flag passed to the display
			// overload changes.
			showNotification = false;
			break;
		case 4:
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
		case 8:
			notifyText = getResources().getString(R.string.press_notif_nospace);
			annouce();
			break;
		case 1:
			notifyText = getResources().getString(R.string.press_notif_new_book);
			annouce();
			break;
		case 3:
			notifyText = getResources().getString(R.string.press_notif_new_books);
			annouce();
			break;
		case 5:
			notifyText = getResources().getString(R.string.press_notif_new_book_preparing);
			annouce();
			break;
		case 0:
			notifyText = getResources().getString(R.string.press_notif_error);
			annouce();
			break;
		case 2:
			annouce();
			bundleToNotify.putString("read_magazineID", id);
			notifyText = getResources().getString(R.string.press_notif_done);
			break;
		case 4:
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
				showNotification(4, "", "");
			}
			// Up to three new items get one notification each; four or more get a single summary
			// with the count, e.g. "5". None gives no notification.
			if (newBooks.size() < 4) {
				for (EBook eb : newBooks) {
					showNotification(1, eb.getTitle(), eb.getId());
				}
			} else {
				showNotification(3, ""+newBooks.size(), null);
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
				showPressNotification(4, "", "");
			}
			if (newImageBooks.size() < 4) {
				for (ImageBook eb : newImageBooks) {
					showPressNotification(1, eb.getTitle(), eb.getId());
				}
			} else {
				showPressNotification(3, ""+newImageBooks.size(), null);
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
				showAudioBookNotification(4, "", "");
			}
			if (newAudioBooks.size() < 4) {
				for (AudioBook eb : newAudioBooks) {
					showAudioBookNotification(1, eb.getTitle(), eb.getId());
				}
			} else {
				showAudioBookNotification(3, ""+newAudioBooks.size(), null);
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
}

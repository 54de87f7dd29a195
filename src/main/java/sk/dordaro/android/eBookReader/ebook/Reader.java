/*
 * Keeps one process-wide Reader that holds the signed-in account (credentials, private key,
 * certificate, key store) and four in-memory lists of e-books, image books, image-book groups and
 * audio books, and persists them under readerDirName. The account fields go to an AES-encrypted
 * .reader file whose key is built by initDirName. Each list goes to its own object-stream file,
 * laid out as a version int, a count and the items. Callers must set the directory names and key
 * through initDirName or getInstance(Context) before initialize, saveState or the no-argument
 * getInstance. The list getters load lazily under the shared lock, and most add and delete methods
 * change the lists in memory and then rewrite the files through saveLibrary.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubRefusedException;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.ImageBookValidFromComparator;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class Reader {

	/**
	 * Shared singleton; set by createNewReader and initialize, cleared by
	 * deleteApplicationDirectory, and checked by both getInstance variants.
	 */
	public static Reader instance = null;
	public static final String LOGTAG = "eBookReader"; //$NON-NLS-1$
	public static final long serialVersionUID = 1;
	/**
	 * Library folder: the external files folder when external storage is writable, otherwise the
	 * private ebook folder; remembered in the BookList preferences under libraryLocation.
	 */
	public static String dirName = null;
	/**
	 * Private app folder that holds .reader and the four library files; set only through
	 * initDirName.
	 */
	public static String readerDirName = null;
	/**
	 * Text hashed with SHA-256 into the AES key for .reader; built in initDirName, so it must be
	 * set before loadState or saveState run.
	 */
	public static String key = null;
	/**
	 * Read once when the class loads and compared with FROYO in getSdCardDir and getWritableDir.
	 */
	public static int SDK_INT = Build.VERSION.SDK_INT;
	public PrivateKey privateKey = null;
	public Certificate certificate = null;
	/**
	 * Raw key store, written to .reader as a length followed by the bytes.
	 */
	public byte[] keyStoreBytes = null;
	public String keyStorePass = null;
	public int deviceId;
	public int userId;
	public Date lastPing = null;
	public String nickName = null;
	public String password = null;
	/**
	 * Cleared to null whenever a library list has to be created empty or checkLibrary finds a file
	 * missing; persisted in .reader.
	 */
	public String lastUpdateDate = null;
	/**
	 * These lists stay null until a getter, loadLibrary or checkLibrary fills them.
	 */
	public List<EBook> library = null;
	public List<ImageBook> imageBookLibrary = null;
	public List<ImageBookGroup> imageBookGroups = null;
	public List<AudioBook> audioBookLibrary = null;
	public ReaderSettings settings = null;
	/**
	 * Guards the four lists, settings creation and every read or write of the state and library
	 * files; the static methods synchronize on the class instead.
	 */
	public final Object lock = new Object();
	public static final int BUFFER_SIZE = 8192;
	/**
	 * Kept only in memory; saveState does not write it.
	 */
	public String accountStatus = null;
	public EshopUrl selectedEshop = null;

	public static final int numberOfDaysOfflineToReactivation = 5000;

	/**
	 * Replaces any existing account: it wipes both folders, picks a fresh writable library folder
	 * and records it in preferences, recreates the folders, and writes a new encrypted .reader
	 * before publishing the instance. Settings stay null here, so getSettings later loads or
	 * creates them. dirName must already be set, because deleteApplicationDirectory needs it for
	 * the first wipe.
	 */
	public static synchronized void createNewReader(String nickName, String password, int deviceId, int userId, PrivateKey privateKey, Certificate certificate, byte[] keyStoreBytes, String keyStorePass, Context mc) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
		if (dirName == null || dirName == null)
			throw new UnsupportedOperationException("dirName is not set!!!"); //$NON-NLS-1$
		// Delete old directory with the data.
		deleteApplicationDirectory();

		SharedPreferences prefs = mc.getSharedPreferences(mc.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
		String libraryLocation = prefs.getString("libraryLocation", "");

		File library = getWritableDir(mc);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("libraryLocation", library.getAbsolutePath());
		editor.commit();

		// dirName changes here, so the second wipe clears the newly chosen folder, which may
		// differ from the one wiped above.
		Reader.dirName = library.getAbsolutePath();
		deleteApplicationDirectory();
		// Create new directory for the data.
		FileUtil.createDir(dirName);
		// readerDirName is not changed by this method, so it must already point at the private
		// folder.
		FileUtil.createDir(readerDirName);

		Reader reader = new Reader();
		reader.nickName = nickName;
		reader.password = password;
		reader.deviceId = deviceId;
		reader.userId = userId;
		reader.privateKey = privateKey;
		reader.certificate = certificate;
		reader.lastPing = new Date();
		reader.keyStoreBytes = keyStoreBytes;
		reader.keyStorePass = keyStorePass;
		// saveState runs before instance is assigned; if it throws, instance stays null from the
		// wipe and the caller gets the exception.
		reader.saveState();
		instance = reader;
	}

	/**
	 * Works like the variant above, but keeps the current dirName instead of choosing a new
	 * folder. It also creates settings with the given language and stores the chosen eshop, which
	 * saveState writes as the version 2 field.
	 */
	public static synchronized void createNewReader(String nickName, String password, int deviceId, int userId, PrivateKey privateKey, Certificate certificate, byte[] keyStoreBytes, String keyStorePass, String language, EshopUrl selectedEshop, Context mc) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
		if (dirName == null || dirName == null)
			throw new UnsupportedOperationException("dirName is not set!!!"); //$NON-NLS-1$
		// Delete old directory with the data.
		deleteApplicationDirectory();

		SharedPreferences.Editor editor = mc.getSharedPreferences(mc.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE).edit();
		editor.putString("libraryLocation", dirName);
		editor.commit();

		// Create new directory for the data.
		FileUtil.createDir(dirName);
		FileUtil.createDir(readerDirName);

		Reader reader = new Reader();
		reader.nickName = nickName;
		reader.password = password;
		reader.deviceId = deviceId;
		reader.userId = userId;
		reader.privateKey = privateKey;
		reader.certificate = certificate;
		reader.lastPing = new Date();
		reader.keyStoreBytes = keyStoreBytes;
		reader.keyStorePass = keyStorePass;
		// Settings are created fresh rather than loaded, since the old files were just deleted.
		// saveState does not save settings, so they reach disk at the next library save.
		reader.settings = new ReaderSettings();
		reader.settings.setLanguage(language);
		reader.selectedEshop = selectedEshop;
		reader.saveState();
		instance = reader;
	}

	/**
	 * Clears the singleton so that getInstance(Context) will try to load it again, then removes
	 * both folders. The Crashlytics key only marks, for later crash reports, that the deletion
	 * finished.
	 */
	public static synchronized void deleteApplicationDirectory() {
		if (dirName == null)
			throw new UnsupportedOperationException("dirName is not set!!!"); //$NON-NLS-1$
				instance = null;
				// Delete the library data directory with all the sub-directories.
				FileUtil.deleteFolder(dirName);
				FileUtil.deleteFolder(readerDirName);
				Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DELETING_FILE_NAME, "deleting done");
	}

	/**
	 * Lazily sets up the singleton. It resolves the library folder from preferences, choosing and
	 * storing a writable one on first run, and makes sure that folder exists with a .nomedia
	 * marker. It then derives the directory names and key through initDirName and loads state with
	 * initialize. A missing or unreadable .reader reaches the caller as an unchecked
	 * UnsupportedOperationException wrapping EPubRefusedException.
	 */
	public static synchronized Reader getInstance(Context c) {
		if (instance == null || dirName == null || readerDirName == null) {
			// Load from preferences.
		        		SharedPreferences prefs = c.getSharedPreferences(c.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
		        		String libraryLocation = prefs.getString("libraryLocation", "");
		        		// An empty string means no folder was chosen yet; the chosen path is
		        		// stored so later starts reuse it whatever the storage state is then.
		        		if("".equals(libraryLocation)){
		        			File library = getWritableDir(c);
		        			SharedPreferences.Editor editor = prefs.edit();
							editor.putString("libraryLocation", library.getAbsolutePath());
							editor.commit();
		        			libraryLocation = library.getAbsolutePath();
		        		}
		        		File dir = new File(libraryLocation);
		        		// A .nomedia file is the Android marker that tells the media scanner to
		        		// skip this folder.
		        		if(!dir.exists()){
		        			if(dir.mkdirs()){
		    	    			try {
		    	    				dir.mkdirs();
		    	    				new File(dir,".nomedia").createNewFile();
		    					} catch (IOException e) {
		    						Log.w("eBookReader", e);
		    					}
		    	    		}	
		        		}
						// Checked again for folders that already existed, so a marker lost later
						// is recreated; failures are only logged.
						try {
							File nomedia = new File(dir, ".nomedia");
							if (!nomedia.exists())
								nomedia.createNewFile();
						} catch (IOException e) {
							Log.w("eBookReader", e);
						}
						
						// The private ebook folder becomes readerDirName, so account state stays
						// on internal storage even when the library is external.
						Reader.initDirName(dir.getAbsolutePath(), c.getDir("ebook", Context.MODE_PRIVATE).getPath(), c.getContentResolver());
				try {
					Reader.initialize();
				} catch (EPubRefusedException e) {
					throw new UnsupportedOperationException("Reader could not initialize", e);
				}
		}
		return Reader.instance;
	}

	/**
	 * The same folder that getInstance(Context) uses as readerDirName.
	 */
	public static File getPhoneDir(Context c) {
		return c.getDir("ebook", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when external storage is not writable. On API 8 and later it uses the app's
	 * external files folder, otherwise an ebook folder at the storage root.
	 */
	public static File getSdCardDir(Context c) {
		if (!Environment.getExternalStorageDirectory().canWrite())
			return null;
		return SDK_INT >= Build.VERSION_CODES.FROYO ? CompatibilityWrapperLev8.getExternalFilesDir(c, null) : new File(Environment.getExternalStorageDirectory(), "ebook");
	}

	/**
	 * Creates a random UUID once and stores it under udid in its own preferences file, so later
	 * calls return the same value.
	 */
	public static String getUniqueDeviceId(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("wooky_global_preferences", Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/**
	 * Like getSdCardDir, but falls back to the private ebook folder instead of returning null.
	 * With unwritable external storage, the library and readerDirName then end up in the same
	 * folder.
	 */
	public static File getWritableDir(Context c) {
		if (!Environment.getExternalStorageDirectory().canWrite())
			return c.getDir("ebook", Context.MODE_PRIVATE);
		return SDK_INT >= Build.VERSION_CODES.FROYO ? CompatibilityWrapperLev8.getExternalFilesDir(c, null) : new File(Environment.getExternalStorageDirectory(), "ebook");
	}

	/**
	 * Makes sure Properties is loaded from the raw app_properties resource and that the singleton
	 * exists. The finally block loads Properties even when getInstance throws. If Properties is
	 * already initialized by then, its return discards that exception.
	 */
	public static synchronized void prepare(Context c) {
		if (!Properties.isInitialized()) {
			try {
				if (Reader.instance == null || dirName == null)
					getInstance(c);
			} finally {
				if (Properties.isInitialized())
					return;
				try {
					Properties.initialize(c.getResources().openRawResource(R.raw.app_properties), c);
				} catch (IOException e) {
					throw new UnsupportedOperationException("could not initialize Properties", e);
				}
			}
		}
		// Reached when Properties was already initialized on entry, or when the finally path
		// loaded it without returning; loads the singleton if it is still missing.
		if (Reader.instance == null || dirName == null)
			getInstance(c);
	}

	/**
	 * Sets every image book's top-right corner to NONE in memory only; nothing is saved here. Any
	 * failure is logged and ignored, including a call made before the singleton exists, where the
	 * no-argument getInstance throws.
	 */
	public static void resetMagazinesLabels() {
		try {
			List<ImageBook> imageLibrary = getInstance().getImageBookLibrary();
			for (int i = 0; i < imageLibrary.size(); ++i)
				imageLibrary.get(i).setTopRightCorner(ImageBook.TopRightCorner.NONE);
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
		}
	}

	/**
	 * Changes only the library folder; readerDirName, key and the stored libraryLocation
	 * preference stay as they are.
	 */
	public static void updateDirName(String dirName) {
		Reader.dirName = dirName;
	}

	/**
	 * Ignores a book whose id equals, case-sensitively, one already present. The save runs outside
	 * the lock and rewrites all four library files. An IOException is only logged, so the book
	 * stays in memory even if it did not reach disk.
	 */
	public void addAudioBookIntoLibrary(AudioBook newBook) {
		synchronized (lock) {
			List<AudioBook> library = getAudioBookLibrary();
			for (AudioBook audioBook : library) {
				if (audioBook.getId().equals(newBook.getId())) {
					return;
				}
			}
			getAudioBookLibrary().add(newBook);
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException", e); //$NON-NLS-1$
		}
	}

	public void addEBookIntoLibrary(EBook newBook) {
		synchronized (lock) {
			List<EBook> library = getLibrary();
			for (EBook eBook : library) {
				if (eBook.getId().equals(newBook.getId())) {
					return;
				}
			}
			getLibrary().add(newBook);
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Counts the image books in a group. Mode 2 leaves out DOWNLOADING and SERVER books, and any
	 * other mode counts all of them. Example: a group holding LOCAL, SERVER and DOWNLOADING books
	 * gives 1 in mode 2 and 3 in mode 0.
	 */
	public int getGroupImageBookCount(int groupId,int mode){
		List<ImageBook> count = new ArrayList<ImageBook>();
		for (ImageBook im : getImageBookLibrary()) {
			if(im.getGroupId() == groupId){
				if(mode == 2 && (im.getType() == ImageBook.ImageBookTypes.DOWNLOADING || im.getType() == ImageBook.ImageBookTypes.SERVER))
					continue;
				count.add(im);
			}
		}
		return count.size();
	}
	
	/**
	 * Collects the groups that have at least one matching book. Mode 0 matches any book, mode 1
	 * matches LOCAL, LOCAL_PREVIEW, DOWNLOADING or SERVER, and mode 2 matches only LOCAL or
	 * LOCAL_PREVIEW; other modes give an empty list. The map is keyed by group id, so each group
	 * appears once. A group id with no stored group adds a null entry, and the order follows the
	 * HashMap.
	 */
	public List<ImageBookGroup> getGroupsLibrary(int mode) {
		List<ImageBook> imageLibrary = getImageBookLibrary();
		HashMap<Integer, ImageBookGroup> groups = new HashMap<Integer, ImageBookGroup>();
		for (ImageBook im : imageLibrary) {
			if(mode == 0)
				groups.put(im.getGroupId(), getGroup(im.getGroupId()));
			else if(mode == 2 && (im.getType() == ImageBook.ImageBookTypes.LOCAL || im.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW))
				groups.put(im.getGroupId(), getGroup(im.getGroupId()));
			else if(mode == 1 && ((im.getType() == ImageBook.ImageBookTypes.LOCAL || im.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) || (im.getType() == ImageBook.ImageBookTypes.DOWNLOADING || im.getType() == ImageBook.ImageBookTypes.SERVER)))
				groups.put(im.getGroupId(), getGroup(im.getGroupId()));
		}
		return new ArrayList<ImageBookGroup>(groups.values());
	}

	/**
	 * Duplicates are found by comparing int ids. Only the groups file is rewritten, not the other
	 * libraries.
	 */
	public void addGroupIntoLibrary(ImageBookGroup newBook) {
		synchronized (lock) {
			List<ImageBookGroup> library = getGroupsLibrary();
			for (ImageBookGroup imageBook : library) {
				if (imageBook.getId() == newBook.getId()) {
					return;
				}
			}
			getGroupsLibrary().add(newBook);
		}
		try {
			saveGroupLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException", e); //$NON-NLS-1$
		}
	}

	/**
	 * Same duplicate rule and save behavior as addAudioBookIntoLibrary, applied to the image book
	 * list.
	 */
	public void addImageBookIntoLibrary(ImageBook newBook) {
		synchronized (lock) {
			List<ImageBook> library = getImageBookLibrary();
			for (ImageBook imageBook : library) {
				if (imageBook.getId().equals(newBook.getId())) {
					return;
				}
			}
			getImageBookLibrary().add(newBook);
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException", e); //$NON-NLS-1$
		}
	}

	/**
	 * If any one of the four library files is missing, all four lists are reset to empty and
	 * lastUpdateDate is cleared, even lists whose files exist. Nothing is written to disk here.
	 */
	public void checkLibrary() {

		File libraryFile = new File(readerDirName, ".library"); //$NON-NLS-1$
		File imageBookLibraryFile = new File(readerDirName, ".imageBookLibrary"); //$NON-NLS-1$
		File groupsLibraryFile = new File(readerDirName, ".groupsLibrary"); //$NON-NLS-1$
		File audioBookLibraryFile = new File(readerDirName, ".audioBookLibrary"); //$NON-NLS-1$

		if (!libraryFile.exists() || !imageBookLibraryFile.exists() || !groupsLibraryFile.exists() || !audioBookLibraryFile.exists()) {
			library = new ArrayList<EBook>();
			imageBookLibrary = new ArrayList<ImageBook>();
			imageBookGroups = new ArrayList<ImageBookGroup>();
			audioBookLibrary = new ArrayList<AudioBook>();
			setLastUpdateDate(null);
		}
	}

	/**
	 * Writes version 1, the count and each book to a New file, then renames it over
	 * .audioBookLibrary, so a write that fails midway leaves the previous file in place. The list
	 * is fetched before taking the lock because the getter may load it. Settings are saved with
	 * every library write.
	 */
	private void saveAudioBookLibrary() throws IOException {
		List<AudioBook> library = getAudioBookLibrary();
		synchronized (lock) {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(readerDirName + "/.audioBookLibraryNew"), BUFFER_SIZE)); //$NON-NLS-1$
			try {
				oos.writeInt(0x1);
				oos.writeInt(library.size());
				for (int i = 0; i < library.size(); ++i)
					oos.writeObject(library.get(i));
				if (settings != null) {
					settings.saveState();
				}
				oos.flush();
			} finally {
				oos.close();
			}
			new File(readerDirName + "/.audioBookLibraryNew").renameTo(new File(readerDirName + "/.audioBookLibrary")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Same layout and rename scheme as saveAudioBookLibrary, for the group list; loadGroupsLibrary
	 * expects exactly this layout.
	 */
	private void saveGroupLibrary() throws IOException {
		List<ImageBookGroup> groupsLibrary = getGroupsLibrary();
		synchronized (lock) {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(readerDirName + "/.groupsLibraryNew"), BUFFER_SIZE)); //$NON-NLS-1$
			try {
				oos.writeInt(0x1);
				oos.writeInt(groupsLibrary.size());
				for (int i = 0; i < groupsLibrary.size(); ++i)
					oos.writeObject(groupsLibrary.get(i));
				if (settings != null) {
					settings.saveState();
				}
				oos.flush();
			} finally {
				oos.close();
			}
			new File(readerDirName + "/.groupsLibraryNew").renameTo(new File(readerDirName + "/.groupsLibrary")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Same layout and rename scheme as saveAudioBookLibrary, for image books; loadImageBookLibrary
	 * reads it back.
	 */
	private void saveImageBookLibrary() throws IOException {
		List<ImageBook> imageLibrary = getImageBookLibrary();
		synchronized (lock) {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(readerDirName + "/.imageBookLibraryNew"), BUFFER_SIZE)); //$NON-NLS-1$
			try {
				oos.writeInt(0x1);
				oos.writeInt(imageLibrary.size());
				for (int i = 0; i < imageLibrary.size(); ++i)
					oos.writeObject(imageLibrary.get(i));
				if (settings != null) {
					settings.saveState();
				}
				oos.flush();
			} finally {
				oos.close();
			}
			new File(readerDirName + "/.imageBookLibraryNew").renameTo(new File(readerDirName + "/.imageBookLibrary")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Finds the first entry whose id matches, ignoring case; the status is read from the argument,
	 * not from the stored entry. With status deleted, the cover and the entry are removed.
	 * Otherwise the cover is kept and the entry stays as a SERVER book whose LOCAL chapters are
	 * reset to SERVER. In both cases the entry's delete() runs, then all library files are saved.
	 */
	public void deleteAudioBook(AudioBook book) {
		if (book == null)
			return;
		synchronized (lock) {
			Iterator<AudioBook> i = audioBookLibrary.iterator();
			while (i.hasNext()) {
				AudioBook t = i.next();
				if (t.getId().equalsIgnoreCase(book.getId())) {
					if (book.getStatus() != null && book.getStatus().equals("deleted")) {
						t.deleteCoverImage();
						i.remove();
					} else {
						t.saveCoverImage();
					}
					t.setType(AudioBook.AudioBookTypes.SERVER);
					Iterator<AudioBook.Chapter> j = t.getChapters().iterator();
					while (j.hasNext()) {
						AudioBook.Chapter c = j.next();
						if(c.getState() == AudioBook.AudioBookFileState.LOCAL){
							c.setState(AudioBook.AudioBookFileState.SERVER);
						}
					}
					t.delete();
					break;
				}
			}
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "(deleteEBook) cannot save library", e); //$NON-NLS-1$
		}
	}

	/**
	 * LINKED books are deleted and dropped outright. Other books follow the status rule of
	 * deleteAudioBook: status deleted removes the cover and the entry, and any other status keeps
	 * both and turns the entry into a SERVER book. delete() runs in every case.
	 */
	public void deleteEBook(EBook book) {
		if (book == null)
			return;
		synchronized (lock) {
			Iterator<EBook> i = library.iterator();
			while (i.hasNext()) {
				EBook t = i.next();
				if (t.getId().equalsIgnoreCase(book.getId())) {
					if(t.getType() == EBook.EBookTypes.LINKED){
						t.delete();
						// The removal goes through the list rather than the iterator, but break
						// follows at once. The iterator is never advanced again, so no
						// ConcurrentModificationException arises.
						library.remove(t);
					} else {
						if (book.getStatus() != null && book.getStatus().equals("deleted")) {
							t.deleteCoverImage();
							library.remove(t);
						} else {
							t.saveCoverImage();
						}
						t.setType(EBook.EBookTypes.SERVER);
						t.delete();
					}
					break;
				}
			}
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "(deleteEBook) cannot save library", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Removes by equals without taking the lock or saving; the groups file changes only at the
	 * next group or library save.
	 */
	public void deleteGroup(ImageBookGroup g){
		if(imageBookGroups != null)
			imageBookGroups.remove(g);
	}

	/**
	 * Same status rules as deleteAudioBook, applied to image books and without chapter handling.
	 */
	public void deleteImageBook(ImageBook book) {
		if (book == null)
			return;
		synchronized (lock) {
			Iterator<ImageBook> i = imageBookLibrary.iterator();
			while (i.hasNext()) {
				ImageBook t = i.next();
				if (t.getId().equalsIgnoreCase(book.getId())) {
					if (book.getStatus() != null && book.getStatus().equals("deleted")) {
						t.deleteCoverImage();
						imageBookLibrary.remove(t);
					} else {
						t.saveCoverImage();
					}
					t.setType(ImageBook.ImageBookTypes.SERVER);
					t.delete();
					break;
				}
			}
		}
		try {
			saveLibrary();
		} catch (IOException e) {
			Log.e(LOGTAG, "(deleteImageBook) cannot save library", e); //$NON-NLS-1$
		}
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	/**
	 * Case-insensitive id lookup that loads the libraries first if needed; returns null when
	 * nothing matches.
	 */
	public AudioBook getAudioBook(String id) {
		synchronized (lock) {
			Iterator<AudioBook> i = getAudioBookLibrary().iterator();
			while (i.hasNext()) {
				AudioBook b = i.next();
				if (b.getId().equalsIgnoreCase(id)) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Lazy loader shared by the list getters. loadLibrary reads all four files, so the first
	 * getter call fills every list it can. Load errors are only logged, and a list still null
	 * afterwards becomes empty with lastUpdateDate cleared. Example: with .library missing,
	 * loadLibrary fills the other three lists and then throws FileNotFoundException. The exception
	 * is logged, and getLibrary ends up with an empty e-book list.
	 */
	public List<AudioBook> getAudioBookLibrary() {
		synchronized (lock) {
			if (audioBookLibrary == null) {
				try {
					loadLibrary();
				} catch (IOException e) {
					Log.w(LOGTAG, "IOException", e); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					Log.e(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
				} catch (ClassCastException e) {
					Log.e(LOGTAG, "ClassCastException", e); //$NON-NLS-1$
				}
			}
			if (audioBookLibrary == null) {
				audioBookLibrary = new ArrayList<AudioBook>();
				setLastUpdateDate(null);
			}
		}
		return audioBookLibrary;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getDirName() {
		return dirName;
	}

	public EBook getEBook(String id) {
		synchronized (lock) {
			Iterator<EBook> i = getLibrary().iterator();
			while (i.hasNext()) {
				EBook b = i.next();
				if (b.getId().equalsIgnoreCase(id)) {
					return b;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches int ids and returns null when the group is not stored; getGroupsLibrary(int) passes
	 * that null through as an entry.
	 */
	public ImageBookGroup getGroup(int id) {
		synchronized (lock) {
			Iterator<ImageBookGroup> i = getGroupsLibrary().iterator();
			while (i.hasNext()) {
				ImageBookGroup b = i.next();
				if (b.getId() == id) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the other list getters, this one loads only the groups file; loadGroupsLibrary
	 * creates a missing file empty.
	 */
	public List<ImageBookGroup> getGroupsLibrary() {
		synchronized (lock) {
			if (imageBookGroups == null) {
				try {
					loadGroupsLibrary();
				} catch (IOException e) {
					Log.w(LOGTAG, "IOException", e); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					Log.e(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
				} catch (ClassCastException e) {
					Log.e(LOGTAG, "ClassCastException", e); //$NON-NLS-1$
				}
			}
			if (imageBookGroups == null) {
				imageBookGroups = new ArrayList<ImageBookGroup>();
				setLastUpdateDate(null);
			}
		}
		return imageBookGroups;
	}

	public ImageBook getImageBook(String id) {
		synchronized (lock) {
			Iterator<ImageBook> i = getImageBookLibrary().iterator();
			while (i.hasNext()) {
				ImageBook b = i.next();
				if (b.getId().equalsIgnoreCase(id)) {
					return b;
				}
			}
		}
		return null;
	}

	public List<ImageBook> getImageBookLibrary() {
		synchronized (lock) {
			if (imageBookLibrary == null) {
				try {
					loadLibrary();
				} catch (IOException e) {
					Log.w(LOGTAG, "IOException", e); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					Log.e(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
				} catch (ClassCastException e) {
					Log.e(LOGTAG, "ClassCastException", e); //$NON-NLS-1$
				}
			}
			if (imageBookLibrary == null) {
				imageBookLibrary = new ArrayList<ImageBook>();
				setLastUpdateDate(null);
			}
		}
		return imageBookLibrary;
	}

	public byte[] getKeyStoreBytes() {
		return keyStoreBytes;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}
	
	/**
	 * Reads imageBookLibrary directly, so it assumes the list is already loaded. It returns true
	 * when any book in the group has addon version exactly "1".
	 */
	public boolean hasGroupAddonsBook(int groupId){
		for (ImageBook im : imageBookLibrary) {
			if(im.getGroupId() == groupId && "1".equals(im.getAddonVersion())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the group's book that ImageBookValidFromComparator sorts first, or null when the
	 * group has none. The sort works on a separate list, so library order is untouched.
	 */
	public ImageBook getLastImageBookFroGroup(int groupId) {
		List<ImageBook> books = new ArrayList<ImageBook>();
		for (ImageBook im : getImageBookLibrary()) {
			if(im.getGroupId() == groupId){
				books.add(im);
			}
		}
		if(books.size() < 1){
			return null;
		}else{
			Collections.sort(books, new ImageBookValidFromComparator());
			return books.get(0);
		}
	}

	public Date getLastPing() {
		return lastPing;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * Same lazy-load and empty-fallback rule as getAudioBookLibrary.
	 */
	public List<EBook> getLibrary() {
		synchronized (lock) {
			if (library == null) {
				try {
					loadLibrary();
				} catch (IOException e) {
					Log.w(LOGTAG, "IOException", e); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					Log.e(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
				} catch (ClassCastException e) {
					Log.e(LOGTAG, "ClassCastException", e); //$NON-NLS-1$
				}
			}
			if (library == null) {
				library = new ArrayList<EBook>();
				setLastUpdateDate(null);
			}
		}
		return library;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPassword() {
		return password;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	public String getReaderDirName() {
		return readerDirName;
	}

	public EshopUrl getSelectedEshop() {
		return selectedEshop;
	}

	/**
	 * Creates settings on first use and fills them from their saved state. If loading fails, the
	 * error is logged and the fresh default object is kept, so this never returns null.
	 */
	public ReaderSettings getSettings() {
		synchronized (lock) {
			if (settings != null) {
				return settings;
			}
			settings = new ReaderSettings();
			try {
				settings.loadState();
			} catch (StreamCorruptedException e) {
				Log.e(LOGTAG, "StreamCorruptedException", e); //$NON-NLS-1$
			} catch (IOException e) {
				Log.e(LOGTAG, "IOException", e); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				Log.e(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
			}
		}
		return settings;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Must run before initialize, loadState or saveState. The key mixes a fixed prefix with
	 * ANDROID_ID, so a .reader file written on one device, or under another prefix, fails to
	 * decrypt elsewhere and initialize throws.
	 */
	public static void initDirName(String dirName,String readerDirName, ContentResolver contentResolver) {
		Reader.dirName = dirName;
		Reader.readerDirName = readerDirName;
		// The key for the encrypted reader state is bound to the device's Android ID.
		String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		key = TextHelper.startBuilder("eBookReaderv1.0").append(android_id).toString(); //$NON-NLS-1$
	}

	/**
	 * Loads the singleton from .reader and then its libraries, and does nothing if an instance
	 * already exists. Every checked failure is logged and rethrown as EPubRefusedException,
	 * including a missing .reader on first run.
	 */
	public static synchronized void initialize() throws EPubRefusedException {
		Log.i(LOGTAG, "initializing reader"); //$NON-NLS-1$
		if (readerDirName == null || dirName == null || key == null)
			throw new UnsupportedOperationException("dirName is not set!!!"); //$NON-NLS-1$
		if (Reader.instance != null)
			return;
		Reader reader = new Reader();
		try {
			reader.loadState();
			// The instance is published before the library is read, so a library read error still
			// leaves the loaded account in place even though the call throws.
			Reader.instance = reader;
			// Without .library, getLibrary loads the other three files, creating them empty if
			// missing, and falls back to an empty e-book list instead of throwing.
			if (new File(readerDirName, ".library").exists()) //$NON-NLS-1$
				Reader.instance.loadLibrary();
			else
				Reader.instance.getLibrary();
			return;
		} catch (FileNotFoundException e) {
			Log.i(LOGTAG, "FileNotFoundException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (OptionalDataException e) {
			Log.i(LOGTAG, "OptionalDataException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (IOException e) {
			Log.i(LOGTAG, "IOException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			Log.i(LOGTAG, "NoSuchAlgorithmException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (NoSuchPaddingException e) {
			Log.i(LOGTAG, "NoSuchPaddingException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (InvalidKeyException e) {
			Log.i(LOGTAG, "InvalidKeyException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (ClassCastException e) {
			Log.i(LOGTAG, "ClassCastException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			Log.i(LOGTAG, "ClassNotFoundException", e); //$NON-NLS-1$
			throw new EPubRefusedException("initialize error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the book by id, ignoring case, and calls its load() while holding the lock, so other
	 * library access waits for it; returns null if absent.
	 */
	public AudioBook loadAudioBook(String id) throws EPubParseException {
		synchronized (lock) {
			Iterator<AudioBook> i = getAudioBookLibrary().iterator();
			while (i.hasNext()) {
				AudioBook t = i.next();
				if (t.getId().equalsIgnoreCase(id)) {
					t.load();
					Log.i(LOGTAG, "book: " + t); //$NON-NLS-1$
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Iterates the library field directly, so the e-book list must already be loaded, as
	 * initialize does. EPubParseException from load() reaches the caller.
	 */
	public EBook loadEBook(String id) throws IOException, EPubParseException {
		synchronized (lock) {
			Iterator<EBook> i = library.iterator();
			while (i.hasNext()) {
				EBook t = i.next();
				if (t.getId().equalsIgnoreCase(id)) {
					t.load();
					Log.i(LOGTAG, "book: " + t); //$NON-NLS-1$
					return t;
				}
			}
		}
		return null;
	}

	public ImageBook loadImageBook(String id) throws EPubParseException {
		synchronized (lock) {
			Iterator<ImageBook> i = getImageBookLibrary().iterator();
			while (i.hasNext()) {
				ImageBook t = i.next();
				if (t.getId().equalsIgnoreCase(id)) {
					t.load();
					Log.i(LOGTAG, "book: " + t); //$NON-NLS-1$
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the layout written by saveAudioBookLibrary: the version must be 1, followed by a count
	 * and that many objects. A missing file is created as an empty library, which also saves
	 * settings and clears lastUpdateDate. A bad version throws before the list is replaced, while
	 * a failure partway through the items leaves the new list partly filled.
	 */
	private void loadAudioBookLibrary() throws IOException, ClassNotFoundException {
		synchronized (lock) {
			if (new File(readerDirName, ".audioBookLibrary").exists()) { //$NON-NLS-1$
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(readerDirName + "/.audioBookLibrary")); //$NON-NLS-1$
				try {
					int audioBookLibraryVersion = ois.readInt();
					if (audioBookLibraryVersion != 0x1)
						throw new IOException("cannot load library, bad version"); //$NON-NLS-1$
					int libraryItemsCount = ois.readInt();
					audioBookLibrary = new ArrayList<AudioBook>();
					for (int i = 0; i < libraryItemsCount; ++i)
						audioBookLibrary.add((AudioBook) ois.readObject());
				} finally {
					ois.close();
				}
			} else {
				audioBookLibrary = new ArrayList<AudioBook>();
				saveAudioBookLibrary();
				setLastUpdateDate(null);
			}
		}

	}

	/**
	 * Same layout and missing-file handling as loadAudioBookLibrary, for groups.
	 */
	private void loadGroupsLibrary() throws IOException, ClassNotFoundException {
		synchronized (lock) {
			if (new File(readerDirName, ".groupsLibrary").exists()) { //$NON-NLS-1$
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(readerDirName + "/.groupsLibrary")); //$NON-NLS-1$
				try {
					int groupsLibraryVersion = ois.readInt();
					if (groupsLibraryVersion != 0x1)
						throw new IOException("cannot load library, bad version"); //$NON-NLS-1$
					int libraryItemsCount = ois.readInt();
					imageBookGroups = new ArrayList<ImageBookGroup>();
					for (int i = 0; i < libraryItemsCount; ++i)
						imageBookGroups.add((ImageBookGroup) ois.readObject());
				} finally {
					ois.close();
				}
			} else {
				imageBookGroups = new ArrayList<ImageBookGroup>();
				saveGroupLibrary();
				setLastUpdateDate(null);
			}
		}
	}

	/**
	 * Same layout and missing-file handling as loadAudioBookLibrary, for image books.
	 */
	private void loadImageBookLibrary() throws IOException, ClassNotFoundException {
		synchronized (lock) {
			if (new File(readerDirName, ".imageBookLibrary").exists()) { //$NON-NLS-1$
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(readerDirName + "/.imageBookLibrary")); //$NON-NLS-1$
				try {
					int imageBookLibraryVersion = ois.readInt();
					if (imageBookLibraryVersion != 0x1)
						throw new IOException("cannot load library, bad version"); //$NON-NLS-1$
					int libraryItemsCount = ois.readInt();
					imageBookLibrary = new ArrayList<ImageBook>();
					for (int i = 0; i < libraryItemsCount; ++i)
						imageBookLibrary.add((ImageBook) ois.readObject());
				} finally {
					ois.close();
				}
			} else {
				imageBookLibrary = new ArrayList<ImageBook>();
				saveImageBookLibrary();
				setLastUpdateDate(null);
			}
		}
	}

	/**
	 * Loads image books, groups and audio books first, each creating its file if missing, then
	 * .library, which has no such fallback. Without .library, this throws FileNotFoundException
	 * after the other three lists are already set.
	 */
	public void loadLibrary() throws IOException, ClassNotFoundException {
		loadImageBookLibrary();
		loadGroupsLibrary();
		loadAudioBookLibrary();
		synchronized (lock) {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(readerDirName + "/.library")); //$NON-NLS-1$
			try {
				int libraryVersion = ois.readInt();
				if (libraryVersion != 0x1)
					throw new IOException("cannot load library, bad version"); //$NON-NLS-1$
				int libraryItemsCount = ois.readInt();
				library = new ArrayList<EBook>();
				for (int i = 0; i < libraryItemsCount; ++i)
					library.add((EBook) ois.readObject());
			} finally {
				ois.close();
			}
		}
	}

	/**
	 * Decrypts .reader with AES, using the SHA-256 digest of key (32 bytes, so AES-256), and reads
	 * the fields in the exact order saveState writes them. Version 1 files end after keyStorePass,
	 * and version 2 adds the selected eshop. key.getBytes() uses the platform default charset,
	 * which has to match the one used when saving.
	 */
	public void loadState() throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		synchronized (lock) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				CipherInputStream cis = null;
				{
					fis = new FileInputStream(readerDirName + "/.reader"); //$NON-NLS-1$
					MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
					byte[] keyBytes = digest.digest(key.getBytes());
					SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
					Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding"); //$NON-NLS-1$
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					cis = new CipherInputStream(fis, cipher);
				}
				ois = new ObjectInputStream(cis);
				int readerVersion = ois.readInt();
				if (readerVersion != 0x1 && readerVersion != 0x2)
					throw new IOException("cannot load .read, bad version"); //$NON-NLS-1$
				setLastPing((Date) ois.readObject());
				privateKey = (PrivateKey) ois.readObject();
				certificate = (Certificate) ois.readObject();
				deviceId = ois.readInt();
				userId = ois.readInt();
				nickName = (String) ois.readObject();
				password = (String) ois.readObject();
				lastUpdateDate = (String) ois.readObject();
				int keyStoreBytesLength = ois.readInt();
				keyStoreBytes = new byte[keyStoreBytesLength];
				ois.readFully(keyStoreBytes);
				keyStorePass = (String) ois.readObject();
				if(readerVersion == 0x2) {
					selectedEshop = (EshopUrl) ois.readObject();
				}
			} finally {
				// Closing the object stream also closes the cipher and file streams beneath it;
				// the file stream is closed on its own only when the object stream was never
				// built.
				if (ois != null)
					ois.close();
				else if (fis != null)
					fis.close();
			}
		}

	}

	/**
	 * Rewrites the image, group and audio files and then .library, each through its own New file
	 * and rename, so a failure partway leaves some files new and others old. Settings are saved
	 * once per file, four times per call.
	 */
	public void saveLibrary() throws IOException {
		saveImageBookLibrary();
		saveGroupLibrary();
		saveAudioBookLibrary();
		List<EBook> library = getLibrary();
		synchronized (lock) {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(readerDirName + "/.libraryNew"), BUFFER_SIZE)); //$NON-NLS-1$
			try {
				oos.writeInt(0x1);
				oos.writeInt(library.size());
				for (int i = 0; i < library.size(); ++i)
					oos.writeObject(library.get(i));
				if (settings != null) {
					settings.saveState();
				}
				oos.flush();
			} finally {
				oos.close();
			}
			new File(readerDirName + "/.libraryNew").renameTo(new File(readerDirName + "/.library")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Always writes version 2, encrypted with the same key derivation as loadState. The field
	 * order here and in loadState must stay identical. The New file is renamed over .reader only
	 * after closing, which makes the cipher write its final padded block.
	 */
	public void saveState() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		synchronized (lock) {
			ObjectOutputStream oos = null;
			try {
				CipherOutputStream encryptedOutputStream = null;
				{
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(readerDirName + "/.readerNew"), BUFFER_SIZE); //$NON-NLS-1$
					MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
					byte[] keyBytes = digest.digest(key.getBytes());
					SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
					Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding"); //$NON-NLS-1$
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					encryptedOutputStream = new CipherOutputStream(out, cipher);
				}
				oos = new ObjectOutputStream(encryptedOutputStream);
				oos.writeInt(0x2);
				oos.writeObject(getLastPing());
				oos.writeObject(privateKey);
				oos.writeObject(getCertificate());
				oos.writeInt(getDeviceId());
				oos.writeInt(getUserId());
				oos.writeObject(getNickName());
				oos.writeObject(getPassword());
				oos.writeObject(getLastUpdateDate());
				// A null key store is written as length 0 with no bytes, so loadState reads it
				// back as an empty array rather than null.
				oos.writeInt(keyStoreBytes != null ? keyStoreBytes.length : 0);
				oos.write(keyStoreBytes != null ? keyStoreBytes : new byte[0]);
				oos.writeObject(keyStorePass);
				oos.writeObject(selectedEshop);
				oos.flush();

			} finally {
				if (oos != null)
					oos.close();
			}
			new File(readerDirName + "/.readerNew").renameTo(new File(readerDirName + "/.reader")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void setAccountStatus(String status) {
		accountStatus = status;
	}

	public void setLastPing(Date lastPing) {
		this.lastPing = lastPing;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		Log.d(LOGTAG, "UpdateList lastUpdate set: " + lastUpdateDate); //$NON-NLS-1$
		this.lastUpdateDate = lastUpdateDate;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Sets the static dirName, not readerDirName; null or empty values are ignored.
	 */
	public void updateReaderDirName(String dirname) {
		if (dirname != null && !"".equals(dirname)) { //$NON-NLS-1$
			Log.i(LOGTAG, "updating reader dirname to " + dirname); //$NON-NLS-1$
			dirName = dirname;
		}
	}

	/**
	 * Keeps the call to getExternalFilesDir, which needs API 8, in its own class; callers reach it
	 * only after checking SDK_INT against FROYO.
	 */
	public static class CompatibilityWrapperLev8 {

		/** Tag used for debugging/logging */
		public static final String LOGTAG = "eBookReader"; //$NON-NLS-1$

		/**
		 * The lint suppression relies on that API check by the callers. The platform is queried
		 * twice, once for the log line and once for the result.
		 */
		@SuppressLint("NewApi")
		public static File getExternalFilesDir(Context c, String dirType) {
			Log.i(LOGTAG, "dir: " + dirType + ": " + c.getExternalFilesDir(dirType));
			return c.getExternalFilesDir(dirType);
		}
	}

	/**
	 * An unknown id resolves to null, which deleteImageBook(ImageBook) ignores.
	 */
	public void deleteImageBook(String id){
		this.deleteImageBook(this.getImageBook(id));
	}
	
	public void deleteEBook(String id){
		this.deleteEBook(this.getEBook(id));
	}
	
	public void deleteAudioBook(String id){
		this.deleteAudioBook(this.getAudioBook(id));
	}
	
	/**
	 * Returns the singleton only after getInstance(Context) or initialize has run; otherwise it
	 * throws instead of loading anything.
	 */
	public static synchronized Reader getInstance() {
		if (Reader.instance == null || dirName == null || readerDirName == null)
			throw new UnsupportedOperationException("you must initialize Reader by call initialize() first"); //$NON-NLS-1$
		if (Reader.instance == null)
			Reader.instance = new Reader();
		return Reader.instance;
	}
}

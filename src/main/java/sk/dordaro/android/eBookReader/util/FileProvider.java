/*
 * A read-only content provider that maps three URI shapes to files on disk and returns a file
 * descriptor for them. openFile matches the URI against the patterns, looks up the book through
 * the Reader singleton by the numeric id in the path, and then resolves either an addon file
 * inside that book's addons directory or the stored path of an audiobook chapter. The other
 * provider operations all return 0 or null.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Reader;

import unnamed.TextHelper;

// Serves addon files of ebooks and magazines and audiobook chapter files
public class FileProvider extends ContentProvider {
	public static final String TAG = TextHelper.appendSimpleName(FileProvider.class, TextHelper.startBuilder("eBookReader - "));

	/**
	 * Every pattern registered below is relative to this authority.
	 */
	public static final String AUTHORITY = "sk.dordaro.android.eBookReader";

	public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public static final int EBOOK_ADDON_FILE = 1;
	public static final int EMAGAZINE_ADDON_FILE = 2;
	public static final int AUDIOBOOK_FILE = 3;

	/**
	 * These join the authority and the first path segment, without a scheme.
	 */
	public static final String URI_EBOOK = AUTHORITY + "/ebook";
	public static final String URI_EMAGAZINE = AUTHORITY + "/emagazine";
	public static final String URI_AUDIOBOOK = AUTHORITY + "/audiobook";

	static {
		// '#' matches a numeric segment and '*' matches any text segment, so path segment 1 is the
		// numeric id and, for addon URIs, segment 3 is the file name.
		sUriMatcher.addURI(AUTHORITY, "ebook/#/addon/*", EBOOK_ADDON_FILE);
		sUriMatcher.addURI(AUTHORITY, "emagazine/#/addon/*", EMAGAZINE_ADDON_FILE);
		sUriMatcher.addURI(AUTHORITY, "audiobook/#/#", AUDIOBOOK_FILE);
	}

	public FileProvider() {
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri pUri, String pMode)
			throws FileNotFoundException {

		Reader lReader = null;

		try {
			lReader = Reader.getInstance();
		} catch(Exception e) {
			Log.d(TAG, "Error openFile, getReaderInstance", e);
		}

		AbstractBook lAbstractBook = null;

		int lURIType = sUriMatcher.match(pUri);
		String lSourceId = null;
		String lAddonFileName = null;
		File lAddonFile = null;
		switch (lURIType) {
		case EBOOK_ADDON_FILE:
			// For a path ebook/42/addon/a.png the segments are [ebook, 42, addon, a.png], which
			// gives id 42 and file name a.png.
			lSourceId = pUri.getPathSegments().get(1);
			lAddonFileName = pUri.getPathSegments().get(3);
			lAbstractBook = lReader.getEBook(lSourceId);
			lAddonFile = resolveAddonFile(lAbstractBook.getAddonsDirName(), lAddonFileName);
			break;
		case EMAGAZINE_ADDON_FILE:
			lSourceId = pUri.getPathSegments().get(1);
			lAddonFileName = pUri.getPathSegments().get(3);
			lAbstractBook = lReader.getImageBook(lSourceId);
			lAddonFile = resolveAddonFile(lAbstractBook.getAddonsDirName(), lAddonFileName);
			break;
		case AUDIOBOOK_FILE:
			lSourceId = pUri.getPathSegments().get(1);
			String lChapterId = pUri.getPathSegments().get(2);
			AudioBook lAudioBook =lReader.getAudioBook(lSourceId);
			// The chapter segment matched '#', so it holds digits; a value outside int range makes
			// Integer.valueOf throw NumberFormatException, and an unknown chapter id returns null.
			AudioBook.Chapter lChapter = lAudioBook.getChapterById(Integer.valueOf(lChapterId));
			if(lChapter == null ) return null;
			// The chapter path is used as stored, without the directory check that addon names go
			// through.
			lAddonFile = new File(lChapter.getPath());

			break;
		default:
			Log.d(TAG, "Unrecognized request for open file!");
			return null;
		}

		// The requested mode is not used; every descriptor is opened read-only.
		int lModeBits = ParcelFileDescriptor.MODE_READ_ONLY;
		return ParcelFileDescriptor.open(lAddonFile, lModeBits);
	}

	// Resolves an addon file name and requires it to lie inside the addons directory
	private static File resolveAddonFile(String pDirName, String pFileName) throws FileNotFoundException {
		// new File only joins the name onto the directory; the canonical paths below resolve ".."
		// segments and follow symbolic links.
		File lFile = new File(pDirName, pFileName);
		String lDirPath;
		String lFilePath;
		try {
			lDirPath = new File(pDirName, ".").getCanonicalPath();
			lFilePath = lFile.getCanonicalPath();
		} catch(IOException e) {
			// A failure to build a canonical path is reported as a missing file, just like a
			// rejected path.
			throw new FileNotFoundException(pFileName);
		}
		// The trailing separator stops a sibling such as addons2 from passing as inside addons;
		// for example, the name ../x.txt under /d/addons resolves to /d/x.txt and is rejected.
		String lPrefix = lDirPath.endsWith(File.separator) ? lDirPath : lDirPath + File.separator;
		if(!lFilePath.startsWith(lPrefix))
			throw new FileNotFoundException(pFileName);
		return lFile;
	}

	// Unused methods of content provider
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}

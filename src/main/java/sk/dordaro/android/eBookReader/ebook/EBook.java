/*
 * Keeps one downloaded, previewed or linked book on local storage and serves its content to the
 * reader. The factories either copy the incoming zip or point at an existing one. They then create
 * the book directory, parse and extract an EPUB, and write its state; later, load restores that
 * state once from the .book file and saveBookState rewrites it. Two persisted forms coexist: Java
 * serialization of the catalogue fields through writeObject and readObject, and the versioned
 * .book file holding contents, bookmarks, highlights and display settings. The contentParsed flag
 * is shared by the factories, load, saveBookState and delete, and it decides whether state is read
 * or written.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebSettings;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubZeroSizeException;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.MyFilterInputStream;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.util.XORInputStream;
import sk.dordaro.android.eBookReader.util.ZipReader;

/**
 * Books whose bookType is not EBOOK use the image-book fields (imageContents, addons, imagePages,
 * spine) instead of the EPUB contents, and bookType selects which set the .book file reads and
 * writes.
 */
public class EBook extends AbstractBook implements Serializable {
    public static final String LOGTAG = "eBookReader";
    public static final long serialVersionUID = 1L;

    /**
     * Where the book's data lives: LOCAL, LINKED and LOCAL_PREVIEW count as local in isLocal and
     * openZipStream, and only LOCAL books are treated as possibly encrypted.
     */
    public enum EBookTypes {
        LOCAL,
        SERVER,
        LINKED,
        DOWNLOADING,
        LOCAL_PREVIEW,
    }

    /**
     * Buffer length, in bytes or chars, for every copy loop in this class; it is a mutable static,
     * so changing it affects all later copies in every instance.
     */
    public static int BUFFSIZE = 512;

    /**
     * getFileName, openZipStream, isLocal and isBookEncrypted all branch on this value.
     */
    public EBookTypes type;
    public String id = null;
    public String title = null;
    public List<String> authors = new ArrayList<String>();

    public String language = null;
    public Date lastAccessDate = null;
    /**
     * setLastPosition replaces this object with a new copy rather than editing it, so a reference
     * taken earlier does not see later moves.
     */
    public EBookBookmark lastPosition = new EBookBookmark(0);
    public String previewUrl = null;
    public String isSample;
    public String status;
    public String orderFrom = null;
    public String orderTo = null;

    public String liteAddonUrl = null;
    public String addonFileLocation = null;
    public String addonVersion = null;
    public ImageBookBookmark imageBookLastPosition = new ImageBookBookmark();
    /**
     * delete sets this to -1, which marks the value as cleared.
     */
    public float spineSize = 0;
    /**
     * The book's zip: the original file of a LINKED book, content.ebook otherwise.
     */
    public String filePath = null;
    //VISITOR START
    public int backgroundColor = -2;
    /**
     * backgroundColor and fontColor start at -2 and fontSizeInt at -1, the same values a version 2
     * .book file restores; these three live only in the .book file and are not written by
     * writeObject.
     */
    public int fontColor = -2;
    public int fontSizeInt = -1;
    //VISITOR STOP

    public EBook() {
    }

    public EBook(String id) {
        this.id = id;
    }

    /**
     * Factory metoda pre vytvorenie e-knihy z lokalneho zipu.
     */
    public static EBook createEBook(String id, String ebookFile) throws IOException, EPubParseException {
        EBookTypes type = EBookTypes.LINKED;

        // Setting contentParsed before parsing lets the final saveBookState call write the .book
        // file, which it skips for unloaded books.
        EBook book = new EBook(id);
        book.contentParsed = true; // hack to save the newly created book folder
        book.bookType = AbstractBookType.EBOOK;
        book.setType(type);
        // For a LINKED book getFileName returns this path, so the zip is read where it already is
        // and is not copied into the book directory.
        book.filePath = ebookFile;

        // Both the book directory and its content directory must exist before extraction and
        // before the state file is written into them.
        if (!FileUtil.createDir(book.getDirName()))
            throw new IOException("could not create directory "+book.getDirName());
        if (!FileUtil.createDir(book.getContentDirName()))
            throw new IOException("could not create directory "+book.getContentDirName());

        // The steps run in this order; saveBookState comes last, so the .book file is written only
        // when none of the earlier steps has thrown.
        try {
            book.locateOpfFileLocal();
            book.parseOpf();
            book.parseNcx();
            book.extractContents();
            book.saveBookState();
        } catch (SAXException ex) {
            Log.e(LOGTAG, "SAXException", ex);
            FileUtil.deleteFolder(book.getDirName());
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), ex);
        } catch (ParserConfigurationException ex) {
            Log.e(LOGTAG, "ParserConfigurationException", ex);
            FileUtil.deleteFolder(book.getDirName());
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), ex);
        } catch (FileNotFoundException ex) {
            Log.e(LOGTAG, "FileNotFoundException", ex);
            FileUtil.deleteFolder(book.getDirName());
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), ex);
        }

        return book;
    }


    /**
     * Static e-book factory, vytvori epub a ulozi jeho obsah na disk. Z daneho input stream-u, kniha
     * je vytvorena ako lokalna kniha a nacita obsah z daneho input stream-u.
     */
    public static EBook createEBook(Context appContext, String tempBookName, String id, InputStream is, boolean preview, AbstractBookType bookType, int contentLen) throws IOException, EPubParseException {

        // A preview download becomes LOCAL_PREVIEW, which openZipStream always opens as a plain
        // zip; a full download becomes LOCAL and may be decrypted.
        EBookTypes etype = EBookTypes.LOCAL;
        if (preview) {
            etype = EBookTypes.LOCAL_PREVIEW;
        } else {
            etype = EBookTypes.LOCAL;
        }

        EBook book = new EBook(id);
        book.contentParsed = true; // hack to save the newly created book folder

        book.bookType = bookType;
        book.setType(etype);
        // The same path getFileName builds for non-LINKED books, so the copy loop below and later
        // reads address one file.
        book.filePath = book.getDirName()+"/content.ebook";

        // Shows the notification at 0% before any bytes arrive.
        Worker.showProgressNotification(appContext,book, tempBookName, 0f,null,null);

        if (!FileUtil.createDir(book.getDirName()))
            throw new IOException("could not create directory " + book.getDirName());
        if (!FileUtil.createDir(book.getContentDirName()))
            throw new IOException("could not create directory " + book.getContentDirName());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(book.getFileName());
            byte[] buff = new byte[BUFFSIZE];
            int len;
            int currentLen = 0;
            // Starting the timer 5000 ms in the past lets the first chunk that reaches 1% notify
            // at once, because 3500 ms already count as elapsed.
            long lastProgressUpdate = System.currentTimeMillis() - 5000;
            float percentNotify = 0;
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
                currentLen += len;
                // Example: with contentLen 200000, after 2000 bytes percent is 1.0; a notification
                // fires only when percent is at least one point above the last notified value and
                // more than 3500 ms have passed since the last one.
                float percent = 100f * ((float) currentLen / contentLen);
                if ((percent - percentNotify >= 1) && (lastProgressUpdate + 3500 < System.currentTimeMillis())) {
                    percentNotify = percent;
                    AbstractBook.announceDownloadedSize(appContext,book.getId(), percent);
                    Worker.showProgressNotification(appContext, book,tempBookName, percent,null,null);
                    lastProgressUpdate = System.currentTimeMillis();
                }
                // Thread.interrupted also clears the interrupt flag; on cancel the partial book is
                // deleted through Reader, progress is reset to 0 and null is returned, so callers
                // must handle a null book.
                if (Thread.interrupted()) {
                    Reader.getInstance().deleteEBook(book.getId());
                    AbstractBook.announceDownloadedSize(appContext, book.getId(), 0f);
                    return null;
                }
            }
            // Reports completion once the stream ends, even if the last in-loop update was
            // throttled.
            AbstractBook.announceDownloadedSize(appContext,book.getId(), 100f);
            Worker.showProgressNotification(appContext,book, tempBookName, 100f,null,null);
        } finally {
            // The caller's input stream is closed here too, on success, cancel or failure.
            is.close();
            if (fos != null) {
                fos.close();
            }
        }

        try {
            // Only EPUB books are parsed; for other book types this method just stores the copied
            // file and writes no .book state.
            if (book.getBookType() == AbstractBookType.EBOOK) {
                book.locateOpfFileLocal();
                book.parseOpf();
                book.parseNcx();
                book.extractContents();
                book.saveBookState();
            }
        } catch (SAXException e) {
            Log.e(LOGTAG, "SAXException", e);
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), e);
        } catch (ParserConfigurationException e) {
            Log.e(LOGTAG, "ParserConfigurationException", e);
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), e);
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "FileNotFoundException", e);
            throw new EPubParseException("Could not parse ebbok "+book.getFileName(), e);
        }

        return book;
    }

    /**
     * Loads the book state from the .book file in the book directory.
     */
    private synchronized boolean loadBookState() throws IOException, ClassNotFoundException, EPubZeroSizeException {
        ObjectInputStream ois = null;
        FileInputStream inputFileStream = null;
        try {
            // An empty .book file is rejected before ObjectInputStream sees it.
            File bookStateFile = new File(getDirName()+"/.book");
            if (bookStateFile.length() == 0) {
                throw new EPubZeroSizeException("cannot load book state, zero size");
            }
            inputFileStream = new FileInputStream(bookStateFile);
            ois = new ObjectInputStream(inputFileStream);
            // Each version has its own field order, and every branch must read fields exactly as
            // the matching saveBookState wrote them; version 5 is the current write format.
            int dataVersion = ois.readInt();
            if (dataVersion == 1 || dataVersion == 2 || dataVersion == 3 || dataVersion == 4 || dataVersion == 5) {
               // Version 1 files were written only for EPUB books, so the book type is forced to
               // EBOOK here.
               if (dataVersion == 1) {
                  filePath = (String) ois.readObject();
                  setDescriptions((List) ois.readObject());
                  setCategories((List<EBookCategory>) ois.readObject());
                  setPreviewUrlHq((String) ois.readObject());
                  setRating(ois.readInt());
                  setBookmarks((List) ois.readObject());
                  setLastViewState((EBookViewState) ois.readObject());
                  this.contents = (List) ois.readObject();
                  this.readableItems = (List) ois.readObject();
                  this.tableOfContent = (Set) ois.readObject();
                  this.bookType = AbstractBookType.EBOOK;
               } else if (dataVersion == 2) {
                  // The layout is chosen by the bookType already held in memory, so it must be set
                  // before load, for example by readObject or a factory.
                  if (getBookType() == AbstractBookType.EBOOK) {
                     filePath = (String) ois.readObject();
                     setDescriptions((List) ois.readObject());
                     setCategories((List<EBookCategory>) ois.readObject());
                     setPreviewUrlHq((String) ois.readObject());
                     setRating(ois.readInt());
                     setBookmarks((List) ois.readObject());
                     setLastViewState((EBookViewState) ois.readObject());
                     this.contents = (List) ois.readObject();
                     this.readableItems = (List) ois.readObject();
                     this.tableOfContent = (Set) ois.readObject();
                     // Version 2 stored neither the cloud flag nor display settings, so they are
                     // reset to their defaults.
                     this.syncedToCloud = false;
                     this.backgroundColor = -2;
                     this.fontColor = -2;
                     this.fontSizeInt = -1;
                  } else {
                     // The image-book layout is the same in versions 2 to 5, except that version 2
                     // has no trailing syncedToCloud boolean.
                     this.filePath = (String) ois.readObject();
                     this.imageContents = (List) ois.readObject();
                     this.addons = (List) ois.readObject();
                     this.imagePages = (List) ois.readObject();
                     this.imageBookmarks = (List) ois.readObject();
                     this.spine = (List) ois.readObject();
                     this.imageTableOfContent = (ArrayList) ois.readObject();
                     this.syncedToCloud = false;
                  }
               } else if (dataVersion == 3) {
                  if (getBookType() == AbstractBookType.EBOOK) {
                     filePath = (String) ois.readObject();
                     // From version 3 on, the descriptions slot is read and discarded;
                     // descriptions come from the serialized book object instead, which readObject
                     // fills from version 3 on.
                     ois.readObject();
                     setCategories((List<EBookCategory>) ois.readObject());
                     setPreviewUrlHq((String) ois.readObject());
                     setRating(ois.readInt());
                     setBookmarks((List) ois.readObject());
                     setLastViewState((EBookViewState) ois.readObject());
                     this.contents = (List) ois.readObject();
                     this.readableItems = (List) ois.readObject();
                     this.tableOfContent = (Set) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                     this.backgroundColor = ois.readInt();
                     this.fontColor = ois.readInt();
                     // Versions 3 and 4 stored a WebView TextSize enum; its ordinal becomes
                     // fontSizeInt, so NORMAL, the third constant, becomes 2, and null becomes -1.
                     WebSettings.TextSize ts = (WebSettings.TextSize) ois.readObject();
                     if (ts == null) {
                        this.fontSizeInt = -1;
                     } else {
                        this.fontSizeInt = ts.ordinal();
                     }
                     this.authorSortString = (String) ois.readObject();
                  } else {
                     this.filePath = (String) ois.readObject();
                     this.imageContents = (List) ois.readObject();
                     this.addons = (List) ois.readObject();
                     this.imagePages = (List) ois.readObject();
                     this.imageBookmarks = (List) ois.readObject();
                     this.spine = (List) ois.readObject();
                     this.imageTableOfContent = (ArrayList) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                  }
               } else if (dataVersion == 4) {
                  if (getBookType() == AbstractBookType.EBOOK) {
                     filePath = (String) ois.readObject();
                     ois.readObject();
                     setCategories((List<EBookCategory>) ois.readObject());
                     setPreviewUrlHq((String) ois.readObject());
                     setRating(ois.readInt());
                     setBookmarks((List) ois.readObject());
                     setLastViewState((EBookViewState) ois.readObject());
                     this.contents = (List) ois.readObject();
                     this.readableItems = (List) ois.readObject();
                     this.tableOfContent = (Set) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                     this.backgroundColor = ois.readInt();
                     this.fontColor = ois.readInt();
                     WebSettings.TextSize ts = (WebSettings.TextSize) ois.readObject();
                     if (ts == null) {
                        this.fontSizeInt = -1;
                     } else {
                        this.fontSizeInt = ts.ordinal();
                     }
                     this.authorSortString = (String) ois.readObject();
                     // Highlights first appear in version 4.
                     this.highlights = (Map) ois.readObject();
                  } else {
                     this.filePath = (String) ois.readObject();
                     this.imageContents = (List) ois.readObject();
                     this.addons = (List) ois.readObject();
                     this.imagePages = (List) ois.readObject();
                     this.imageBookmarks = (List) ois.readObject();
                     this.spine = (List) ois.readObject();
                     this.imageTableOfContent = (ArrayList) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                  }
               } else if (dataVersion == 5) {
                  if (getBookType() == AbstractBookType.EBOOK) {
                     filePath = (String) ois.readObject();
                     ois.readObject();
                     setCategories((List<EBookCategory>) ois.readObject());
                     setPreviewUrlHq((String) ois.readObject());
                     setRating(ois.readInt());
                     setBookmarks((List) ois.readObject());
                     setLastViewState((EBookViewState) ois.readObject());
                     this.contents = (List) ois.readObject();
                     this.readableItems = (List) ois.readObject();
                     this.tableOfContent = (Set) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                     this.backgroundColor = ois.readInt();
                     this.fontColor = ois.readInt();
                     this.authorSortString = (String) ois.readObject();
                     this.highlights = (Map) ois.readObject();
                     // Version 5 stores the font size as a plain int at the end, after highlights,
                     // rather than as a TextSize object in the middle.
                     this.fontSizeInt = ois.readInt();
                  } else {
                     this.filePath = (String) ois.readObject();
                     this.imageContents = (List) ois.readObject();
                     this.addons = (List) ois.readObject();
                     this.imagePages = (List) ois.readObject();
                     this.imageBookmarks = (List) ois.readObject();
                     this.spine = (List) ois.readObject();
                     this.imageTableOfContent = (ArrayList) ois.readObject();
                     this.syncedToCloud = ois.readBoolean();
                  }
               }
            } else {
               // Any exception here or while reading, including this one and the zero-size one, is
               // logged by the catch below and reported as false rather than thrown.
               throw new IOException("cannot load book state, bad version");
            }
        } catch (Exception ex) {
            Log.w(LOGTAG, ex);
            return false;
        } finally {
            if(ois != null){
               try {
                   ois.close();
               } catch (IOException ex) {
               }
           }
            if(inputFileStream != null){
               // Closing the file stream may still throw IOException out of this method, after the
               // return value was decided.
               inputFileStream.close();
           }
        }

        return true;
    }

    /**
     * Custom deserialization paired with writeObject: values are read in the exact order they were
     * written, with groups gated by the leading version number (1 to 4).
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        try {
            int dataVersion = in.readInt();
            if (dataVersion == 1 || dataVersion == 2|| dataVersion==3 || dataVersion==4) {
                type = (EBookTypes) in.readObject();
                id = (String) in.readObject();
                title = (String) in.readObject();
                authors = (List) in.readObject();
                language = (String) in.readObject();
                lastAccessDate = (Date) in.readObject();
                lastPosition = (EBookBookmark) in.readObject();
                previewUrl = (String) in.readObject();
                isSample = (String) in.readObject();
                status = (String) in.readObject();
                orderFrom = (String) in.readObject();
                orderTo = (String) in.readObject();
                // Version 2 added the book type, the add-on fields, the image-book position and
                // the spine size.
                if (dataVersion >= 2) {
                   bookType = (AbstractBookType) in.readObject();
                   liteAddonUrl = (String) in.readObject();
                   addonFileLocation = (String) in.readObject();
                   addonVersion = (String) in.readObject();
                   imageBookLastPosition = (ImageBookBookmark) in.readObject();
                   spineSize = in.readFloat();
                } else {
                   // Objects written before version 2 were always EPUB books.
                   bookType = AbstractBookType.EBOOK;
                }
                // Version 3 added descriptions and the three page-break caches, one per reading
                // layout.
                if (dataVersion >= 3) {
                  descriptions = (List) in.readObject();
                  pagebreakcsForContent_LANDSCAPE_TWOCOLUMN = (HashMap) in.readObject();
                  pagebreakcsForContent_LANDSCAPE_SINGLE = (HashMap) in.readObject();
                  pagebreakcsForContent_PORTRAIT = (HashMap) in.readObject();
                }
                // Version 4 added the detail URL.
                if (dataVersion >= 4) {
                  detailUrl = (String) in.readObject();
                }
            } else {
                throw new IOException("cannot load ebook object, bad format");
            }
        } catch (OptionalDataException ex) {
            Log.i(LOGTAG, "OptionalDataException", ex);
        }
    }

    /**
     * Always writes the full version 4 layout; appending a field here needs a matching read under
     * a higher version in readObject, or objects saved earlier would be read past their end.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeInt(4);
        out.writeObject(type);
        out.writeObject(id);
        out.writeObject(title);
        out.writeObject(authors);
        out.writeObject(language);
        out.writeObject(lastAccessDate);
        // Goes through getLastPosition so a null lastPosition is replaced by a fresh bookmark
        // before writing.
        out.writeObject(getLastPosition());
        out.writeObject(previewUrl);
        out.writeObject(isSample);
        out.writeObject(status);
        out.writeObject(orderFrom);
        out.writeObject(orderTo);
        // version >= 2
        out.writeObject(bookType);
        out.writeObject(liteAddonUrl);
        out.writeObject(addonFileLocation);
        out.writeObject(addonVersion);
        out.writeObject(imageBookLastPosition);
        out.writeFloat(spineSize);
        out.writeObject(descriptions);
        out.writeObject(pagebreakcsForContent_LANDSCAPE_TWOCOLUMN);
        out.writeObject(pagebreakcsForContent_LANDSCAPE_SINGLE);
        out.writeObject(pagebreakcsForContent_PORTRAIT);
        out.writeObject(detailUrl);
    }

    @Override
    public synchronized ZipInputStream openZipStream() throws IOException {

        if ((getType() == EBookTypes.LOCAL) || (getType() == EBookTypes.LINKED) || (getType() == EBookTypes.LOCAL_PREVIEW)) {
            // Image books, linked zips and previews are stored as plain zips and are opened
            // directly.
            if (getBookType() == AbstractBookType.IMAGEBOOK || (getType() == EBookTypes.LINKED) || (getType() == EBookTypes.LOCAL_PREVIEW)) {
                return new ZipInputStream(new FileInputStream(getFileName()));
            } else {
                if (getType() == EBookTypes.LOCAL) {
                    InputStream zfis = new FileInputStream(getFileName());
                    boolean encrypted;
                    try {
                        // A LOCAL EPUB counts as encrypted when Reader reports a user id other
                        // than -1, or when the id cannot be read at all.
                        int userId = Reader.getInstance().getUserId();
                        encrypted = userId != -1;
                    } catch (Exception ex) {
                        Log.d(LOGTAG, "Error getting user id", ex);
                        encrypted = true;
                    }
                    if (encrypted) {
                        try {
                            // the first byte precedes the encrypted content
                            zfis.read();
                            // createAesCipher receives the stream positioned after that first
                            // byte; the caller reads decrypted zip entries and owns closing the
                            // returned stream.
                            return new ZipInputStream(new CipherInputStream(zfis, this.createAesCipher(zfis)));
                        } catch (IOException e) {
                            zfis.close();
                            throw e;
                        }
                    } else {
                        return new ZipInputStream(zfis);
                    }
                } else {
                    throw new FileNotFoundException("zip file not found " + getFileName());
                }

            }
        }

        // SERVER and DOWNLOADING books have no local zip to open.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void deleteCoverImage() {
        if ((previewUrl != null) && (id != null)) {
            FileUtil.deleteFile(getCoverFileName());
        }
    }

    @Override
    public void delete() {
        // Removes the whole book directory, then resets the parsed in-memory state; contentParsed
        // becomes false so a later load reads state from disk again.
        FileUtil.deleteFolder(getDirName());
        // Runs before contents is cleared, so the position is recomputed against the old contents.
        this.setLastPosition(0, 0f);
        bookmarks = new ArrayList<>();
        lastViewState = null;
        contents = new ArrayList<>();
        readableItems = new ArrayList<>();
        tableOfContent = new TreeSet<>();
        contentParsed = false;
        spineSize = -1;
        pagebreakcsForContent_LANDSCAPE_TWOCOLUMN = null;
        pagebreakcsForContent_LANDSCAPE_SINGLE = null;
        pagebreakcsForContent_PORTRAIT = null;
    }

    /**
     * sync file open and file read
     */
    @Override
    public synchronized String getReadableContent(EBookContent contentItem) throws IOException {
        // The reader has no charset argument, so bytes are decoded with the platform default; the
        // method is synchronized so opening and reading one item are not interleaved with other
        // synchronized calls on this book.
        InputStreamReader is = new InputStreamReader(getInputStream(contentItem.getHref()));

        StringBuffer sb = new StringBuffer();
        int len;
        char[] tmp = new char[BUFFSIZE];
        try {
            while((len = is.read(tmp)) != -1) {
                sb.append(new String(tmp, 0, len));
            }
        } finally {
            try {
                is.close();
            } catch (IOException ex) {}
        }

        return sb.toString();
    }


    public String getReadableContent(String contentUri) throws IOException {
        return getReadableContent(getContentByUri(contentUri));
    }

    /**
     * @param position null pre posledny zaznam
     */
    public String getReadableContent(EBookBookmark position) throws IOException {
        if (position == null) {
            position = getLastPosition();
        }
        if (position == null) {
            position = new EBookBookmark();
        }

        // The bookmark's item index selects an entry of readableItems; an index outside that list
        // throws IndexOutOfBoundsException.
        return getReadableContent(getReadableItems().get(position.getCurrentItemIndex()));
    }


    @Override
    public boolean isLocal() {
        return ((getType() == EBookTypes.LOCAL) || (getType() == EBookTypes.LINKED) || (getType() == EBookTypes.LOCAL_PREVIEW));
    }

    @Override
    public Bitmap getCoverImageBitmap() {
        InputStream is = null;
        // Without a preview URL the cover comes from the content item whose id is "coverpage";
        // with one, it comes from the cached file that saveCoverImage downloads.
        if ((previewUrl == null) || (previewUrl.length() < 1)) {
            boolean found = false;

            Iterator<EBookContent> cont = contents.iterator();
            while (cont.hasNext()) {
                EBookContent content = cont.next();
                if ("coverpage".equals(content.getId())) {
                    try {
                        is = new FileInputStream(getContentDirName() + File.separator + content.getHref());
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    found = true;
                    break;
                }
            }
            // No "coverpage" item means no cover, and null is returned.
            if (!found)
                return null;
        }

        try {
            if (is == null) {
                is = new FileInputStream(getCoverFileName());
            }
            BufferedInputStream bis = new BufferedInputStream(is, 8192);
            // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so callers
            // get null both for that case and for an IOException.
            Bitmap loadedImage = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
            return loadedImage;
        } catch (IOException e) {
            Log.w(LOGTAG, "Error getting bitmap, IOException", e);
            return null;
        }
    }

    /**
     * Same cover lookup as getCoverImageBitmap(), decoded at reduced size.
     */
    public Bitmap getCoverImageBitmap(int sampleSize) {
        InputStream is = null;
        if ((previewUrl == null) || (previewUrl.length() < 1)) {
            boolean found = false;
            for (EBookContent content : contents) {
                if ("coverpage".equals(content.getId())) {
                    try {
                        is = new FileInputStream(getContentDirName() + File.separator + content.getHref());
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) return null;
        }

        try {
            if (is == null) {
                is = new FileInputStream(getCoverFileName());
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            // inSampleSize 4 decodes every fourth pixel in each direction, so a 1200x1600 cover
            // becomes 300x400.
            options.inSampleSize = sampleSize;
            BufferedInputStream bis = new BufferedInputStream(is, 8192);
            Bitmap loadedImage = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
            is.close();
            return loadedImage;
        } catch (IOException e) {
            Log.w(LOGTAG, "Error getting bitmap, IOException", e);
            return null;
        }
    }


    /**
     * Covers of all books share one directory under the Reader directory and are keyed by book id;
     * saveCoverImage writes this file and deleteCoverImage removes it.
     */
    public String getCoverFileName() {
        return getCoverDirName() + "/" + getId();
    }

    public String getCoverDirName() {
        return Reader.getInstance().getDirName() + "/previewUrl";
    }

    @Override
    public String getFileName() {
        // A LINKED book reads its zip from filePath; every other type uses content.ebook inside
        // its own directory.
        if (getType() == EBookTypes.LINKED) {
            return filePath;
        } else {
            return getDirName() + "/content.ebook";
        }
    }

    @Override
    public String getBaseUri(String href) {
        return "file://" + FileUtil.getDirName(getContentDirName() + "/" + href) + "/";
    }

    @Override
    public synchronized void load() throws IOException, EPubParseException {
        // Loading happens only once. After a failed loadBookState, contentParsed stays false and the
        // next call tries again.
        if (contentParsed) {
            return;
        }

        try {
            boolean result = loadBookState();
            if (result) {
                contentParsed = true;
            }
        } catch (StreamCorruptedException ex) {
            Log.e(LOGTAG, "StreamCorruptedException", ex);
            throw new EPubParseException("Could not read ebook " + getFileName(), ex);
        } catch (OptionalDataException ex) {
            Log.e(LOGTAG, "OptionalDataException", ex);
            throw new EPubParseException("Could not read ebook " + getFileName(), ex);
        } catch (ClassNotFoundException ex) {
            Log.e(LOGTAG, "ClassNotFoundException", ex);
            throw new EPubParseException("Could not read ebook " + getFileName(), ex);
        } catch (EPubZeroSizeException ex) {
            // A zero-size state file is also reported to Crashlytics before being rethrown.
            Crashlytics.logException(ex);
            Log.e(LOGTAG, "EPubZeroSizeException", ex);
            throw new EPubParseException("Could not read ebook " + getFileName(), ex);
        }
    }

    /**
     * ulozi binarnu serializaovanu formu ebooku storage do .book
     */
    @Override
    public synchronized void saveBookState() throws IOException {
        Log.d(LOGTAG, "Saving book state: " + getId() + " - begin");
        // Nothing is written until the book is loaded. The factories set contentParsed first so the
        // state of a newly created book is saved.
        if (!contentParsed) {
            Log.d(LOGTAG, "Saving book state: " + getId() + " - ignored: not loaded");
            return;
        }

        ObjectOutputStream os = null;
        FileOutputStream fos = null;
        try {
            // State is written under a temporary name and renamed only after the streams are
            // closed, so an exception while writing leaves the existing .book file in place.
            fos = new FileOutputStream(getDirName()+"/.bookNew");
            os = new ObjectOutputStream(fos);
            // The version 5 field order below must match the version 5 branch of loadBookState
            // field for field.
            os.writeInt(5);
            if (bookType == AbstractBookType.EBOOK) {
                os.writeObject(filePath);
                os.writeObject(descriptions);
                os.writeObject(categories);
                os.writeObject(previewUrlHq);
                os.writeInt(rating);
                os.writeObject(bookmarks);
                os.writeObject(lastViewState);
                os.writeObject(contents);
                os.writeObject(readableItems);
                os.writeObject(tableOfContent);
                os.writeBoolean(syncedToCloud);
                os.writeInt(backgroundColor);
                os.writeInt(fontColor);
                os.writeObject(authorSortString);
                os.writeObject(highlights);
                // fontSizeInt goes last, after highlights, as version 5 expects.
                os.writeInt(fontSizeInt);
            } else {
                // Image books store their own field set, followed by the cloud flag.
                os.writeObject(filePath);
                os.writeObject(imageContents);
                os.writeObject(addons);
                os.writeObject(imagePages);
                os.writeObject(imageBookmarks);
                os.writeObject(spine);
                os.writeObject(imageTableOfContent);
                os.writeBoolean(syncedToCloud);
            }
            os.flush();

        } finally {
            if(os != null){
               try {
                   os.flush();
                   os.close();
               } catch (IOException ex) {}
            }
            if(fos != null){
               fos.close();
            }

        }
        File newFile = new File(getDirName() + "/.bookNew");
        // The rename publishes the new state as .book, where loadBookState looks for it.
        newFile.renameTo(new File(getDirName() + "/.book"));
        Log.d(LOGTAG, "Saving book state: " + getId() + " - overwritten !");
    }

    public void saveCoverImage() {
        // Without a preview URL or an id there is nothing to download or name the file by.
        if ((previewUrl == null) || (id == null)) {
            return;
        }

        // Create dir and get path
        FileUtil.createDir(getCoverDirName());
        String fileName = getCoverFileName();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Stiahne obrazek z internetu a ulozi ho do specialneho adresara
            previewUrl = previewUrl.replace("http:", "https:");
            URL url = new URL(previewUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Both connecting and each read give up after 15 seconds.
            urlConnection.setConnectTimeout(15 * 1000); // 15 sec
            urlConnection.setReadTimeout(15 * 1000);
            in = urlConnection.getInputStream();
            out = new FileOutputStream(fileName);

            byte[] buff = new byte[BUFFSIZE];
            int read;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException " + previewUrl, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    public EBookTypes getType() {
        return type;
    }

    public void setType(EBookTypes type) {
        this.type = type;
    }


    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    @Override
    public String getName() {
       return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public List<String> getAuthors() {
        return authors;
    }

    @Override
    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    @Override
    public void replaceAuthorsIfNotExists(List<String> authors) {
        // Replaces the authors only when the new list is non-empty and the current one is null or
        // empty, so a known author list is never overwritten.
        if (authors != null && authors.size() > 0 && (this.authors == null || this.authors.size() == 0)) {
            this.setAuthors(authors);
        }
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    @Override
    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getPreviewUrlHq() {
        return previewUrlHq;
    }

    public void setPreviewUrlHq(String previewUrlHq) {
        this.previewUrlHq = previewUrlHq;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setBookmarks(List<EBookBookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public EBookViewState getLastViewState() {
        return lastViewState;
    }

    public void setLastViewState(EBookViewState lastViewState) {
        this.lastViewState = lastViewState;
    }

    @Override
    public String getIsSample() {
        // A missing value is filled with "no" and stored, so this getter also writes the field.
        if (isSample == null) {
            isSample = "no";
        }
        return isSample;
    }

    public void setIsSample(String isSample) {
        this.isSample = isSample;
    }


    public String getStatus() {
        // A missing status is filled with "active" and stored in the field.
        if (status == null) {
            status = "active";
        }
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrderFrom() {
        return orderFrom;
    }

    public void setOrderFrom(String orderFrom) {
        this.orderFrom = orderFrom;
    }

    public String getOrderTo() {
        return orderTo;
    }

    public void setOrderTo(String orderTo) {
        this.orderTo = orderTo;
    }

    @Override
    public boolean isBookEncrypted() {
        // Same rule as openZipStream uses for LOCAL books, though openZipStream also requires an
        // EPUB book type before decrypting.
        if (getType() == EBookTypes.LOCAL) {
            try {
                return Reader.getInstance().getUserId() != -1;
            } catch (Exception ex) {
                Log.d(LOGTAG, "Error getting user id", ex);

                return true;
            }
        }
        return false;
    }

    @Override
    public void setLastPosition(EBookBookmark pos) {
        EBookPosition oldPosition = null;
        if (pos == null) {
            oldPosition = null;
        } else {
            // The position for pos is computed before lastPosition is replaced, because it
            // supplies the global position copied onto the new bookmark.
            oldPosition = getPosition(pos);
        }
        // A new bookmark is built from pos (the book's start when pos is null), and its share id is
        // cleared. The global position is taken from the position computed for pos, or set to 0 when pos is null.
        lastPosition = pos == null ? new EBookBookmark(0) : new EBookBookmark(pos);
        lastPosition.setShareId(null);
        // getTimeInMillis returns epoch milliseconds, so the stored date is the current instant
        // whatever the calendar's zone.
        lastPosition.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());

        if (oldPosition == null) {
            getLastPosition().setGlobalPosition(0f);
        } else {
            getLastPosition().setGlobalPosition(oldPosition.getGlobalPosition());
        }
    }

    @Override
    public void setLastPosition(int currentItemIndex, float position) {
        // Edits the current bookmark and then passes it to setLastPosition(EBookBookmark), which
        // swaps in a new copy with a fresh date and global position.
        this.getLastPosition().setCurrentItemIndex(currentItemIndex);
        this.getLastPosition().setCurrentPosition(position);
        this.setLastPosition(this.getLastPosition());
    }

    @Override
    public void setLastPosition(float position) {
        this.getLastPosition().setCurrentPosition(position);
        this.setLastPosition(this.getLastPosition());
    }

    /**
     * Vrati poslednu poziciu v knihe
     */
    @Override
    public EBookBookmark getLastPosition() {
        // Lazily creates a start-of-book bookmark, so callers never get null from here.
        if (lastPosition == null) {
            this.setLastPosition(new EBookBookmark());
        }
        return lastPosition;
    }

    @Override
    public String getDirName() {
        // Each book's files live in a directory named after its id under the Reader directory.
        return Reader.getInstance().getDirName() + "/" + id;
    }

    public List<EBookCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<EBookCategory> categories) {
        this.categories = categories;
    }

    public List<EBookDescription> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<EBookDescription> descriptions) {
        this.descriptions = descriptions;
    }

    //VISITOR START
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
    /**
     * Stored as a plain int in version 5 state; older TextSize values were converted to their
     * ordinal on load.
     */
    public void setFontSizeInt(int fontSizeInt) {
        this.fontSizeInt = fontSizeInt;
    }

    public int getFontSizeInt() {
        return this.fontSizeInt;
    }
    public String getAuthorSortString() {
        return authorSortString;
    }

    public void setAuthorSortString(String value) {
        this.authorSortString = value;
    }
    // VISITOR STOP

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Calling getStatus and getIsSample here fills their defaults into the fields as a side
        // effect.
        sb.append("bookId:").append(getId()).append(",")
                .append("name:").append(getTitle() != null ? StringUtil.subString(getTitle(), 5) : "")
                .append(",").append("status:").append(getStatus())
                .append(",").append("sample:").append(getIsSample())
                .append(",").append("orderFrom:").append(orderFrom)
                .append(",").append("to:").append(orderTo);
        return sb.toString();
    }

    /**
     * Non-static inner class with custom serialization; its three fields are read in the same
     * order writeObject writes them.
     */
    public class EBookCategory implements Serializable {
        public static final long serialVersionUID = 1L;
        public int id;
        public String lang;
        public String name;

        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            id = in.readInt();
            lang = (String) in.readObject();
            name = (String) in.readObject();
        }

        private void writeObject(ObjectOutputStream out)
                throws IOException {
            out.writeInt(id);
            out.writeObject(lang);
            out.writeObject(name);
        }

        public int getId() {
            return id;
        }

        public String getLang() {
            return lang;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(getId()).append(",").append(getLang()).append(",").append(getName()).append("]");
            return sb.toString();
        }


    }

    /**
     * Non-static inner class holding one description per language, with custom serialization in a
     * fixed field order.
     */
    public class EBookDescription implements Serializable {
        public static final long serialVersionUID = 1L;

        public String language;
        public String description; //Popis, moze to byt aj dlhsi

        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            language = (String) in.readObject();
            description = (String) in.readObject();
        }

        private void writeObject(ObjectOutputStream out)
                throws IOException {
            out.writeObject(language);
            out.writeObject(description);
        }

        public String getDescription() {
            return description;
        }

        public String getLanguage() {
            return language;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(getLanguage()).append(",").append(getDescription()).append("]");
            return sb.toString();
        }
    }


    public String getAddonFileLocation() {
        return addonFileLocation;
    }

    public void setAddonFileLocation(String addonFileLocation) {
        this.addonFileLocation = addonFileLocation;
    }

    @Override
    public InputStream getAddonFileInputStream(String contentHref) throws IOException {
        ZipReader zipReader = null;

        // An unknown content id gives null rather than an exception.
        ImageBookContent imageBookContent = getImageBookContentById(contentHref);

        if (imageBookContent == null) {
            return null;
        }

        // The add-on zip is used when its file exists; otherwise the entry is looked for in the
        // book's own zip.
        if( (getAddonFileLocation() != null ) && (new File(getAddonFileLocation()).exists())){
           BufferedInputStream is = new BufferedInputStream(new FileInputStream(getAddonFileLocation()),8192);
           zipReader = new ZipReader(is);
        }
        if (zipReader == null) {
           BufferedInputStream is = new BufferedInputStream(new FileInputStream(getFileName()),8192);
           zipReader = new ZipReader(is);
        }

        ZipEntry entry;
        try {
        while ((entry = zipReader.getNextEntry()) != null) {
            if (imageBookContent.getHref().equalsIgnoreCase(entry.getName())) {
                // The first byte of the matching entry selects how its data is stored: 1 means
                // AES, 2 means XOR, and anything else is rejected.
                int decryptionType = zipReader.read();
                if (decryptionType == 1) {
                    // The returned stream keeps reading from the open zip, so the caller owns
                    // closing it.
                    return new MyFilterInputStream(new CipherInputStream(zipReader, this.createAesCipher(zipReader)));
                } else if (decryptionType == 2) { // XOR
                    return new MyFilterInputStream(new XORInputStream(zipReader, createXorKey(zipReader)));

                } else {
                    // An unknown format closes the zip before throwing.
                    zipReader.close();
                    throw new IOException("incorrect file version: " + decryptionType);
                }
            }
        }
        } catch (IOException e) {
            zipReader.close();
            throw e;
        }
        // Reaching the end of the zip without a matching entry closes it and throws
        // FileNotFoundException.
        zipReader.close();
        throw new FileNotFoundException("file " + imageBookContent.getHref() + " not found in zip " + this.getFileName());
    }


    @Override
    public String getAddonVersion() {
        return addonVersion;
    }

    public void setAddonVersion(String addonVersion) {
        this.addonVersion = addonVersion;
    }

    @Override
    public ImageBookBookmark getLastPositionImageBook() {
        return imageBookLastPosition;
    }

    @Override
    public void setLastPositionImageBook(int page) {
        // Unlike the text position, the image-book bookmark is edited in place, and its share id
        // and date are updated on that object.
        this.getLastPositionImageBook().setPageIndex(page);
        imageBookLastPosition = getLastPositionImageBook();
        imageBookLastPosition.setShareId(null);
        imageBookLastPosition.setDateAdded(java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("CET")).getTimeInMillis());
    }

    @Override
    public String getLiteAddonUrl() {
        return liteAddonUrl;
    }

    public void setLiteAddonUrl(String liteAddonUrl) {
        this.liteAddonUrl = liteAddonUrl;
    }

    @Override
    public float getSpineSize() {
        return spineSize;
    }

    /**
     * Overrides the value delete sets (-1) once the spine is measured again.
     */
    @Override
    public void setSpineSize(float spineValue) {
        spineSize = spineValue;
    }

}

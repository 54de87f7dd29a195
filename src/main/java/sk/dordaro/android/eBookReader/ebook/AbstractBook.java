/*
 * Holds the shared state and logic for a book stored as a zip package, whether it is an image
 * book, an e-book or an audio book. Entry streams come from getInputStream. For image books the
 * first byte of each entry selects AES or XOR decryption, and the key is unwrapped with the
 * reader's RSA private key. E-books run locateOpfFileLocal, then parseOpf to fill contents,
 * readableItems and ncxFileName, then parseNcx and extractContents, which depend on those fields.
 * Image books run prepareImageBook, which locates and parses content.xml, links addons to pages,
 * copies media and saves state. Reading positions convert between a fraction within one readable
 * item and a fraction of the whole book, weighted by each item's zip entry size.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import sk.dordaro.android.eBookReader.ebook.exception.DecryptionException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.MyFilterInputStream;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.util.XORInputStream;
import sk.dordaro.android.eBookReader.util.ZipReader;
import sk.dordaro.android.eBookReader.view.ReaderWebView;

import unnamed.TextHelper;

/**
 * Represents a book
 *
 */
public abstract class AbstractBook {

    /**
     * Decides which branch getInputStream, getPageById and the user-shareable bookmark and
     * highlight methods take; setBookType assigns it.
     */
    public AbstractBookType bookType;

    /**
     * A non-static inner class with custom serialization. writeObject writes exactly the four
     * fields in the order int, int, float, float, and readObject reads them back in that same
     * order.
     */
    public class EBookPosition implements Serializable {

        public static final long serialVersionUID = 1L;

        private void readObject(ObjectInputStream s)
                throws IOException {

            // The read order must match writeObject exactly. Reordering or adding a field on one
            // side only would shift every later value in the stream.
            currentIndex = s.readInt();
            maxIndex = s.readInt();
            localPosition = s.readFloat();
            globalPosition = s.readFloat();
        }

        private void writeObject(ObjectOutputStream s)
                throws IOException {
            s.writeInt(currentIndex);
            s.writeInt(maxIndex);
            s.writeFloat(localPosition);
            s.writeFloat(globalPosition);
        }

        /**
         * currentIndex is an index into readableItems. maxIndex is the number of readable items,
         * or 0 when getPosition found none. localPosition is the fraction read within that item,
         * and globalPosition is the fraction of the whole book.
         */
        public int currentIndex = 0;
        public int maxIndex = 0;
        public float localPosition;
        public float globalPosition;

        /**
         * The first parameter is named index but is stored as currentIndex; the constructor
         * applies no range check.
         */
        public EBookPosition(int index, int maxIndex, float localPosition,
                float globalPosition) {
            super();
            this.currentIndex = index;
            this.maxIndex = maxIndex;
            this.localPosition = localPosition;
            this.globalPosition = globalPosition;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public float getGlobalPosition() {
            return globalPosition;
        }

        public float getLocalPosition() {
            return localPosition;
        }

        public int getMaxIndex() {
            return maxIndex;
        }

        public String toString() {
            return "index=" + currentIndex + "/" + maxIndex
                    + ",localPosition=" + localPosition + ",globalPosition="
                    + globalPosition;
        }

    }

    /**
     * Maps each subclass's own type enum onto one status by ordinal, so a reorder of those enums
     * silently changes the status reported.
     */
    public static enum ServerStatus {
        DOWNLOADING, LOCAL, LOCAL_PREVIEW, SERVER, NONE;

        // the book type enums are mapped by their declaration order
        public static ServerStatus fromImageBook(ImageBook eBook) {
            ServerStatus status = NONE;
            // Image book types have four positions: 0 LOCAL, 1 SERVER, 2 DOWNLOADING, 3
            // LOCAL_PREVIEW; any other ordinal falls back to NONE.
            switch (eBook.getType().ordinal()) {
                case 0:
                    status = LOCAL;
                    break;
                case 1:
                    status = SERVER;
                    break;
                case 2:
                    status = DOWNLOADING;
                    break;
                case 3:
                    status = LOCAL_PREVIEW;
                    break;
                default:
                    status = NONE;
            }
            return status;
        }

        public static ServerStatus fromEBook(EBook eBook) {
            ServerStatus status = NONE;
            // E-book types have five positions. Both ordinal 0 and ordinal 2 map to LOCAL, so
            // DOWNLOADING sits at 3 and LOCAL_PREVIEW at 4.
            switch (eBook.getType().ordinal()) {
                case 0:
                    status = LOCAL;
                    break;
                case 1:
                    status = SERVER;
                    break;
                case 2:
                    status = LOCAL;
                    break;
                case 3:
                    status = DOWNLOADING;
                    break;
                case 4:
                    status = LOCAL_PREVIEW;
                    break;
                default:
                    status = NONE;
            }
            return status;
        }

        public static ServerStatus fromAudioBook(AudioBook book) {

            ServerStatus status = NONE;
            // For audio books, ordinals 2 and 3 both report DOWNLOADING through the fall-through
            // case, and 4 reports LOCAL_PREVIEW.
            switch (book.getType().ordinal()) {
                case 0:
                    status = LOCAL;
                    break;
                case 1:
                    status = SERVER;
                    break;
                case 2:
                case 3:
                    status = DOWNLOADING;
                    break;
                case 4:
                    status = LOCAL_PREVIEW;
                    break;
                default:
                    status = NONE;
            }
            return status;

        }

        /**
         * Dispatches on the runtime class. Any book that is neither EBook nor AudioBook is cast to
         * ImageBook, and that cast throws ClassCastException for any other subclass.
         */
        public static ServerStatus fromAbstractBook(AbstractBook book) {
            if (book instanceof EBook) {
                return fromEBook((EBook) book);
            } else if (book instanceof AudioBook) {
                return fromAudioBook((AudioBook) book);
            }
            return fromImageBook((ImageBook) book);
        }
    }

    /**
     * Chosen per book through setBookType. It selects between the image, text and audio fields
     * that coexist in this class.
     */
    public enum AbstractBookType {
        IMAGEBOOK, EBOOK, AUDIOBOOK
    }

    public static final String LOGTAG = "eBookReader";
    /**
     * A mutable static buffer size shared by every book. It is used when copying zip entries to
     * disk and when reading content as text.
     */
    public static int BUFFSIZE = 512;
    /**
     * Transient fields are skipped by Java serialization and are rebuilt by parsing the package.
     * syncedToCloud, detailUrl, globalBrightness and the page-break maps are not transient, so
     * they persist.
     */
    public transient String bookName = null;
    /**
     * Tells if book is parsed and loaded
     */
    public transient boolean contentParsed = false;
    public boolean syncedToCloud = false;
    /**
     * Downloaded size of the book
     */
    public transient float sizeDownloaded = 0f;
    /**
     * Url to book detail
     */
    public String detailUrl = null;
    /**
     * Indicates whether book uses the global brightness
     */
    public boolean globalBrightness = true;
    /**
     * Image book structures, replaced wholesale by parseContentXml. Pages and addons end up as
     * LinkedLists, since the handler builds them that way.
     */
    public transient List<ImageBookContent> imageContents = new ArrayList<ImageBookContent>();
    public transient List<ImageBookPage> imagePages = new ArrayList<ImageBookPage>();
    public transient List<ImageBookBookmark> imageBookmarks = new ArrayList<ImageBookBookmark>();
    public transient List<ImageBookAddon> addons = new ArrayList<ImageBookAddon>();
    public transient List<ImageBookSpine> spine = new ArrayList<ImageBookSpine>();
    public transient List<ImageBookNavPoint> imageTableOfContent = new ArrayList<ImageBookNavPoint>();
    /**
     * Zip path of the image book's content.xml, set by locateOpfFile. prepareImageBook treats null
     * as "not found".
     */
    public transient String contentXmlFileName = null;
    // metadata
    public transient List<EBook.EBookDescription> descriptions = new ArrayList<EBook.EBookDescription>();
    public transient List<EBook.EBookCategory> categories = new ArrayList<EBook.EBookCategory>();
    public transient String previewUrlHq = null;
    public transient int rating = 0;
    public transient List<EBookBookmark> bookmarks = new ArrayList<EBookBookmark>();

    /**
     * E-book structures. contents holds every manifest item, readableItems the spine items in
     * reading order, and tableOfContent every navPoint, nested ones included, in one flat set.
     */
    public transient EBookViewState lastViewState = null;
    public transient List<EBookContent> contents = new ArrayList<EBookContent>();
    public transient List<EBookContent> readableItems = new ArrayList<EBookContent>();
    public transient Set<EBookNavPoint> tableOfContent = new TreeSet<EBookNavPoint>();
    /**
     * opfFileName is set by locateOpfFileLocal, and ncxFileName by parseOpf. Both are full zip
     * paths, because the content directory prefix is already applied.
     */
    public transient String opfFileName = null;
    public transient String ncxFileName = null;
    public transient List<AudioBook.AudioBookDescription> audioDescriptions = new ArrayList<AudioBook.AudioBookDescription>();
    public transient List<AudioBook.AudioBookCategory> audioCategories = new ArrayList<AudioBook.AudioBookCategory>();
    public transient String speakerSortString = null;
    public transient List<AudioBookBookmark> audioBookmarks = new ArrayList<AudioBookBookmark>();
    public transient String authorSortString = null;
    // highlights by content href
    public transient Map<String, List<EBookHighlight>> highlights = new HashMap<String, List<EBookHighlight>>();
    /**
     * Page-break lists per layout, keyed by an integer. They are not initialised here, so they
     * start as null until assigned elsewhere.
     */
    public HashMap<Integer, List<ReaderWebView.Page>> pagebreakcsForContent_PORTRAIT;
    public HashMap<Integer, List<ReaderWebView.Page>> pagebreakcsForContent_LANDSCAPE_SINGLE;
    public HashMap<Integer, List<ReaderWebView.Page>> pagebreakcsForContent_LANDSCAPE_TWOCOLUMN;

    /**
     * Receivers must match this action string and these extra keys exactly. The percent is passed
     * through unchanged as a float.
     */
    public static void announceDownloadedSize(final Context context,
            final String bookId, final float percent) {

        final Intent intent = new Intent(
                "sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE");
        intent.putExtra("sk.dordaro.android.eBookReader.BookId", bookId);
        intent.putExtra("sk.dordaro.android.eBookReader.SizePercent", percent);
        Log.i(LOGTAG, "announce download " + bookId + ", " + percent);
        context.sendBroadcast(intent);
    }

    /**
     * The delimiter \A matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream gives "". Bytes are decoded with the platform default charset,
     * and the Scanner is not closed, so the caller's stream stays open.
     */
    public static String convertStreamToString(InputStream is) {
        @SuppressWarnings("resource")
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Reads until the current zip entry ends, since ZipInputStream.read returns -1 at entry end
     * rather than file end. The bytes are then served from memory, independent of the zip stream's
     * position.
     */
    public static InputStream getInputStreamFromZIS(ZipInputStream stream)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int n = 0;
        // The whole entry is held in memory, so memory use grows with the entry size.
        while ((n = stream.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Writes the current zip entry into a file of the same name on external storage
     */
    private void writeZisIntoFile(ZipInputStream stream, ZipEntry entry) {
        // The destination is the external storage root plus the raw entry name, for example
        // "<root>/OPS/img/a.png". The check below rejects names such as "../x" that would resolve
        // outside that root.
        String destinationFilename = Environment.getExternalStorageDirectory() + "/" + entry.getName();
        try {
            // When the canonical path cannot be computed, the entry is logged and skipped instead
            // of written.
            if (!isWithinDir(Environment.getExternalStorageDirectory(), new File(destinationFilename))) {
                Log.e(LOGTAG, "zip entry outside of target directory " + entry.getName());
                return;
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException " + destinationFilename, e);
            return;
        }
        String dirName = FileUtil.getDirName(destinationFilename);
        // A directory that cannot be created is only logged. The FileOutputStream below then fails
        // and is logged as FileNotFoundException.
        if (!new File(dirName).isDirectory() && !FileUtil.createDir(dirName)) {
            Log.e(LOGTAG, "cannot create directory " + dirName);
        }
        FileOutputStream out = null;
        try {
            // Copies only the rest of the current entry. The zip stream is left open so the caller
            // can move on to the next entry.
            out = new FileOutputStream(destinationFilename);
            byte[] buf = new byte[BUFFSIZE];
            int len;
            while ((len = stream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "could not create file " + destinationFilename, e);
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException " + destinationFilename, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops "/data/book2" from passing as being inside "/data/book". Example: dir "/a/b" and file
     * "/a/b/../c" give "/a/c", which is rejected.
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Duplicates are detected by exact float equality of global position, so positions that differ
     * only slightly are both kept.
     */
    public void addBookmark(final EBookBookmark bookmark) {
        for (final EBookBookmark b : getBookmarks()) {
            if (b.getGlobalPosition() == bookmark.getGlobalPosition()) {
                Log.d(LOGTAG, "Adding bookmark - global position equals with existing bookmark :" + b.getGlobalPosition());
                // bookmark with same global position already exists
                return;
            }
        }
        // Stores a new EBookBookmark built from the argument, not the argument object itself.
        bookmarks.add(new EBookBookmark(bookmark));
    }

    /**
     * Adds a shared bookmark according to the book type
     */
    public void addUserShareableBookmark(final UserSharesResourceInterface resourceBookmark) {
        // Any exception, including a ClassCastException when the resource does not match the
        // book's type, is logged at debug level, and the bookmark is dropped without notice.
        try {
            final AbstractBookType bookType = getBookType();
            switch (bookType) {
                case AUDIOBOOK:
                    addBookmark((AudioBookBookmark) resourceBookmark);
                    break;
                case IMAGEBOOK:
                    addBookmark((ImageBookBookmark) resourceBookmark);
                    break;
                // EBOOK and any unlisted type share this branch and expect an EBookBookmark.
                case EBOOK:
                default:
                    addBookmark((EBookBookmark) resourceBookmark);
                    break;
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "Error adding shares resourceBookmark", e);
        }
    }

    public void addUserShareableHighlight(final UserSharesResourceInterface resourceHighlight) {
        // Highlights are kept only for e-books and only for EBookHighlight instances; any other
        // input returns without change.
        if (getBookType() == EBook.AbstractBookType.EBOOK && resourceHighlight instanceof EBookHighlight) {
            Map<String, List<EBookHighlight>> highlightsMap = getHighlightsSerialized();
            // The map is created on demand and stored through the setter, so later calls reuse the
            // same map.
            if (highlightsMap==null){
                highlightsMap = new HashMap<String, List<EBookHighlight>>();
                setHighlightsSerialized(highlightsMap);
            }
            final EBookHighlight highlight = (EBookHighlight) resourceHighlight;
            final String href = highlight.content_href;
            List<EBookHighlight> contentHighlight = highlightsMap.get(href);
            // no highlights for this content yet
            if (contentHighlight == null) { 
                contentHighlight = new ArrayList<EBookHighlight>();
                contentHighlight.add(highlight);

                highlightsMap.put(href, contentHighlight);
            } else {
                // Keeps each href's list sorted by ascending charStart. The new highlight goes in
                // front of the first existing one whose charStart is greater or equal. Example:
                // existing starts [5, 20] and new 12 give [5, 12, 20]; a new 5 goes before the old
                // 5.
                for (int i = 0; i < contentHighlight.size(); i++) {
                    if (contentHighlight.get(i).charStart >= highlight.charStart) {
                        contentHighlight.add(i, highlight);
                        // Puts back the same list object that was just changed, so the map entry
                        // itself does not change.
                        highlightsMap.put(href, contentHighlight);
                        return;
                    }
                }
                // we are adding to end
                contentHighlight.add(highlight);

                highlightsMap.put(href, contentHighlight);
            }

        }
    }

    /**
     * Parses XML file content.xml of IMAGEBOOKS
     */
    public void parseContentXml() throws IOException, ParserConfigurationException,
            SAXException {

        // Needs contentXmlFileName set by locateOpfFile. The directory part of that path, plus
        // "/", is later prefixed to every item href. Example: "OPS/content.xml" gives the prefix
        // "OPS/", so href "p1.jpg" becomes "OPS/p1.jpg".
        String contentPath = FileUtil.getDirName(contentXmlFileName);

        if (contentPath.length() > 0) {
            contentPath = TextHelper.concatStrings(contentPath, "/");
        }
        InputStream inputStream = null;
        try {
            // Goes through getInputStream, so an image book's per-entry decryption applies here as
            // well.
            inputStream = getInputStream(contentXmlFileName);
            Log.i(LOGTAG, "started parsing content.xml");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // A SAX handler that matches elements by localName.endsWith. Order in the else-if
            // chains matters, and any name ending in a watched word matches, so "subtitle" is
            // handled as "title". Text is captured only while the single capturing flag is set,
            // and the end of any element clears it.
            class ContentXmlHandler extends DefaultHandler {
                public ContentXmlHandler(AbstractBook eBook) {
                }

                /**
                 * Stack used for capturing
                 */
                public Stack<StringBuilder> stack = new Stack<StringBuilder>();

                /**
                 * If false, not capturing
                 */
                public boolean capturing = false;
                // metadata
                public String title, cover;
                public String number;
                public String year;
                public String published;
                public ArrayList<ImageBookContent> allItems = new ArrayList<ImageBookContent>();
                public LinkedList<ImageBookPage> pages = new LinkedList<ImageBookPage>();
                public ArrayList<ImageBookSpine> spine = new ArrayList<ImageBookSpine>();
                public LinkedList<ImageBookAddon> addons = new LinkedList<ImageBookAddon>();
                public ArrayList<ImageBookNavPoint> tableOfContent = new ArrayList<ImageBookNavPoint>();
                public String path = "";
                public Stack<ImageBookNavPoint> navPointStack = new Stack<ImageBookNavPoint>();
                public LinkedList<ImageBookAddonIcon> icons = new LinkedList<ImageBookAddonIcon>();

                /**
                 * Appends only while capturing, into the builder most recently pushed by
                 * startElement.
                 */
                public void characters(char[] ch, int start, int length) {
                    if (capturing) {
                        stack.peek().append(ch, start, length);
                    }
                }

                /**
                 * Pops the builder pushed by the matching start tag. The text branch also needs a
                 * builder and an open nav point, so text outside a navPoint is ignored.
                 */
                public void endElement(String uri, String localName,
                        String name) {
                    // Stop capturing
                    capturing = false;

                    if (localName.endsWith("title")) {
                        title = stack.pop().toString();
                    } else if (localName.endsWith("number")) {
                        number = stack.pop().toString();
                    } else if (localName.endsWith("year")) {
                        year = stack.pop().toString();
                    } else if (localName.endsWith("published")) {
                        published = stack.pop().toString();
                    } else if (localName.endsWith("text") && stack.size() > 0
                            && navPointStack.size() > 0) {
                        StringBuilder label = stack.pop();
                        navPointStack.peek().setLabel(label.toString().trim());
                    } else if (localName.endsWith("navPoint")) {
                        ImageBookNavPoint navItem = navPointStack.pop();
                        if (navPointStack.empty()) {
                            tableOfContent.add(navItem);
                        } else {
                            navPointStack.peek().addSubElements(navItem);
                        }
                    }
                }

                public void startElement(String uri, String localName,
                        String name, Attributes attributes) {
                    // Start capturing
                    // check which tag should be captured also pushes
                    // StringBuilder
                    // onto stack
                    if (localName.endsWith("title")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("published")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("number")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("year")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("cover")) {

                        // Only the idref of the cover is kept; it is not resolved to an item here.
                        cover = attributes.getValue("idref");

                    } else if (localName.endsWith("item")) {
                        String id = attributes.getValue("id");
                        // The href is URL-decoded, so "%20" becomes a space, and prefixed with the
                        // content.xml directory so that it equals a zip entry name.
                        String path = this.path
                                + URLDecoder.decode(attributes.getValue("href"));
                        String mediaType = attributes.getValue("media-type");

                        ImageBookContent content = new ImageBookContent(id,
                                path, mediaType);
                        allItems.add(content);
                    } else if (localName.endsWith("page")) {

                        // Pages are kept in document order. Later layer elements attach to the
                        // last page seen, so layers must follow their page.
                        ImageBookPage page = new ImageBookPage();
                        page.setName(attributes.getValue("id"));
                        pages.offer(page);

                    } else if (localName.endsWith("layer")) {

                        String id = attributes.getValue("idref");
                        // Scans all items parsed so far, so a layer can refer only to an item
                        // declared before it. Every item whose id matches is added as a layer.
                        for (ImageBookContent item : allItems) {

                            if (id.equals(item.getId())) {
                                pages.getLast().addLayer(item);
                            }
                        }

                    } else if (localName.endsWith("itemref")) {

                        // The pageref is either a bare page id or an id with a fragment holding
                        // four comma-separated numbers. Missing or empty pagerefs add no spine
                        // entry.
                        String pageRefValue = attributes.getValue("pageref");

                        if (pageRefValue != null && pageRefValue.length() > 0) {
                            ImageBookSpine bookSpine = new ImageBookSpine();
                            if (pageRefValue.contains("#")) {

                                ImageBookPage page = null;

                                // When several pages share a name, the last one wins. No match
                                // leaves the spine entry with a null page.
                                for (ImageBookPage pg : pages) {
                                    if (pg.getName().equals(pageRefValue.substring(0, pageRefValue.indexOf("#")))) {
                                        page = pg;
                                    }
                                }
                                bookSpine.setPage(page);
                                // Drops the '#', the two characters after it and the final
                                // character. Example: "p1#r(10,20,100,50)" yields "10,20,100,50".
                                String[] valuesArray = pageRefValue.substring(pageRefValue.indexOf("#") + 3, pageRefValue.length() - 1).split(",");
                                // Only exactly four values set a rectangle; otherwise the spine
                                // entry has no view rectangle. Unparseable numbers are logged and
                                // skipped.
                                if (valuesArray.length == 4) {
                                    try {
                                        float x = Float.parseFloat(valuesArray[0]);
                                        float y = Float.parseFloat(valuesArray[1]);
                                        // RectF takes left, top, right and bottom, so the third
                                        // and fourth values are added to x and y. Example:
                                        // 10,20,100,50 gives RectF(10, 20, 110, 70).
                                        float width = Float.parseFloat(valuesArray[0]) + Float.parseFloat(valuesArray[2]);
                                        float height = Float.parseFloat(valuesArray[1]) + Float.parseFloat(valuesArray[3]);
                                        bookSpine.setViewRectangle(new RectF(x, y, width, height));
                                    } catch (NumberFormatException e) {
                                        Log.w(LOGTAG, e);
                                    }
                                }
                                // The entry is linear only when the attribute is exactly "yes"; an
                                // absent attribute counts as non-linear.
                                bookSpine.setLinear("yes".equals(attributes.getValue("linear")));

                                spine.add(bookSpine);

                            } else {

                                // A bare pageref links the whole page, with no view rectangle.
                                ImageBookPage page = null;

                                for (ImageBookPage pg : pages) {
                                    if (pg.getName().equals(pageRefValue)) {
                                        page = pg;
                                    }
                                }
                                bookSpine.setPage(page);
                                bookSpine.setLinear("yes".equals(attributes.getValue("linear")));
                                spine.add(bookSpine);
                            }
                        }

                    } else if (localName.endsWith("addon")) {

                        ImageBookAddon addon = new ImageBookAddon();
                        String pageRefValue = attributes.getValue("pageref");
                        addon.setType(attributes.getValue("type"));
                        addon.setIconRef(attributes.getValue("iconref"));
                        ImageBookPage page = null;
                        for (ImageBookPage pg : pages) {
                            // Addons need a pageref with a '#' fragment; the page is found by the
                            // part before it, and the last match wins.
                            if (pg.getName().equals(pageRefValue.substring(0, pageRefValue.indexOf('#')))) {
                                page = pg;
                            }
                        }

                        String[] valuesArray = pageRefValue.substring(pageRefValue.indexOf('#') + 3, pageRefValue.length() - 1).split(",");
                        // Four or more values are accepted here, unlike the spine's exact four. A
                        // bad number is not caught here, so the NumberFormatException ends the
                        // parse.
                        if (valuesArray != null && valuesArray.length >= 4) {
                            float x = Float.parseFloat(valuesArray[0]);
                            float y = Float.parseFloat(valuesArray[1]);
                            float width = Float.parseFloat(valuesArray[0])
                                    + Float.parseFloat(valuesArray[2]);
                            float height = Float.parseFloat(valuesArray[1])
                                    + Float.parseFloat(valuesArray[3]);

                            addon.setViewRectangle(new RectF(x, y, width, height));

                        }

                        addon.setPage(page);

                        addon.setAlt(attributes.getValue("alt"));

                        addons.offer(addon);

                    } else if (localName.endsWith("param")) {
                        // Each param attaches to the most recent addon, so params must follow
                        // their addon element.
                        String type = attributes.getValue("type");
                        String value = attributes.getValue("value");
                        ImageBookAddonParam param = new ImageBookAddonParam(
                                type, value);
                        addons.getLast().addParam(param);

                    } else if (localName.endsWith("navPoint")) {

                        // The nav point keeps its pageref as given: it is neither URL-decoded nor
                        // prefixed with the content path, unlike item hrefs.
                        ImageBookNavPoint navItem = new ImageBookNavPoint();

                        navItem.setContentURI(attributes.getValue("pageref"));
                        navPointStack.push(navItem);
                    } else if (localName.endsWith("text")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("image")) {
                        // Sets the image on the innermost open navPoint, so image elements are
                        // expected inside a navPoint.
                        navPointStack.peek().setImageIdRef(
                                attributes.getValue("idref"));
                    } else if (localName.endsWith("icon")) {
                        // Icons are collected here and linked to addons by id only after parsing
                        // ends. default and status elements attach to the last icon and are
                        // ignored when there is none yet.
                        ImageBookAddonIcon icon = new ImageBookAddonIcon();
                        icon.setId(attributes.getValue("id"));
                        icons.add(icon);
                    } else if (localName.endsWith("default")) {
                        if (icons.size() > 0) {
                            ImagebookAddonIconStatus defIcon = new ImagebookAddonIconStatus();
                            defIcon.setIdRef(attributes.getValue("idref"));
                            defIcon.setStatusName("default");
                            icons.getLast().setDefaultIcon(defIcon);
                        }
                    } else if (localName.endsWith("status")) {
                        if (icons.size() > 0) {
                            ImagebookAddonIconStatus status = new ImagebookAddonIconStatus();
                            status.setIdRef(attributes.getValue("idref"));
                            status.setStatusName(attributes.getValue("name"));
                            icons.getLast().getStatusIcons().add(status);
                        }
                    }
                }
            }

            // The constructor does not keep the book argument; results are read from the handler's
            // public fields after parse returns.
            final ContentXmlHandler handler = new ContentXmlHandler(this);
            // Must be set before parsing, because item hrefs are built from it during
            // startElement.
            handler.path = contentPath;
            xr.setContentHandler(handler);
            xr.parse(new InputSource(inputStream));

            // These lists replace the book's lists as soon as parsing succeeds, before any icon is
            // written.
            imageContents = handler.allItems;
            imagePages = handler.pages;
            spine = handler.spine;
            addons = handler.addons;

            // connect addon icons
            for (ImageBookAddon addon : addons) {
                // Nested loop over addons and icons; if two icons share an id, the later one wins.
                for (ImageBookAddonIcon icon : handler.icons) {
                    if (icon.getId().equals(addon.getIconRef())) {
                        addon.setIcon(icon);
                    }
                }

            }

            // copy addons icons to sd card
            File iconFolder = new File(getAddonIconLocation());
            // The icon folder sits under the book directory, not under contents.
            if (!iconFolder.exists()) {
                iconFolder.mkdirs();
            }

            // Each icon's default image and each status image are decoded from the package and
            // written as PNG files named by their idref. These are the files that
            // getAddonIconLocation points to.
            for (ImageBookAddonIcon icon : handler.icons) {

                // Resolves the idref to an ImageBookContent so the bitmap can be read from the zip
                // by href.
                icon.getDefaultIcon().setContent(
                        getImageBookContentById(icon.getDefaultIcon()
                                .getIdRef()));

                Bitmap itemBitmap = getContentBitmap(false, icon
                        .getDefaultIcon().getContent());
                // create file

                File iconFile = new File(getAddonIconLocation(), icon
                        .getDefaultIcon().getIdRef());
                OutputStream os = new FileOutputStream(iconFile);
                try {
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    itemBitmap
                            .compress(Bitmap.CompressFormat.PNG, 90, os);
                } finally {
                    os.close();
                }
                // Recycling right after writing frees the pixel memory before the next icon is
                // decoded.
                itemBitmap.recycle();

                for (ImagebookAddonIconStatus status : icon.getStatusIcons()) {

                    status.setContent(getImageBookContentById(status.getIdRef()));
                    Bitmap stsBitmap = getContentBitmap(false,
                                                 status.getContent());
                    File iconStatFile = new File(getAddonIconLocation(),
                            status.getIdRef());
                    OutputStream osStat = new FileOutputStream(iconStatFile);
                    try {
                        stsBitmap
                                .compress(Bitmap.CompressFormat.PNG, 90, osStat);
                    } finally {
                        osStat.close();
                    }
                    stsBitmap.recycle();

                }
            }

            // Assigned last, so if writing an icon throws, the other lists are already replaced
            // while imageTableOfContent keeps its previous value.
            imageTableOfContent = handler.tableOfContent;

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }

    }


    /**
     * Parses Ncx (depends on ncxFileName, contentPath) if present also sets
     * navPoints
     *
     * @throws IOException
     */
    public void parseNcx() throws IOException, ParserConfigurationException,
            SAXException, EPubParseException {
        // ncxFileName comes from parseOpf. Its directory, plus "/", becomes the prefix for every
        // content src.
        String contentPath = FileUtil.getDirName(ncxFileName);

        if (contentPath.length() > 0) {
            contentPath = TextHelper.concatStrings(contentPath, "/");
        }

        InputStream inputStream = null;
        try {
            // When no ncx is known, returns without changing the table of contents, title or
            // authors.
            if (ncxFileName == null) {
                return;
            }
            inputStream = getInputStream(ncxFileName);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            // data is non-null only while capturing. A text or navLabel start opens a new builder,
            // and docTitle, docAuthor or navLabel end consumes it, so a label is the text of its
            // inner text element.
            class NcxHandler extends DefaultHandler {
                public NcxHandler(AbstractBook eBook) {
                }

                /**
                 * Null when not capturing, else accumulates characters in this
                 * variable
                 */
                public StringBuilder data = null;
                /**
                 * The two stacks move in step: each navPoint start pushes onto both and each
                 * navPoint end pops both. The id stack holds the dotted hierarchy index of every
                 * open ancestor.
                 */
                public Stack<EBookNavPoint> navPointStack = new Stack<EBookNavPoint>();
                public Stack<String> navPointIdStack = new Stack<String>();
                /**
                 * Zero-pads play order to four digits so indexes stay the same width up to 9999.
                 * Example: order 7 gives "0007"; nested under "0003" it becomes "0003.0007".
                 */
                public DecimalFormat indexFormat = new DecimalFormat("0000");

                public String title = null;
                public List<String> authors = new ArrayList<String>();

                public String path = "";
                /**
                 * Collects navPoints
                 */
                public Set<EBookNavPoint> navPoints = new TreeSet<EBookNavPoint>();

                /**
                 * Text outside a capture (data null) is dropped.
                 */
                @Override
                public void characters(char[] ch, int start, int length) {
                    if (data != null) {
                        data.append(ch, start, length);
                    }
                }

                /**
                 * Counts navPoints ordered without a usable playOrder attribute
                 */
                public int nullPlayOrderCounter = 0;

                /**
                 * Branches that read text also need data to be non-null, so a docTitle with no
                 * text element inside does not change the title.
                 */
                @Override
                public void endElement(String uri, String localName,
                        String name) {
                    if (localName.endsWith("docTitle") && data != null) {
                        title = data.toString().trim();
                        data = null;
                    } else if (localName.endsWith("docAuthor") && data != null) {
                        authors.add(data.toString().trim());
                        data = null;
                    } else if (localName.endsWith("navLabel") && data != null
                            && navPointStack.size() > 0) {
                        navPointStack.peek().setLabel(data.toString().trim());
                        data = null;
                    } else if (localName.endsWith("navPoint")) {
                        // Every navPoint, nested or not, goes into one flat set; the hierarchy
                        // survives only in the dotted index string.
                        navPoints.add(navPointStack.pop());
                        navPointIdStack.pop();
                    }
                }

                @Override
                public void startElement(String uri, String localName,
                        String name, Attributes attributes) {
                    if (localName.endsWith("text")) {
                        data = new StringBuilder();
                    } else if (localName.endsWith("navPoint")) {
                        String sPlayOrder = attributes.getValue("playOrder");

                        int order = 0;
                        // Once any navPoint lacks a usable playOrder, every later one uses the
                        // counter too, even if it has a value. Example: playOrders "1", "2",
                        // missing, "4" become orders 1, 2, 0, 1.
                        if (sPlayOrder == null || sPlayOrder.contains("null") || sPlayOrder.equals("") || nullPlayOrderCounter > 0) {
                            order = nullPlayOrderCounter;

                            // Reported to Crashlytics only once per parse, when the counter is
                            // first used.
                            if (nullPlayOrderCounter == 0){
                                Crashlytics.logException(new Exception(TextHelper.concatThree(TextHelper.startBuilder("Error book ").toString(), title, " has no playOrder attribute in navPoints! Using int incrementation workaround!")));
                            }
                            nullPlayOrderCounter++;

                        } else {
                            // A non-numeric playOrder makes Integer.valueOf throw
                            // NumberFormatException, which ends the parse.
                            order = Integer.valueOf(sPlayOrder);
                        }

                        String hierarchyIndex = indexFormat.format(order);

                        // A nested navPoint's index is its parent's full index, a dot, and its own
                        // padded order.
                        if (navPointIdStack.size() > 0) {
                            hierarchyIndex = navPointIdStack.peek() + "." + hierarchyIndex;
                        }
                        navPointIdStack.add(hierarchyIndex);
                        navPointStack.push(new EBookNavPoint(hierarchyIndex));

                    } else if (localName.endsWith("navLabel")) {
                        data = new StringBuilder();

                    } else if (localName.endsWith("content")
                            && navPointStack.size() > 0) {
                        // Applies only inside a navPoint. The src is prefixed with the ncx
                        // directory first and then URL-decoded as one string.
                        navPointStack.peek().setContentURI(
                                URLDecoder.decode(path
                                        + attributes.getValue("src")));
                    }
                }
            }

            // The constructor ignores its argument; results come from the handler's public fields
            // after parsing.
            NcxHandler handler = new NcxHandler(this);
            handler.path = contentPath;
            sp.parse(inputStream, handler);

            // An ncx without any navPoint fails the parse, and tableOfContent keeps its previous
            // value.
            if (handler.navPoints.isEmpty()) {
                throw new EPubParseException("could not find navPoints in ncx file "
                        + ncxFileName);
            }

            // all navPoints are stored in tableOfContent
            tableOfContent = handler.navPoints;

            // The ncx title overrides the current title only when it is non-empty. Authors go
            // through replaceAuthorsIfNotExists, whose rule belongs to the subclass.
            if (handler.title != null && handler.title.length() > 0) {
                setTitle(handler.title);
            }
            replaceAuthorsIfNotExists(handler.authors);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * Reads metadata from opf file
     *
     * @throws EPubParseException
     */
    public void parseOpf() throws IOException, ParserConfigurationException,
            SAXException, EPubParseException {

        // Needs opfFileName from locateOpfFileLocal. Its directory plus "/" prefixes every
        // manifest href so the paths equal zip entry names.
        String contentPath = FileUtil.getDirName(opfFileName);

        if (contentPath.length() > 0) {
            contentPath = TextHelper.concatStrings(contentPath, "/");
        }

        InputStream inputStream = null;
        try {
            inputStream = getInputStream(opfFileName);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            // Captures language, creator and title text with the same stack-and-flag scheme as the
            // content.xml handler. It also collects manifest items, spine idrefs and the spine's
            // toc id.
            class OpfHandler extends DefaultHandler {
                public OpfHandler(AbstractBook eBook) {
                }

                public Stack<StringBuilder> stack = new Stack<StringBuilder>();
                public boolean capturing = false;
                // metadata
                public String title;
                public List<String> authors = new ArrayList<String>();
                public ArrayList<EBookContent> allItems = new ArrayList<EBookContent>();
                public ArrayList<String> readableItemIds = new ArrayList<String>();
                public String path = "";
                public String language = "", ncxFileId;

                public void characters(char[] ch, int start, int length) {
                    if (capturing) {
                        stack.peek().append(ch, start, length);
                    }
                }

                /**
                 * Every end tag stops capturing. Each creator adds one author, and a later title
                 * element overwrites an earlier one.
                 */
                public void endElement(String uri, String localName,
                        String name) {
                    // Stop capturing
                    capturing = false;
                    if (localName.endsWith("language")) {

                        language = stack.pop().toString();
                    } else if (localName.endsWith("creator")) {
                        StringBuilder author = stack.pop();
                        authors.add(author.toString());
                    } else if (localName.endsWith("title")) {
                        title = stack.pop().toString();

                    }
                }

                /**
                 * Matching uses endsWith, so a prefixed name such as "dc:creator" is also
                 * recognised.
                 */
                public void startElement(String uri, String localName,
                        String name, Attributes attributes) {
                    // Start capturing
                    // check which tag should be captured also pushes
                    // StringBuilder
                    // onto stack
                    if (localName.endsWith("language")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("creator")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("title")) {
                        stack.add(new StringBuilder());
                        capturing = true;
                    } else if (localName.endsWith("item")) {

                        // Each manifest item becomes an EBookContent whose href is the opf
                        // directory plus the URL-decoded href attribute.
                        EBookContent content = new EBookContent(attributes
                                .getValue("id"), path
                                + URLDecoder.decode(attributes
                                        .getValue("href")), attributes
                                .getValue("media-type"));
                        allItems.add(content);
                    } else if (localName.endsWith("itemref")) {

                        // Spine order is recorded as ids only. They are resolved against contents
                        // after parsing, because an itemref may name an item declared later.
                        String id = attributes.getValue("idref");
                        readableItemIds.add(id);
                    } else if (localName.endsWith("spine")) {

                        // The toc attribute holds the manifest id of the ncx file, not its path.
                        ncxFileId = attributes.getValue("toc");
                    }
                }
            }

            OpfHandler handler = new OpfHandler(this);
            handler.path = contentPath;

            sp.parse(inputStream, handler);
            // metadata
            replaceAuthorsIfNotExists(handler.authors);

            // Sets the title even when no title element was found, in which case the value is
            // null.
            setTitle(handler.title);

            // contents must be assigned before getContentById is called below, because the lookup
            // reads this field.
            contents = handler.allItems;
            setLanguage(handler.language);

            // An opf without a toc attribute on its spine ends the load with EPubParseException.
            if (handler.ncxFileId == null) {
                throw new EPubParseException(
                        "could not find ncx file in file (" + getFileName()
                                + "), in opfFile (" + opfFileName + ")");
            }

            EBookContent ncxContent = getContentById(handler.ncxFileId);
            if (ncxContent == null) {
                throw new EPubParseException("ncx file id (" + handler.ncxFileId
                        + "), could not be found among opf ids");
            }
            // The href already carries the opf directory prefix, so parseNcx and getInputStream
            // can use it as a full zip path.
            ncxFileName = ncxContent.getHref();

            // Builds readableItems in spine order. Unknown idrefs are skipped. Items are appended
            // to the existing list rather than replacing it.
            for (String fileId : handler.readableItemIds) {
                EBookContent content = getContentById(fileId);
                if (content != null) {
                    if (getReadableItems() == null) {
                        readableItems = new ArrayList<EBookContent>();
                    }
                    getReadableItems().add(content);
                }
            }

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * Extracts book content files listed in the book metadata to the content
     * directory, skipping readable items, the ncx and opf files and directories.
     *
     * @throws IOException
     */
    public void extractContents() throws IOException {

        // Needs contents, readableItems, ncxFileName and opfFileName from a prior parseOpf. It
        // copies every other manifest file, such as images and stylesheets, under the content
        // directory.
        FileOutputStream out = null;
        ZipInputStream stream = openZipStream();
        ZipEntry entry;

        try {
        // Walks the whole archive once. Each entry's data is read from the same ZipInputStream
        // before moving on.
        while ((entry = stream.getNextEntry()) != null) {

            // Matching is by prefix: the first manifest href that starts with the entry name wins.
            // Entries not listed in the manifest are skipped.
            EBookContent content = getContentByUri(entry.getName());
            if (content == null) {
                // not interesting
                continue;
            } else {
                // Sizes are recorded before the skip check below, so readable items also get their
                // sizes. getPosition relies on these sizes to weight each chapter.
                // ZipEntry.getSize returns -1 when the size is unknown.
                content.setFileSize(entry.getSize());
            }

            // Readable items, the ncx, the opf and directories are not written to disk.
            if (readableItems.contains(content) || entry.getName().equals(ncxFileName) || entry.getName().equals(opfFileName) || entry.isDirectory()) {
                continue;
            }

            // Both names hold the same path; the parent directory is derived from the first one.
            String dirName = getContentDirName() + "/" + entry.getName();
            String destinationFilename = getContentDirName() + "/"
                    + entry.getName();
            // Canonical-path check that keeps entries such as "../x" from being written outside
            // the content directory; such entries are logged and skipped.
            if (!isWithinDir(new File(getContentDirName()), new File(destinationFilename))) {
                Log.e(LOGTAG, "zip entry outside of content directory " + entry.getName());
                continue;
            }
            String chapterPath = FileUtil.getDirName(dirName);

            if (!(new File(chapterPath).isDirectory())) {
                if (!FileUtil.createDir(chapterPath)) {
                    Log.e(LOGTAG, "cannot create directory " + chapterPath);
                }
            }

            // A file that cannot be created skips only that entry; the loop continues with the
            // next one.
            try {
                out = new FileOutputStream(destinationFilename);
            } catch (FileNotFoundException e) {
                Log.e(LOGTAG, "could not create file "
                        + destinationFilename, e);
                continue;
            }
            byte[] buf = new byte[BUFFSIZE];

            int len = 0;
            try {
                while ((len = stream.read(buf)) != -1) {
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                Log.e(LOGTAG, "IOException " + destinationFilename, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {

                    }
                }
            }

        }
        } finally {
            // Closing here releases the package file even when an entry throws.
            stream.close();
        }
        // Runs only after every entry has been written, so permissions cover all extracted files
        // and the new directories.
        FileUtil.chmodAllReadable(getDirName());

    }

    /**
     * Locates content.xml of an image book in META-INF/container.xml, sets
     * contentXmlFileName. Works also with encrypted file
     */
    public void locateOpfFile() {

        // Finds the image book's content.xml, not an opf. It reads the rootfile whose media type
        // is "application/wiz-package+xml" and sets contentXmlFileName. Only local books are
        // supported.
        if (!isLocal()) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        ZipInputStream stream = null;
        try {
            stream = openZipStream();
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // Matches container.xml regardless of letter case.
                if ("meta-inf/container.xml".equalsIgnoreCase(entry.getName())) {
                    Document document = null;

                    // With user id -1 the entry is read as plain XML. Otherwise the first byte of
                    // the entry names its format.
                    if (Reader.getInstance().getUserId() == -1) {
                        // Buffered into memory so the parser reads a stream that is independent of
                        // the zip stream.
                        InputStream filtered = getInputStreamFromZIS(stream);
                        document = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder().parse(filtered);
                    } else {
                        // Version 1 means an RSA-wrapped AES key and IV follow, and version 2
                        // means an RSA-encrypted XOR key follows. Any other value leaves document
                        // null, so the method returns with contentXmlFileName unchanged.
                        int fileVersion = stream.read();
                        Log.i(LOGTAG, "file version =" + fileVersion);
                        switch  (fileVersion)   {
                            case 1:
                                // createAesCipher consumes the key block and IV from the stream.
                                // The CipherInputStream therefore starts exactly at the
                                // ciphertext, after the version byte, 256 key bytes and 16 IV
                                // bytes.
                                Cipher cipher = createAesCipher(stream);
                                InputStream filtered = new CipherInputStream(stream, cipher);

                                document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                        .parse(filtered);
                                break;
                            case 2:
                                // createXorKey consumes the 256-byte key block, so the XOR stream
                                // starts right after it.
                                byte[] xor = createXorKey(stream);
                                filtered = new XORInputStream(stream, xor);

                                document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                        .parse(filtered);
                                break;
                            default:
                                break;
                        }
                    }

                    if (document == null) {
                        return;
                    }

                    NodeList rootNodeList = document
                            .getElementsByTagName("rootfile");

                    // The first rootfile with the wanted media type and a non-empty full-path
                    // wins. An empty path is set back to null and scanning continues.
                    for (int i = 0; i < rootNodeList.getLength(); i++) {

                        org.w3c.dom.Element elem = (org.w3c.dom.Element) rootNodeList
                                .item(i);
                        String type = elem.getAttribute("media-type");
                        if ("application/wiz-package+xml".equalsIgnoreCase(type)) {

                            contentXmlFileName = elem.getAttribute("full-path");
                            if (contentXmlFileName.length() == 0) {
                                contentXmlFileName = null;
                            } else {
                                return;
                            }
                        }
                    }
                }

            }
            // Reached when no entry supplied a path. The exception is caught just below, so
            // callers only see that contentXmlFileName is still null.
            throw new EPubParseException("could not find opf filename: " + getFileName());
        } catch (Exception e) {
            // Every failure here, including decryption and parse errors, is logged and swallowed;
            // prepareImageBook checks for a null file name instead.
            Log.w(LOGTAG, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }
    }

    /**
     * Locates opf file in container.xml, sets opfFileName
     *
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws EPubParseException
     */
    public void locateOpfFileLocal() throws IOException, ParserConfigurationException,
            SAXException, EPubParseException {

        // Sets opfFileName from the rootfile whose media type is "application/oebps-package+xml".
        // Unlike locateOpfFile, failures reach the caller as exceptions.
        if (!isLocal()) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        ZipInputStream stream = null;
        try {
            // For an encrypted book the whole package is encrypted. It has a one-byte header, the
            // AES key block and the IV, and the zip is then decrypted on the fly.
            if (isBookEncrypted()) {

                InputStream filtered = new FileInputStream(getFileName());
                try {
                    filtered.read(); // skip first byte
                    // Reads the 256-byte wrapped key and 16-byte IV that follow the skipped byte,
                    // leaving the stream at the start of the ciphertext.
                    Cipher cipher = createAesCipher(filtered);
                    filtered = new CipherInputStream(filtered, cipher);
                    stream = new ZipInputStream(filtered);
                } finally {
                    // The raw file is closed here only when the ZipInputStream was not created,
                    // for example when the cipher could not be set up. Otherwise closing the zip
                    // stream in the outer finally closes the whole chain.
                    if (stream == null) {
                        filtered.close();
                    }
                }
            } else if (isLocal()) {
                stream = new ZipInputStream(new FileInputStream(getFileName()));
            }
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if ("meta-inf/container.xml".equalsIgnoreCase(entry.getName())) {
                    // Parses directly from the zip stream positioned at the container entry.
                    Document document = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().parse(stream);

                    NodeList rootNodeList = document
                            .getElementsByTagName("rootfile");

                    for (int i = 0; i < rootNodeList.getLength(); i++) {

                        org.w3c.dom.Element elem = (org.w3c.dom.Element) rootNodeList
                                .item(i);
                        String type = elem.getAttribute("media-type");
                        // The first rootfile with this media type and a non-empty full-path wins;
                        // an empty path keeps scanning.
                        if ("application/oebps-package+xml".equalsIgnoreCase(type)) {

                            opfFileName = elem.getAttribute("full-path");
                            if (opfFileName.length() == 0) {
                                opfFileName = null;
                            } else {
                                return;
                            }
                        }
                    }
                }

            }
            throw new EPubParseException("could not find opf filename: " + getFileName());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * The on-disk layout under getDirName(): "icons" for addon icons, and "contents" with
     * "addons", "temp" and "thumb" below it.
     */
    public String getAddonIconLocation() {
        return getDirName() + "/" + "icons";
    }

    public abstract InputStream getAddonFileInputStream(String fileName)
            throws IOException;

    public List<ImageBookAddon> getAddons() {
        return addons;
    }

    public String getAddonsDirName() {

        return getContentDirName() + "/addons";
    }

    public abstract String getAddonVersion();

    public String getBaseUri(String href) {
        return TextHelper.startBuilder("file://").append(FileUtil.getDirName(getContentDirName() + "/" + href)).append("/").toString();
    }

    public AbstractBookType getBookType() {
        return bookType;
    }

    public List<EBookBookmark> getBookmarks() {
        return bookmarks;
    }

    public List<AudioBookBookmark> getBookmarksAudioBook() {
        return audioBookmarks;

    }

    public List<ImageBookBookmark> getBookmarksImageBook() {
        return imageBookmarks;
    }

    /**
     * Loads the cover bitmap to memory
     *
     * @return
     */
    public abstract Bitmap getCoverImageBitmap();

    /**
     * A null or empty id returns null without a lookup. Otherwise the id is resolved among image
     * contents and decoded by the overload below.
     */
    public Bitmap getContentBitmap(boolean addon, String contentId) {

        if (contentId == null || contentId.length() < 1) {
            return null;
        }

        ImageBookContent pageContent = getImageBookContentById(contentId);

        return getContentBitmap(addon, pageContent);

    }

    /**
     * Addon files are opened by content id through the subclass, and other contents by href from
     * the package. Returns null when nothing can be decoded.
     */
    public Bitmap getContentBitmap(boolean addon, ImageBookContent pageContent) {

        if (pageContent == null) {
            return null;
        }

        Bitmap decodedBitmap = null;
        // Decodes at full size first; the sampled retry below is used only when memory runs out.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = false;
        InputStream stream = null;

        try {
            if (addon) {
                stream = getAddonFileInputStream(pageContent.getId());
            } else {
                stream = getInputStream(pageContent.getHref());
            }

            decodedBitmap = BitmapFactory.decodeStream(stream, null, options);

        } catch (OutOfMemoryError oerror) {
            Log.w(LOGTAG, oerror);
            // A stream already consumed by a failed decode cannot be rewound, so it is closed and
            // reopened. inSampleSize 2 halves each dimension, leaving a quarter of the pixels.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (addon) {
                    stream = getAddonFileInputStream(pageContent.getId());
                } else {
                    stream = getInputStream(pageContent.getHref());
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;
                opt.inPurgeable = false;

                decodedBitmap = BitmapFactory.decodeStream(stream, null, opt);
            } catch (OutOfMemoryError e) {
                Log.w(LOGTAG, e);
            } catch (IOException e) {
                Log.w(LOGTAG, e);
            }
        } catch (Exception e) {
            // Any other failure, such as a missing entry, is logged and null is returned.
            Log.w(LOGTAG, e);
        } finally {
            Log.i(LOGTAG, "finish creating page bitmap");
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }

        return decodedBitmap;
    }

    public String getContentDirName() {
        return getDirName() + "/contents";
    }

    /**
     * Linear search that returns the first item with an equal id, or null when there is no match
     * or contents is null.
     */
    public EBookContent getContentById(final String id) {

        if (this.contents == null) {
            return null;
        }
        for (EBookContent c : contents) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    public EBookContent getContentByUri(final String uri) {

        if (this.contents == null) {
            return null;
        }

        // Prefix match in contents order, so a short uri can match a longer href listed earlier;
        // for example, uri "ch1" matches "ch10.html" if that item comes first.
        for (EBookContent c : contents) {
            // returning if c.getHref() starts with uri
            if (c.getHref().startsWith(uri)) {
                return c;
            }
        }
        return null;
    }

    public String getDetailUrl() {
        return this.detailUrl;
    }

    public Map<String, List<EBookHighlight>> getHighlightsSerialized() {
        return highlights;
    }

    /**
     * Linear search over image contents; the first equal id wins.
     */
    public ImageBookContent getImageBookContentById(final String id) {

        if (this.imageContents == null) {
            return null;
        }
        for (ImageBookContent c : imageContents) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Each call reopens the package and scans entries from the start, so cost grows with the
     * entry's position in the archive. The name is compared without regard to case. The returned
     * stream keeps the file open until the caller closes it.
     */
    public InputStream getInputStream(final String fileName) throws IOException {
        if (getBookType() == AbstractBookType.IMAGEBOOK) {

            // Image books are read entry by entry with ZipReader over an 8192-byte buffered file
            // stream.
            ZipReader zipReader = new ZipReader(new BufferedInputStream(new FileInputStream(getFileName()), 8192));

            ZipEntry entry;

            try {
            while ((entry = zipReader.getNextEntry()) != null) {

                if (fileName.equalsIgnoreCase(entry.getName())) {

                    // With user id -1 the entry is returned as stored. Otherwise its first byte
                    // selects AES (1) or XOR (2), and the key material that follows is consumed
                    // before the returned stream starts.
                    if (Reader.getInstance().getUserId() == -1) {
                        return new MyFilterInputStream(zipReader);
                    } else {
                        int fileVersion = zipReader.read();
                        switch (fileVersion) {
                            case 1:
                                return new MyFilterInputStream(new CipherInputStream(zipReader, createAesCipher(zipReader)));
                            case 2:
                                return new MyFilterInputStream(new XORInputStream(zipReader, createXorKey(zipReader)));
                            default:
                                // Unknown format bytes fail with IOException; the catch below
                                // closes the reader before rethrowing.
                                throw new IOException(TextHelper.concatInt("incorrect file version: ", fileVersion));
                        }
                    }

                }
            }
            } catch (IOException e) {
                zipReader.close();
                throw e;
            }
            zipReader.close();
        } else {
            // Other book types go through openZipStream, and the returned stream is left
            // positioned at the entry's data.
            ZipInputStream stream = openZipStream();
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {

                if (fileName.equalsIgnoreCase(entry.getName())) {
                    return stream;
                }
            }
            stream.close();
        }

        // Reached only when no entry name matched; the zip has already been closed on both
        // branches.
        throw new FileNotFoundException("file " + fileName
                + " not found in zip " + getFileName());

    }

    /**
     * Creates page bitmap by drawing all layers of the page, decoded with the
     * given sample size
     *
     * @return
     */
    public Bitmap getPageBitmap(ImageBookPage imageBookPage, int scale) throws DecryptionException {

        // Returns null when there is no page or the page has no layers. The first layer is the
        // base, and every later layer is drawn over it at the origin.
        if (imageBookPage == null || imageBookPage.getLayers().isEmpty()) {
            return null;
        }

        Bitmap bitmap = null;
        Bitmap tmpbitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size divides each dimension; for example, 2 turns a 1600x2400 layer into
        // 800x1200. RGB_565 uses two bytes per pixel and has no alpha.
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Canvas canvas = null;

        InputStream stream = null;

        try {

            stream = getInputStream(imageBookPage.getLayers().get(0).getHref());

            tmpbitmap = BitmapFactory.decodeStream(stream, null, options);

            if (tmpbitmap == null) {
                throw new DecryptionException("Cannot decrypt " + imageBookPage.getLayers().get(0).getHref());
            }

            // Decoded bitmaps are immutable, and a Canvas needs a mutable bitmap, so the base
            // layer is copied before drawing on it.
            bitmap = tmpbitmap.copy(Bitmap.Config.RGB_565, true);
            tmpbitmap.recycle();

            canvas = new Canvas(bitmap);

            if (stream != null) {
                stream.close();
            }

            // Later layers use the same options as the base, so all layers are sampled alike and
            // line up.
            for (int i = 1; i < imageBookPage.getLayers().size(); i++) {
                stream = getInputStream(imageBookPage.getLayers().get(i).getHref());
                tmpbitmap = BitmapFactory.decodeStream(stream, null, options);
                if (tmpbitmap != null) {
                    canvas.drawBitmap(tmpbitmap, 0, 0, null);
                    tmpbitmap.recycle();
                } else {
                    // A layer that does not decode aborts with DecryptionException. Only
                    // IOException is caught below, so this exception reaches the caller.
                    throw new DecryptionException("Cannot decrypt " + imageBookPage.getLayers().get(i).getHref());
                }

                if (stream != null) {
                    stream.close();
                }

            }
        } catch (IOException e) {
            // After an IOException the bitmap built so far is returned, which may be null or
            // missing some layers.
            Log.w(LOGTAG, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }

        return bitmap;

    }

    /**
     * Retrieves imageBook pages by its id
     *
     * @param pageId
     * @return
     */
    public ImageBookPage getPageById(String pageId) {

        // Always null for e-books. Names are compared without regard to case, and the first match
        // wins.
        if (imageContents == null || getBookType() == AbstractBookType.EBOOK) {
            return null;
        }
        for (ImageBookPage p : imagePages) {
            if (p.getName().equalsIgnoreCase(pageId)) {
                return p;
            }
        }
        return null;
    }

    public List<ImageBookPage> getPages() {
        return imagePages;
    }

    /**
     * Uses the subclass's last saved bookmark; null when there is none.
     */
    public EBookPosition getPosition() {
        return getPosition(getLastPosition());
    }

    public abstract EBookBookmark getLastPosition();

    public abstract ImageBookBookmark getLastPositionImageBook();

    public int getRating() {
        return rating;
    }

    /**
     * Reads given content in memory as String
     *
     * @param content
     * @return reader string
     * @throws java.io.IOException
     */
    public synchronized String getReadableContent(final EBookContent content)
            throws IOException {

        // Decodes with the platform default charset and keeps the whole item in memory. The method
        // is synchronized on the book.
        InputStreamReader is = new InputStreamReader(
                getInputStream(content.getHref()));
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[BUFFSIZE];
        int len = 0;
        try {
            while ((len = is.read(buf)) != -1) {
                sb.append(new String(buf, 0, len));
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
        return sb.toString();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside readableItems, as List.get does.
     */
    public EBookContent getReadableContentByIndex(final int index) {

        return getReadableItems().get(index);

    }

    /**
     * Retrieves readable item by uri
     *
     * @param uri
     * @return
     */
    public int getReadableContentIndexByUri(final String uri) {
        // Needs an exact href match. A null list, a null uri or no match all return 0, which
        // cannot be told apart from the first item.
        if (readableItems == null || uri == null) {
            return 0;
        }
        int index = 0;
        for (EBookContent c : readableItems) {
            Log.i(LOGTAG, "find uri:" + uri + "," + c.getHref());
            if (uri.equals(c.getHref())) {
                return index;
            }
            index += 1;
        }
        return 0;
    }

    /**
     * Retrieves readable items position by uri
     *
     * @param uri
     * @return
     */
    public int getReadableIndexByUri(final String uri) {
        // Matches when the uri starts with an item's href, so "ch1.html#sec2" finds "ch1.html".
        // Returns -1 when no item matches.
        if (readableItems == null) {
            return -1;
        }
        int index = 0;
        for (EBookContent c : readableItems) {
            if (uri.startsWith(c.getHref())) {
                return index;
            }
            index += 1;
        }
        return -1;
    }

    public List<EBookContent> getReadableItems() {
        return readableItems;
    }

    public abstract String getLiteAddonUrl();

    /**
     * Returns the prepared scaled page bitmap from the temp directory, or asks
     * the worker to prepare it and returns null.
     *
     * @return
     */
    public Bitmap getScaledPageBitmap(ImageBookPage imageBookPage, Context context) {

        // Returns the cached page image from the temp directory, named after the page. When the
        // image is not cached yet, it queues a task and returns null, so callers must ask again
        // later.
        if (imageBookPage == null || imageBookPage.getLayers().isEmpty()) {
            return null;
        }

        File tmpPageFile = new File(getTempDirName(), imageBookPage.getName());
        if (!(tmpPageFile.exists())) {
            // ask the worker to prepare the thumbnail
            Intent serviceIntent = new Intent(context, Worker.class);
            // The Worker gets an AddTask request carrying a PREPARE_THUMBNAIL task with the book
            // id and page name.
            serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
            serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL, new String[]{getId(), imageBookPage.getName()}));
            context.startService(serviceIntent);
            return null;
        }

        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        try {
            // Decodes at stored size in RGB_565; running out of memory is logged and yields null.
            decodedBitmap = BitmapFactory.decodeFile(tmpPageFile.getAbsolutePath(), options);
        } catch (OutOfMemoryError oerror) {
            Log.w(LOGTAG, oerror.getStackTrace().toString());
        }

        return decodedBitmap;
    }

    public float getSizeDownloaded() {
        return sizeDownloaded;
    }

    public abstract float getSpineSize();

    public List<ImageBookSpine> getSpine() {
        return spine;
    }

    /**
     * Retrieves spine index for the page's name
     *
     * @param pageName
     * @return
     */
    public int getSpineIndexforPageName(String pageName) {
        if (spine == null) {
            return -1;
        }
        // Returns the first spine index whose page name matches without regard to case, or -1.
        for (int i = 0; i < spine.size(); i++) {
            if (spine.get(i).getPage().getName().equalsIgnoreCase(pageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retrieves tableOfContent
     *
     * @return toc navPoints
     */
    public Set<EBookNavPoint> getTableOfContent() {
        return tableOfContent;
    }

    public List<ImageBookNavPoint> getTableOfContentImageBook() {
        return imageTableOfContent;
    }

    public String getTempDirName() {
        return getContentDirName() + "/temp";
    }

    public String getThumbDirName() {
        return getContentDirName() + "/thumb";
    }

    /**
     * Copies the bookmarks of the book's type into a new list, so removing from the result leaves
     * the book's own list unchanged.
     */
    public List<UserSharesResourceInterface> getUserShareableBookmark() {
        List<UserSharesResourceInterface> list;
        switch (getBookType()) {
            case AUDIOBOOK:
                list = new ArrayList<UserSharesResourceInterface>(getBookmarksAudioBook().size());
                for (UserSharesResourceInterface item : getBookmarksAudioBook()) {
                    list.add(item);
                }
                break;
            case IMAGEBOOK:
                list = new ArrayList<UserSharesResourceInterface>(getBookmarksImageBook().size());
                for (UserSharesResourceInterface item : getBookmarksImageBook()) {
                    list.add(item);
                }
                break;
            case EBOOK:
            default:
                list = new ArrayList<UserSharesResourceInterface>(getBookmarks().size());
                for (UserSharesResourceInterface item : getBookmarks()) {
                    list.add(item);
                }
                break;
        }

        return list;
    }

    /**
     * Empty for non-e-books. For e-books it flattens every href's list, so the order across hrefs
     * follows the HashMap's key order.
     */
    public List<UserSharesResourceInterface> getUserShareableHighlights() {
        List<UserSharesResourceInterface> list = new ArrayList<UserSharesResourceInterface>();
        if (getBookType() == EBook.AbstractBookType.EBOOK) {
            // get all highlights
            Map<String, List<EBookHighlight>> h = getHighlightsSerialized();

            for (String contentHref : h.keySet()) {
                if (h.get(contentHref) != null) {
                    list.addAll(h.get(contentHref));
                }
            }
        }
        return list;
    }

    //GETTERS
    public abstract String getId();

    public abstract String getIsSample();

    public abstract Date getLastAccessDate();

    public abstract List<String> getAuthors();

    public abstract String getDirName();

    public abstract String getName();

    /**
     * Returns book title
     *
     * @return
     */
    public abstract String getTitle();

    /**
     * Returns the book file name
     *
     * @return
     */
    public abstract String getFileName();

    //SETTERS
    public abstract void setAuthors(List<String> authors);

    public abstract void setLastAccessDate(Date lastAccessed);

    public abstract void setLanguage(String language);

    public abstract void setLastPosition(float statePos);

    public abstract void setLastPosition(int index, float statePos);

    public abstract void setLastPosition(EBookBookmark bookmark);

    public abstract void setLastPositionImageBook(int pageIndex);

    public abstract void setSpineSize(float spineSize);

    public abstract void setTitle(String title);

    public abstract boolean isLocal();

    public abstract boolean isBookEncrypted();

    public boolean isSynced_to_cloud() {
        return syncedToCloud;
    }

    public abstract void delete();

    public abstract void load() throws IOException, EPubParseException;

    /**
     * Runs the image book load in a fixed order: locate content.xml, parse it, attach each addon
     * to its page, copy media and save state. The book directory is deleted, and the error wrapped
     * in EPubParseException, only for SAX, parser configuration or file-not-found errors.
     */
    public AbstractBook prepareImageBook(boolean notLoadMedia) throws IOException, EPubParseException {

        Log.i(LOGTAG, TextHelper.startBuilder("Creating book ").append(bookName).toString());

        try {
            locateOpfFile();
            Log.i(LOGTAG, "contentXmlFileName=" + contentXmlFileName);
            // locateOpfFile reports failure only by leaving this field null, so the check turns
            // that into an exception.
            if (contentXmlFileName == null) {
                throw new EPubParseException("could not find content file: " + getFileName());
            }
            parseContentXml();
            contentParsed = true;

            // Addons are attached to pages only after parsing, when both lists are complete.
            for (ImageBookAddon addon : addons) {
                addon.getPage().addAddon(addon);
            }

            // With notLoadMedia true, only the addons directory is created.
            extractMediaFiles(notLoadMedia);

            saveBookState();

            return this;
        } catch (SAXException e) {
            Log.e(LOGTAG, "SAXException", e);
            // Removes everything already written for this book so that a failed load leaves no
            // partial files.
            FileUtil.deleteFolder(getDirName());
            throw new EPubParseException(TextHelper.startBuilder("Could not parse ebbok ").append(getFileName()).toString(), e);
        } catch (ParserConfigurationException e) {
            Log.e(LOGTAG, "ParserConfigurationException", e);
            FileUtil.deleteFolder(getDirName());
            throw new EPubParseException(TextHelper.startBuilder("Could not parse ebbok ").append(getFileName()).toString(), e);
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "FileNotFoundException", e);
            FileUtil.deleteFolder(getDirName());
            throw new EPubParseException(TextHelper.startBuilder("Could not parse ebbok ").append(getFileName()).toString(), e);
        }
    }

    public abstract ZipInputStream openZipStream() throws IOException;

    public abstract void saveBookState() throws IOException;

    /**
     * A bookmark that was never shared is removed. A shared one stays and is marked removed by
     * negating its share id, for example 42 becomes -42.
     */
    public void removeBookmark(EBookBookmark bookmark) {
        if (bookmark.getShareId() == null) {
            getBookmarks().remove(bookmark);
        } else {
            bookmark.setShareId(bookmark.getShareId() * -1);
        }
    }

    /**
     * Removes the given items from all three bookmark lists whatever the book type, matching by
     * equals.
     */
    public void removeUserShareableBookmarks(List<UserSharesResourceInterface> list) {
        getBookmarksAudioBook().removeAll(list);
        getBookmarksImageBook().removeAll(list);
        getBookmarks().removeAll(list);
    }

    /**
     * For e-books, removes the given items from every href's highlight list; empty lists remain in
     * the map.
     */
    public void removeUserShareableHighlights(List<UserSharesResourceInterface> list) {
        if (getBookType() == EBook.AbstractBookType.EBOOK) {
            // get all highlights
            Map<String, List<EBookHighlight>> h = getHighlightsSerialized();

            for (String contentHref : h.keySet()) {
                if (h.get(contentHref) != null) {
                    h.get(contentHref).removeAll(list);
                }

            }
        }
    }

    public void setBookType(AbstractBookType complexType) {
        bookType = complexType;
    }

    public void setDetailUrl(String url) {
        detailUrl = url;
    }

    public void setHighlightsSerialized(Map<String, List<EBookHighlight>> highlights) {
        this.highlights = highlights;
    }

    public void setSizeDownloaded(float sizeDownloadedKb) {
        sizeDownloaded = sizeDownloadedKb;
    }

    public void setSynced_to_cloud(boolean synced_to_cloud) {
        this.syncedToCloud = synced_to_cloud;
    }

    public void setTypeDownloading() {
        // Sets the DOWNLOADING value of the subclass's own enum. Anything that is neither EBook
        // nor AudioBook is cast to ImageBook.
        if (this instanceof EBook) {
            ((EBook) this).setType(EBook.EBookTypes.DOWNLOADING);
        } else if (this instanceof AudioBook) {
            ((AudioBook) this).setType(AudioBook.AudioBookTypes.DOWNLOADING);
        } else {
            ((ImageBook) this).setType(ImageBook.ImageBookTypes.DOWNLOADING);
        }
    }

    public void setUseGlobalBrightness(boolean useGlobal) {
        this.globalBrightness = useGlobal;
    }

    /**
     * Sets last reading position
     *
     * @param userSharesBookmark
     */
    public void setUserShareableLastPosition(UserSharesResourceInterface userSharesBookmark) {
        // Failures, including a bookmark of the wrong class, are logged at debug level and the
        // last position is left unchanged.
        try {
            final AbstractBookType bookType = getBookType();
            switch (bookType) {
                case AUDIOBOOK:
                    AudioBook book = (AudioBook) this;
                    AudioBookBookmark position = (AudioBookBookmark) userSharesBookmark;
                    book.setLastPosition(position);
                    break;
                case IMAGEBOOK:
                    // Image books keep only the page index of the shared bookmark.
                    setLastPositionImageBook(((ImageBookBookmark) userSharesBookmark).getPageIndex());
                    break;
                case EBOOK:
                default:
                    setLastPosition((EBookBookmark) userSharesBookmark);
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "Error setting last position from server share !", e);
        }

    }

    public boolean useGlobalBrightness() {
        return globalBrightness;
    }

    /**
     * Copies audio and video contents to the addons directory unless
     * notLoadMedia is set
     */
    public void extractMediaFiles(boolean notLoadMedia) throws IOException {
        // The addons directory is created even when media loading is skipped.
        File addonsFolder = new File(getAddonsDirName());
        if (!addonsFolder.exists()) {
            addonsFolder.mkdirs();
        }
        if (notLoadMedia) {
            return;
        }
        for (ImageBookContent content : imageContents) {
            // Only contents whose media type starts with "audio" or "video" are copied; everything
            // else stays in the package.
            if (!content.getMediaType().startsWith("audio") && !content.getMediaType().startsWith("video")) {
                continue;
            }
            // Opening is outside the try, so an entry that cannot be found ends the whole method
            // instead of skipping that file.
            InputStream inputStream = getInputStream(content.getHref());
            BufferedOutputStream out = null;
            // The copy is named by content id in the addons directory, so two items with the same
            // id would share one file.
            File mediaFile = new File(getAddonsDirName(), content.getId());
            try {
                out = new BufferedOutputStream(new FileOutputStream(mediaFile), 2048);
                byte[] buf = new byte[2048];
                int len;
                while ((len = inputStream.read(buf, 0, 2048)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (FileNotFoundException e) {
                Log.e(LOGTAG, "could not create file " + mediaFile, e);
            } catch (IOException e) {
                Log.e(LOGTAG, "IOException " + mediaFile, e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
    }

    /**
     * Decrypts the RSA encrypted block at the start of the stream and returns
     * its payload as xor key
     */
    public synchronized byte[] createXorKey(
            InputStream inputStream)
            throws IOException {
        // Every failure, including a stream shorter than the block, is logged and rethrown as
        // IOException "cannot cipher", so callers handle a single exception type.
        try {
            // readFully either fills all 256 bytes or throws EOFException, which leaves the stream
            // just past the key block.
            byte[] encrypted = new byte[256];
            new DataInputStream(inputStream).readFully(encrypted);
            // PKCS#1 v1.5 RSA decryption with the reader's private key.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            rsaCipher.init(Cipher.DECRYPT_MODE, Reader.getInstance().getPrivateKey());
            byte[] decrypted = rsaCipher.doFinal(encrypted);
            int length = decrypted.length;
            int start;
            // skip leading padding up to and including the first 1 byte
            if (decrypted[0] == 1 || decrypted[0] == 0) {
                // When the payload starts with 0 or 1, the key starts just after the first byte
                // equal to 1. Example: {0, 0, 1, 7, 9} gives start 3 and key {7, 9}. Any other
                // first byte uses the whole payload.
                for (start = 0; start < length; start++) {
                    if (decrypted[start] == 1) {
                        start++;
                        break;
                    }
                }
            } else {
                start = 0;
            }
            // If no byte equal to 1 is found, start equals the length, and the method fails
            // instead of returning an empty key.
            if (start < 0 || start >= length) {
                Log.e(LOGTAG, "Bad vector" + StringUtil.bytesToString(encrypted));
                throw new IOException("cannot cipher");
            }
            // The key is everything from start to the end of the payload.
            int keyLength = length - start;
            byte[] key = new byte[keyLength];
            System.arraycopy(decrypted, start, key, 0, keyLength);
            return key;
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException", e);
            throw new IOException("cannot cipher");
        } catch (InvalidKeyException e) {
            Log.e(LOGTAG, "InvalidKeyException", e);
            throw new IOException("cannot cipher");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOGTAG, "NoSuchAlgorithmException", e);
            throw new IOException("cannot cipher");
        } catch (NoSuchPaddingException e) {
            Log.e(LOGTAG, "NoSuchPaddingException", e);
            throw new IOException("cannot cipher");
        } catch (IllegalBlockSizeException e) {
            Log.e(LOGTAG, "IllegalBlockSizeException", e);
            throw new IOException("cannot cipher");
        } catch (BadPaddingException e) {
            Log.e(LOGTAG, "BadPaddingException", e);
            throw new IOException("cannot cipher");
        }
    }

    /**
     * Reads the RSA wrapped AES key and the IV from the stream and returns an
     * AES decryption cipher
     */
    public synchronized Cipher createAesCipher(
            InputStream inputStream)
            throws IOException {
        // Consumes 272 bytes from the stream: 256 bytes of wrapped key, then a 16-byte IV. The
        // returned cipher decrypts whatever follows.
        try {
            // DataInputStream does not buffer, so wrapping the same stream twice reads exactly the
            // bytes requested and leaves the ciphertext in place.
            byte[] wrappedKey = new byte[256];
            new DataInputStream(inputStream).readFully(wrappedKey);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            rsaCipher.init(Cipher.UNWRAP_MODE, Reader.getInstance().getPrivateKey());
            // Unwraps the RSA-encrypted block directly into an AES secret key.
            Key aesKey = rsaCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
            byte[] iv = new byte[16];
            new DataInputStream(inputStream).readFully(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // CBC mode with PKCS#7 padding, keyed by the unwrapped key and the IV just read.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
            return aesCipher;
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(LOGTAG, "InvalidAlgorithmParameterException", e);
            throw new IOException("cannot init aesCipher");
        } catch (InvalidKeyException e) {
            Log.e(LOGTAG, "InvalidKeyException", e);
            throw new IOException("cannot init aesCipher");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOGTAG, "NoSuchAlgorithmException", e);
            throw new IOException("cannot init aesCipher");
        } catch (NoSuchPaddingException e) {
            Log.e(LOGTAG, "NoSuchPaddingException", e);
            throw new IOException("cannot init aesCipher");
        }
    }

    /**
     * Gets Highlights of specific Content by its href
     *
     * @param hrefContent
     * @return
     */
    public List<EBookHighlight> getHighlightsSerialized(final String hrefContent) {
        // Returns null when the href has no highlights yet.
        return this.highlights.get(hrefContent);
    }

    /**
     * Retrieves Position in book according to the bookmark
     *
     * @param pos
     * @return
     */
    public EBookPosition getPosition(EBookBookmark pos) {

        // Computes the whole-book fraction as (sizes of earlier items + local fraction × size of
        // this item) / total size. Example: sizes 100, 200, 100, index 1 and local 0.5 give (100 +
        // 100) / 400 = 0.5.
        if (pos == null) {
            return null;
        }

        // Without readable items the bookmark's own global position is kept and maxIndex is 0.
        if (readableItems == null || readableItems.size() == 0) {
            return new EBookPosition(pos.getCurrentItemIndex(), 0, pos.getCurrentPosition(), pos.getGlobalPosition());
        }

        // percentual position as percentage of current file in whole book
        float percentSinceStart = 0f;
        long sizesFilesBefore = 0l;
        long totalSize = 0l;
        int currentIndex = 0;
        long currentContentSize = 0l;

        // A single pass adds up the sizes before the bookmark's item, takes that item's size and
        // sums the total. An index past the end leaves the current size at 0.
        for (EBookContent c : readableItems) {
            if (currentIndex < pos.getCurrentItemIndex()) {
                sizesFilesBefore += c.getFileSize();
            }
            if (currentIndex == pos.getCurrentItemIndex()) {
                currentContentSize = c.getFileSize();
            }
            totalSize += c.getFileSize();
            currentIndex += 1;
        }

        float percentInChapter = pos.getCurrentPosition() * currentContentSize; // number of bytes traveled through current chapter
        percentSinceStart = sizesFilesBefore + percentInChapter;
        percentSinceStart = percentSinceStart / totalSize;

        return new EBookPosition(pos.getCurrentItemIndex(), readableItems.size(), pos.getCurrentPosition(), percentSinceStart);
    }

    /**
     * Retrieves Position according to book's position in global value
     *
     * @param statePosPercentual
     * @return
     */
    public EBookPosition getPosition(float statePosPercentual) {

        // The inverse of the bookmark overload: finds the item that holds the fraction and the
        // local fraction inside it. Example: sizes 100, 200, 100 and 0.6 give item 1 with local
        // (240 − 100) / 200 = 0.7.
        if (readableItems == null || readableItems.size() == 0) {
            return null;
        }

        // Values of 1 or more are clamped just below 1. At exactly 1 the last item's test
        // (total/total > 1) would fail and the loop would run past the end.
        if (statePosPercentual >= 1) {
            statePosPercentual = 0.999999f;
        }
        if (statePosPercentual < 0) {
            statePosPercentual = 0f;
        }

        long sizesBefore = 0l;
        long totalSize = 0l;

        for (EBookContent c : readableItems) {
            totalSize += c.getFileSize();
        }

        long fileSize = 0;
        int currentIndex = 0;
        for (EBookContent c : readableItems) {
            fileSize = c.getFileSize();
            // Stops at the first item whose end, as a fraction of the total, is strictly greater
            // than the target. A target on a boundary therefore belongs to the next item.
            if (((float) sizesBefore + fileSize) / totalSize > statePosPercentual) {
                // this is the file
                break;
            }
            sizesBefore += c.getFileSize();
            currentIndex += 1;
        }
        // The target converted to a byte offset, minus the bytes of earlier items, is the offset
        // into the chosen item.
        float percentInChapter = statePosPercentual * totalSize - sizesBefore;
        //create pos
        float localPos = percentInChapter / fileSize;
        return new EBookPosition(currentIndex, readableItems.size(), localPos, statePosPercentual);
    }

    /**
     * Sets Highlights of specific Content by its href
     *
     * @param hrefContent
     * @param contentHighlight
     */
    public void setHighlightsSerialized(final String hrefContent, final List<EBookHighlight> contentHighlight) {
        // Replaces that href's whole list; the list is stored as given.
        this.highlights.put(hrefContent, contentHighlight);
    }

    /**
     * Creates a page bitmap scaled to the given width, drawing all layers of
     * the page.
     */
    public Bitmap getScaledPageBitmap(ImageBookPage imageBookPage, int deviceWidth) {

        // Builds a page scaled to deviceWidth with the height in proportion. Returns null for
        // e-books, empty pages, a width of 0 or a base layer that does not decode.
        if (imageBookPage == null || imageBookPage.getLayers().isEmpty()) {
            return null;
        }

        if (getBookType() == EBook.AbstractBookType.EBOOK) {
            return null;
        }

        Bitmap bitmap = null;
        Bitmap tmpBitmap = null;
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = null;
        Canvas canvas = null;
        int bitmapHeight = 0;

        if (deviceWidth == 0) {
            Log.e(LOGTAG, "deviceWidth is null");
            return null;
        }

        InputStream stream = null;
        try {
            stream = getInputStream(imageBookPage.getLayers().get(0).getHref());
            try {

                // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
                // the returned bitmap is null.
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decodedBitmap = BitmapFactory.decodeStream(stream, null, options);  // originalni velkost


                // Example: deviceWidth 800 and a 1600x2400 layer give ratio 0.5 and target height
                // 2400 × 0.5 = 1200.
                float heightToWidthRatio = (float)deviceWidth / (float)options.outWidth;



                bitmapHeight = (int) ((float) options.outHeight * heightToWidthRatio);
                // The page records its original, unscaled dimensions.
                imageBookPage.setHeight(options.outHeight);
                imageBookPage.setWidth(options.outWidth);

                options = new BitmapFactory.Options();
                // The integer part of 1/ratio is used as the sample size, so the example gives 2
                // and decodes at 800x1200. A device wider than the image gives 0, which
                // BitmapFactory treats as 1.
                options.inSampleSize = (int) (1.0f / heightToWidthRatio);
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                if (stream != null) {
                    stream.close();
                }

                stream = null;
                // The bounds pass consumed the stream, so the entry is opened again from the
                // package.
                stream = getInputStream(imageBookPage.getLayers().get(0).getHref());
                decodedBitmap = BitmapFactory.decodeStream(stream, null, options);

                if (decodedBitmap == null) {
                    Log.i(LOGTAG, "neviem nacitat");
                    return null;
                }
                Log.i(LOGTAG, "w=" + deviceWidth + ", h=" + bitmapHeight);
                // Scaling to exact device width and target height absorbs the rounding left by the
                // integer sample size.
                bitmap = Bitmap.createScaledBitmap(decodedBitmap, deviceWidth, bitmapHeight, true);

                decodedBitmap.recycle();
                canvas = new Canvas(bitmap);
                if (stream != null) {
                    stream.close();
                }

                // Bitmap filtering smooths the scaled layers as they are drawn.
                Paint paintNew = new Paint();
                paintNew.setFlags(Paint.FILTER_BITMAP_FLAG);
                // Each later layer is decoded with the same sample, scaled to the same size and
                // drawn at the origin, so it lines up with the base.
                for (int i = 1; i < imageBookPage.getLayers().size(); i++) {
                    stream = getInputStream(imageBookPage.getLayers().get(i).getHref());

                    decodedBitmap = BitmapFactory.decodeStream(stream, null, options);

                    tmpBitmap = Bitmap.createScaledBitmap(decodedBitmap, deviceWidth, bitmapHeight, true);
                    decodedBitmap.recycle();

                    canvas.drawBitmap(tmpBitmap, 0, 0, paintNew);

                    tmpBitmap.recycle();

                    if (stream != null) {
                        stream.close();
                    }
                }

            } catch (IOException e) {
                Log.w(LOGTAG, e);
            }

        } catch (IOException e) {
            Log.w(LOGTAG, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }

        Log.i(LOGTAG,	"Retuning bitmap in getscaledBitamp " + bitmap+ ", for page " + imageBookPage);

        return bitmap;

    }

    public abstract void replaceAuthorsIfNotExists(List<String> authors);

    public void removeBookmark(EBookBookmark bFrom, EBookBookmark bTo) {

        // Clears bookmarks whose global position lies in [from, to). Matches are collected and
        // removed after the loop, because removing during a for-each loop throws
        // ConcurrentModificationException.
        List<EBookBookmark> toRemove = new ArrayList<EBookBookmark>();
        for (EBookBookmark bookmark : getBookmarks()) {
            // Shared bookmarks in the range are marked removed by negating their share id instead
            // of being deleted.
            if (bookmark.getGlobalPosition() >= bFrom.getGlobalPosition()
                    && bookmark.getGlobalPosition() < bTo.getGlobalPosition()) {
                if (bookmark.getShareId() == null) {
                    toRemove.add(bookmark);
                } else {
                    bookmark.setShareId(bookmark.getShareId() * -1);
                }
            }

        }
        getBookmarks().removeAll(toRemove);
    }

    public void addBookmark(ImageBookBookmark bookmark) {
        // skip if a bookmark with the same position already exists
        for (ImageBookBookmark ibb : imageBookmarks) {
            // An image bookmark is a duplicate when its page index matches; in that case nothing
            // is added.
            if (ibb.getPageIndex() == bookmark.getPageIndex()) {
                return;
            }
        }
        imageBookmarks.add(new ImageBookBookmark(bookmark));
    }

    public void addBookmark(AudioBookBookmark bookmark) {
        // skip if a bookmark with the same position already exists
        for (AudioBookBookmark ibb : getBookmarksAudioBook()) {
            // An audio bookmark is a duplicate only when both chapter position and chapter id
            // match.
            if (ibb.getChapterPosition() == bookmark.getChapterPosition() && ibb.getChapterId() == bookmark.getChapterId()) {
                return;
            }
        }
        audioBookmarks.add(new AudioBookBookmark(bookmark));

    }

    public void removeBookmark(ImageBookBookmark bookmark) {
        // Finds a bookmark by page index rather than by identity, and handles only the first
        // match.
        List<ImageBookBookmark> toRemove = new ArrayList<ImageBookBookmark>();
        for (ImageBookBookmark ibb : imageBookmarks) {
            if (ibb.getPageIndex() == bookmark.getPageIndex()) {
                if (ibb.getShareId() == null) {
                    toRemove.add(ibb);
                } else {
                    // sets as removed
                    ibb.setShareId(ibb.getShareId() * -1);
                }
                // Page indexes are unique because addBookmark rejects duplicates, so stopping at
                // the first match is enough.
                break;
            }
        }
        getBookmarksImageBook().removeAll(toRemove);
    }

    public void removeBookmark(AudioBookBookmark bookmark) {
        // An unshared audio bookmark is removed by equals; a shared one is kept and marked by
        // negating its share id.
        if (bookmark.getShareId() == null) {
            getBookmarksAudioBook().remove(bookmark);
        } else {
            bookmark.setShareId(bookmark.getShareId() * -1);

        }
    }

}

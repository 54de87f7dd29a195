/*
 * Stores one book's metadata and on-disk state; the book is either an image-page book or an ebook,
 * depending on bookType. Java serialization through writeObject and readObject carries the
 * metadata in a version-3 layout. saveBookState and loadBookState keep the larger content lists in
 * a separate ".book" file in the book directory, and that file's layout also depends on bookType,
 * so bookType must be known before load() runs. Content comes from the zip at getFileName(), and
 * each encrypted zip entry or encrypted file starts with a version byte that picks AES or XOR
 * decoding. Pages are decoded layer by layer and composited at device width, and cover images are
 * downloaded into a directory shared by all books.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.MyFilterInputStream;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.util.XORInputStream;
import sk.dordaro.android.eBookReader.util.ZipReader;

public class ImageBook extends AbstractBook implements Serializable {
	public static final long serialVersionUID = 1L;
	public static final String LOGTAG = "eBookReader";
	/**
	 * Buffer size for copying a downloaded cover to disk; it is static and not final, so a change
	 * here affects every instance.
	 */
	public static int BUFFSIZE = 512;
	/**
	 * Where the book currently is; isLocal treats only LOCAL and LOCAL_PREVIEW as local, and
	 * createImageBook picks between those two.
	 */
	public ImageBookTypes type;
	public int groupId = 0;
	public String id;
	public String name = null;
	public String editionNo = null;
	public String created = null;
	public String year = null;
	public Date lastAccessDate = null;
	/**
	 * Image-book reading position; setLastPosition(EBookBookmark) also clears its share id and
	 * stamps its date on this object.
	 */
	public ImageBookBookmark lastPosition = new ImageBookBookmark();
	public String previewUrl = null;
	public String isSample = null;
	public static final String LITE_PRESS = "0";
	public static final String FULL_PRESS = "1";
	public String status = null;
	public String validFrom = null;
	public String validTo = null;
	/**
	 * Stored with an offset of one: getSpineSize subtracts 1, so the initial 1.0 reads as 0 and
	 * the -1.0 set by delete reads as -2.
	 */
	public float spineSize = 1.0F;
	public ImageBook.TopRightCorner topRightCorner = TopRightCorner.NONE;
	public int fileSize = 0;
	public String addonVersion = null;
	public String liteAddonUrl = null;
	public String addonFileLocation = null;
	/**
	 * Ebook reading position, used when bookType is EBOOK; getLastPosition replaces a null value
	 * with a fresh bookmark before returning it.
	 */
	public EBookBookmark ebookLastPosition = new EBookBookmark(0);
	/**
	 * The book's zip, content.imageBook in the book directory.
	 */
	public String fileName = null;

	public String getAddonFileLocation() {
		return this.addonFileLocation;
	}

	public void setAddonFileLocation(String addonFileLocation) {
		this.addonFileLocation = addonFileLocation;
	}

	public ImageBook() {
	}

	public ImageBook(String id) {
		this.id = id;
	}

	@Override
	public boolean isBookEncrypted() {
		return true;
	}

	/**
	 * Builds a new local book record with contentParsed already true, so saveBookState will write
	 * its state without a prior load. The book, content and thumbnail directories are created in
	 * that order, and the first one that cannot be made throws IOException; directories created
	 * before the failure are left in place.
	 */
	public static ImageBook createImageBook(String id, boolean preview, AbstractBookType type) throws IOException {
		ImageBookTypes bookType = preview ? ImageBookTypes.LOCAL_PREVIEW : ImageBookTypes.LOCAL;
		ImageBook imageBook = new ImageBook(id);
		imageBook.contentParsed = true;
		imageBook.bookType = type;
		imageBook.setType(bookType);
		// Same path that getFileName computes from the id, so the stored and derived names agree
		// for a new book.
		imageBook.fileName = imageBook.getDirName() + "/content.imageBook";
		if (!FileUtil.createDir(imageBook.getDirName())) {
			throw new IOException("could not create directory " + imageBook.getDirName());
		}

		if (!FileUtil.createDir(imageBook.getContentDirName())) {
			throw new IOException("could not create directory " + imageBook.getContentDirName());
		}

		if (!FileUtil.createDir(imageBook.getThumbDirName())) {
			throw new IOException("could not create directory " + imageBook.getThumbDirName());
		}

		return imageBook;
	}

	@Deprecated
	private synchronized InputStream getUnencryptedInputStream(String href) throws IOException {
		ZipReader zipReader = new ZipReader(new BufferedInputStream(new FileInputStream(this.getFileName()), 8192));
		Log.i("eBookReader", "searching " + href);

		for (ZipEntry zipEntry = zipReader.getNextEntry(); zipEntry != null; zipEntry = zipReader.getNextEntry()) {
			Log.i("eBookReader", "zip entry =" + zipEntry.getName());
			if (href.equalsIgnoreCase(zipEntry.getName())) {
				return zipReader;
			}
		}

		throw new FileNotFoundException("file " + href + " not found in zip " + this.getFileName());
	}

	@Override
	public InputStream getAddonFileInputStream(String uri) throws IOException {
		ImageBookContent addonContent = this.getImageBookContentById(uri);
		if (addonContent == null) {
			return null;
		} else {
			ZipReader zipReader = null;
			if (this.getAddonFileLocation() != null && (new File(this.getAddonFileLocation())).exists()) {
				zipReader = new ZipReader(new BufferedInputStream(new FileInputStream(this.getAddonFileLocation()), 8192));
			}

			if (zipReader == null) {
				zipReader = new ZipReader(new BufferedInputStream(new FileInputStream(this.getFileName()), 8192));
			}

			try {
			for (ZipEntry zipEntry = zipReader.getNextEntry(); zipEntry != null; zipEntry = zipReader.getNextEntry()) {
				if (addonContent.getHref().equalsIgnoreCase(zipEntry.getName())) {
					// the first byte of the entry selects the encryption scheme
					int versionType = zipReader.read();
					// Version 1 wraps the entry in an AES cipher stream and version 2 in an XOR
					// stream; each key factory gets the stream already positioned after the
					// version byte.
					switch (versionType) {
					case 1:
						return new MyFilterInputStream(new CipherInputStream(zipReader, this.createAesCipher(zipReader)));
					case 2:
						return new MyFilterInputStream(new XORInputStream(zipReader, this.createXorKey(zipReader)));
					// Any other first byte, including -1 for an empty entry, closes the reader and
					// fails.
					default:
						zipReader.close();
						throw new IOException("incorrect file version: " + versionType);
					}
				}
			}
			} catch (IOException e) {
				zipReader.close();
				throw e;
			}

			zipReader.close();
			throw new FileNotFoundException("file " + addonContent.getHref() + " not found in zip " + this.getFileName());
		}
	}

	/**
	 * Restores the content lists from the ".book" file and returns true only when every field of
	 * the chosen layout was read. All exceptions raised inside, including a missing file and a bad
	 * version, are printed and reported as false rather than thrown. The EBOOK/IMAGEBOOK branches
	 * rely on bookType, which readObject or createImageBook must already have set.
	 */
	private synchronized boolean loadBookState() throws StreamCorruptedException, OptionalDataException, ClassNotFoundException {

		ObjectInputStream objectInputStream = null;
		boolean loaded = false;

		try {
			try {
				objectInputStream = new ObjectInputStream(new FileInputStream(this.getDirName() + "/" + ".book"));
				// Version 1 has no ebook branch and forces IMAGEBOOK. From version 2 on, the
				// branch depends on the bookType already set from readObject. Only version 3
				// stores syncedToCloud; older files reset it to false.
				int version = objectInputStream.readInt();
				// An unknown version throws here, and the catch below turns it into a false
				// result.
				if (version != 1 && version != 2 && version != 3) {
					throw new IOException("cannot load book state, bad version");
				}

				if (version == 1) {
					this.fileName = (String) objectInputStream.readObject();
					// The deserialized lists are assigned as they are, with unchecked casts; the
					// element types are not checked until the lists are used.
					this.setBookmarks((List) objectInputStream.readObject());
					this.setAddons((List) objectInputStream.readObject());
					this.setPages((List) objectInputStream.readObject());
					this.imageContents = (List) objectInputStream.readObject();
					this.spine = (List) objectInputStream.readObject();
					this.imageTableOfContent = (ArrayList) objectInputStream.readObject();
					// Version-1 files predate ebook support, so the book is forced to IMAGEBOOK
					// whatever bookType said before.
					this.bookType = AbstractBookType.IMAGEBOOK;
					this.syncedToCloud = false;
				} else if (version == 2) {
					if (this.getBookType() == AbstractBookType.EBOOK) {
						this.fileName = (String) objectInputStream.readObject();
						this.descriptions = (List) objectInputStream.readObject();
						this.categories = (List) objectInputStream.readObject();
						this.previewUrlHq = (String) objectInputStream.readObject();
						this.rating = objectInputStream.readInt();
						this.bookmarks = (List) objectInputStream.readObject();
						this.lastViewState = (EBookViewState) objectInputStream.readObject();
						this.contents = (List) objectInputStream.readObject();
						this.readableItems = (List) objectInputStream.readObject();
						this.tableOfContent = (Set) objectInputStream.readObject();
						this.syncedToCloud = false;
					} else {
						this.fileName = (String) objectInputStream.readObject();
						this.setBookmarks((List) objectInputStream.readObject());
						this.setAddons((List) objectInputStream.readObject());
						this.setPages((List) objectInputStream.readObject());
						this.imageContents = (List) objectInputStream.readObject();
						this.spine = (List) objectInputStream.readObject();
						this.imageTableOfContent = (ArrayList) objectInputStream.readObject();
						this.syncedToCloud = false;
					}
				} else if (version == 3) {
					if (this.getBookType() == AbstractBookType.EBOOK) {
						this.fileName = (String) objectInputStream.readObject();
						this.descriptions = (List) objectInputStream.readObject();
						this.categories = (List) objectInputStream.readObject();
						this.previewUrlHq = (String) objectInputStream.readObject();
						this.rating = objectInputStream.readInt();
						this.bookmarks = (List) objectInputStream.readObject();
						this.lastViewState = (EBookViewState) objectInputStream.readObject();
						this.contents = (List) objectInputStream.readObject();
						this.readableItems = (List) objectInputStream.readObject();
						this.tableOfContent = (Set) objectInputStream.readObject();
						this.syncedToCloud = objectInputStream.readBoolean();
					} else {
						this.fileName = (String) objectInputStream.readObject();
						this.setBookmarks((List) objectInputStream.readObject());
						this.setAddons((List) objectInputStream.readObject());
						this.setPages((List) objectInputStream.readObject());
						this.imageContents = (List) objectInputStream.readObject();
						this.spine = (List) objectInputStream.readObject();
						this.imageTableOfContent = (ArrayList) objectInputStream.readObject();
						this.syncedToCloud = objectInputStream.readBoolean();
					}
				}

				// Set only after the last field, so any partial read leaves the result false even
				// though some fields may already have been overwritten.
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException ignored) {
				}
			}

		}

		return loaded;
	}

	/**
	 * Reads fields in exactly the order writeObject writes them, so adding or reordering a field
	 * means changing both methods and raising the version. Because this class's field initializers
	 * do not run during deserialization, a field that is not read keeps null or 0. An
	 * OptionalDataException is only logged, which leaves every field after the failing read at
	 * that default.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			int version = in.readInt();
			if (version != 1 && version != 2 && version != 3) {
				throw new IOException("cannot load ebook object, bad format");
			}

			// The version only decides the trailing fields; the first twenty fields have the same
			// order in all three versions.
			this.type = (ImageBookTypes) in.readObject();
			this.id = (String) in.readObject();
			this.groupId = in.readInt();
			this.name = (String) in.readObject();
			this.editionNo = (String) in.readObject();
			this.created = (String) in.readObject();
			this.year = (String) in.readObject();
			this.lastAccessDate = (Date) in.readObject();
			this.lastPosition = (ImageBookBookmark) in.readObject();
			this.previewUrl = (String) in.readObject();
			this.isSample = (String) in.readObject();
			this.status = (String) in.readObject();
			this.validFrom = (String) in.readObject();
			this.validTo = (String) in.readObject();
			this.spineSize = in.readFloat();
			this.fileSize = in.readInt();
			this.addonVersion = (String) in.readObject();
			this.topRightCorner = (ImageBook.TopRightCorner) in.readObject();
			this.liteAddonUrl = (String) in.readObject();
			this.addonFileLocation = (String) in.readObject();
			// version 2 added the book type and the ebook position, version 3 the extra string
			if (version >= 2) {
				this.bookType = (AbstractBookType) in.readObject();
				this.ebookLastPosition = (EBookBookmark) in.readObject();
			} else {
				// Version-1 objects have no stored type and are always image books.
				this.bookType = AbstractBookType.IMAGEBOOK;
			}

			if (version >= 3) {
				this.detailUrl = (String) in.readObject();
			}
		} catch (OptionalDataException e) {
			Log.i("eBookReader", "OptionalDataException", e);
		}

	}

	/**
	 * Always writes version 3 with every field, so readObject's version-3 path is the one taken
	 * for anything saved by this code.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(3);
		out.writeObject(this.type);
		out.writeObject(this.id);
		out.writeInt(this.groupId);
		out.writeObject(this.name);
		out.writeObject(this.editionNo);
		out.writeObject(this.created);
		out.writeObject(this.year);
		out.writeObject(this.lastAccessDate);
		// Writes the image-book position through its getter, which returns the lastPosition field
		// unchanged.
		out.writeObject(this.getLastPositionImageBook());
		out.writeObject(this.previewUrl);
		out.writeObject(this.isSample);
		out.writeObject(this.status);
		out.writeObject(this.validFrom);
		out.writeObject(this.validTo);
		out.writeFloat(this.spineSize);
		out.writeInt(this.fileSize);
		out.writeObject(this.addonVersion);
		out.writeObject(this.topRightCorner);
		out.writeObject(this.liteAddonUrl);
		out.writeObject(this.addonFileLocation);
		out.writeObject(this.bookType);
		out.writeObject(this.ebookLastPosition);
		out.writeObject(this.detailUrl);
	}

	@Override
	public synchronized void saveBookState() {

		Log.d("eBookReader", "Saving imagebook state: " + this.getId() + " - begin");
		if (!this.contentParsed) {
			Log.d("eBookReader", "Saving imagebook state: " + this.getId() + " - ignored: not loaded");
			return;
		}

		String bookFile = "/" + ".book";
		String bookFileNew = "/" + ".bookNew";
		ObjectOutputStream objectOutputStream = null;

		try {
			try {
				objectOutputStream = new ObjectOutputStream(new FileOutputStream(this.getDirName() + bookFileNew));
				objectOutputStream.writeInt(3);
				// Must branch on bookType exactly as loadBookState does, because the two layouts
				// differ in field count and order.
				if (this.getBookType() == AbstractBookType.EBOOK) {
					objectOutputStream.writeObject(this.fileName);
					objectOutputStream.writeObject(this.descriptions);
					objectOutputStream.writeObject(this.categories);
					objectOutputStream.writeObject(this.previewUrlHq);
					objectOutputStream.writeInt(this.rating);
					objectOutputStream.writeObject(this.bookmarks);
					objectOutputStream.writeObject(this.lastViewState);
					objectOutputStream.writeObject(this.contents);
					objectOutputStream.writeObject(this.readableItems);
					objectOutputStream.writeObject(this.tableOfContent);
					objectOutputStream.writeBoolean(this.syncedToCloud);
				} else {
					objectOutputStream.writeObject(this.fileName);
					objectOutputStream.writeObject(this.imageBookmarks);
					objectOutputStream.writeObject(this.addons);
					objectOutputStream.writeObject(this.imagePages);
					objectOutputStream.writeObject(this.imageContents);
					objectOutputStream.writeObject(this.spine);
					objectOutputStream.writeObject(this.imageTableOfContent);
					objectOutputStream.writeBoolean(this.syncedToCloud);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A write failure returns before the rename, so the previous ".book" stays as it
				// was.
				return;
			}
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failure while closing also skips the rename, because the close may be what
					// flushes the last bytes.
					return;
				}
			}
		}

		// the new state replaces the old one only after it was written completely
		new File(this.getDirName() + bookFileNew).renameTo(new File(this.getDirName() + bookFile));
		Log.d("eBookReader", "Saving imagebook state: " + this.getId() + " - overwritten !");
	}

	/**
	 * Prepares a new ebook in a fixed order: locate the OPF, parse it, parse the NCX, then extract
	 * contents. XML and missing-file errors become EPubParseException, while other IOExceptions
	 * propagate unchanged. State is saved only after all four steps succeed.
	 */
	public void prepareEbook() throws IOException, EPubParseException {
		try {
			this.locateOpfFileLocal();
			this.parseOpf();
			this.parseNcx();
			this.extractContents();
		} catch (SAXException ex) {
			Log.e("eBookReader", "SAXException", ex);
			throw new EPubParseException("Could not parse ebbok " + this.getFileName(), ex);
		} catch (ParserConfigurationException ex) {
			Log.e("eBookReader", "ParserConfigurationException", ex);
			throw new EPubParseException("Could not parse ebbok " + this.getFileName(), ex);
		} catch (FileNotFoundException ex) {
			Log.e("eBookReader", "FileNotFoundException", ex);
			throw new EPubParseException("Could not parse ebbok " + this.getFileName(), ex);
		}

		this.saveBookState();
	}

	/**
	 * Drops the image-book content lists to free memory and clears contentParsed, so the next
	 * load() reads ".book" again. The ebook lists are not touched. The cleared fileName does not
	 * affect getFileName, which rebuilds the path from the id.
	 */
	public synchronized void free() {
		if (this.contentParsed) {
			this.fileName = "";
			this.imageContents = new ArrayList();
			this.imagePages = new ArrayList();
			this.imageBookmarks = new ArrayList();
			this.addons = new ArrayList();
			this.spine = new ArrayList();
			this.imageTableOfContent = new ArrayList();
			this.contentParsed = false;
			System.gc();
		}
	}

	@Override
	public void delete() {
		FileUtil.deleteFolder(this.getDirName());
		this.setLastPosition(0.0F);
		this.imageBookmarks = new ArrayList();
		this.imageContents = new ArrayList();
		this.imagePages = new ArrayList();
		this.spine = new ArrayList();
		this.imageTableOfContent = new ArrayList();
		this.spineSize = -1.0F;
		this.contentParsed = false;
	}

	/**
	 * Uses the same guard as saveCoverImage, so it only removes a file that saveCoverImage could
	 * have written.
	 */
	public void deleteCoverImage() {
		if (this.getPreviewUrl() != null && this.getId() != null) {
			FileUtil.deleteFile(this.getCoverFileName());
		}
	}

	@Override
	public Bitmap getScaledPageBitmap(ImageBookPage page, int deviceWidth) {
		Bitmap outputBitmap = null;
		if (page != null && !page.getLayers().isEmpty()) {
			if (deviceWidth == 0) {
				Log.e("eBookReader", "deviceWidth is null");
				return null;
			} else {
				InputStream inputStream = null;
				try {
					inputStream = this.getInputStream(page.getLayers().get(0).getHref());
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode returns no bitmap; it only fills outWidth and
					// outHeight, which the ratio and the page size are taken from.
					options.inJustDecodeBounds = true;
					outputBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					float ratio = (float) deviceWidth / (float) options.outWidth;
					int deviceH = (int) ((float) options.outHeight * ratio);
					// The page records the source image size, not the scaled size.
					page.setHeight(options.outHeight);
					page.setWidth(options.outWidth);
					options = new BitmapFactory.Options();
					options.inSampleSize = (int) (1.0F / ratio);
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					// The first decode consumed the stream, so it is closed and the entry is
					// opened again for the real decode.
					if (inputStream != null) {
						inputStream.close();
					}
					inputStream = this.getInputStream(page.getLayers().get(0).getHref());
					Bitmap scaledBitmap = null;
					Bitmap bitmap = null;
					Canvas canvas = null;
					scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					if (scaledBitmap == null) {
						Log.i("eBookReader", "neviem nacitat");
						return null;
					}
					// Subsampling only divides by whole numbers, so this final scale brings the
					// first layer to exactly deviceWidth by deviceH; every later layer is scaled
					// to the same size so they line up at the origin.
					outputBitmap = Bitmap.createScaledBitmap(scaledBitmap, deviceWidth, deviceH, true);
					scaledBitmap.recycle();
					// The canvas draws into outputBitmap, so each overlaid layer changes the
					// bitmap that is returned.
					canvas = new Canvas(outputBitmap);
					scaledBitmap = null;
					if (inputStream != null) {
						inputStream.close();
					}

					Paint antiAliasPaint = new Paint();
					// Paint.FILTER_BITMAP_FLAG smooths the scaled layers when they are drawn.
					antiAliasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

					// the remaining layers are drawn over the first one
					for (int layerIndex = 1; layerIndex < page.getLayers().size(); ++layerIndex) {
						// Each layer is decoded with the first layer's sample options, scaled,
						// drawn, and recycled at once to keep only one extra bitmap in memory.
						inputStream = this.getInputStream(page.getLayers().get(layerIndex).getHref());
						bitmap = BitmapFactory.decodeStream(inputStream, null, options);
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, deviceWidth, deviceH, true);
						bitmap.recycle();
						bitmap = null;
						canvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, antiAliasPaint);
						scaledBitmap.recycle();
						scaledBitmap = null;
						if (inputStream != null) {
							inputStream.close();
						}
					}
				} catch (IOException e) {
					Log.w("eBookReader", e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.w("eBookReader", e);
						}
					}

				}

				Log.i("eBookReader", "Retuning bitmap in getscaledBitamp " + outputBitmap + ", for page " + page);
				return outputBitmap;
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isLocal() {
		// True only for LOCAL and LOCAL_PREVIEW; SERVER and DOWNLOADING books are not local.
		return this.getType() == ImageBookTypes.LOCAL || this.getType() == ImageBookTypes.LOCAL_PREVIEW;
	}

	@Override
	public String getDirName() {
		// Each book has its own directory, named "img_" plus the id, under the reader's base
		// directory.
		return Reader.getInstance().getDirName() + "/img_" + this.id;
	}

	@Override
	public String getFileName() {
		// Always derived from the id, so it does not depend on the fileName field.
		return this.getDirName() + "/content.imageBook";
	}

	public String getCoverDirName() {
		// All covers share one directory, with one file per book named "img_" plus the id.
		return Reader.getInstance().getDirName() + "/" + "previewUrl";
	}

	public String getCoverFileName() {
		return this.getCoverDirName() + "/" + "img_" + this.getId();
	}

	/**
	 * Downloads the cover from previewUrl into the shared cover file, with 15-second connect and
	 * read timeouts. Errors are logged, not thrown. Nothing happens while the preview URL or the
	 * id is null.
	 */
	public void saveCoverImage() {
		if (this.getPreviewUrl() != null && this.getId() != null) {
			FileUtil.createDir(this.getCoverDirName());
			String filename = this.getCoverFileName();
            FileOutputStream outputStream = null;
			InputStream inputStream = null;

			try {
				// Every "http:" in the stored URL is replaced with "https:" and saved back to
				// previewUrl, so the rewritten URL stays on the object.
				this.setPreviewUrl(this.getPreviewUrl().replace("http:", "https:"));
				URL downloadUrl = new URL(this.getPreviewUrl());
                HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
                conn.setConnectTimeout(15000 /*milliseconds*/);
                conn.setReadTimeout(15000 /* milliseconds */);
                inputStream = conn.getInputStream();
				outputStream = new FileOutputStream(filename);
				byte[] buff = new byte[BUFFSIZE];

				int readBytes;
				while ((readBytes = inputStream.read(buff)) != -1) {
					outputStream.write(buff, 0, readBytes);
				}
			} catch (IOException e) {
				Log.e("eBookReader", "IOException " + this.previewUrl, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
						;
					}
				}

				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ignored) {
						;
					}
				}

			}

		}
	}

	@Override
	public Bitmap getCoverImageBitmap() {
		if (this.previewUrl != null && this.previewUrl.length() >= 1) {
			try {
				FileInputStream fileInputStream = new FileInputStream(this.getCoverFileName());
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
				bufferedInputStream.close();
				fileInputStream.close();
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same as the full-size cover, but sample is used as inSampleSize, so 4 gives a quarter of the
	 * width and height.
	 */
	public Bitmap getCoverImageBitmap(int sample) {
		if (this.previewUrl != null && this.previewUrl.length() >= 1) {
			try {
				FileInputStream fileInputStream = new FileInputStream(this.getCoverFileName());
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
				bufferedInputStream.close();
				fileInputStream.close();
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public ZipInputStream openZipStream() throws IOException {
		if (this.getBookType() == AbstractBookType.IMAGEBOOK) {
			return new ZipInputStream(new FileInputStream(this.getFileName()));
		} else {
			InputStream inputStream = new FileInputStream(this.getFileName());
			// the first byte of the file selects the encryption scheme
			int versionType = inputStream.read();
			MyFilterInputStream myFilterInputStream;
			try {
			switch (versionType) {
			case 1:
				myFilterInputStream = new MyFilterInputStream(new CipherInputStream(inputStream, this.createAesCipher(inputStream)));
				break;
			case 2:
				myFilterInputStream = new MyFilterInputStream(new XORInputStream(inputStream, this.createXorKey(inputStream)));
				break;
			default:
				inputStream.close();
				throw new IOException("incorrect file version: " + versionType);
			}
			} catch (IOException e) {
				inputStream.close();
				throw e;
			}

			return new ZipInputStream(myFilterInputStream);
		}
	}

	@Override
	public synchronized void load() throws EPubParseException {
		// contentParsed becomes true only when the state file was read. Other read failures leave the
		// book unloaded without throwing.
		if (!this.contentParsed) {
			try {
				// A false result, such as a missing or corrupt ".book", leaves contentParsed
				// false, so the next call tries again.
				if (this.loadBookState()) {
					this.contentParsed = true;
				}
			} catch (StreamCorruptedException e) {
				Log.e("eBookReader", "StreamCorruptedException", e);
				throw new EPubParseException("Could not read ebook " + this.getFileName(), e);
			} catch (OptionalDataException e) {
				Log.e("eBookReader", "OptionalDataException", e);
				throw new EPubParseException("Could not read ebook " + this.getFileName(), e);
			} catch (ClassNotFoundException e) {
				Log.e("eBookReader", "ClassNotFoundException", e);
				throw new EPubParseException("Could not read ebook " + this.getFileName(), e);
			}

		}
	}

	public int getFileSize() {
		return this.fileSize;
	}

	@Override
	public String toString() {
		return "bookId:" + this.getId() + ",name:" + StringUtil.subString(this.getName(), 5) + ",:type:" + this.getType() + ",group:"
				+ this.getGroupId() + ",status:" + this.getStatus() + ",sample:" + this.getIsSample() + ",orderFrom:" + this.validFrom + ",to:"
				+ this.validTo + ",label:" + this.topRightCorner;
	}

	@Override
	public String getAddonIconLocation() {
		return this.getDirName() + "/icons";
	}

	@Override
	public void addBookmark(ImageBookBookmark bookmark) {
		Iterator iterator = this.imageBookmarks.iterator();

		ImageBookBookmark itemBookmark;
		do {
			if (!iterator.hasNext()) {
				this.imageBookmarks.add(new ImageBookBookmark(bookmark));
				return;
			}

			itemBookmark = (ImageBookBookmark) iterator.next();
		} while (itemBookmark.getPageIndex() != bookmark.getPageIndex());

	}

	public List<ImageBookContent> getAllContents() {
		// Returns the live list, so a caller's changes affect this book.
		return this.imageContents == null ? null : this.imageContents;
	}

	/**
	 * Collects every content item whose href equals the uri exactly and with case counted, unlike
	 * the zip lookups, which ignore case. Returns an empty list when nothing matches and null when
	 * the contents are not loaded.
	 */
	public List<ImageBookContent> getContentsByUri(String uri) {
		if (this.imageContents == null) {
			return null;
		} else {
			List<ImageBookContent> contents = new ArrayList<ImageBookContent>();
			Iterator iterator = this.imageContents.iterator();

			while (iterator.hasNext()) {
				ImageBookContent content = (ImageBookContent) iterator.next();
				if (content.getHref().equals(uri)) {
					contents.add(content);
				}
			}

			return contents;
		}
	}

	public void setPages(List<ImageBookPage> pages) {
		this.imagePages = pages;
	}

	public void setBookmarks(List<ImageBookBookmark> bookmark) {
		this.imageBookmarks = bookmark;
	}

	public void setAddons(List<ImageBookAddon> addons) {
		this.addons = addons;
	}

	public int getGroupId() {
		return this.groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getTitle() {
		return this.name;
	}

	public String getEditionNo() {
		return this.editionNo;
	}

	public void setEditionNo(String editionNo) {
		this.editionNo = editionNo;
	}

	public String getCreated() {
		return this.created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getYear() {
		return this.year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	@Override
	public Date getLastAccessDate() {
		return this.lastAccessDate;
	}

	@Override
	public void setLastAccessDate(Date lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	@Override
	public ImageBookBookmark getLastPositionImageBook() {
		return this.lastPosition;
	}

	@Override
	public EBookBookmark getLastPosition() {
		// The fresh bookmark goes through setLastPosition(EBookBookmark), which assigns the field
		// before it calls this getter again, so the call does not recurse.
		if (this.ebookLastPosition == null) {
			this.setLastPosition(new EBookBookmark());
		}

		return this.ebookLastPosition;
	}

	public void setLastPosition(ImageBookBookmark lastPosition) {
		this.lastPosition = lastPosition;
	}

	@Override
	public void setLastPosition(float position) {
		// Changes the current bookmark and then passes it back through
		// setLastPosition(EBookBookmark), so its global position is recomputed and the image
		// bookmark's date is refreshed.
		this.getLastPosition().setCurrentPosition(position);
		this.setLastPosition(this.getLastPosition());
	}

	@Override
	public void setLastPosition(int index, float position) {
		this.getLastPosition().setCurrentItemIndex(index);
		this.getLastPosition().setCurrentPosition(position);
		this.setLastPosition(this.getLastPosition());
	}

	@Override
	public void setLastPositionImageBook(int page) {
		// Changes the page index in place; the setter that follows only reassigns the same object.
		this.getLastPositionImageBook().setPageIndex(page);
		this.setLastPosition(this.getLastPositionImageBook());
	}

	@Override
	public void setLastPosition(EBookBookmark bookmark) {
		// The global position is computed before the bookmark is stored, and a null position sets
		// it to 0.
		EBookPosition position = this.getPosition(bookmark);
		this.ebookLastPosition = bookmark;
		this.lastPosition.setShareId(null);
		// getTimeInMillis is the same epoch count in any time zone, so the CET calendar does not
		// change the stored value.
		this.lastPosition.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
		if (position == null) {
			this.getLastPosition().setGlobalPosition(0.0F);
		} else {
			this.getLastPosition().setGlobalPosition(position.getGlobalPosition());
		}

	}

	public String getPreviewUrl() {
		return this.previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	@Override
	public String getIsSample() {
		return this.isSample;
	}

	public void setIsSample(String isSample) {
		this.isSample = isSample;
	}

	public String getStatus() {
		// A null status is returned as an empty string, so callers can compare it without a null
		// check.
		return this.status == null ? "" : this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getValidFrom() {
		return this.validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidTo() {
		return this.validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	@Override
	public float getSpineSize() {
		// Undoes the offset of one in the stored spineSize.
		return this.spineSize - 1.0F;
	}

	@Override
	public void setSpineSize(float spineSize) {
		this.spineSize = spineSize;
	}

	public ImageBook.TopRightCorner getTopRightCorner() {
		return this.topRightCorner;
	}

	public void setTopRightCorner(ImageBook.TopRightCorner topRightCorner) {
		this.topRightCorner = topRightCorner;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public ImageBookTypes getType() {
		return this.type;
	}

	public void setType(ImageBookTypes type) {
		this.type = type;
	}

	@Override
	public String getAddonVersion() {
		return this.addonVersion;
	}

	public void setAddonVersion(String addonVersion) {
		this.addonVersion = addonVersion;
	}

	@Override
	public String getLiteAddonUrl() {
		return this.liteAddonUrl;
	}

	public void setLiteAddonUrl(String liteAddonUrl) {
		this.liteAddonUrl = liteAddonUrl;
	}

	@Override
	public List<ImageBookPage> getPages() {
		return this.imagePages;
	}
    
    public void setSpine(List<ImageBookSpine> spine) {
        this.spine = spine;
    }
    
    @Override
    public List<ImageBookSpine> getSpine() {
        return this.spine;
    }
    
    public void setTableOfContent(List<ImageBookNavPoint> tableOfContent) {
        this.imageTableOfContent = tableOfContent;
    }
    
    @Override
    public List<ImageBookNavPoint> getTableOfContentImageBook() {
        return this.imageTableOfContent;
    }
    
    public void setFileName(String fileName) {
		this.fileName = fileName;
	}
    
    @Override
    public void setAuthors(List<String> authors) {
    }
    
    @Override
    public void replaceAuthorsIfNotExists(List<String> authors) {
    }
    
    @Override
    public void setTitle(String title) {
    }
    
    @Override
    public void setLanguage(String language) {
        
    }
    
    @Override
    public List<String> getAuthors() {
        return new ArrayList<String>();
    }

	/**
	 * Where a book is held; createImageBook uses LOCAL_PREVIEW for previews and LOCAL otherwise.
	 */
	public static enum ImageBookTypes {
		LOCAL, SERVER, DOWNLOADING, LOCAL_PREVIEW;

		private ImageBookTypes() {
		}
	}

	/**
	 * Label value for the book, NONE by default; toString prints it as "label".
	 */
	public static enum TopRightCorner {
		NONE, ACTION, NEW, TOP, DISCOUNT;

		private TopRightCorner() {
		}
	}
}

/*
 * Round-trips each book kind through two files: the Java-serialized library entry and the state
 * file that saveBookState writes and load() reads back. newReader first sets up the Reader
 * singleton's directories and a reader, because book paths come from them. libraryCopy stands in
 * for the library file. The last test builds a magazine page the way the shop encrypts it for one
 * device's RSA key and stores it uncompressed in the book's zip. It then expects getInputStream to
 * return the plain bytes.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The files a book leaves on disk: its library entry and state file read back, and a magazine
 * entry encrypted for the device as the shop encrypts it reads back through AbstractBook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookFilesTest {

	/** A fresh library with a reader of the given user and device key, as login and the anonymous start create it. */
	private static void newReader(int userId, KeyPair keys) throws Exception {
		// Directories must be set through initDirName before createNewReader; the same id is
		// passed twice, and a null key pair gives a reader with no private key.
		Context context = RuntimeEnvironment.getApplication();
		Reader.initDirName(context.getDir("library", 0).getPath(), context.getDir("ebook", 0).getPath(), context.getContentResolver());
		Reader.createNewReader(null, null, userId, userId, keys == null ? null : keys.getPrivate(), null, null, null, null, null, context);
	}

	/** The book as the library file stores it (writeObject/readObject). */
	@SuppressWarnings("unchecked")
	private static <T> T libraryCopy(T book) throws Exception {
		// Serializes to memory and back; the copy shares no objects with the original, so anything
		// load() restores must come from disk.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(book);
		out.close();
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void eBookStateReadsBack() throws Exception {
		newReader(-1, null);
		EBook book = new EBook("7");
		book.bookType = AbstractBook.AbstractBookType.EBOOK;
		book.setType(EBook.EBookTypes.LOCAL);
		book.title = "Babička";
		book.contentParsed = true;
		// The book's directory must exist before the state and content paths point into it.
		new File(book.getDirName()).mkdirs();
		book.filePath = book.getDirName() + "/content.ebook";
		book.readableItems.add(new EBookContent("c1", "text/c1.html", "application/xhtml+xml"));
		book.bookmarks.add(new EBookBookmark(3));
		book.setSynced_to_cloud(true);
		book.setDetailUrl("https://127.0.0.1/detail/7");
		book.fontSizeInt = 3;
		book.saveBookState();

		// Only the copy is loaded, so each assert below shows that a value survived serialization
		// or the state file.
		EBook read = libraryCopy(book);
		read.load();
		assertEquals("Babička", read.getTitle());
		assertEquals("https://127.0.0.1/detail/7", read.getDetailUrl());
		assertEquals(book.filePath, read.filePath);
		assertEquals("text/c1.html", read.getReadableItems().get(0).getHref());
		assertEquals(3, read.getBookmarks().get(0).getCurrentItemIndex());
		assertTrue(read.isSynced_to_cloud());
		assertEquals(3, read.fontSizeInt);
	}

	@Test
	public void imageBookStateReadsBack() throws Exception {
		newReader(-1, null);
		ImageBook book = ImageBook.createImageBook("8", false, AbstractBook.AbstractBookType.IMAGEBOOK);
		book.imagePages.add(new ImageBookPage());
		book.addBookmark(new ImageBookBookmark(4));
		book.setSynced_to_cloud(true);
		book.setDetailUrl("https://127.0.0.1/detail/8");
		book.saveBookState();

		ImageBook read = libraryCopy(book);
		read.load();
		assertEquals("https://127.0.0.1/detail/8", read.getDetailUrl());
		assertEquals(1, read.getPages().size());
		assertEquals(4, read.getBookmarksImageBook().get(0).getPageIndex());
		assertTrue(read.isSynced_to_cloud());
	}

	/** A reader saved before its first library looks up audiobooks, and restarts with an empty library. */
	@Test
	public void newReaderRestartsWithAnEmptyLibrary() throws Exception {
		// User 5 with no key; looking up an audiobook on a fresh reader returns null rather than
		// failing.
		newReader(5, null);
		assertNull(Reader.getInstance().getAudioBook("9"));
		// Clearing the singleton makes initialize rebuild the reader from what was saved, so the
		// user id and the empty library must come from disk.
		Reader.instance = null;
		Reader.initialize();
		assertEquals(5, Reader.getInstance().getUserId());
		assertTrue(Reader.getInstance().getLibrary().isEmpty());
	}

	@Test
	public void audioBookStateReadsBack() throws Exception {
		newReader(-1, null);
		AudioBook book = new AudioBook();
		book.id = "9";
		book.bookType = AbstractBook.AbstractBookType.AUDIOBOOK;
		AudioBook.createAudioBook(book);
		book.addBookmark(new AudioBookBookmark(2, 1500));
		book.setSynced_to_cloud(true);
		book.setDetailUrl("https://127.0.0.1/detail/9");
		book.saveBookState();

		AudioBook read = libraryCopy(book);
		read.load();
		assertEquals("https://127.0.0.1/detail/9", read.getDetailUrl());
		assertEquals(book.stateFilePath, read.stateFilePath);
		assertEquals(1500, read.getBookmarksAudioBook().get(0).getChapterPosition());
		assertTrue(read.isSynced_to_cloud());
	}

	@Test
	public void entryEncryptedForTheDeviceReadsBack() throws Exception {
		// A 2048-bit RSA key wraps the AES key into 256 bytes, the size the block layout expects.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair device = generator.generateKeyPair();
		newReader(5, device);
		ImageBook book = ImageBook.createImageBook("10", false, AbstractBook.AbstractBookType.IMAGEBOOK);
		byte[] page = "page one of the magazine".getBytes("UTF-8");

		// version 1 block: 1, RSA-wrapped AES key (256 bytes), IV (16 bytes), AES/CBC data
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		// The AES key is 128 bits; the IV is 16 bytes, one AES block.
		aes.init(128);
		SecretKey key = aes.generateKey();
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.WRAP_MODE, device.getPublic());
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		// Worked sizes: the 24-byte page pads under PKCS5 to 32 bytes, so the entry is 1 + 256 +
		// 16 + 32 = 305 bytes.
		block.write(1);
		block.write(rsa.wrap(key));
		block.write(iv);
		block.write(cbc.doFinal(page));
		byte[] entry = block.toByteArray();

		// STORED entries must carry their size and CRC before putNextEntry, or ZipOutputStream
		// throws; storing keeps the encrypted bytes exactly as built.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book.getFileName()));
		ZipEntry zipEntry = new ZipEntry("pages/1.jpg");
		zipEntry.setMethod(ZipEntry.STORED);
		zipEntry.setSize(entry.length);
		CRC32 crc = new CRC32();
		crc.update(entry);
		zipEntry.setCrc(crc.getValue());
		zip.putNextEntry(zipEntry);
		zip.write(entry);
		zip.closeEntry();
		zip.close();

		// For the bytes to equal the page, getInputStream must unwrap the AES key with the
		// reader's private key and decrypt the CBC data.
		InputStream in = book.getInputStream("pages/1.jpg");
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Reads one byte at a time until -1, so the whole returned stream is collected.
		for (int b = in.read(); b != -1; b = in.read()) {
			read.write(b);
		}
		in.close();
		assertArrayEquals(page, read.toByteArray());
	}
}

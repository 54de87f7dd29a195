package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;

/**
 * Every screen of the manifest starts with the data it needs (an anonymous reader as the first start
 * creates it, an imported EPUB and a cloud audiobook in the library) and shows its main view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenStartsAndShowsItsMainView() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, context);
		Reader reader = Reader.getInstance();
		// an EPUB imported from the device, as the Worker's IMPORT_LOCAL_BOOK does
		reader.addEBookIntoLibrary(EBook.createEBook("7", writeEpub(context)));
		// a title from the cloud catalogue, as the free list's parser makes it
		AudioBook audioBook = new AudioBook();
		audioBook.setType(AudioBook.AudioBookTypes.SERVER);
		audioBook.setBookType(AbstractBook.AbstractBookType.AUDIOBOOK);
		audioBook.setId("8");
		audioBook.setTitle("Audio");
		reader.addAudioBookIntoLibrary(audioBook);
		reader.getSettings().setLastEBookId("7");
		reader.getSettings().setLastAudioBookId("8");
		reader.getSettings().saveState();

		Object[][] screens = {
				// library and shop
				{ EBooksActivity.class, null, R.id.RelativeLayout_eBooks_container },
				{ EDocumentsActivity.class, null, R.id.RelativeLayout_eBooks_container },
				{ EMagazinesActivity.class, null, R.id.pager },
				{ EAudiobooksActivity.class, null, R.id.RelativeLayout_AudioBooks_container },
				{ EShopActivity.class, null, R.id.WebView_eShop },
				{ NotificationListActivity.class, null, R.id.listOfNotifications },
				{ SettingsActivity.class, null, R.id.TextView_settings_userNotLogin },
				// account
				{ WalkThroughActivity.class, null, R.id.ViewPager_walkthrough_pager },
				{ LoginActivity.class, null, R.id.EditText_login_username },
				{ RegistrationActivity.class, null, R.id.EditText_registration_username },
				{ InsertSnActivity.class, null, R.id.device_id },
				{ DeviceActivateActivity.class, null, R.id.device_id },
				{ SharedAccountsManageActivity.class, null, R.id.managesharedaccounts_list },
				{ ImportAccountActivity.class, null, R.id.import_account_fragmentholder },
				// the e-book
				{ EBookInfoActivity.class, extra(EBookInfoActivity.LIBRARY_ITEM, 7), R.id.ImageView_navigation_aboutEBook_heading },
				{ EBookRatingActivity.class, extra(EBookInfoActivity.LIBRARY_ITEM, 7), R.id.TextView_about_book_title },
				{ EBookReaderActivity.class, null, R.id.book_reader_web_view },
				{ BookReaderActivity.class, null, R.id.book_reader_web_view },
				{ EBookContentActivity.class, new Intent().putExtra("BOOK_ID", "7"), R.id.ViewPager_eBookContent_container },
				{ ImageZoomActivity.class, new Intent().putExtra(ImageZoomActivity.IMAGE_PATH, cover(context)), R.id.image },
				// the audiobook
				{ EAudioBookInfoActivity.class, extra(EAudioBookInfoActivity.LIBRARY_ITEM, 8), R.id.ImageView_navigation_aboutEBook_heading },
				{ EAudiobooksReaderActivity.class, null, R.id.audiobooks_txt_title },
				{ EAudioBookContentActivity.class, new Intent().putExtra("BOOK_ID", "8"), R.id.ViewPager_eBookContent_container },
		};
		StringBuilder failed = new StringBuilder();
		for (Object[] screen : screens) {
			Class<? extends Activity> type = ((Class<?>) screen[0]).asSubclass(Activity.class);
			Intent intent = screen[1] == null ? new Intent() : (Intent) screen[1];
			try {
				Activity activity = Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get();
				View main = activity.findViewById((Integer) screen[2]);
				assertFalse("finished", activity.isFinishing());
				assertEquals("main view shown", View.VISIBLE, main.getVisibility());
			} catch (Throwable e) {
				failed.append(type.getSimpleName()).append(": ").append(e).append('\n');
			}
		}
		assertEquals("", failed.toString());

		// the launcher and the web link show no screen of their own: they pass on to the next one
		Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertNotNull(shadowOf(init).getNextStartedActivity());
		Activity web = Robolectric.buildActivity(WebStartActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ebookreader://start?ott=1"))).setup().get();
		assertEquals(InitActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	private static Intent extra(String name, int id) {
		return new Intent().putExtra(name, id);
	}

	/** A one-chapter EPUB on the device, as a user would import it. */
	private static String writeEpub(Context context) throws Exception {
		File file = new File(context.getCacheDir(), "book.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Kniha</dc:title><dc:creator>Autor</dc:creator><dc:identifier id=\"id\">7</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.html\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Jeden</text></navLabel><content src=\"c1.html\"/></navPoint></navMap></ncx>");
			put(zip, "OEBPS/c1.html", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Text.</p></body></html>");
		}
		return file.getPath();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/** An image file for the zoom screen. */
	private static String cover(Context context) throws Exception {
		File file = new File(context.getCacheDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}

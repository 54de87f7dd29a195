package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;

/**
 * Every screen of the manifest starts with the data it needs (an anonymous reader as the first start
 * creates it, an imported EPUB, a cloud audiobook and a free magazine in the library) and shows its main view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenStartsAndShowsItsMainView() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, context);
		Reader reader = Reader.getInstance();
		// an EPUB imported from the device, as the Worker's IMPORT_LOCAL_BOOK does
		reader.addEBookIntoLibrary(EBook.createEBook("7", ShopTests.epub(new File(context.getCacheDir(), "book.epub"), "Kniha", "Text.").getPath()));
		// a title from the cloud catalogue, as the free list's parser makes it
		AudioBook audioBook = new AudioBook();
		audioBook.setType(AudioBook.AudioBookTypes.SERVER);
		audioBook.setBookType(AbstractBook.AbstractBookType.AUDIOBOOK);
		audioBook.setId("8");
		audioBook.setTitle("Audio");
		AudioBook.Chapter chapter = audioBook.new Chapter();
		chapter.setName("Jedna");
		chapter.setOrder(1);
		chapter.setIsVisible(true);
		audioBook.getChapters().add(chapter);
		reader.addAudioBookIntoLibrary(audioBook);
		// a magazine in the image format, delivered as an e-book (the Worker's download of an IMAGEBOOK-type e-book)
		File magazine = magazine(context);
		EBook press = EBook.createEBook(context, "Magazin", "9", new FileInputStream(magazine), true,
				AbstractBook.AbstractBookType.IMAGEBOOK, (int) magazine.length());
		press.prepareImageBook(true);
		reader.addEBookIntoLibrary(press);
		reader.getSettings().setLastEBookId("7");
		reader.getSettings().setLastAudioBookId("8");
		reader.getSettings().saveState();

		// the launcher (on the first start), the serial-number gate (off on every device but Archos) and
		// the web link show no screen of their own: they pass on to the next one
		Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(WalkThroughActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
		Activity insertSn = Robolectric.buildActivity(InsertSnActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(insertSn).getNextStartedActivity().getComponent().getClassName());
		Activity web = Robolectric.buildActivity(WebStartActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ebookreader://start?ott=1"))).setup().get();
		assertEquals(InitActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		Object[][] screens = {
				// library and shop
				{ EBooksActivity.class, null, R.id.RelativeLayout_eBooks_container },
				{ EDocumentsActivity.class, null, R.id.RelativeLayout_eBooks_container },
				{ EMagazinesActivity.class, null, R.id.pager },
				{ EAudiobooksActivity.class, null, R.id.RelativeLayout_AudioBooks_container },
				{ EShopActivity.class, null, R.id.WebView_eShop },
				{ EShopBannerActivity.class, null, R.id.WebView_eShop },
				{ ImageBookListActivity.class, null, R.id.fixed_expandable_listview },
				{ NotificationListActivity.class, null, R.id.noNotif },
				{ SettingsActivity.class, null, R.id.TextView_settings_userNotLogin },
				// account
				{ WalkThroughActivity.class, null, R.id.ViewPager_walkthrough_pager },
				{ LoginActivity.class, null, R.id.EditText_login_username },
				{ RegistrationActivity.class, null, R.id.EditText_registration_username },
				{ DeviceActivateActivity.class, null, R.id.device_id },
				{ SharedAccountsManageActivity.class, null, R.id.managesharedaccounts_list },
				{ ImportAccountActivity.class, null, R.id.import_account_fragmentholder },
				// the e-book
				{ EBookInfoActivity.class, extra(EBookInfoActivity.LIBRARY_ITEM, 7), R.id.ImageView_navigation_aboutEBook_heading },
				{ EBookRatingActivity.class, extra(EBookInfoActivity.LIBRARY_ITEM, 7), R.id.TextView_about_book_title },
				{ EBookReaderActivity.class, null, R.id.book_reader_web_view },
				{ BookReaderActivity.class, null, R.id.book_reader_web_view },
				{ EBookContentActivity.class, new Intent().putExtra("BOOK_ID", "7"), R.id.ViewPager_eBookContent_container },
				{ ImageZoomActivity.class, new Intent().putExtra(ImageZoomActivity.IMAGE_PATH, Files.write(new File(context.getCacheDir(), "page.png").toPath(), png()).toString()), R.id.image },
				// the audiobook
				{ EAudioBookInfoActivity.class, extra(EAudioBookInfoActivity.LIBRARY_ITEM, 8), R.id.ImageView_navigation_aboutEBook_heading },
				{ EAudiobooksReaderActivity.class, null, R.id.audiobooks_txt_title },
				{ EAudioBookContentActivity.class, new Intent().putExtra("BOOK_ID", "8"), R.id.ViewPager_eBookContent_container },
		};
		String failed = start(context, screens);
		// the page readers open the last e-book, here the magazine
		reader.getSettings().setLastEBookId("9");
		reader.getSettings().saveState();
		failed += start(context, new Object[][] {
				{ ImageEBookReaderActivity.class, new Intent().putExtra(ImageEBookReaderActivity.BUNDLE_IS_EBOOK, true), R.id.book_reader_image_view },
				{ ImageBookReaderActivity.class, null, R.id.book_reader_image_view },
				{ GalleryActivity.class, new Intent().putExtra("sk.dordaro.android.EBookReader.ImageBook", "9")
						.putExtra("sk.dordaro.android.EBookReader.ImageGallery", press.getAddons().get(0)), R.id.gallery },
		});
		assertEquals("", failed);
	}

	/** Starts each screen of the table; gives the ones that fail, one a line. */
	private static String start(Context context, Object[][] screens) {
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
		return failed.toString();
	}

	private static Intent extra(String name, int id) {
		return new Intent().putExtra(name, id);
	}

	/** A zip on the device from pairs of entry name and content (String or byte[]). */
	private static File zip(Context context, String name, Object... entries) throws Exception {
		File file = new File(context.getCacheDir(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
				zip.closeEntry();
			}
		}
		return file;
	}

	/** A one-page magazine in the app's image format, as a free (plain) download delivers it. */
	private static File magazine(Context context) throws Exception {
		return zip(context, "press.zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
						+ "<rootfile full-path=\"content.xml\" media-type=\"application/wiz-package+xml\"/></rootfiles></container>",
				"content.xml", "<?xml version=\"1.0\"?><package><metadata><title>Magazin</title></metadata>"
						+ "<manifest><item id=\"i1\" href=\"p1.png\" media-type=\"image/png\"/></manifest>"
						+ "<pages><page id=\"p1\"><layer idref=\"i1\"/></page></pages><spine><itemref pageref=\"p1\" linear=\"yes\"/></spine>"
						+ "<addons><addon type=\"image-gallery\" pageref=\"p1#r(0,0,1,1)\"><param type=\"idref\" value=\"i1\"/></addon></addons></package>",
				"p1.png", png());
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}

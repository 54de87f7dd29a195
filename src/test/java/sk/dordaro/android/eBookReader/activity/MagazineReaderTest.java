/*
 * Exercises the image-magazine reader end to end. addMagazine writes a three-page issue as a zip
 * in the app's package format, prepares it and registers it and its group with the Reader
 * singleton. open then taps the issue in the magazines library and waits for the first page image.
 * Swipes and taps go straight to the page view's listener, and settle waits for the reader's
 * background page load after each step. The addon version picks the path a tap takes: "0" sends
 * addon taps to the shop, while null and "1" act inside the app.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.view.ReaderImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineReaderTest {

	/** A magazine opens on its first page and turns to the next; its addons open a link and jump to a page. */
	@Test
	public void readAMagazineAndUseItsAddons() throws Exception {
		// Runs the launcher's first start before any magazine exists; the intent it passes on is
		// not shown.
		Screens.next(Screens.show(Screens.launcher()));
		ImageEBookReaderActivity reader = open(addMagazine("31", null));
		// The reader opens on the first spine entry.
		assertEquals("p1", reader.loadedPage.getName());
		assertNotNull(reader.imageView.image);

		// A left swipe turns forward and a right swipe turns back. Each turn loads a page in the
		// background, so settle follows.
		reader.imageView.listener.onLeftSwipe();
		settle(reader);
		assertEquals("p2", reader.loadedPage.getName());
		reader.imageView.listener.onRightSwipe();
		settle(reader);

		// (0.25, 0.25) falls inside p1's url addon, r(0.0,0.0,0.5,0.5). After yes() confirms, a
		// VIEW intent opens the addon's URL.
		tap(reader, 0.25f, 0.25f);
		yes();
		Intent link = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.org/more", link.getDataString());

		// (0.75, 0.75) falls inside p1's page addon, whose rectangle starts at 0.5,0.5 and whose
		// param is p2. No confirmation is clicked here, yet the reader jumps from p1 to p2.
		tap(reader, 0.75f, 0.75f);
		assertEquals("p2", reader.loadedPage.getName());

		// the top news lead to their page; the grid shows the pages
		reader.imageView.listener.onRightSwipe();
		settle(reader);
		reader.findViewById(R.id.Button_navigation_reading_settings_topnews).performClick();
		Screens.idle(Duration.ofMillis(500));
		// The dialog's only row comes from the navMap point "The Storm", which refers to p2.
		// Clicking it brings the reader from p1 back to p2.
		DialogFragment topNews = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("topnews_dialog");
		((ViewGroup) topNews.getDialog().findViewById(R.id.LinearLayout_topnews_list)).getChildAt(0).performClick();
		settle(reader);
		assertEquals("p2", reader.loadedPage.getName());
		reader.findViewById(R.id.Button_navigation_reading_grid).performClick();
		Screens.idle(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, reader.previewThumbnailLayout.getVisibility());
	}

	/** A full issue's video plays from the app's file provider and its gallery opens, a page that does not decode leaves the reader open, a bookmark is kept and the contents open. */
	@Test
	public void addonsOfFullAndLiteIssuesBookmarksAndAFailingPage() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		// With addon version "1", prepareImageBook receives false, and p2's taps below act inside
		// the app.
		ImageEBookReaderActivity reader = open(addMagazine("32", "1"));
		reader.imageView.listener.onLeftSwipe();
		settle(reader);
		// p2's top-left addon refers to the manifest item clip.mp4 at media/clip.mp4. The app
		// exposes it as a content URI under the issue id 32.
		tap(reader, 0.25f, 0.25f);
		yes();
		Intent video = shadowOf(reader).getNextStartedActivity();
		assertEquals("video/*", video.getType());
		assertEquals("content://sk.dordaro.android.eBookReader/emagazine/32/addon/clip.mp4", video.getDataString());
		// Reading the URI through the content resolver returns the exact bytes written for
		// media/clip.mp4 in the zip.
		try (InputStream played = reader.getContentResolver().openInputStream(video.getData())) {
			assertEquals("moving pictures", new String(played.readAllBytes(), "UTF-8"));
		}

		// p2's bottom-right addon is a gallery of i1 and i2. It opens on the first image, and a
		// left swipe moves its param to i2.
		tap(reader, 0.75f, 0.75f);
		yes();
		GalleryActivity gallery = (GalleryActivity) Screens.show(shadowOf(reader).getNextStartedActivity());
		assertNotNull(gallery.imageView.image);
		gallery.imageView.listener.onLeftSwipe();
		assertEquals("i2", gallery.param.getValue());

		reader.findViewById(R.id.Button_navigation_reading_settings_toBookmarks).performClick();
		// Bookmarked while on p2, whose index is 1 because spine positions count from zero.
		assertEquals(1, reader.iBook.getBookmarksImageBook().get(0).getPageIndex());
		reader.imageView.listener.onLeftSwipe();
		settle(reader);
		// p3's entry holds text rather than an image. The reader still records p3 as the loaded
		// page and does not finish.
		assertEquals("p3", reader.loadedPage.getName());
		assertFalse(reader.isFinishing());
		reader.findViewById(R.id.Button_navigation_reading_content).performClick();
		assertEquals("32", shadowOf(reader).getNextStartedActivity().getStringExtra("BOOK_ID"));
	}

	/** A lite issue sends the addon tap to the shop. */
	@Test
	public void liteIssueSendsTheAddonTapToTheShop() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		// Addon version "0": the confirmed tap opens the shop screen with the lite addon URL built
		// in addMagazine, read here from a static field.
		ImageEBookReaderActivity reader = open(addMagazine("33", "0"));
		tap(reader, 0.25f, 0.25f);
		yes();
		assertEquals(EShopActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertEquals("https://shop.server.example/press/33", EShopActivity.eshopUrl);
	}

	/** A downloaded magazine long-pressed in the magazines' list and deleted from its menu loses its file and goes back to the shop. */
	@Test
	public void deleteAMagazineFromItsContextMenu() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		ImageBook magazine = addMagazine("34", null);
		Intent intent = new Intent().setClassName("sk.dordaro.android.eBookReader", ImageBookListActivity.class.getName());
		ImageBookListActivity library = (ImageBookListActivity) Screens.show(intent);
		ExpandableListView list = library.findViewById(R.id.fixed_expandable_listview);
		// row 0 is the letter heading; the menu offers "open", then "delete"
		list.showContextMenuForChild(list.getChildAt(1));
		Screens.idle(Duration.ofMillis(100));
		// The context menu appears as the latest AlertDialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Screens.idle(Duration.ofMillis(100));
		assertFalse("file deleted", new File(magazine.getFileName()).exists());
		// Deletion removes the zip at getFileName, but the issue stays in the library with its
		// type switched to SERVER.
		assertEquals(ImageBook.ImageBookTypes.SERVER, Reader.getInstance().getImageBook("34").getType());
	}

	/**
	 * Addon taps ask before acting. This clicks the positive button of the latest dialog, then
	 * idles so the click's result runs.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(Duration.ofMillis(100));
	}

	/** A tap on the page, as the page view reports it (relative to the page). */
	private static void tap(ImageEBookReaderActivity reader, float x, float y) throws InterruptedException {
		ReaderImageView view = reader.imageView;
		// Calls the listener directly, as the view would after a tap, so no touch events are
		// needed. x and y are page fractions matched against the addon rectangles. The third point
		// is the same position times 100, and the last flag is false.
		view.listener.onClick(new PointF(x, y), view.new RelativePosition(0, x, y), new PointF(x * 100, y * 100), false);
		settle(reader);
	}

	/** Waits until the page being loaded is decoded and shown, as a reader looking at it would. */
	private static void settle(ImageEBookReaderActivity reader) throws InterruptedException {
		Screens.idle(Duration.ofMillis(500));
		// task is null when no page load has started. join(5000) waits at most 5000 ms, so a stuck
		// load cannot hang the test.
		if (reader.task != null) {
			reader.task.join(5000);
		}
		// Idles again so anything the finished load posted to the main thread runs before the
		// caller asserts.
		Screens.idle(Duration.ofMillis(100));
	}

	/** Taps the magazine in the magazines' library. */
	private static ImageEBookReaderActivity open(ImageBook magazine) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("sk.dordaro.android.eBookReader", EMagazinesActivity.class.getName());
		EMagazinesActivity library = (EMagazinesActivity) Screens.show(intent);
		ListView list = library.findViewById(R.id.ListView_eBooks);
		// The issue is the list's first row. The reader is then shown from the intent the library
		// starts.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ImageEBookReaderActivity reader = (ImageEBookReaderActivity) Screens.show(Screens.next(library));
		// Polls at most 30 times at 100 ms each, about 3 s. It returns even without an image, so
		// the caller's assertions report the failure.
		for (int wait = 0; reader.imageView.image == null && wait < 30; wait++) {
			Thread.sleep(100);
			Screens.idle(Duration.ofMillis(100));
		}
		return reader;
	}

	/** A magazine issue in the app's format, stored and prepared as the Worker's download does. */
	static ImageBook addMagazine(String id, String addonVersion) throws Exception {
		ImageBook magazine = ImageBook.createImageBook(id, false, AbstractBook.AbstractBookType.IMAGEBOOK);
		magazine.setAddonVersion(addonVersion);
		magazine.setLiteAddonUrl("https://shop.server.example/press/" + id);
		// container.xml points to content.xml, whose spine orders p1, p2, p3. Addon rectangles
		// read as left, top, width, height, which is why taps at 0.25 and 0.75 land in the two
		// halves of each page.
		try (OutputStream file = new FileOutputStream(magazine.getFileName()); ZipOutputStream zip = new ZipOutputStream(file)) {
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
					+ "<rootfile full-path=\"content.xml\" media-type=\"application/wiz-package+xml\"/></rootfiles></container>");
			put(zip, "content.xml", "<?xml version=\"1.0\"?><package><metadata><title>Harbour Weekly</title><number>7</number></metadata>"
					+ "<manifest><item id=\"i1\" href=\"p1.png\" media-type=\"image/png\"/><item id=\"i2\" href=\"p2.png\" media-type=\"image/png\"/>"
					+ "<item id=\"i3\" href=\"p3.png\" media-type=\"image/png\"/><item id=\"clip.mp4\" href=\"media/clip.mp4\" media-type=\"video/mp4\"/></manifest>"
					+ "<pages><page id=\"p1\"><layer idref=\"i1\"/></page><page id=\"p2\"><layer idref=\"i2\"/></page><page id=\"p3\"><layer idref=\"i3\"/></page></pages>"
					+ "<spine><itemref pageref=\"p1\"/><itemref pageref=\"p2\"/><itemref pageref=\"p3\"/></spine>"
					+ "<addons><addon type=\"url\" pageref=\"p1#r(0.0,0.0,0.5,0.5)\"><param type=\"url\" value=\"https://www.example.org/more\"/></addon>"
					+ "<addon type=\"page\" pageref=\"p1#r(0.5,0.5,0.5,0.5)\"><param type=\"pageref\" value=\"p2\"/></addon>"
					+ "<addon type=\"video\" pageref=\"p2#r(0.0,0.0,0.5,0.5)\"><param type=\"idref\" value=\"clip.mp4\"/></addon>"
					+ "<addon type=\"image-gallery\" pageref=\"p2#r(0.5,0.5,0.5,0.5)\"><param type=\"idref\" value=\"i1\"/><param type=\"idref\" value=\"i2\"/></addon></addons>"
					+ "<navMap><navPoint pageref=\"p2\"><navLabel><text>The Storm</text></navLabel><image idref=\"i2\"/></navPoint></navMap></package>");
			// p1 and p2 are real 60 by 80 PNGs that ImageIO writes straight into their entries.
			// putNextEntry closes each one when the next entry starts.
			zip.putNextEntry(new ZipEntry("p1.png"));
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", zip);
			zip.putNextEntry(new ZipEntry("p2.png"));
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", zip);
			// Plain text under a .png name gives one page that cannot decode.
			put(zip, "p3.png", "a page that does not decode");
			put(zip, "media/clip.mp4", "moving pictures");
		}
		// Runs only after the try block has closed the zip, so the file is complete. The argument
		// is false for addon version "1" and true for null and "0".
		magazine.prepareImageBook(!"1".equals(addonVersion));
		magazine.setTitle("Harbour Weekly");
		magazine.setName("No. 7");
		magazine.setIsSample("no");
		// Copies the prepared spine's size, 3 for this issue.
		magazine.setSpineSize(magazine.getSpine().size());
		// The issue and its group share the numeric id, which links them; parseInt throws for an
		// id that is not a number.
		magazine.setGroupId(Integer.parseInt(id));
		ImageBookGroup group = new ImageBookGroup();
		group.setId(Integer.parseInt(id));
		group.setGroupName("Harbour Weekly");
		Reader.getInstance().addGroupIntoLibrary(group);
		Reader.getInstance().addImageBookIntoLibrary(magazine);
		return magazine;
	}

	/**
	 * Writes one entry's text as UTF-8 and closes the entry.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}

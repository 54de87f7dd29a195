/*
 * Builds magazine issue archives as zip files on disk, lists them in the stub shop's catalogue,
 * then drives the app through login and the magazines library to check what each download leaves
 * behind. The first test follows one issue from catalogue sync to a local copy with page previews
 * and thumbnails. It then gives the same catalogue item an addon zip and waits for the sound file
 * and the addon version. The second test forces two failures, a write into /dev/full and a file
 * the shop cannot find, and checks the notification text and the return to SERVER. The issue, png
 * and zip helpers build the archives, and notice reads a notification's text by issue id.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.Catalogue;
import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.EMagazinesActivity;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;

/** A magazine issue is downloaded (every entry encrypted for the device), its pages get previews, then its addon package comes. */
@RunWith(RobolectricTestRunner.class)
public class MagazineDownloadTest {
	/**
	 * Bytes of the addon's media/a1.mp3 entry; the copied file must match them exactly, first by
	 * length while polling and then byte for byte.
	 */
	private static final byte[] SOUND = "ID3 a short sound".getBytes(StandardCharsets.UTF_8);

	@Test
	public void issueIsDownloadedWithPagePreviewsAndThenItsAddonPackage() throws Exception {
		// A fresh temp directory per test holds the zips, so the paths given to the shop never
		// clash between runs.
		File dir = Files.createTempDirectory("issue").toFile();
		Catalogue.Item issue = new Catalogue.Item();
		issue.id = 8101;
		issue.kind = "epress";
		issue.title = "Weekly Wombat 1";
		issue.group = 81;
		issue.groupName = "Weekly Wombat";
		// Two pages, matching the two page elements that issue() writes into content.xml.
		issue.pages = 2;
		// issue() writes the archive and returns the same File, so its path becomes the file the
		// stub shop delivers.
		issue.file = issue(new File(dir, "8101.zip")).getPath();
		HostApplication.shop.catalogue().add(issue);
		HostApplication.shop.addUser(1, "press@example.com", "secret");
		HostApplication.shop.getFree("press@example.com", 8101, false);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.login("press@example.com", "secret");
		Robolectric.buildActivity(EMagazinesActivity.class).setup(); // its onResume syncs the catalogue
		// The Reader knows the issue only after the Worker has synced the catalogue, so the tap
		// below would find nothing without this wait.
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getImageBook("8101") != null));

		// Tapping the issue's tile in the library is what starts the download.
		ShopTests.tap(ShopTests.library(EMagazinesActivity.class), "8101");
		ImageBook book = Reader.getInstance().getImageBook("8101");
		// each page gets its preview (temp) and thumbnail
		assertTrue(ShopTests.runWorkerUntil(() -> book.getType() == ImageBook.ImageBookTypes.LOCAL
				&& new File(book.getThumbDirName(), "p1").length() > 0 && new File(book.getTempDirName(), "p1").length() > 0
				&& new File(book.getThumbDirName(), "p2").length() > 0 && new File(book.getTempDirName(), "p2").length() > 0));

		// the shop adds the issue's addon package: the next sync fetches it and copies its sound out
		File addons = new File(dir, "8101-addons.zip");
		// The entry name matches the href of manifest item a1, but the file checked below is named
		// after the item id a1, not after the entry.
		zip(addons, new String[] {"media/a1.mp3"}, new byte[][] {SOUND});
		issue.addon = addons.getPath();
		// The same item object, now carrying its addon path, is added to the catalogue again.
		HostApplication.shop.catalogue().add(issue);
		// Showing the magazines library again brings the sync that finds the addon.
		ShopTests.library(EMagazinesActivity.class);
		File sound = new File(book.getAddonsDirName(), "a1");
		// Both conditions must hold: the sound copied in full and the issue's addon version
		// recorded as "1".
		assertTrue(ShopTests.runWorkerUntil(() -> sound.length() == SOUND.length
				&& "1".equals(Reader.getInstance().getImageBook("8101").getAddonVersion())));
		assertArrayEquals(SOUND, Files.readAllBytes(sound.toPath()));
		// Stops the Worker so its thread does not run on into the next test.
		ShopTests.stopWorker();
	}

	/** Error paths: no space left on the device, a file the shop cannot deliver; either way the issue goes back to the cloud list. */
	@Test
	public void failedIssueDownloadsGoBackToTheCloudListAndSayWhy() throws Exception {
		File dir = Files.createTempDirectory("issue").toFile();
		for (int id : new int[] {8201, 8202}) {
			Catalogue.Item issue = new Catalogue.Item();
			issue.id = id;
			issue.kind = "epress";
			issue.title = "Failing Ferret " + id;
			issue.group = 82;
			// 8201 gets a valid archive; 8202 names a file that does not exist, so the shop cannot
			// deliver it.
			issue.file = id == 8201 ? issue(new File(dir, "8201.zip")).getPath() : "missing-8202.zip";
			HostApplication.shop.catalogue().add(issue);
		}
		HostApplication.shop.addUser(1, "failing@example.com", "secret");
		HostApplication.shop.getFree("failing@example.com", 8201, false);
		HostApplication.shop.getFree("failing@example.com", 8202, false);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.login("failing@example.com", "secret");
		Robolectric.buildActivity(EMagazinesActivity.class).setup();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getImageBook("8201") != null
				&& Reader.getInstance().getImageBook("8202") != null));
		AbstractLibraryViewFragment library = ShopTests.library(EMagazinesActivity.class);
		Context app = RuntimeEnvironment.getApplication();

		// the device is full: the issue's file is written to /dev/full
		ImageBook full = Reader.getInstance().getImageBook("8201");
		// The issue's directory must exist before a link can be created inside it.
		new File(full.getDirName()).mkdirs();
		// content.imageBook becomes a link to /dev/full, where every write fails for lack of
		// space, so the download fails while writing.
		Files.createSymbolicLink(new File(full.getDirName(), "content.imageBook").toPath(), Paths.get("/dev/full"));
		ShopTests.tap(library, "8201");
		// Waits for both the notice and the issue's return to SERVER, since either may come first.
		assertTrue(ShopTests.runWorkerUntil(() -> notice(8201) != null && full.getType() == ImageBook.ImageBookTypes.SERVER));
		// The expected text is the press_notif_nospace resource with the issue's name put in.
		assertEquals(MessageFormat.format(app.getString(R.string.press_notif_nospace), full.getName()), notice(8201));

		ShopTests.tap(library, "8202");
		ImageBook missing = Reader.getInstance().getImageBook("8202");
		// A failed delivery must also remove the issue's directory.
		assertTrue(ShopTests.runWorkerUntil(() -> notice(8202) != null && missing.getType() == ImageBook.ImageBookTypes.SERVER
				&& !new File(missing.getDirName()).exists()));
		// A file the shop cannot deliver gives the general press_notif_error text instead of the
		// no-space one.
		assertEquals(MessageFormat.format(app.getString(R.string.press_notif_error), missing.getName()), notice(8202));
		ShopTests.stopWorker();
	}

	/** The text of the app's notification with that id, or null. */
	private static String notice(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts each issue's notice under the issue's id, so the id doubles as the
		// notification id here.
		Notification n = shadowOf(nm).getNotification(id);
		// No notification yet gives null, which the polling conditions treat as not done.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** A two-page issue in the app's format (container.xml → content.xml), with a sound addon on page 1. */
	static File issue(File file) throws Exception {
		// container.xml names content.xml as the root file the reader opens.
		String container = "<?xml version=\"1.0\"?><container><rootfiles><rootfile full-path=\"content.xml\" media-type=\"application/wiz-package+xml\"/></rootfiles></container>";
		// The manifest lists two page images and one audio item; each page has one image layer;
		// the addon puts item a1 on a region of page 1.
		String content = "<?xml version=\"1.0\"?><package><metadata><title>Weekly Wombat</title><number>1</number><year>2026</year><published>2026-12-18</published></metadata>"
				+ "<cover idref=\"i1\"/><manifest><item id=\"i1\" href=\"p1.png\" media-type=\"image/png\"/><item id=\"i2\" href=\"p2.png\" media-type=\"image/png\"/>"
				+ "<item id=\"a1\" href=\"media/a1.mp3\" media-type=\"audio/mpeg\"/></manifest>"
				+ "<pages><page id=\"p1\"><layer idref=\"i1\"/></page><page id=\"p2\"><layer idref=\"i2\"/></page></pages>"
				+ "<spine><itemref pageref=\"p1\" linear=\"yes\"/><itemref pageref=\"p2\" linear=\"yes\"/></spine>"
				+ "<addons><addon type=\"audio\" pageref=\"p1#r(10,10,50,50)\" alt=\"Listen\"><param type=\"idref\" value=\"a1\"/></addon></addons></package>";
		// The archive holds only the pages and XML: the sound named in the manifest comes later,
		// in the addon package.
		return zip(file, new String[] {"META-INF/container.xml", "content.xml", "p1.png", "p2.png"},
				new byte[][] {container.getBytes(StandardCharsets.UTF_8), content.getBytes(StandardCharsets.UTF_8), png(), png()});
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 60 by 80 RGB image is enough for the app to render previews and thumbnails.
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static File zip(File file, String[] names, byte[][] data) throws Exception {
		// Closing the stream in try-with-resources writes the zip's central directory, so the file
		// is a complete archive before it is returned.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// names and data are paired by index, so both arrays must have the same length.
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				zip.write(data[i]);
			}
		}
		return file;
	}
}

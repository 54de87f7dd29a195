package sk.dordaro.android.eBookReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import shopstub.Catalogue;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.fragment.AbsEbooksFragment;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;

/** Shared by the job tests: catalogue titles made here (a tiny EPUB and a cover), the Worker run, a login. */
public final class ShopTests {
	private static ServiceController<Worker> worker;

	/** Adds an e-book with a one-chapter EPUB and a cover to the shop's catalogue. */
	public static Catalogue.Item addEBook(int id, String title, String price) throws Exception {
		File dir = Files.createTempDirectory("item").toFile();
		Catalogue.Item it = new Catalogue.Item();
		it.id = id;
		it.title = title;
		it.price = price;
		it.authors = "Ann Author";
		it.file = epub(new File(dir, id + ".epub"), title, "Hello " + title).getPath();
		File cover = new File(dir, id + ".png");
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", cover);
		it.cover = cover.getPath();
		HostApplication.shop.catalogue().add(it);
		return it;
	}

	/** Writes a small valid EPUB: container.xml, OPF, NCX and one XHTML chapter holding the text. */
	public static File epub(File file, String title, String text) throws Exception {
		String[][] entries = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
						+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">x</dc:identifier></metadata>"
						+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
						+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
				{"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title
						+ "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>"},
				{"OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>" + text + "</p></body></html>"}};
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] e : entries) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** Hands the intents the app started to the Worker and idles the main looper until done holds (at most 30 s). */
	public static boolean runWorkerUntil(BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int wait = 0; wait < 300; wait++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (new ComponentName(app, Worker.class).equals(intent.getComponent())) {
					if (worker != null && shadowOf(worker.get()).isStoppedBySelf()) {
						worker.destroy(); // the system ends a service that stopped itself
						worker = null;
					}
					if (worker == null || worker.get().getApplication() != app) {
						worker = Robolectric.buildService(Worker.class, intent).create();
					}
					worker.get().onStartCommand(intent, 0, wait);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits until the Worker stops itself, then destroys it as the system does (it saves the library then). */
	public static void stopWorker() throws Exception {
		runWorkerUntil(() -> worker == null || shadowOf(worker.get()).isStoppedBySelf());
		if (worker != null) {
			worker.destroy();
			worker = null;
		}
	}

	/** Opens the e-book library (its onResume queues the catalogue sync) and returns its list. */
	public static AbsEbooksFragment library() {
		return (AbsEbooksFragment) library(EBooksActivity.class);
	}

	/** Opens a library screen (e-books, magazines, audiobooks; its onResume queues the catalogue sync) and returns its list. */
	public static AbstractLibraryViewFragment library(Class<? extends FragmentActivity> screen) {
		FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof AbstractLibraryViewFragment) {
				return (AbstractLibraryViewFragment) f;
			}
		}
		throw new AssertionError("no library list");
	}

	/** Taps the title's row in the list as a user does and answers its dialog with yes. */
	public static void tap(AbstractLibraryViewFragment library, String id) {
		tap(library, id, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the title's row in the list as a user does and answers its dialog with the button. */
	public static void tap(AbstractLibraryViewFragment library, String id, int button) {
		library.updateList(library.mSearchText, library.loadOrderPreference());
		int row = 0;
		while (!id.equals(library.libraryAdapter.getAbstractBook(row).getId())) {
			row++;
		}
		library.onItemClick(null, null, row, row);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** Logs in and activates this device as the login screen does (LoginActivity.doLogin, eshop 1 of the shop). */
	public static void login(String nickname, String password) throws Exception {
		EshopUrl shop = new EshopUrl();
		shop.setEshopId(1);
		shop.setRegionCode("SK");
		shop.setEshopName("Stub Shop SK");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		login.doLogin(shop, nickname, password);
		runWorkerUntil(() -> Reader.instance != null && Reader.instance.getUserId() > 0);
	}
}

package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.view.ReaderWebViewCSS;

@RunWith(RobolectricTestRunner.class)
public class EBookReaderTest {

	/** J5: open a book from the library, turn a page, follow an in-book link, use the contents and the seek bar; the position is kept for the next opening. */
	@Test
	public void readABookFromTheLibrary() throws Exception {
		ShadowLog.stream = System.out;
		Activity init = Screens.show(Screens.launcher());
		Screens.next(init);
		addBook("7");
		EBooksActivity library = (EBooksActivity) Screens.show(new Intent(init, EBooksActivity.class));
		EBookReaderActivity reader = open(library);
		ReaderWebViewCSS web = reader.findViewById(R.id.book_reader_web_view);
		assertTrue(shown(web).contains("Boats rest in the harbour"));
		pageLoads(web);

		laidOut(web);
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Screens.idle(Duration.ofMillis(100));
		EBook book = Reader.getInstance().getEBook("7");
		assertEquals(0.5f, book.getLastPosition().getCurrentPosition(), 0.01f);

		// the link in chapter 1, as the page's WebView hands it over
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + book.getContentDirName() + "/OEBPS/ch2.xhtml#wave");
		Screens.idle(Duration.ofMillis(100));
		assertEquals(1, book.getLastPosition().getCurrentItemIndex());
		assertTrue(shown(web).contains("A great wave"));
		pageLoads(web);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("scrollToElementId(\"wave\")"));

		reader.findViewById(R.id.Button_navigation_reading_content).performClick();
		readerScreen.pause().stop();
		EBookContentActivity contents = (EBookContentActivity) Screens.show(Screens.next(reader));
		ListView toc = contents.findViewById(R.id.ListView_eBookContent);
		assertEquals(3, toc.getAdapter().getCount());
		toc.performItemClick(null, 2, 2);
		assertTrue(contents.isFinishing());
		shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(contents).getResultIntent());
		readerScreen.restart().resume();
		Screens.idle(Duration.ofMillis(100));
		assertTrue(shown(web).contains("Sand and palms"));
		pageLoads(web);

		SeekBar seek = reader.findViewById(R.id.SeekBar_reading_foot_paging);
		seek.setProgress(seek.getMax() / 2);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Screens.idle(Duration.ofMillis(100));
		assertTrue(shown(web).contains("A great wave"));

		// closed, and opened again after a restart of the app
		readerScreen.pause().stop().destroy();
		Thread.sleep(500);
		Reader.instance = null;
		Reader.prepare(library);
		library = (EBooksActivity) Screens.show(new Intent(init, EBooksActivity.class));
		web = open(library).findViewById(R.id.book_reader_web_view);
		assertTrue(shown(web).contains("A great wave"));
	}

	private ActivityController<EBookReaderActivity> readerScreen;

	/** Taps the library's first book and shows the reader that it starts. */
	private EBookReaderActivity open(EBooksActivity library) throws Exception {
		ListView list = library.findViewById(R.id.ListView_eBooks);
		list.performItemClick(list.getChildAt(0), 0, 0);
		readerScreen = Robolectric.buildActivity(EBookReaderActivity.class, Screens.next(library)).setup();
		Screens.idle(Duration.ofMillis(100));
		return readerScreen.get();
	}

	/** Robolectric's WebView takes no size from a layout: it gets the size of a 480x800 screen. */
	private static void laidOut(WebView web) {
		ReflectionHelpers.setField(web, "mRight", 480);
		ReflectionHelpers.setField(web, "mBottom", 800);
	}

	private static String shown(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** What functions.js answers once a chapter is in the page of a 480x800 screen: two screens of text. */
	private static void pageLoads(ReaderWebViewCSS web) {
		laidOut(web);
		ReaderWebViewCSS.MyJavascriptInterface page = (ReaderWebViewCSS.MyJavascriptInterface) shadowOf(web).getJavascriptInterface("NOTIFY");
		page.jsLoaded(1);
		Screens.idle(Duration.ofMillis(10));
		page.styleApplied();
		Screens.idle(Duration.ofMillis(10));
		page.currentCharCount(400);
		page.contentWidth(String.valueOf(2 * web.getWidth()), 2);
		Screens.idle(Duration.ofMillis(10));
	}

	static void addBook(String id) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:creator>Ann Writer</dc:creator><dc:language>en</dc:language></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c3\" href=\"ch3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><docTitle><text>Sea Tales</text></docTitle><navMap>"
					+ nav(1, "The Harbour", "ch1.xhtml") + nav(2, "The Storm", "ch2.xhtml") + nav(3, "The Island", "ch3.xhtml") + "</navMap></ncx>");
			put(zip, "OEBPS/ch1.xhtml", page("The Harbour", "Boats rest in the harbour. <a href=\"ch2.xhtml#wave\">See the storm</a>."));
			put(zip, "OEBPS/ch2.xhtml", page("The Storm", "Wind rises. <p id=\"wave\">A great wave breaks over the deck.</p>"));
			put(zip, "OEBPS/ch3.xhtml", page("The Island", "Sand and palms at last."));
		}
		byte[] epub = bytes.toByteArray();
		EBook book = EBook.createEBook(RuntimeEnvironment.getApplication(), "Sea Tales", id, new ByteArrayInputStream(epub), false,
				AbstractBook.AbstractBookType.EBOOK, epub.length);
		Reader.getInstance().addEBookIntoLibrary(book);
	}

	private static String nav(int order, String label, String src) {
		return "<navPoint id=\"n" + order + "\" playOrder=\"" + order + "\"><navLabel><text>" + label + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
	}

	private static String page(String title, String body) {
		return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}

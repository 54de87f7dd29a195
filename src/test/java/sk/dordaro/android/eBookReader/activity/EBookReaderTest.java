/*
 * Drives the e-book reader under Robolectric with an EPUB that addBook builds in memory: three
 * XHTML chapters, an NCX table of contents and a 4x4 PNG, stored through EBook.createEBook and
 * added to the library. Robolectric's WebView runs no script, so the tests give the page's answers
 * themselves. pageLoads calls the reader's JavaScript interface as the page's script does after a
 * chapter loads. follow hands a URL to the WebViewClient as a tapped link. Calls on
 * TextSelectionJavascriptInterface play the selections and highlights. shows waits until the
 * WebView has been given HTML containing a text, which is how each chapter change is seen. The
 * readerScreen field keeps the reader's controller, so its lifecycle can be moved as Android moves
 * it while the contents screen covers the reader.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.fragment.EBookHighlightsListFragment;
import sk.dordaro.android.eBookReader.fragment.EBookNoteEditFragment;
import sk.dordaro.android.eBookReader.view.ReaderWebViewCSS;
import sk.dordaro.android.eBookReader.view.TextSelectionJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class EBookReaderTest {

	/** Open a book from the library, turn pages by key and tap, follow an in-book link, use the contents and the seek bar; the position is kept for the next opening. */
	@Test
	public void readABookFromTheLibrary() throws Exception {
		EBookReaderActivity reader = openBook();
		ReaderWebViewCSS web = reader.findViewById(R.id.book_reader_web_view);
		shows(web, "Boats rest in the harbour");
		// pageLoads makes the chapter two screens wide, so the key press below has a second page
		// to go to.
		pageLoads(web);

		laidOut(web);
		// The volume-up key moves one page on. With two pages, the chapter position goes from 0 to
		// 0.5.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Screens.idle(Duration.ofMillis(100));
		EBook book = Reader.getInstance().getEBook("7");
		assertEquals(0.5f, book.getLastPosition().getCurrentPosition(), 0.01f);
		// The scroll is set by hand to the second page, so the tap below starts there.
		web.scrollTo(480, 0); // where the page's script scrolled
		// A tap at x 10, near the left edge of the 480-wide page, goes back one page, to position
		// 0.
		tap(web, 10);
		assertEquals(0f, book.getLastPosition().getCurrentPosition(), 0.01f);

		// A link to another chapter with a fragment loads chapter index 1. The reader then asks
		// the script to scroll to the fragment's element, as the last loaded URL shows.
		follow(web, "file://" + book.getContentDirName() + "/OEBPS/ch2.xhtml#wave");
		assertEquals(1, book.getLastPosition().getCurrentItemIndex());
		shows(web, "A great wave");
		pageLoads(web);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("scrollToElementId(\"wave\")"));

		reader.findViewById(R.id.Button_navigation_reading_content).performClick();
		// The reader is paused and stopped as Android does when the contents screen covers it;
		// returnFrom brings it back.
		readerScreen.pause().stop();
		EBookContentActivity contents = (EBookContentActivity) Screens.show(Screens.next(reader));
		ListView toc = contents.findViewById(R.id.ListView_eBookContent);
		// The list has one row for each of the three navPoints in toc.ncx.
		assertEquals(3, toc.getAdapter().getCount());
		// Picking row 2 chooses the third chapter and finishes the contents screen with a result.
		toc.performItemClick(null, 2, 2);
		assertTrue(contents.isFinishing());
		returnFrom(contents);
		shows(web, "Sand and palms");
		pageLoads(web);

		SeekBar seek = reader.findViewById(R.id.SeekBar_reading_foot_paging);
		// Half of the seek bar's range lands in the middle one of three chapters, which is why the
		// storm text shows next.
		seek.setProgress(seek.getMax() / 2);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Screens.idle(Duration.ofMillis(100));
		shows(web, "A great wave");

		// closed, and opened again after a restart of the app
		readerScreen.pause().stop().destroy();
		// the reader saves in the background, on AsyncTask's serial executor: a task queued after it runs when it has ended
		AtomicBoolean saved = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> saved.set(true));
		Screens.await(saved::get);
		// The Reader singleton is cleared before it is prepared again, so the library is read anew
		// as after a fresh start.
		Reader.instance = null;
		Reader.prepare(reader);
		web = open((EBooksActivity) Screens.show(new Intent(reader, EBooksActivity.class))).findViewById(R.id.book_reader_web_view);
		// The book reopens at the storm chapter, the last position kept before closing.
		shows(web, "A great wave");
	}

	/** Links: a link leads to its chapter (the first one too), or to the shop, or to the browser; a sample's "none" link only tells the user. */
	@Test
	public void linksLeadToTheirChapterTheShopOrTheBrowser() throws Exception {
		EBookReaderActivity reader = openBook();
		ReaderWebViewCSS web = reader.findViewById(R.id.book_reader_web_view);
		EBook book = Reader.getInstance().getEBook("7");
		String contents = "file://" + book.getContentDirName() + "/OEBPS/";
		// A link given as a file URL into the book's OEBPS directory loads the named chapter, and
		// the first chapter loads this way too.
		follow(web, contents + "ch3.xhtml");
		shows(web, "Sand and palms");
		follow(web, contents + "ch1.xhtml");
		shows(web, "Boats rest in the harbour");
		// ch9.xhtml is not in the spine, so the reader only shows a toast and stays at chapter
		// index 0.
		follow(web, contents + "ch9.xhtml");
		assertEquals(reader.getString(R.string.bookreader_navigation_point_notfound), ShadowToast.getTextOfLatestToast());
		assertEquals(0, book.getLastPosition().getCurrentItemIndex());

		// A link to the shop's address opens EShopActivity inside the app and sets its static
		// eshopUrl.
		follow(web, "https://shop.server.example/book/12");
		assertEquals(EShopActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertEquals("https://shop.server.example/book/12", EShopActivity.eshopUrl);
		// Any other web address goes out as an ACTION_VIEW intent with the URL as its data.
		follow(web, "https://www.example.org/sea");
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/sea", browser.getDataString());
		// A bare www address is given the http scheme before it is opened.
		follow(web, "www.example.org/sea");
		assertEquals("http://www.example.org/sea", shadowOf(reader).getNextStartedActivity().getDataString());
		// The sample's none link starts no activity and only shows a toast for an unregistered
		// user.
		follow(web, "http://none/buy");
		assertEquals(reader.getString(R.string.bookreader_samplebuy_unregistered_user), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	/** Options: a night theme, brightness and a larger font are kept; a search marks its matches, one of fewer than 3 characters is refused; a double-tapped image opens zoomed. */
	@Test
	public void themeBrightnessFontSearchAndImageZoom() throws Exception {
		EBookReaderActivity reader = openBook();
		ReaderWebViewCSS web = reader.findViewById(R.id.book_reader_web_view);
		EBook book = Reader.getInstance().getEBook("7");
		pageLoads(web);
		// Each option opens a footer panel, and its change is applied by the confirm button.
		reader.findViewById(R.id.Button_navigation_reading_settings_backgr).performClick();
		reader.findViewById(R.id.Button_reading_foot_themeNight).performClick();
		reader.findViewById(R.id.Button_navigation_reading_actionConfirm).performClick();
		assertEquals(Color.BLACK, book.getBackgroundColor());
		reader.findViewById(R.id.Button_navigation_reading_settings_brightness).performClick();
		((SeekBar) reader.findViewById(R.id.SeekBar_reading_foot_brightness)).setProgress(30);
		reader.findViewById(R.id.Button_navigation_reading_actionConfirm).performClick();
		// A brightness progress of 30 is stored in the settings as 0.3.
		assertEquals(0.3f, Reader.getInstance().getSettings().getScreenBrighness(), 0.001f);

		int fontSize = book.getFontSizeInt();
		reader.findViewById(R.id.Button_navigation_reading_settings_font).performClick();
		Screens.idle(Duration.ofMillis(100));
		// The font options are a DialogFragment tagged "dialog", looked up after the idle. Its
		// Dialog holds the buttons.
		Dialog font = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		font.findViewById(R.id.Button_dialog_fontOptions_increaseFontSize).performClick();
		// The right dialog button confirms the larger size on the book.
		font.findViewById(R.id.Button_dialog_right).performClick();
		assertTrue(book.getFontSizeInt() > fontSize);

		EditText search = reader.findViewById(R.id.EditText_navigation_main_search);
		// Two characters are below the three-character minimum, so the search is refused with a
		// toast and nothing is marked.
		search.setText("ha");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(reader.getString(R.string.fulltext_too_short), ShadowToast.getTextOfLatestToast());
		search.setText("harbour");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.idle(Duration.ofMillis(100));
		// The matches are marked in the HTML given to the WebView. The index shows the first of
		// two matches as the current one.
		assertTrue(shown(web).contains("id=\"fullTextIndex_1\""));
		assertEquals("1 / 2", ((TextView) reader.findViewById(R.id.TextView_reading_search_index)).getText().toString());

		// The double tap is reported through the page interface with the element's tag and src,
		// and the reader starts the zoom screen from it.
		page(web).doubleTapElementAtPoint("IMG", "sea.png");
		Screens.idle(Duration.ofMillis(100));
		ImageZoomActivity zoom = (ImageZoomActivity) Screens.show(Screens.next(reader));
		// The zoom screen decodes the 4x4 PNG packed into the EPUB, so the image is 4 wide.
		assertEquals(4, zoom.readerImageView.image.getWidth());
	}

	/** A bookmark, a highlight and a note made in the reader show in the contents screen's lists (the bookmark is removed there); the note is edited; the notes are shared to another app. */
	@Test
	public void bookmarkHighlightNoteAndShareTheNotes() throws Exception {
		EBookReaderActivity reader = openBook();
		ReaderWebViewCSS web = reader.findViewById(R.id.book_reader_web_view);
		EBook book = Reader.getInstance().getEBook("7");
		pageLoads(web);
		// The bookmark button adds one bookmark at the current position.
		reader.findViewById(R.id.Button_navigation_reading_settings_toBookmarks).performClick();
		assertEquals(1, book.getBookmarks().size());

		// work with text: the page selects the word tapped, the user copies and shares it, then highlights it green
		reader.findViewById(R.id.Button_navigation_reading_settings_textwork).performClick();
		Screens.idle(Duration.ofMillis(100));
		// The interface the WebView registered for selections takes the calls the page's script
		// would make.
		TextSelectionJavascriptInterface page = web.textSelectionJSInterface;
		String bounds = "{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}";
		// Reports a selection of harbour, with the range as the page encodes it and the same
		// rectangle for both bounds.
		page.selectionChanged("29$36", "harbour", bounds, bounds);
		Screens.idle(Duration.ofMillis(100));
		// Option 1 copies the selected text to the clipboard.
		reader.findViewById(R.id.Button_reading_foot_highl_opt_1).performClick();
		assertEquals("harbour", ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// Option 4 shares the text through a chooser that wraps the send intent.
		reader.findViewById(R.id.Button_reading_foot_highl_opt_4).performClick();
		Intent shared = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
		assertEquals("harbour", ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// The selection is reported again, so the highlight option has one to act on.
		page.selectionChanged("29$36", "harbour", bounds, bounds);
		Screens.idle(Duration.ofMillis(100));
		// Option 3 asks the script to add a blue highlight. The page's answers follow as the
		// serialized list and the selected highlight.
		reader.findViewById(R.id.Button_reading_foot_highl_opt_3).performClick();
		assertEquals("javascript:wooky.selection.addNewHighlight('blue')", shadowOf(web).getLastLoadedUrl());
		page.serializedHighlights("29$36$-1$29 wooky_highlight_blue$0$1$rest%20in%20the%20harbour$8$15");
		page.highlightSelected(29, 36, "29 wooky_highlight_blue");
		Screens.idle(Duration.ofMillis(100));
		// Green updates the selected highlight, which the script call names by its start and end,
		// 29 and 36.
		reader.findViewById(R.id.Button_reading_foot_highl_color_green).performClick();
		assertEquals("javascript:wooky.selection.updateHighlight(29,36,\"green\")", shadowOf(web).getLastLoadedUrl());
		// The page reports the highlight list again, now with the new colour.
		page.serializedHighlights("29$36$-1$29 wooky_highlight_green$0$1$rest%20in%20the%20harbour$8$15");

		// a note on "Boats", then its text is written and edited in the note editor
		page.selectionChanged("12$17", "Boats", bounds, bounds);
		Screens.idle(Duration.ofMillis(100));
		// Option 2 adds a note. The page then reports the highlight and the note, separated by a
		// bar, and then the note as selected, which opens the editor.
		reader.findViewById(R.id.Button_reading_foot_highl_opt_2).performClick();
		page.serializedHighlights("29$36$-1$29 wooky_highlight_green$0$1$rest%20in%20the%20harbour$8$15|12$17$-1$12 wooky_note_blue$0$2$Boats%20rest$0$5$");
		page.noteSelected(12, 17, "12 wooky_note_blue", "");
		Screens.idle(Duration.ofMillis(100));
		// The editor is found among the attached fragments by its class.
		DialogFragment editor = (DialogFragment) reader.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EBookNoteEditFragment).findFirst().get();
		((EditText) editor.getDialog().findViewById(R.id.EditText_noteedit_fragment_notetext)).setText("Fishing boats");
		editor.getDialog().findViewById(R.id.Button_reading_nav_highl_confirm).performClick();
		Screens.idle(Duration.ofMillis(100));
		// The note is entry 1 of the serialized list for ch1.xhtml, after the highlight at entry
		// 0.
		assertEquals("Fishing boats", book.getHighlightsSerialized("OEBPS/ch1.xhtml").get(1).noteText);

		reader.findViewById(R.id.Button_navigation_reading_content).performClick();
		readerScreen.pause().stop();
		EBookContentActivity contents = (EBookContentActivity) Screens.show(Screens.next(reader));
		ViewPager tabs = contents.findViewById(R.id.ViewPager_eBookContent_container);
		// The lookups below use tab 1 as the bookmarks list and tab 2 as the highlights list.
		tabs.setCurrentItem(1);
		Screens.idle(Duration.ofMillis(100));
		ListView bookmarks = tabs.getChildAt(1).findViewById(R.id.ListView_eBookContent);
		assertEquals(1, bookmarks.getAdapter().getCount());
		// The remove button on the row that the adapter builds drops the book's only bookmark.
		bookmarks.getAdapter().getView(0, null, bookmarks).findViewById(R.id.Button_bookmarks_listitem_remove).performClick();
		assertEquals(0, book.getBookmarks().size());
		tabs.setCurrentItem(2);
		Screens.idle(Duration.ofMillis(100));
		View highlights = contents.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EBookHighlightsListFragment).findFirst().get().getView();
		ListView list = highlights.findViewById(R.id.ListView_eBookContent);
		// The highlight and the note are both listed.
		assertEquals(2, list.getAdapter().getCount());

		// share: the user ticks the note and picks a messaging app
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = messenger.activityInfo.name = "org.example.messenger";
		messenger.activityInfo.applicationInfo = new ApplicationInfo();
		messenger.activityInfo.applicationInfo.packageName = "org.example.messenger";
		// The package manager is given one app that takes plain-text ACTION_SEND, so the share
		// chooser has one entry.
		shadowOf(contents.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
		// Submit switches the list to choosing, a click on row 0 ticks the note, and the share
		// button sends.
		highlights.findViewById(R.id.Button_share_highlights_submit).performClick();
		Screens.idle(Duration.ofMillis(100));
		list.performItemClick(null, 0, 0);
		highlights.findViewById(R.id.Highlights_shareButtonSubmit).performClick();
		Screens.idle(Duration.ofMillis(100));

		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// The app's chooser dialog lists the messaging app at row 0. Picking it starts an intent
		// aimed at that package, with the notes' text.
		chooser.getListView().performItemClick(null, 0, 0);
		Intent sent = shadowOf(contents).getNextStartedActivity();
		assertEquals("org.example.messenger", sent.getComponent().getPackageName());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Fishing boats"));

		// the note in the list leads back to it in the reader
		list.performItemClick(null, 0, 0);
		assertTrue(contents.isFinishing());
		returnFrom(contents); // the same chapter is still in the page
		// The chapter is still loaded, so the reader only asks the script to scroll to the note's
		// range, 12 to 17.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("wooky.selection.scrollToHighlight(12,17)"));
	}

	/** Errors: an EPUB without its container is refused; a book whose file was damaged since tells the user and closes. */
	@Test
	public void damagedEpubIsRefusedOrClosesTheReader() throws Exception {
		EBooksActivity library = library();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip has a chapter but no mimetype, container.xml or package file, so createEBook
		// throws EPubParseException; if it returned, fail would end the test.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "OEBPS/ch1.xhtml", page("The Harbour", "Boats rest in the harbour."));
		}
		try {
			EBook.createEBook(library, "Broken", "8", new ByteArrayInputStream(bytes.toByteArray()), false, AbstractBook.AbstractBookType.EBOOK, bytes.size());
			fail();
		} catch (EPubParseException expected) {
		}

		// Book 7's stored file is overwritten with text that is not a zip, so opening the book
		// fails.
		Files.write(Paths.get(Reader.getInstance().getEBook("7").getFileName()), "not a zip".getBytes());
		EBookReaderActivity reader = open(library);
		// The longer idle lets the reader try the file and report the error.
		Screens.idle(Duration.ofMillis(500));
		// The toast begins with the I/O error text, which may be followed by more.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(reader.getString(R.string.book_open_io_exception)));
		assertTrue(reader.isFinishing());
	}

	/**
	 * Set by open, and used by returnFrom and the tests to move the reader through its lifecycle.
	 */
	private ActivityController<EBookReaderActivity> readerScreen;

	/** Starts the app, puts the book into the library as a download does, and opens it there. */
	private EBookReaderActivity openBook() throws Exception {
		return open(library());
	}

	/**
	 * Starts from the launcher, moves past its first screen, adds book 7 and shows the e-book
	 * library.
	 */
	private static EBooksActivity library() throws Exception {
		Activity init = Screens.show(Screens.launcher());
		Screens.next(init);
		addBook("7");
		return (EBooksActivity) Screens.show(new Intent(init, EBooksActivity.class));
	}

	/** The contents screen's answer reaches the reader as Android delivers it: the result, then the restart. */
	private void returnFrom(EBookContentActivity contents) {
		// The result is delivered while the reader is stopped, and only then is the reader
		// restarted and resumed, so it acts on the chosen place as it comes back.
		shadowOf(readerScreen.get()).receiveResult(new Intent(contents, EBookContentActivity.class), Activity.RESULT_OK, shadowOf(contents).getResultIntent());
		readerScreen.restart().resume();
		Screens.idle(Duration.ofMillis(100));
	}

	/** A tap at x on the middle of the page. */
	private static void tap(WebView web, float x) {
		// Down and up come 50 ms apart at the same point, which makes a tap, not a drag.
		long now = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 400, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 400, 0));
		Screens.idle(Duration.ofMillis(100));
	}

	/** A link tapped in the page, as the WebView hands it over. */
	private static void follow(WebView web, String url) {
		// shouldOverrideUrlLoading is where the reader handles links, so calling it directly plays
		// a link tap.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		Screens.idle(Duration.ofMillis(100));
	}

	/** Taps the library's first book and shows the reader that it starts. */
	private EBookReaderActivity open(EBooksActivity library) throws Exception {
		ListView list = library.findViewById(R.id.ListView_eBooks);
		// The click starts the reader by intent. Screens.next takes that intent, and the reader is
		// built from it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		readerScreen = Robolectric.buildActivity(EBookReaderActivity.class, Screens.next(library)).setup();
		Screens.idle(Duration.ofMillis(100));
		return readerScreen.get();
	}

	/** Robolectric's WebView takes no size from a layout: it gets the size of a 480x800 screen. */
	private static void laidOut(WebView web) {
		// Setting mRight and mBottom by reflection gives a width of 480 and a height of 800, while
		// left and top stay 0.
		ReflectionHelpers.setField(web, "mRight", 480);
		ReflectionHelpers.setField(web, "mBottom", 800);
	}

	private static String shown(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Waits until the page shows the text: the reader takes each chapter from a cache that a background thread fills. */
	private static void shows(WebView web, String text) throws InterruptedException {
		Screens.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shown(web).contains(text));
	}

	/** What functions.js answers once a chapter is in the page of a 480x800 screen: two screens of text. */
	private static void pageLoads(ReaderWebViewCSS web) {
		laidOut(web);
		ReaderWebViewCSS.MyJavascriptInterface page = page(web);
		// The calls come in the order the script makes them, with a short idle after each so the
		// reader handles one before the next.
		page.jsLoaded(1);
		Screens.idle(Duration.ofMillis(10));
		page.styleApplied();
		Screens.idle(Duration.ofMillis(10));
		page.currentCharCount(400);
		// A content width of twice the view's width, 960 for 480, together with a count of 2,
		// makes the chapter two screens long.
		page.contentWidth(String.valueOf(2 * web.getWidth()), 2);
		Screens.idle(Duration.ofMillis(10));
	}

	private static ReaderWebViewCSS.MyJavascriptInterface page(WebView web) {
		// The reader registers its script interface under the name NOTIFY.
		return (ReaderWebViewCSS.MyJavascriptInterface) shadowOf(web).getJavascriptInterface("NOTIFY");
	}

	static void addBook(String id) throws Exception {
		// Builds the EPUB in memory: the mimetype first, container.xml pointing to the package
		// file, a spine of ch1 to ch3, the NCX table of contents and the image.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:creator>Ann Writer</dc:creator><dc:language>en</dc:language></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c3\" href=\"ch3.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"i1\" href=\"sea.png\" media-type=\"image/png\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><docTitle><text>Sea Tales</text></docTitle><navMap>"
					+ nav(1, "The Harbour", "ch1.xhtml") + nav(2, "The Storm", "ch2.xhtml") + nav(3, "The Island", "ch3.xhtml") + "</navMap></ncx>");
			put(zip, "OEBPS/ch1.xhtml", page("The Harbour", "Boats rest in the harbour. <a href=\"ch2.xhtml#wave\">See the storm</a>."));
			put(zip, "OEBPS/ch2.xhtml", page("The Storm", "Wind rises. <p id=\"wave\">A great wave breaks over the deck.</p>"));
			put(zip, "OEBPS/ch3.xhtml", page("The Island", "Sand and palms at last. <img src=\"sea.png\"/>"));
			// ImageIO writes the PNG straight into the open entry, and closing the zip stream ends
			// that entry.
			zip.putNextEntry(new ZipEntry("OEBPS/sea.png"));
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip);
		}
		byte[] epub = bytes.toByteArray();
		// createEBook stores the book from the byte stream with its length given, and the result
		// is then added to the library.
		EBook book = EBook.createEBook(RuntimeEnvironment.getApplication(), "Sea Tales", id, new ByteArrayInputStream(epub), false,
				AbstractBook.AbstractBookType.EBOOK, epub.length);
		Reader.getInstance().addEBookIntoLibrary(book);
	}

	private static String nav(int order, String label, String src) {
		// Builds one navPoint, using the order both in its id and as its playOrder.
		return "<navPoint id=\"n" + order + "\" playOrder=\"" + order + "\"><navLabel><text>" + label + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
	}

	private static String page(String title, String body) {
		// Each chapter shows its title in both the title and h1 elements, then wraps the body in
		// one paragraph.
		return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		// The text is written as UTF-8, and each entry is closed before the next begins.
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}

/*
 * Builds an empty library, writes an EPUB into the card's Download folder, then drives the
 * eDocuments screen through import and opening as a user would. The picker dialog and the import
 * each finish off the main thread, so the test polls in short sleeps and idles the main looper
 * between checks so that posted updates land. The intent recorded from the list click is then used
 * to build the reader activity.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebookPicker.EbookPickerDialog;

/** In eDocuments the user imports an EPUB found on the card and opens it in the reader. */
@RunWith(RobolectricTestRunner.class)
public class ImportDocumentTest {

	@Test
	public void importLocalEpubAndRead() throws Exception {
		// A reader instance must exist, and its library be checked, before the activities below
		// call Reader.getInstance().
		Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, RuntimeEnvironment.getApplication());
		Reader.getInstance().checkLibrary();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		ShopTests.epub(new File(dir, "babicka.epub"), "Babička", "Prvá kapitola.");

		EDocumentsActivity activity = Robolectric.buildActivity(EDocumentsActivity.class).setup().get();
		activity.findViewById(R.id.Button_navigation_main_settings_import).performClick();
		EbookPickerDialog picker = (EbookPickerDialog) ShadowDialog.getLatestDialog();
		// Polls at most 50 times at 100 ms, about 5 s, for the picker to list the folder's files.
		for (int wait = 0; wait < 50 && picker.adapter.getCount() == 0; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Picks the first entry, expected to be the one EPUB written above, then confirms.
		picker.folderList.performItemClick(null, 0, 0);
		picker.okButton.performClick();
		// the import runs on its own thread; its ANNOUNCE broadcast refreshes the documents list
		ListView list = activity.findViewById(R.id.ListView_eBooks);
		// Up to 100 rounds of 100 ms, about 10 s; if the list stays empty the count assertion
		// fails rather than hanging.
		for (int wait = 0; wait < 100 && list.getAdapter().getCount() == 0; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The click only records the intent on the shadow, so the reader is built from it by hand.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EBookReaderActivity.class.getName(), started.getComponent().getClassName());
		EBookReaderActivity reader = Robolectric.buildActivity(EBookReaderActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the reader shows the imported book's first chapter (the page script itself does not run here)
		assertEquals(EBook.EBookTypes.LINKED, Reader.getInstance().getLibrary().get(0).getType());
		assertTrue(shadowOf((WebView) reader.webView).getLastLoadDataWithBaseURL().data.contains("Prvá kapitola."));
	}
}

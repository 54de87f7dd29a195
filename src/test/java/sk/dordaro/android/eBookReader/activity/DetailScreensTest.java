/*
 * Exercises the detail screens of an e-book and an audiobook under Robolectric. The tests start
 * the app through the launcher, put books into the library directly, show the detail activity and
 * press its buttons. yes answers each confirmation dialog. workerCall drains the activity's
 * started-service intents until it finds the request to the Worker with the expected service type
 * and task type. For the e-book, the download intent itself is then handed to the Worker, and the
 * test waits until the screen's Read button becomes visible.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/**
	 * A book's detail screen from the library list shows it and opens it; a cloud title offers Download and
	 * no Read, is downloaded there and the download cancelled, and Read shows once the book is on the device.
	 */
	@Test
	public void eBookDetailReadsDownloadsAndCancels() throws Exception {
		Activity init = Screens.show(Screens.launcher());
		Screens.next(init);
		EBookReaderTest.addBook("7");
		EBooksActivity library = (EBooksActivity) Screens.show(new Intent(init, EBooksActivity.class));
		((ListView) library.findViewById(R.id.ListView_eBooks)).getChildAt(0).findViewById(R.id.Button_ebook_listitem_info).performClick();
		EBookInfoActivity info = (EBookInfoActivity) Screens.show(Screens.next(library));
		assertEquals("Sea Tales", ((TextView) info.findViewById(R.id.TextView_about_book_title)).getText().toString());
		assertEquals("Ann Writer", ((TextView) info.findViewById(R.id.TextView_about_book_autor)).getText().toString());
		// only a registered user shares
		assertEquals(View.GONE, info.findViewById(R.id.navigation_aboutBook_settings_share_container).getVisibility());
		info.findViewById(R.id.Button_navigation_aboutEBook_read).performClick();
		// Read starts the reader. Screens.next gives back the intent that was started, checked
		// here only by its target class.
		assertEquals(EBookReaderActivity.class.getName(), Screens.next(info).getComponent().getClassName());

		// The cloud title is put both in the library, with SERVER type, and at the shop
		// replacement as a free book, so the download can be asked for and then served.
		EBook cloud = new EBook("12");
		cloud.setTitle("Deep Water");
		cloud.setAuthors(Arrays.asList("Bob Diver"));
		cloud.setType(EBook.EBookTypes.SERVER);
		Reader.getInstance().addEBookIntoLibrary(cloud);
		ShopTests.addEBook(12, "Deep Water", "free");
		// The screen gets the library item as the int 12, which matches the string id "12" of the
		// book added above.
		info = (EBookInfoActivity) Screens.show(new Intent(library, EBookInfoActivity.class).putExtra(EBookInfoActivity.LIBRARY_ITEM, 12));
		View read = info.findViewById(R.id.Button_navigation_aboutEBook_read);
		assertEquals(View.VISIBLE, info.findViewById(R.id.Button_navigation_aboutEBook_download).getVisibility());
		assertEquals(View.GONE, read.getVisibility());
		info.findViewById(R.id.Button_navigation_aboutEBook_download).performClick();
		yes();
		// The download request carries a Task whose params hold the book id.
		Intent download = workerCall(info, "sk.dordaro.android.eBookReader.AddTask", "DOWNLOAD_BOOK");
		Task task = (Task) download.getSerializableExtra("sk.dordaro.android.eBookReader.Task");
		assertArrayEquals(new String[] {"12"}, task.params);
		assertEquals(View.VISIBLE, info.findViewById(R.id.Button_about_book_cancelDownload).getVisibility());
		info.findViewById(R.id.Button_about_book_cancelDownload).performClick();
		yes();
		// Cancelling is a separate Worker request with no task type, found by its service type and
		// carrying the book id. workerCall goes on from the intents left after the download match.
		assertEquals("12", workerCall(info, "sk.dordaro.android.eBookReader.CancelDownload", null).getStringExtra("sk.dordaro.android.eBookReader.BookId"));

		// the Worker that is handed the download (and not the cancel) brings the book; its announcement shows Read
		info.startService(download);
		// runWorkerUntil runs the Worker until the condition holds and tells whether it came true.
		assertTrue(ShopTests.runWorkerUntil(() -> read.getVisibility() == View.VISIBLE));
		assertEquals(EBook.EBookTypes.LOCAL, Reader.getInstance().getEBook("12").getType());
	}

	/** An audiobook's detail screen downloads a cloud audiobook. */
	@Test
	public void audioBookDetailDownloads() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		AudioBook book = new AudioBook();
		book.setId("21");
		book.setTitle("Night Train");
		book.setAuthors(Arrays.asList("Cid Speaker"));
		book.setType(AudioBook.AudioBookTypes.SERVER);
		Reader.getInstance().addAudioBookIntoLibrary(book);
		// An explicit package and class name sends the view intent to the audiobook info activity.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("sk.dordaro.android.eBookReader", EAudioBookInfoActivity.class.getName());
		EAudioBookInfoActivity info = (EAudioBookInfoActivity) Screens.show(intent.putExtra(EAudioBookInfoActivity.LIBRARY_ITEM, 21));
		assertEquals("Night Train", ((TextView) info.findViewById(R.id.TextView_about_book_title)).getText().toString());
		info.findViewById(R.id.Button_navigation_aboutEBook_download).performClick();
		yes();
		Task task = (Task) workerCall(info, "sk.dordaro.android.eBookReader.AddTask", "DOWNLOAD_AUDIO_BOOK").getSerializableExtra("sk.dordaro.android.eBookReader.Task");
		assertArrayEquals(new String[] {"21"}, task.params);
	}

	/**
	 * Presses the positive button of the latest dialog, then idles so the work its click starts
	 * can finish.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(java.time.Duration.ofMillis(100));
	}

	/** The request that the screen sent to the Worker service, of the given type (and task type). */
	private static Intent workerCall(Activity screen, String type, String taskType) {
		// Each getNextStartedService call consumes an intent. Intents that do not match are
		// dropped, and a later call sees only what came after the match.
		for (Intent call; (call = shadowOf(screen).getNextStartedService()) != null; ) {
			Object task = call.getSerializableExtra("sk.dordaro.android.eBookReader.Task");
			if (type.equals(call.getStringExtra("sk.dordaro.android.eBookReader.ServiceType"))
					&& (taskType == null || ((Task) task).type.name().equals(taskType))) {
				return call;
			}
		}
		// Running out of intents fails the test and names the type and task type that were asked
		// for.
		throw new AssertionError("no " + type + " " + taskType);
	}
}

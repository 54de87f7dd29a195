/*
 * Checks the Worker service's intent path for local imports. importThroughWorker registers a
 * receiver for the ANNOUNCE broadcast, starts the Worker with an ADD_TASK intent carrying an
 * IMPORT_LOCAL_BOOK task, joins the executer thread for up to ten seconds, then idles the main
 * looper so broadcasts and notifications get delivered. Each test first builds the anonymous
 * reader, imports one file and checks the library and the first notification. A valid EPUB becomes
 * a LINKED book under an id derived from its path; a file that is not a zip leaves the library
 * empty and gives an error notice.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.util.StringUtil;

/** The Worker's own intent: a queued task runs on its thread and is announced by the ANNOUNCE broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver that importThroughWorker registers; each test checks it only after
	 * the looper has been idled.
	 */
	private final List<Intent> announced = new ArrayList<>();

	/** Sends the import of the file to the Worker by its own intent and waits (bounded) for its thread. */
	private void importThroughWorker(File epub) throws Exception {
		// The receiver is registered before the service starts, so an announcement sent during the
		// task is not missed.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent);
			}
		}, new IntentFilter(Worker.ANNOUNCE));
		// The task's single argument is the absolute path of the file to import.
		Task task = new Task(Task.TaskTypes.IMPORT_LOCAL_BOOK, new String[] { epub.getAbsolutePath() });
		Intent i = new Intent(ctx, Worker.class);
		i.putExtra(Worker.TYPE, Worker.ADD_TASK);
		i.putExtra(Worker.TASK, task);
		// Creates the service and delivers the intent with flags 0 and start id 1.
		Robolectric.buildService(Worker.class, i).create().startCommand(0, 1);
		Thread executer = Worker.executerThread; // null once it has finished
		// The wait is bounded at ten seconds; if the thread is already null, the task has finished
		// and there is nothing to join.
		if (executer != null) executer.join(10000);
		// Broadcasts sent from the worker thread reach the receiver only when the main looper
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The anonymous reader and its empty library, as InitActivity makes them on the first start. */
	private void anonymousReader() throws Exception {
		Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, ctx);
		// Gives the anonymous reader its library, which the import then adds to.
		Reader.getInstance().checkLibrary();
	}

	@Test
	public void addTaskImportsLocalEpubAndAnnounces() throws Exception {
		anonymousReader();
		// A small EPUB with the given title and one chapter, written where the app can read it.
		File epub = ShopTests.epub(new File(ctx.getExternalFilesDir(null), "babicka.epub"), "Babička", "Prvá kapitola.");
		importThroughWorker(epub);

		assertFalse("ANNOUNCE broadcast", announced.isEmpty());
		// A locally imported book's id is an underscore followed by the MD5 hash of its absolute
		// path's bytes.
		EBook book = Reader.getInstance().getEBook("_" + StringUtil.md5hashData(epub.getAbsolutePath().getBytes()));
		assertNotNull(book);
		assertEquals("Babička", book.getTitle());
		// LINKED marks a book imported from the device rather than downloaded from the shop.
		assertEquals(EBook.EBookTypes.LINKED, book.getType());
		assertEquals("The book Babička is ready to read.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void damagedEpubIsNotImportedAndNotifiesTheError() throws Exception {
		anonymousReader();
		File epub = new File(ctx.getExternalFilesDir(null), "damaged.epub");
		try (FileOutputStream out = new FileOutputStream(epub)) {
			// Bytes that are not a zip archive, so the EPUB cannot be opened.
			out.write("not a zip".getBytes());
		}
		importThroughWorker(epub);

		assertTrue(Reader.getInstance().getLibrary().isEmpty());
		// With no title to read, the error notice names the book by its absolute path.
		assertEquals("The book " + epub.getAbsolutePath() + " could not be downloaded.",
				notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}

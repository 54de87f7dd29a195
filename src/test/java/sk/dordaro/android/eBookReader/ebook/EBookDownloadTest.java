/*
 * Downloads titles from the shop stub through the library fragment's download action, then checks
 * the file on disk and that the book opens after the Reader is rebuilt from its files. The
 * download helper waits for the title to sync and then for LOCAL. The opens helper stops the
 * Worker and clears the Reader singleton before reloading. Other tests cover a refused paid title,
 * a task that refreshes the list first, removal back to the cloud list, and the requeue of an
 * audiobook left DOWNLOADING at start.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.eshopApi.DownloadEbookService;
import sk.dordaro.android.eBookReader.fragment.AbsEbooksFragment;

/** A title of the library is downloaded: plain for an anonymous reader, encrypted for the device once logged in. */
@RunWith(RobolectricTestRunner.class)
public class EBookDownloadTest {

	@Test
	public void anonymousDownloadIsPlain() throws Exception {
		ShopTests.addEBook(4101, "Plain Panda", "free");
		Robolectric.buildActivity(InitActivity.class).setup();
		EBook book = download("4101");
		try (InputStream in = new FileInputStream(book.getFileName())) {
			// A plain e-book is a zip archive, whose first byte is the 'P' of the PK signature.
			assertEquals('P', in.read());
		}
		assertTrue(opens("4101"));
	}

	@Test
	public void loggedInDownloadIsEncryptedForTheDeviceAndOpens() throws Exception {
		ShopTests.addEBook(4201, "Secret Seal", "free");
		ShopTests.addEBook(4202, "Unpaid Uakari", "paid");
		HostApplication.shop.addUser(1, "dl@example.com", "secret");
		HostApplication.shop.getFree("dl@example.com", 4201, false);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.login("dl@example.com", "secret");
		EBook book = download("4201");
		try (InputStream in = new FileInputStream(book.getFileName())) {
			in.read();
			assertNotEquals('P', in.read());
		}
		assertTrue(opens("4201"));

		// a paid title nobody paid for is refused
		Reader reader = Reader.getInstance();
		// The service is called directly with the reader's user and device ids, bypassing the
		// Worker, for a title the user never got.
		DownloadEbookService refused = new DownloadEbookService(reader.getUserId(), reader.getDeviceId(), 4202);
		refused.execute();
		assertTrue(refused.getResponse().isFault());
	}

	/** A download that asks for the list first (as a push does) while the Worker is otherwise idle. */
	@Test
	public void downloadAfterUpdatingTheList() throws Exception {
		String nick = Screens.logIn("dl-");
		Screens.freeBook(nick, 4501);
		// "updatebefore" as the second argument makes the task refresh the list before
		// downloading.
		Screens.addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {"4501", "updatebefore"}));
		Screens.runWorker();
		assertTrue(Reader.getInstance().getEBook("4501").isLocal());
	}

	@Test
	public void deletedDownloadGoesBackToTheCloudList() throws Exception {
		ShopTests.addEBook(4401, "Gone Gnu", "free");
		Robolectric.buildActivity(InitActivity.class).setup();
		EBook book = download("4401");
		ShopTests.stopWorker();
		AbsEbooksFragment library = ShopTests.library();
		// Edit mode lets item clicks select books; the loop selects only the row whose id is 4401.
		library.onModifyListButtonClicked();
		for (int i = 0; i < library.libraryAdapter.getCount(); i++) {
			if ("4401".equals(library.libraryAdapter.getAbstractBook(i).getId())) {
				library.onItemClick(null, null, i, i);
			}
		}
		library.onRemoveItemsButtonClicked(AbsEbooksFragment.TYPE_EBOOK);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the removal dialog leaves the rest to the Worker: the title must return to
		// SERVER and its file must be gone.
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("4401").getType() == EBook.EBookTypes.SERVER
				&& !new File(book.getFileName()).exists()));
	}

	@Test
	public void unfinishedAudiobookIsQueuedAgainAsAudiobookAtStart() throws Exception {
		Robolectric.buildActivity(InitActivity.class).setup();
		AudioBook audio = new AudioBook();
		audio.setId("4301");
		audio.setType(AudioBook.AudioBookTypes.DOWNLOADING);
		Reader.getInstance().addAudioBookIntoLibrary(audio);
		// initialize runs the start's checks again with the DOWNLOADING audiobook in the library;
		// its requeue shows up as a started service.
		InitActivity.initialize(RuntimeEnvironment.getApplication());
		Task task = null;
		// Drains every started service and keeps the task whose action ends with the book id; if
		// none matches, task stays null and the assert fails with a NullPointerException.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (("sk.dordaro.android.eBookReader.AddTask4301").equals(i.getAction())) {
				task = (Task) i.getSerializableExtra("sk.dordaro.android.eBookReader.Task");
			}
		}
		assertEquals(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, task.type);
	}

	/** Syncs the library, then taps download as the library list does (AbsEbooksFragment.downloadBook). */
	private static EBook download(String id) throws Exception {
		AbsEbooksFragment library = ShopTests.library();
		// The title must be in the synced library before its download can be tapped.
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook(id) != null));
		library.downloadBook(id, null);
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook(id).getType() == EBook.EBookTypes.LOCAL));
		return Reader.getInstance().getEBook(id);
	}

	/** Reads the library back from its files, as a new start does, loads the book and finds its chapter in the file. */
	private static boolean opens(String id) throws Exception {
		ShopTests.stopWorker();
		// Clearing the singleton makes getInstance reload the library from disk, as a new start
		// does.
		Reader.instance = null;
		EBook book = Reader.getInstance(RuntimeEnvironment.getApplication()).getEBook(id);
		book.load();
		// For an encrypted download, openZipStream must yield the decrypted archive, or the
		// chapter entry is never found.
		try (ZipInputStream zip = book.openZipStream()) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				if (e.getName().equals("OEBPS/c1.xhtml")) {
					return true;
				}
			}
		}
		// Reached when no entry named OEBPS/c1.xhtml was in the archive.
		return false;
	}
}

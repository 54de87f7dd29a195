/*
 * Drives the e-book reader under Robolectric against the shop replacement that Screens sets up,
 * and checks what arrives there. Each test starts the app, logs in, gets a downloaded book and
 * opens it through open, which sets the last e-book id the reader picks up. Shares are read back
 * with the app's own GetUserShareService in shares, and types reduces them to their type numbers.
 * otherDevice makes a second device's writes by activating the same account again and sending one
 * change. Screens.runWorker runs the queued background work, so uploads and downloads have
 * happened before each assertion.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.ActivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService.GetUserSharesResponse.Share;
import sk.dordaro.android.eBookReader.eshopApi.SetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.SetUserShareService.SetUserSharesShareRequest;

/** Cloud sync of positions and bookmarks, and the reading-progress upload, against the shop replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	/** A bookmark made here reaches the shop; a newer position written by another device is offered on opening. */
	@Test
	public void aBookmarkReachesTheShopAndTheShopsNewerPositionIsOfferedOnOpening() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		String nick = Screens.logIn("j15-");
		Screens.downloadedBook(nick, 1501);
		ActivityController<EBookReaderActivity> reading = open("1501");
		reading.get().findViewById(R.id.Button_navigation_reading_settings_toBookmarks).performClick();
		reading.pause().stop().destroy();
		// The Worker runs only after the screen is destroyed. The list is compared in the order
		// the shop returns it, the type 2 share before the type 1 share.
		Screens.runWorker();
		assertEquals(Arrays.asList(2, 1), types(shares(1501)));

		// A set operation goes with share id -1, while the unset in the next test names an
		// existing share id.
		otherDevice(nick, new SetUserSharesShareRequest(SetUserSharesShareRequest.OPERATION.set, -1, 1501, 1, "0;0.5;0.5",
				GetUserShareService.ContentType.EBOOK));
		EBookReaderActivity again = open("1501").get();
		// The offer comes from the reader's own sync some time after opening, so the test waits
		// for the dialog instead of checking at once.
		Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.sync_books_lastposition), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(java.time.Duration.ofMillis(100));
		// Accepting the offer moves the book's last position to what the other device wrote, read
		// back here as 0.5.
		assertEquals(0.5f, again.ebook.getLastPosition().getCurrentPosition(), 0f);
	}

	/** Deletions: a bookmark removed here is removed at the shop, and one removed at the shop leaves this device. */
	@Test
	public void deletedBookmarksTravelBothWays() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		String nick = Screens.logIn("j15d-");
		Screens.downloadedBook(nick, 1502);
		ActivityController<EBookReaderActivity> reading = open("1502");
		reading.get().findViewById(R.id.Button_navigation_reading_settings_toBookmarks).performClick();
		Screens.runWorker();
		reading.get().onScrollPageChanged(0f, 1f);
		reading.get().findViewById(R.id.Button_navigation_reading_settings_deleteBookmarks).performClick();
		Screens.runWorker();
		// After the Worker has run, only the type 1 share is left at the shop, and the local
		// bookmark list is empty.
		assertEquals(Arrays.asList(1), types(shares(1502)));
		assertTrue(reading.get().ebook.getBookmarks().isEmpty());

		reading.get().findViewById(R.id.Button_navigation_reading_settings_toBookmarks).performClick();
		Screens.runWorker();
		assertEquals(1, Reader.getInstance().getEBook("1502").getBookmarks().size());
		List<Share> shares = shares(1502);
		// indexOf(2) gives the place of the type 2 share, and the same index picks its shareId. If
		// no share had type 2, the index would be -1 and get would throw.
		int bookmark = shares.get(types(shares).indexOf(2)).shareId;
		otherDevice(nick, new SetUserSharesShareRequest(SetUserSharesShareRequest.OPERATION.unset, bookmark, 0, 0, null,
				GetUserShareService.ContentType.EBOOK));
		// Pausing the reader starts a service. The wait polls until the app has asked for one;
		// then the Worker runs and brings the shop's deletion to this device.
		reading.pause();
		Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Screens.runWorker();
		assertEquals(Arrays.asList(1), types(shares(1502)));
		assertTrue(Reader.getInstance().getEBook("1502").getBookmarks().isEmpty());
	}

	/** The intervals the reader observed go to the shop when reading pauses. */
	@Test
	public void readingProgressReachesTheShop() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		String nick = Screens.logIn("j16-");
		Screens.downloadedBook(nick, 1601);
		ActivityController<EBookReaderActivity> reading = open("1601");
		// the web view reports the pages shown; a page counts once the next one shows
		reading.get().onScrollPageChanged(0.25f, 0.5f);
		// Real time passes between the two page reports, so they do not fall on the same instant.
		Thread.sleep(20);
		reading.get().onScrollPageChanged(0.5f, 1f);
		reading.pause();
		Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Screens.runWorker();
		// The shop replacement returns the recorded intervals as pairs. The first page, 0.25 to
		// 0.5, must be among them, because a page counts once the next one shows.
		double[][] read = HostApplication.shop.readingProgress(Reader.getInstance().getUserId(), 1601);
		assertTrue(Arrays.deepToString(read).contains("[0.25, 0.5]"));
	}

	/** Opens the book as the library does. */
	private static ActivityController<EBookReaderActivity> open(String id) throws Exception {
		Reader.getInstance().getSettings().setLastEBookId(id);
		// The image book id is cleared, so the e-book id set above is the one the reader opens.
		Reader.getInstance().getSettings().setLastImageBookId(null);
		ActivityController<EBookReaderActivity> reading = Robolectric.buildActivity(EBookReaderActivity.class).setup();
		// The half-second idle lets the reader load the book before the caller works with it.
		Screens.idle(java.time.Duration.ofMillis(500));
		return reading;
	}

	/** The user's live shares of the e-book at the shop, read with the app's own service. */
	private static List<Share> shares(int bookId) throws Exception {
		Reader reader = Reader.getInstance();
		// The request uses this device's user and device ids, so it reads the account's shares for
		// the given book as e-book content.
		GetUserShareService get = new GetUserShareService(reader.getUserId(), reader.getDeviceId(), bookId, GetUserShareService.ContentType.EBOOK);
		get.execute();
		return get.getResponse().getShareList();
	}

	private static List<Integer> types(List<Share> shares) {
		List<Integer> types = new ArrayList<Integer>();
		for (Share s : shares) types.add(s.shareType);
		return types;
	}

	/** The same account activated on a second device, which writes the given change at the shop. */
	private static void otherDevice(String nick, SetUserSharesShareRequest change) throws Exception {
		// A new activation of the same nick under another device name gives a second user id and
		// device id. The next request uses that pair to send the single change.
		ActivateReaderService activate = new ActivateReaderService(LoginActivity.getAppID(RuntimeEnvironment.getApplication().getResources()), "android: other", nick, "secret", 1, null);
		activate.execute();
		SetUserShareService set = new SetUserShareService(activate.getResponse().getUserId(), activate.getResponse().getDeviceId(),
				new ArrayList<SetUserSharesShareRequest>(Arrays.asList(change)));
		set.execute();
	}
}

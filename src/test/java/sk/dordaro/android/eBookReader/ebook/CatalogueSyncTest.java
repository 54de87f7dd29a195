/*
 * Each test adds titles to the in-process shop stub, starts InitActivity and then the e-book
 * library, and runs the Worker until the Reader singleton holds the expected titles. The second
 * test opens the library again after a revoke to check that the next sync drops that title.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.InitActivity;

/** Opening the e-book library syncs the catalogue of free (anonymous) and owned (logged-in) titles. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {

	@Test
	public void anonymousReaderGetsFreeTitlesWithCovers() throws Exception {
		// Only the "free" title may reach an anonymous reader; the "paid" one is checked absent at
		// the end, after the Worker has also fetched a cover.
		ShopTests.addEBook(3101, "Free Fox", "free");
		ShopTests.addEBook(3102, "Paid Pig", "paid");
		Robolectric.buildActivity(InitActivity.class).setup();
		Robolectric.buildActivity(EBooksActivity.class).setup();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3101") != null));
		EBook book = Reader.getInstance().getEBook("3101");
		assertEquals("Free Fox", book.getTitle());
		assertEquals(EBook.EBookTypes.SERVER, book.getType());
		assertTrue(ShopTests.runWorkerUntil(() -> new File(book.getCoverFileName()).length() > 0));
		assertNull(Reader.getInstance().getEBook("3102"));
	}

	@Test
	public void loggedInReaderGetsOwnedTitlesAndLosesRevokedOnes() throws Exception {
		ShopTests.addEBook(3201, "Owned Owl", "free");
		ShopTests.addEBook(3202, "Revoked Rat", "free");
		HostApplication.shop.addUser(1, "sync@example.com", "secret");
		// The user takes both free titles, so both are owned before login.
		HostApplication.shop.getFree("sync@example.com", 3201, false);
		HostApplication.shop.getFree("sync@example.com", 3202, false);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.login("sync@example.com", "secret");
		Robolectric.buildActivity(EBooksActivity.class).setup();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3201") != null
				&& Reader.getInstance().getEBook("3202") != null));
		assertEquals("Owned Owl", Reader.getInstance().getEBook("3201").getTitle());

		// Revoking one title and opening the library again starts another sync, which must remove
		// it and keep the owned one.
		HostApplication.shop.revoke("sync@example.com", 3202);
		Robolectric.buildActivity(EBooksActivity.class).setup();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3202") == null));
		assertEquals("Owned Owl", Reader.getInstance().getEBook("3201").getTitle());
	}
}

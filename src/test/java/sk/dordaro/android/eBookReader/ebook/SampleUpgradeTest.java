/*
 * Takes a paid title from a downloaded sample to the full book through the stub shop and the
 * e-books library. The sample is downloaded until it is LOCAL_PREVIEW, opened, and given a
 * bookmark that is saved. A purchase recorded at the shop turns the sample flag to "no" on the
 * next sync. Tapping the book then brings an offer dialog whose positive button downloads the full
 * book, and the bookmark must still be there.
 */
package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shopstub.Catalogue;
import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.fragment.AbsEbooksFragment;

/** A downloaded sample, once bought (recorded by the test), is replaced by the full book and keeps its bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class SampleUpgradeTest {

	@Test
	public void boughtSampleBecomesTheFullBookWithItsBookmarks() throws Exception {
		Catalogue.Item item = ShopTests.addEBook(5101, "Sample Swan", "paid");
		// The sample points at the same file as the full book, and the item is added again with
		// that field set.
		item.sample = item.file;
		HostApplication.shop.catalogue().add(item);
		HostApplication.shop.addUser(1, "sample@example.com", "secret");
		HostApplication.shop.getFree("sample@example.com", 5101, true);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.login("sample@example.com", "secret");
		AbsEbooksFragment library = ShopTests.library();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("5101") != null));
		library.downloadBook("5101", null);
		// LOCAL_PREVIEW is the type of a downloaded sample; LOCAL comes only after the upgrade
		// below.
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("5101").getType() == EBook.EBookTypes.LOCAL_PREVIEW));
		ShopTests.stopWorker(); // the download goes on after the sample is LOCAL_PREVIEW (its cloud sync)
		EBook sample = Reader.getInstance().getEBook("5101");
		sample.load(); // opened in the reader, a bookmark set there
		sample.addBookmark(new EBookBookmark(1));
		// Saving the state stores the bookmark, so the full book can take it over.
		sample.saveBookState();

		HostApplication.shop.recordPurchase("sample@example.com", 5101);
		library = ShopTests.library();
		// The shop's purchase reaches the device only through a sync, seen here as the sample flag
		// turning to "no".
		assertTrue(ShopTests.runWorkerUntil(() -> "no".equals(Reader.getInstance().getEBook("5101").getIsSample())));
		// Refreshes the adapter so the index lookup below sees the book as it now is.
		library.updateList(library.mSearchText, library.loadOrderPreference());
		// Finds the book's position by id, because onItemClick needs an index in the adapter.
		for (int i = 0; i < library.libraryAdapter.getCount(); i++) {
			if ("5101".equals(library.libraryAdapter.getAbstractBook(i).getId())) {
				library.onItemClick(null, null, i, i);
			}
		}
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer downloads the full book; LOCAL means it has replaced the sample.
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("5101").getType() == EBook.EBookTypes.LOCAL));
		ShopTests.stopWorker();
		EBook full = Reader.getInstance().getEBook("5101");
		assertEquals(1, full.getBookmarks().size());
		// The bookmark keeps the item index 1 it was created with.
		assertEquals(1, full.getBookmarks().get(0).getCurrentItemIndex());
	}
}

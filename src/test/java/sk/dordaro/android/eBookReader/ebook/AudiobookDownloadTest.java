package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopstub.Catalogue;
import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.EAudiobooksActivity;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.AudiobooksListFragment;

/**
 * An audiobook comes chapter by chapter. Its second chapter is missing at the shop at first, so the download
 * stops with the book PARTIAL (first chapter on the device); the Worker's next start fetches the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudiobookDownloadTest {

	@Test
	public void bookIsPartialAfterItsFirstChapterThenLocal() throws Exception {
		Catalogue.Item item = partialAudiobook(10101);
		item.chapters.set(1, new Catalogue.Chapter(1010102, "Two", 2, mp3("two").getPath()));
		HostApplication.shop.catalogue().add(item);
		// a start of the library starts the Worker, which fetches the chapters still requested
		Robolectric.buildActivity(EAudiobooksActivity.class).setup();
		AudioBook book = Reader.getInstance().getAudioBook("10101");
		assertTrue(ShopTests.runWorkerUntil(() -> book.getType() == AudioBook.AudioBookTypes.LOCAL));
		for (AudioBook.Chapter chapter : book.getChapters()) {
			assertTrue(new File(chapter.getPath()).length() > 0);
		}
		ShopTests.stopWorker();
	}

	@Test
	public void cancelOfAPartialBookPutsItBackOnTheServerList() throws Exception {
		partialAudiobook(10201);
		AudioBook book = Reader.getInstance().getAudioBook("10201");
		String first = book.getChapters().get(0).getPath();
		// a partial book offers to open it or to cancel its download
		ShopTests.tap(ShopTests.library(EAudiobooksActivity.class), "10201", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShopTests.runWorkerUntil(() -> book.getType() == AudioBook.AudioBookTypes.SERVER && !new File(first).exists()));
		ShopTests.stopWorker();
	}

	/** An audiobook whose cover is no longer on the device gets it back when the library's list shows it. */
	@Test
	public void listViewFetchesAMissingAudiobookCover() throws Exception {
		Catalogue.Item item = new Catalogue.Item();
		item.id = 10301;
		item.kind = "audio";
		item.title = "Coverless Capybara";
		item.chapters.add(new Catalogue.Chapter(1030101, "One", 2, mp3("one").getPath()));
		HostApplication.shop.catalogue().add(item);
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.library(EAudiobooksActivity.class);
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getAudioBook("10301") != null));
		ShopTests.stopWorker();
		File cover = new File(Reader.getInstance().getAudioBook("10301").getCoverFileName());
		assertTrue(cover.delete());
		// the library shows as a list unless the reader picked the grid
		assertTrue(ShopTests.library(EAudiobooksActivity.class) instanceof AudiobooksListFragment);
		assertTrue(ShopTests.runWorkerUntil(() -> cover.length() > 0));
		ShopTests.stopWorker();
	}

	/** A free three-chapter audiobook whose second chapter file the shop lacks, downloaded from the list: it stays PARTIAL. */
	private static Catalogue.Item partialAudiobook(int id) throws Exception {
		Catalogue.Item item = new Catalogue.Item();
		item.id = id;
		item.kind = "audio";
		item.title = "Talking Tapir " + id;
		item.chapters.add(new Catalogue.Chapter(id * 100 + 1, "One", 2, mp3("one").getPath()));
		item.chapters.add(new Catalogue.Chapter(id * 100 + 2, "Two", 2, "missing-" + id + ".mp3"));
		item.chapters.add(new Catalogue.Chapter(id * 100 + 3, "Three", 2, mp3("three").getPath()));
		HostApplication.shop.catalogue().add(item);
		// the start is done once it opens the library screen
		assertNotNull(Screens.next(Robolectric.buildActivity(InitActivity.class).setup().get()));
		AbstractLibraryViewFragment library = ShopTests.library(EAudiobooksActivity.class);
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getAudioBook(String.valueOf(id)) != null));
		ShopTests.tap(library, String.valueOf(id));
		AudioBook book = Reader.getInstance().getAudioBook(String.valueOf(id));
		assertTrue(ShopTests.runWorkerUntil(() -> book.getType() == AudioBook.AudioBookTypes.PARTIAL
				&& book.getChapters().get(1).getState() == AudioBook.AudioBookFileState.REQUESTED));
		ShopTests.stopWorker();
		assertEquals(AudioBook.AudioBookFileState.LOCAL, book.getChapters().get(0).getState());
		assertTrue(new File(book.getChapters().get(0).getPath()).length() > 0);
		return item;
	}

	private static File mp3(String name) throws Exception {
		File f = File.createTempFile(name, ".mp3");
		Files.write(f.toPath(), ("ID3 chapter " + name).getBytes("UTF-8"));
		return f;
	}
}

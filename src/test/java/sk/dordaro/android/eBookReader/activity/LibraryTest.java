/*
 * Drives the e-book library through Robolectric. The first test walks the launcher through the
 * walkthrough to the library, then checks that a second launch goes straight there. The second
 * test puts two books into the Reader singleton and checks how search and the list/grid switch
 * change the view shown. Each step feeds the intent a screen starts into the next Screens.show
 * call. The shown helper returns whichever of the list or the grid is currently inside the
 * container.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** The first start walks the walkthrough to the library; the second start goes straight there. */
	@Test
	public void firstStartWalksThroughToTheLibraryAndTheNextStartGoesStraightThere() throws Exception {
		Activity init = Screens.show(Screens.launcher());
		WalkThroughActivity walkthrough = (WalkThroughActivity) Screens.show(Screens.next(init));
		walkthrough.viewPager.setCurrentItem(9);
		Screens.idle(Duration.ofMillis(100));
		walkthrough.findViewById(R.id.Button_walktthrough_continue_to_wooky).performClick();
		// After the walkthrough, control returns to InitActivity, which this time forwards to the
		// library.
		Activity again = Screens.show(Screens.next(walkthrough));
		assertTrue(again instanceof InitActivity);
		assertTrue(Screens.show(Screens.next(again)) instanceof EBooksActivity);

		Activity secondStart = Screens.show(Screens.launcher());
		// Only the target of the launcher's intent is checked; the library is not shown a second
		// time.
		assertEquals(EBooksActivity.class.getName(), Screens.next(secondStart).getComponent().getClassName());
	}

	/** With two books in the library, the search and the list/grid switch change what the library shows. */
	@Test
	public void searchAndViewTypeChangeWhatTheLibraryShows() throws Exception {
		Activity init = Screens.show(Screens.launcher());
		// The launcher's next intent is taken but not shown. The library is opened below, after
		// both books are in the Reader, so it lists them from the start.
		Screens.next(init);
		addBook("1", "Alpha Stories", "Ann Writer");
		addBook("2", "Beta Poems", "Bob Poet");
		EBooksActivity library = (EBooksActivity) Screens.show(new android.content.Intent(init, EBooksActivity.class));
		assertEquals(2, shown(library).getCount());

		library.findViewById(R.id.Button_navigation_main_search).performClick();
		((EditText) library.findViewById(R.id.EditText_navigation_main_search)).setText("poet");
		Screens.idle(Duration.ofMillis(100));
		assertEquals(1, shown(library).getCount());
		library.findViewById(R.id.Button_navigation_main_cancelSearch).performClick();
		Screens.idle(Duration.ofMillis(100));
		assertEquals(2, shown(library).getCount());

		assertTrue(shown(library) instanceof ListView);
		library.findViewById(R.id.Button_navigation_main_settings_viewType).performClick();
		Screens.idle(Duration.ofMillis(100));
		// get() throws if no DialogFragment is attached, which fails the test.
		DialogFragment dialog = (DialogFragment) library.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DialogFragment).findFirst().get();
		dialog.getDialog().findViewById(R.id.Button_dialog_viewMethod_grid).performClick();
		dialog.getDialog().findViewById(R.id.Button_dialog_right).performClick();
		Screens.idle(Duration.ofMillis(100));
		assertTrue(shown(library) instanceof GridView);
		assertEquals(2, shown(library).getCount());
	}

	/**
	 * Adds a LOCAL e-book with one author directly to the Reader's library; no file name is set
	 * here.
	 */
	private static void addBook(String id, String title, String author) {
		EBook book = new EBook(id);
		book.setTitle(title);
		book.setAuthors(Arrays.asList(author));
		book.setType(EBook.EBookTypes.LOCAL);
		Reader.getInstance().addEBookIntoLibrary(book);
	}

	private static AbsListView shown(EBooksActivity library) {
		android.view.View container = library.findViewById(R.id.RelativeLayout_eBooks_container);
		AbsListView list = container.findViewById(R.id.ListView_eBooks);
		// Only one of the two views is expected in the container. If neither is present this
		// returns null, and the caller's getCount throws.
		return list != null ? list : (AbsListView) container.findViewById(R.id.GridView_eBooks);
	}
}

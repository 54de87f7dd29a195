/*
 * Orders audiobooks by an author key and then by title, through one shared Czech-locale collator
 * with canonical decomposition.
 */
package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.AudioBook;

public class AudioBookAuthorComparator implements Comparator<AudioBook> {

	public static Collator sCollator = Collator.getInstance(new Locale("cs"));
	static {
		sCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	public AudioBookAuthorComparator() {
	}

	public int compare(AudioBook bookOne, AudioBook bookTwo) {
		int retVal = 0;
		// The author key falls back in order: a non-empty author sort string, else the first
		// author in the list, else the title prefixed with "_:_", else the empty string for a null
		// book. Example: with no sort string and authors ["X", "Y"] the key is "X"; with no
		// authors and title "T" it is "_:_T".
		String bookOneAuthorParsed = ((bookOne != null) && (bookOne.getAuthorSortString() != null) && (bookOne.getAuthorSortString().length() > 0)) ? bookOne.getAuthorSortString() : 
				((bookOne != null) && (bookOne.getAuthors() != null) && (bookOne.getAuthors().size() > 0)) ? bookOne.getAuthors().get(0) : (bookOne != null) ? "_:_" + bookOne.getTitle() : "";
				String bookOneTitle = ((bookOne != null) && (bookOne.getTitle() != null)) ? bookOne.getTitle() : "";

				String bookTwoAuthorParsed = ((bookTwo != null) && (bookTwo.getAuthorSortString() != null) && (bookTwo.getAuthorSortString().length() > 0)) ? bookTwo.getAuthorSortString() : 
						((bookTwo != null) && (bookTwo.getAuthors() != null) && (bookTwo.getAuthors().size() > 0)) ? bookTwo.getAuthors().get(0) : (bookTwo != null) ? "_:_" + bookTwo.getTitle() : "";
						String bookTwoTitle = ((bookTwo != null) && (bookTwo.getTitle() != null)) ? bookTwo.getTitle() : "";

						retVal = sCollator.compare(bookOneAuthorParsed, bookTwoAuthorParsed);
						// When the author keys tie, the titles decide, and a null title compares
						// as empty.
						if(retVal == 0)
							retVal = sCollator.compare(bookOneTitle, bookTwoTitle);

						return retVal;
	}

}

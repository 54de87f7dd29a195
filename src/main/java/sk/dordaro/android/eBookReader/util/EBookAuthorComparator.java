/*
 * Orders ebooks by an author key and then by title, through one shared Czech-locale collator with
 * canonical decomposition.
 */
package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.EBook;

public class EBookAuthorComparator implements Comparator<EBook>{
	public static Collator sCollator = Collator.getInstance(new Locale("cs"));
	static {
		sCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	public EBookAuthorComparator() {
	}

	public int compare(EBook pBookOne, EBook pBookTwo) {
		int retVal = 0;
		// The author key falls back in order: a non-empty author sort string, else the first
		// author in the list, else the title prefixed with "_:_", else the empty string for a null
		// book. Example: with sort string "S" the key is "S" whatever the authors are; with
		// neither a sort string nor authors and title "T" it is "_:_T".
		String lBookOneAuthorParsed = ((pBookOne != null) && (pBookOne.getAuthorSortString() != null) && (pBookOne.getAuthorSortString().length() > 0)) ? pBookOne.getAuthorSortString() : 
			((pBookOne != null) && (pBookOne.getAuthors() != null) && (pBookOne.getAuthors().size() > 0)) ? pBookOne.getAuthors().get(0) : (pBookOne != null) ? "_:_" + pBookOne.getTitle() : "";
		String lBookOneTitle = ((pBookOne != null) && (pBookOne.getTitle() != null)) ? pBookOne.getTitle() : "";

		String lBookTwoAuthorParsed = ((pBookTwo != null) && (pBookTwo.getAuthorSortString() != null) && (pBookTwo.getAuthorSortString().length() > 0)) ? pBookTwo.getAuthorSortString() : 
			((pBookTwo != null) && (pBookTwo.getAuthors() != null) && (pBookTwo.getAuthors().size() > 0)) ? pBookTwo.getAuthors().get(0) : (pBookTwo != null) ? "_:_" + pBookTwo.getTitle() : "";
		String lBookTwoTitle = ((pBookTwo != null) && (pBookTwo.getTitle() != null)) ? pBookTwo.getTitle() : "";

		retVal = sCollator.compare(lBookOneAuthorParsed, lBookTwoAuthorParsed);
		// When the author keys tie, the titles decide, and a null title compares as empty.
		if(retVal == 0)
			retVal = sCollator.compare(lBookOneTitle, lBookTwoTitle);

		return retVal;
	}
}

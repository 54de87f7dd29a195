/*
 * Orders books alphabetically by name through one shared Czech-locale collator; a null book or a
 * null name compares as the empty string.
 */
package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;

public class AbstractBookNameComparator  implements Comparator<AbstractBook> {
	public static Collator sCollator = Collator.getInstance(new Locale("cs"));
	static {
		// Canonical decomposition makes the precomposed and combining-mark spellings of the same
		// accented letter compare as equal.
		sCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	public int compare(AbstractBook bookOne, AbstractBook bookTwo) {
		int retVal = 0;
		String bookOneName = ((bookOne != null) && (bookOne.getName() != null)) ? bookOne.getName() : "";
		String bookTwoName = ((bookTwo != null) && (bookTwo.getName() != null)) ? bookTwo.getName() : "";

		retVal = sCollator.compare(bookOneName, bookTwoName);

		return retVal;
	}
}

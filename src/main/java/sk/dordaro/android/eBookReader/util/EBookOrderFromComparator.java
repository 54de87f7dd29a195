/*
 * Orders ebooks by their order-from text, newest first.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;

import sk.dordaro.android.eBookReader.ebook.EBook;

public class EBookOrderFromComparator implements Comparator<EBook>{

	public EBookOrderFromComparator() {
	}

	public int compare(EBook bookOne, EBook bookTwo) {
		int retVal = 0;

		// A null book makes the pair equal, and a null order-from value is replaced by the fixed
		// fallback timestamp.
		if((bookOne != null) && (bookTwo != null)) {
			String bookOrderFromOne = "2000-01-01T00:00:00.000+01:00";
			String bookOrderFromTwo = "2000-01-01T00:00:00.000+01:00";

			if(bookOne.getOrderFrom() != null)
				bookOrderFromOne = bookOne.getOrderFrom();
			if(bookTwo.getOrderFrom() != null)
				bookOrderFromTwo = bookTwo.getOrderFrom();

			// Descending text order matches time order only when both strings use the same layout.
			retVal = bookOrderFromTwo.compareTo(bookOrderFromOne);
		}
		return retVal;
	}
}

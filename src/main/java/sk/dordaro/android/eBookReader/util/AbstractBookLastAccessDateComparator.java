/*
 * Orders books by last access date, newest first, for Java sorting; a book with no date gets one
 * fixed fallback date so it still compares.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;
import java.util.Date;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;

public class AbstractBookLastAccessDateComparator  implements Comparator<AbstractBook>{

	public AbstractBookLastAccessDateComparator() {
	}

	public int compare(AbstractBook bookOne, AbstractBook bookTwo) {
		int retVal = 0;

		// If either book is null the pair counts as equal and 0 is returned.
		if((bookOne != null) && (bookTwo != null)) {
			Date bookOneLastAccess = new Date(946681200000L);
			Date bookTwoLastAccess = new Date(946681200000L);

			if(bookOne.getLastAccessDate() != null)
				bookOneLastAccess = bookOne.getLastAccessDate();
			if(bookTwo.getLastAccessDate() != null)
				bookTwoLastAccess = bookTwo.getLastAccessDate();

			// Comparing the second date with the first gives descending order.
			retVal = bookTwoLastAccess.compareTo(bookOneLastAccess);
		}

		return retVal;
	}

}

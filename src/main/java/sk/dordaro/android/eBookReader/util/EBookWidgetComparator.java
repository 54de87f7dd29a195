/*
 * Orders ebooks by last access date, newest first, with a fixed fallback date taking the place of
 * a null book or a null date.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;
import java.util.Date;

import sk.dordaro.android.eBookReader.ebook.EBook;

public class EBookWidgetComparator implements Comparator<EBook>{

	public EBookWidgetComparator() {
	}

	public int compare(EBook bookOne, EBook bookTwo) {
		int retVal = 0;

		// Only a pair of two nulls returns 0 here; a single null book still compares, so it sorts
		// after any dated book whose date is later than the fallback.
		if((bookOne != null) || (bookTwo != null)) {
			Date bookOneLastAccess = new Date(100,1,1);
			Date bookTwoLastAccess = new Date(100,1,1);


			if(bookOne != null && bookOne.getLastAccessDate() != null) bookOneLastAccess = bookOne.getLastAccessDate();
			if(bookTwo != null && bookTwo.getLastAccessDate() != null) bookTwoLastAccess = bookTwo.getLastAccessDate();

			retVal = bookTwoLastAccess.compareTo(bookOneLastAccess);

		}
		return retVal;
	}
}

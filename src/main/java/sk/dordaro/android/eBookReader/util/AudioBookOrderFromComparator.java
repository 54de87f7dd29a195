/*
 * Orders audiobooks by their order-from text, newest first.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;

import sk.dordaro.android.eBookReader.ebook.AudioBook;

public class AudioBookOrderFromComparator implements Comparator<AudioBook>{

	public AudioBookOrderFromComparator() {
	}

	public int compare(AudioBook bookOne, AudioBook bookTwo) {
		int retVal = 0;

		// A null book makes the pair equal, and a null order-from value is replaced by the fixed
		// fallback timestamp.
		if((bookOne != null) && (bookTwo != null)) {
			String bookOneOrderFrom = "2000-01-01T00:00:00.000+01:00";
			String bookTwoOrderFrom = "2000-01-01T00:00:00.000+01:00";

			if(bookOne.getOrderFrom() != null)
				bookOneOrderFrom = bookOne.getOrderFrom();
			if(bookTwo.getOrderFrom() != null)
				bookTwoOrderFrom = bookTwo.getOrderFrom();

			// The second string is compared with the first to give descending order; because this
			// compares text, it follows time order only when both strings use the same layout.
			retVal = bookTwoOrderFrom.compareTo(bookOneOrderFrom);
		}
		return retVal;
	}

}

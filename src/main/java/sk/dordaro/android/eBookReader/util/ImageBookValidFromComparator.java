/*
 * Orders image books by valid-from string in reverse lexical order, so among timestamps of the
 * same format the latest comes first. A missing value becomes a fixed year-2000 timestamp, and a
 * null book compares equal.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;

import sk.dordaro.android.eBookReader.ebook.ImageBook;

public class ImageBookValidFromComparator implements Comparator<ImageBook> {

	@Override
	public int compare(ImageBook lhs, ImageBook rhs) {
		if(lhs== null || rhs == null){
			return 0;
		}
		
		String lhsString = lhs.getValidFrom();
		if(lhsString == null){
			lhsString = "2000-01-01T00:00:00.000+01:00";
		}
		
		String rhsString = rhs.getValidFrom();
		if(rhsString == null){
			rhsString = "2000-01-01T00:00:00.000+01:00";
		}

		return rhsString.compareTo(lhsString);
        
	}

}

/*
 * Orders image book groups by their order-from string, newest first, by comparing the strings in
 * reverse lexical order. A missing value becomes a fixed year-2000 timestamp, and a null group
 * compares equal to anything.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;

import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;

public class ImageBookGroupOrderFromComparator implements Comparator<ImageBookGroup> {

	@Override
	public int compare(ImageBookGroup lhs, ImageBookGroup rhs) {
		if(lhs== null || rhs == null){
			return 0;
		}
		
		String lhsString = lhs.getGroupOrderFrom();
		if(lhsString == null){
			lhsString = "2000-01-01T00:00:00.000+01:00";
		}
		
		String rhsString = rhs.getGroupOrderFrom();
		if(rhsString == null){
			rhsString = "2000-01-01T00:00:00.000+01:00";
		}

		return rhsString.compareTo(lhsString);
        
	}

}

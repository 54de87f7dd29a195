/*
 * Orders image book groups by release count ascending, then by periodicity string, then by group
 * name, with both strings compared lexically and case-sensitively. A null group or missing value
 * counts as 0 or as an empty string.
 */
package sk.dordaro.android.eBookReader.util;

import java.util.Comparator;

import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;

public class ImageBookGroupPeriodicityComparator implements Comparator<ImageBookGroup> {

	@Override
	public int compare(ImageBookGroup lhs, ImageBookGroup rhs) {

		Integer lhsPeriodicBy = 0; 
		if(lhs!= null && lhs.getGroupReleases()!=null){
			// Release counts must be decimal integer strings, or parseInt throws
			// NumberFormatException. They compare numerically, so "3" sorts before "12".
			lhsPeriodicBy = Integer.parseInt(lhs.getGroupReleases());
		}
		
		Integer rhsPeriodicBy = 0; 
		if(rhs!= null && rhs.getGroupReleases()!=null){
			rhsPeriodicBy = Integer.parseInt(rhs.getGroupReleases());
		}

		int c = lhsPeriodicBy.compareTo(rhsPeriodicBy);
        
		if(c==0){
			String lhsString = "";
			if(lhs!= null && lhs.getGroupPeriodicity()!=null){
				lhsString = lhs.getGroupPeriodicity();
			}
			
			String rhsString = "";
			if(rhs!= null && rhs.getGroupPeriodicity()!=null){
				rhsString = rhs.getGroupPeriodicity();
			}
			
	        c = lhsString.compareTo(rhsString);
	        
			if(c!=0){
				return c;
			} else {
				String lhsName = "";
				if(lhs!= null && lhs.getGroupName()!=null){
					lhsName = lhs.getGroupName();
				}
		
				String rhsName = "";
				if(rhs!= null && rhs.getGroupName()!=null){
					rhsName = rhs.getGroupName();
				}

				c = lhsName.compareTo(rhsName);
	        
			}
		}

		return c;
	        
	}

}

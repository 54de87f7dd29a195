/*
 * Orders image book groups by group name using a Czech-locale collator with canonical
 * decomposition, so accented and composed forms compare by language rules. A null group or a null
 * name counts as an empty string and sorts first.
 */
package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;

public class ImageBookGroupNameComparator implements Comparator<ImageBookGroup> {

	public static Collator collator = Collator.getInstance(new Locale("cs"));

	static{
		collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}
	
	@Override
	public int compare(ImageBookGroup lhs, ImageBookGroup rhs) {

		String lhsString = "";
		if(lhs!= null && lhs.getGroupName()!=null){
			lhsString = lhs.getGroupName();
		}
		
		String rhsString = "";
		if(rhs!= null && rhs.getGroupName()!=null){
			rhsString = rhs.getGroupName();
		}
		
        return collator.compare(lhsString, rhsString);
        
	}

}

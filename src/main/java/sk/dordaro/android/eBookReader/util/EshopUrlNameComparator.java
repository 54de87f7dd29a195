/*
 * Orders e-shop entries alphabetically by e-shop name through one shared Czech-locale collator; a
 * null entry or a null name compares as the empty string.
 */
package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.EshopUrl;

public class EshopUrlNameComparator  implements Comparator<EshopUrl> {
	public static Collator sCollator = Collator.getInstance(new Locale("cs"));
	static {
		// Canonical decomposition makes the composed and decomposed forms of an accented letter
		// compare as equal.
		sCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	public int compare(EshopUrl eshopOne, EshopUrl eshopTwo) {
		int retVal = 0;
		String eshopOneName = ((eshopOne != null) && (eshopOne.getEshopName() != null)) ? eshopOne.getEshopName() : "";
		String eshopTwoName = ((eshopTwo != null) && (eshopTwo.getEshopName() != null)) ? eshopTwo.getEshopName() : "";

		retVal = sCollator.compare(eshopOneName, eshopTwoName);

		return retVal;
	}
}

package sk.dordaro.android.eBookReader.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import sk.dordaro.android.eBookReader.ebook.EshopUrl;

/**
 * Sorts e-shop entries by name with Czech collation; a null entry or name sorts as "".
 */
public class EshopUrlNameComparator  implements Comparator<EshopUrl> {
	public static Collator sCollator = Collator.getInstance(new Locale("cs"));
	static {
		sCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	public int compare(EshopUrl mapOne, EshopUrl mapTwo) {
		int retVal = 0;
		String url1 = ((mapOne != null) && (mapOne.getEshopName() != null)) ? mapOne.getEshopName() : "";
		String url2 = ((mapTwo != null) && (mapTwo.getEshopName() != null)) ? mapTwo.getEshopName() : "";

		retVal = sCollator.compare(url1, url2);

		return retVal;
	}
}

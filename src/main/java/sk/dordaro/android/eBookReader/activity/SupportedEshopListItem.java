/*
 * Immutable name and image URL of one supported eshop, shown by SupportedEshopsAdapter;
 * Serializable, so instances can be put into a Bundle.
 */
package sk.dordaro.android.eBookReader.activity;

import java.io.Serializable;

public class SupportedEshopListItem implements Serializable {
	

	public final String eshopImageURL;
	public final String eshopName;
	
	public SupportedEshopListItem(String eshopImageURL, String eshopName){
		this.eshopImageURL = eshopImageURL;
		this.eshopName = eshopName;
	}

	public String getEshopImageURL() {
		return eshopImageURL;
	}

	public String getEshopName() {
		return eshopName;
	}

}

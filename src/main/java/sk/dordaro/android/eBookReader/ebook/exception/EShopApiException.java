package sk.dordaro.android.eBookReader.ebook.exception;

import sk.dordaro.android.eBookReader.eshopApi.EShopResponse;

/**
 * Exception thrown when were encountered problems during calling 
 * the eShop API.
 */
public class EShopApiException extends Exception {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Response parsed before the failure; may be null, so callers must check it before use.
	 */
	public EShopResponse response = null;

	public EShopApiException (String message, Throwable e, EShopResponse response)
	{
		super(message, e);
		this.response = response;
	}

	public EShopResponse getResponse () {
		return response;
	}
}

package sk.dordaro.android.eBookReader.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stash for properties.
 */
public class Properties {
	public static java.util.Properties properties;
	
	public static String DEFAULT_RELEASE_SERVER_NAME = "https://server.example:8098";
	public static String DEFAULT_DEBUG_SERVER_NAME = DEFAULT_RELEASE_SERVER_NAME;
	public static String notifText = "";

	/**
	 * Get property assigned to key
	 * 
	 * @param key Key of property (case sensitive)
	 * @return Property value prefixed with the server name
	 * @throws UnsupportedOperationException if this method is called before {@link Properties#initialize(InputStream, Context)}
	 */
	public static String getProperty(String key) {
		if (properties == null) {
			throw new UnsupportedOperationException("you must call initialize first");
		}

		// The server name is put in front of every value, so keys read here must hold paths, not
		// full addresses.
		return DEFAULT_RELEASE_SERVER_NAME + properties.getProperty(key);
	}


	public static int getIntProperty(String key) {
		if (properties == null) {
			throw new UnsupportedOperationException("you must call initialize first");
		}

		// A missing key or a non-numeric value throws NumberFormatException.
		return new Integer(properties.getProperty(key));
	}
	
	
	/**
	 * Initialize properties from the given stream
	 * 
	 * @param inputStream Input stream of properties set
	 * @param context Context of running application
	 * @throws IOException if reading property file goes wrong
	 */
	
	public static void initialize(InputStream inputStream, Context context) throws IOException {
		// Only the first successful call loads anything; later streams are ignored.
		if (isInitialized()) {
			return;
		}
		
		properties = new java.util.Properties();
		
		try {
			properties.load(inputStream);
		} catch (IOException e) {
			// Resetting to null lets a failed load be retried, since isInitialized() checks for
			// null.
			properties = null;
			throw e;
		}

		String serverName = context.getSharedPreferences("varServer", Context.MODE_PRIVATE).getString("varServerName", "");
		if (!serverName.equals("")) DEFAULT_RELEASE_SERVER_NAME = serverName;
	}
	
	/**
	 * Is properties successfully initialized?
	 * 
	 * @return true if yes
	 */
	public static boolean isInitialized() {
		return properties != null;
	}

	public static final int FILTER_ALL = 0;
	public static final int FILTER_SHOP = 1;
	public static final int FILTER_LOCAL = 2;
}

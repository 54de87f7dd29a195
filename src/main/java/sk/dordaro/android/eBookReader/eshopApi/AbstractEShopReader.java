package sk.dordaro.android.eBookReader.eshopApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the shop services: holds the connection of the current request to the URL the service
 * built from util.Properties.
 */
public abstract class AbstractEShopReader {

	public static final int CONNECT_TIMEOUT = 15000;

	public static final int READ_TIMEOUT = 60000;

	public HttpURLConnection currentConnection = null;

	public HttpURLConnection getConnection(URL url) throws IOException {
		return getConnection(url, false);
	}

	/**
	 * Opens a plain, not yet connected HttpURLConnection with timeouts; the caller sets the method
	 * and headers. The newer services pass true, the older ones false; both get the same connection.
	 */
	public HttpURLConnection getConnection(URL url, boolean requestedFlag) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		return connection;
	}

	public void closeConnection() {
		if (currentConnection != null) {
			currentConnection.disconnect();
			currentConnection = null;
		}
	}
}

/*
 * Opens an HTTP download of a book from a given URL and returns the response body stream. Retries
 * once on an unreadable response and once after a pause on a 404. The inherited connection is
 * shared state: getInputStream(int) must run before getContentLength() can report anything other
 * than -1.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.TextHelper;

public class DownloadBookFromURLService extends AbstractEShopReader {
	
	public static final String LOGTAG = "eBookReader";
	public String url;

	public DownloadBookFromURLService(String endPointUrl) {
		super();
		// String.replace rewrites every occurrence of the first host fragment to the second before
		// any connection is made.
		this.url = endPointUrl.replace("d.oldstore", "d.newstore");
	}

	private void getInputStream() throws IOException {
		Log.i(LOGTAG, TextHelper.startBuilder("download request from url ").append(url).toString());
		URL endPoint = new URL(url);
		currentConnection = getConnection(endPoint);
		
		// getResponseCode() returns -1 when the reply is not valid HTTP; in that case a single
		// fresh connection is tried.
		boolean emptyResponse = (currentConnection.getResponseCode() == -1);
		
		if (emptyResponse) {
			currentConnection.disconnect();
			Log.i(LOGTAG, "padlo to, skusam druhy pokus");
			currentConnection = getConnection(endPoint);
		}
		
		Log.i(LOGTAG, TextHelper.startBuilder("connection: ").append(currentConnection.getHeaderFields()).toString());
		// getResponseCode() above has already connected, and connect() on an open connection does
		// nothing.
		currentConnection.connect();
		Log.i(LOGTAG, "connected: " + currentConnection.getResponseCode());
	}

	/**
	 * Returns -1 when there is no connection, when the status is not 200, or when reading the
	 * status fails.
	 */
	public int getContentLength() {
		int contentLength = -1;
		try {
			if (currentConnection != null && currentConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				contentLength = currentConnection.getContentLength();
			}
		} catch (IOException e) {
			Log.e(LOGTAG,"cannot obtaint content-length from stream", e);
		}
		return contentLength;
	}

	/**
	 * On a 404 the connection is closed, the thread sleeps sleepTime milliseconds and reconnects
	 * once. An interrupt only cuts the wait short.
	 */
	public InputStream getInputStream(int sleepTime) throws IOException {
		getInputStream();
		if(currentConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			closeConnection();
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// nothing to do
			}
			// If this second attempt also gets a 404, the following getInputStream() call throws
			// FileNotFoundException to the caller.
			getInputStream();
		}
		return currentConnection.getInputStream();
	}

}

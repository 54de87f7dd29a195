package sk.dordaro.android.eBookReader.service.pushnotification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import unnamed.TextHelper;

/**
 * Helper class used to communicate with the demo server.
 */
public final class DEBUGServerUtilities {
	
	public static final String TAG = "eBookReader - DEMO SERVER UTILS";

    public static final int MAX_ATTEMPTS = 5;
    public static final int BACKOFF_MILLI_SECONDS = 2000;
    public static final Random random = new Random();

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    public static void post(String endpoint, Map<String, String> params) throws IOException
    {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A malformed endpoint is turned into an unchecked exception, so callers catching only
            // IOException will not see it and register() will not retry it.
            throw new IllegalArgumentException(TextHelper.concatStrings("invalid url: ", endpoint));
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys and values are appended as given, without URL encoding, so a value containing
            // '&' or '=' changes the parsed form.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting '" + body + "' to " + url);
        // getBytes() uses the platform default charset while the header declares UTF-8; the length
        // set below is the byte count, not the character count.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The fixed length must equal the exact number of bytes written, or the request fails.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as failure and
            // triggers a retry in register().
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Disconnect runs on both success and failure so the connection is released even when
            // the status check throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
	
	
	/**
	 * Register this account/device pair within the server.
	 */
	public static boolean register(final Context context, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String serverUrl = "http://203.0.113.10:8080/register";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		// Random jitter of 0 to 999 ms keeps many devices from retrying in step; with jitter 500
		// the sleeps are 2500, 5000, 10000 and 20000 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		
		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple times.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} catch (IOException e) {
				// retrying on any error
				Log.e(TAG, "Failed to register on attempt " + i, e);
                // No sleep follows the last attempt, so at most four sleeps happen across five
                // attempts.
                if (i != MAX_ATTEMPTS) {
                	try {
	                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
	                    Thread.sleep(backoff);
                	} catch (InterruptedException e1) {
						// interrupted - exit
						Log.d(TAG, "Thread interrupted: abort remaining retries!");
						// The interrupt flag is restored so code further up the thread can still
						// see the interruption.
						Thread.currentThread().interrupt();
						return false;
	                }
                }
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId)
	{
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		String serverUrl = "http://203.0.113.10:8080/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try {
			post(serverUrl, params);
			// The registered flag is cleared only when the POST succeeds; on failure the device
			// still counts as registered.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
            e.printStackTrace();
		}
	}	
	
}

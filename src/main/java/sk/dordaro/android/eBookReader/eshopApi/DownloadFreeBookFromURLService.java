package sk.dordaro.android.eBookReader.eshopApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class enables download of free book from URL.
 */
public class DownloadFreeBookFromURLService extends DownloadBookFromURLService  {
    public static final String LOGTAG = "eBookReader";

    public DownloadFreeBookFromURLService(final String downloadURL) {
        super(downloadURL);
    }

    // always opens the connection with the flag set, whatever the caller asks for
    @Override
    public HttpURLConnection getConnection(final URL url, final boolean requestedFlag) throws IOException {
        return super.getConnection(url, true);
    }
}

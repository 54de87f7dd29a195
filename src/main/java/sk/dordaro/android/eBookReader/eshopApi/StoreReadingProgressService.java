/*
 * Sends the reading intervals a user has covered in one content item to a SOAP endpoint and
 * records the returned status. The constructor fixes userId, contentId, the interval list and a
 * timestamp. execute writes them into an envelope, posts it over currentConnection and passes the
 * response or error stream to parseResponse. Its handler stores only the status text in response,
 * which getResponse returns after execute has run.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.sub.Interval;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * Service to save read intervals of user and book.
 * 
 * 
 */
public class StoreReadingProgressService extends AbstractEShopReader {

	/**
	 * Built from the class's simple name through TextHelper rather than written as a literal like
	 * the other services' tags.
	 */
	public static final String LOGTAG = TextHelper.appendSimpleName(StoreReadingProgressService.class,
			TextHelper.startBuilder("eBookReader - ")); 

	public String endPointUrl = Properties.getProperty("storeReadingProgressEndpoint");

	public final int userId;

	public final int contentId;

	/**
	 * Stored as given, not copied. Each element becomes one interval element at execute time, so
	 * changes made to the list before then are what gets sent.
	 */
	public final List<Interval> intervals;

	public final String timestamp;

	public StoreReadingProgressResponse response = new StoreReadingProgressResponse();

	/**
	 * Service to save read intervals of user and book.
	 * 
	 * @param userId
	 * @param contentId
	 * @param intervals
	 */
	public StoreReadingProgressService(int userId, int contentId, List<Interval> intervals) {
		this.userId = userId;
		this.contentId = contentId;
		this.intervals = intervals;
		// Taken when the service is constructed, not when execute sends it. format3339(false)
		// produces a full date-time with zone offset rather than a date-only value.
		Time now = new Time();
		now.setToNow();
		this.timestamp = now.format3339(false);
	}

	// Parse Response
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		SAXParser parser = parserFactory.newSAXParser();
		InputSource input = TextHelper.createInputSource(inputStream, "UTF-8");

		class StoreReadingProgressHandler extends DefaultHandler {

			public StoreReadingProgressResponse response;

			/**
			 * Appended across characters calls, since SAX can split text. It is cleared only when
			 * a tag ending in status opens, so the content of other elements is ignored.
			 */
			public StringBuffer data = new StringBuffer();

			public StoreReadingProgressHandler(StoreReadingProgressService service,
					StoreReadingProgressResponse response) {
				this.response = response;
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String tagName) {
				String content = data.toString().trim();
				// endsWith matches any local name ending in status. The trimmed text of the last
				// such element to close is the one kept.
				if (localName.endsWith("status")) {
					response.setStatus(content);
				}
			}

			@Override
			public void startElement(String arg0, String localName, String arg2, Attributes arg3) {
				if (localName.endsWith("status")) {
					data = new StringBuffer();
				}
			}
		}

		parser.parse(input, new StoreReadingProgressHandler(this, response));
	}

	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL url = new URL(endPointUrl);

		Log.i(LOGTAG, "Connecting url=" + url);
		currentConnection = getConnection(url, true);

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(xmlSerializer);

		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);

		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		xmlSerializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		
		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "StoreReadingProgressRequest");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "userId");
		xmlSerializer.text(Integer.toString(userId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "userId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "contentId");
		xmlSerializer.text(Integer.toString(contentId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "contentId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "timestamp");
		xmlSerializer.text(timestamp);
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "timestamp");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "intervalList");
		// An empty list yields an empty intervalList element. Each interval writes readFrom then
		// readTo via Double.toString, so a start of 0.5 is sent as "0.5" and an end of 1 as "1.0".
		for (Interval interval : intervals) {
			xmlSerializer.startTag("http://ebook.mbe.com/services/types", "interval");

			xmlSerializer.startTag("http://ebook.mbe.com/services/types", "readFrom");
			xmlSerializer.text(Double.toString(interval.getStartInterval()));
			xmlSerializer.endTag("http://ebook.mbe.com/services/types", "readFrom");

			xmlSerializer.startTag("http://ebook.mbe.com/services/types", "readTo");
			xmlSerializer.text(Double.toString(interval.getEndInterval()));
			xmlSerializer.endTag("http://ebook.mbe.com/services/types", "readTo");

			xmlSerializer.endTag("http://ebook.mbe.com/services/types", "interval");
		}
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "intervalList");

		// Given the request element and Body with their namespaces, the two elements still open
		// besides Envelope. The Envelope start tag has no explicit end tag in this method.
		TextHelper.endTwoTagsAndDocument(xmlSerializer, "http://ebook.mbe.com/services/types", "StoreReadingProgressRequest",
				"http://schemas.xmlsoap.org/soap/envelope/", "Body");
		// These connection settings precede connect(), after which they can no longer be changed.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);

		currentConnection.connect();
		OutputStream os = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, os);

		InputStream is;
		try {
			is = currentConnection.getInputStream();
		} catch (FileNotFoundException e) {
			// On an HTTP error status the error stream may hold a SOAP fault
			// response
			is = currentConnection.getErrorStream();
		}
		// Parsing runs before the streams are closed; the close block below runs even if it
		// throws.
		try {
			// Parsing reads from whichever stream was obtained above. The finally block then
			// closes output, input and connection in that order.
			parseResponse(is);
		} finally {
			try {
				os.close();
				is.close();
				closeConnection();
			} catch (Exception e) {
				// Close failures are only logged, so an exception from parseResponse is the one
				// that reaches the caller.
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * Response from StoreReadingProgressService service
	 */
	public static class StoreReadingProgressResponse extends EShopResponse {

		/**
		 * Unlike the other services' responses, this class is static, so it holds no link to the
		 * service and does not override toString.
		 */
		public String status;

		// setters and getters

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

	}

	/**
	 * Returns the same object on each call; status is set during execute.
	 */
	public StoreReadingProgressResponse getResponse() {
		return response;
	}
}

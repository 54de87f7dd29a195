/*
 * Sends a user's notification settings to the server. execute writes a SOAP
 * ReaderSetNotificationRequest holding the user id, an optional device id, the pnsId and one
 * notification element per entry of notificationList, then POSTs it to the URL in the
 * "setNotificationEndPoint" property. The SAX handler copies only the fault fields and status of
 * the reply into the shared response. Callers read that response through getResponse after execute
 * returns.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class ReaderSetNotificationService extends AbstractEShopReader {

	public static final String LOGTAG = TextHelper
			.appendSimpleName(ReaderSetNotificationService.class,
					new StringBuilder("eBookReader"));

	/**
	 * deviceId, when not null, must be decimal integer text, because execute parses it with new
	 * Integer; null leaves the deviceId element out.
	 */
	public String userId;
	public String deviceId;
	public String pnsId;
	/**
	 * The constructor replaces this initial list with the caller's own list, which execute later
	 * iterates directly.
	 */
	public List<WookyNotification> notificationList = new ArrayList<WookyNotification>();

	public String endPointUrl = Properties
			.getProperty("setNotificationEndPoint");

	public ReaderSetNotificationResponse response = new ReaderSetNotificationResponse();

	/**
	 * i becomes the decimal userId string, for example 42 gives "42"; string and pnsId are stored
	 * as given.
	 */
	public ReaderSetNotificationService(int i, String string, String pnsId,
			List<WookyNotification> notificationList) {
		userId = String.valueOf(i);
		deviceId = string;
		this.pnsId = pnsId;
		this.notificationList = notificationList;
	}

	/**
	 * Parse response.
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void parseResponse(InputStream ist) throws IOException,
			ParserConfigurationException, SAXException {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();

		// Only the fault elements and status are recorded. data is reset when one of them opens
		// and read when it ends.
		class ActivateReaderHandler extends DefaultHandler {
			private StringBuffer data;
			private ReaderSetNotificationResponse response;
			private EshopUrl eshopUrl = null;
			private List<EshopUrl> eshopUrls = new ArrayList<EshopUrl>();

			public ActivateReaderHandler(ReaderSetNotificationResponse lnr) {
				data = new StringBuffer();
				response = lnr;
			}

			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}

			public void endElement(String namespaceURI, String localName,
					String raw) {
				String string = data.toString().trim();

				if (localName.endsWith("faultcode")) {
					response.setFaultcode(string);
				} else if (localName.endsWith("faultCode")) {
					response.setFaultCode(string);
				} else if (localName.endsWith("faultstring")) {
					response.setFaultString(string);
				} else if (localName.endsWith("faultMessage")) {
					response.setFaultMessage(string);
				} else if (localName.endsWith("status")) {
					response.setStatus(string);
				}
			}

			public void startElement(String namespaceURI, String localName,
					String raw, Attributes a) {
				if (localName.endsWith("faultcode")) {
					data = new StringBuffer();
				} else if (localName.endsWith("faultCode")) {
					data = new StringBuffer();
				} else if (localName.endsWith("faultstring")) {
					data = new StringBuffer();
				} else if (localName.endsWith("faultMessage")) {
					data = new StringBuffer();
				} else if (localName.endsWith("status")) {
					data = new StringBuffer();
				}
			}

		}

		sp.parse(TextHelper.createInputSource(ist, "UTF-8"),
				new ActivateReaderHandler(response));

	}

	/**
	 * Builds the request in memory first, then configures and opens the connection, writes the
	 * body and parses the reply into response. Parse and IO errors reach the caller after the
	 * finally block has closed the streams and the connection.
	 */
	public void execute() throws IOException, ParserConfigurationException,
			SAXException {

		URL url = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + url);

		currentConnection = getConnection(url);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(serializer);

		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://ebook.vendor.example/services/types", "ReaderSetNotificationRequest");

		serializer.startTag("http://ebook.vendor.example/services/types", "userId");
		TextHelper.writeTextAndEndTag(new Integer(userId), serializer,
				"http://ebook.vendor.example/services/types", "userId");

		if (deviceId != null) {
			serializer.startTag("http://ebook.vendor.example/services/types", "deviceId");
			TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer,
					"http://ebook.vendor.example/services/types", "deviceId");
		}

		serializer.startTag("http://ebook.vendor.example/services/types", "pnsId");
		serializer.text(pnsId);
		serializer.endTag("http://ebook.vendor.example/services/types", "pnsId");

		// The list element is always written, and an empty notificationList gives an empty
		// element. Each entry adds its operation command and its type as decimal text, so type 3
		// is sent as "3".
		serializer.startTag("http://ebook.vendor.example/services/types",
				"notificationList");
		Iterator<WookyNotification> iterator = notificationList.iterator();
		while (iterator.hasNext()) {
			WookyNotification notificationNow = iterator.next();

			serializer.startTag("http://ebook.vendor.example/services/types", "notification");

			serializer.startTag("http://ebook.vendor.example/services/types", "operation");
			// Each entry's getOperation result is dereferenced with no check, so every entry needs
			// an operation set.
			serializer.text(notificationNow.getOperation()
					.getOperationCommand());
			serializer.endTag("http://ebook.vendor.example/services/types", "operation");

			serializer.startTag("http://ebook.vendor.example/services/types",
					"notificationType");
			serializer.text(String.valueOf(notificationNow.getType()));
			serializer.endTag("http://ebook.vendor.example/services/types",
					"notificationType");

			serializer.endTag("http://ebook.vendor.example/services/types", "notification");
		}

		serializer.endTag("http://ebook.vendor.example/services/types", "notificationList");

		// Closes the request element and Body, then ends the document, all before anything is
		// sent.
		TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.vendor.example/services/types",
				"ReaderSetNotificationRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		// The method, content type and both direction flags are set before connect, because
		// HttpURLConnection does not allow these changes afterwards.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type",
				"text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();

		OutputStream out = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, out);

		InputStream in = null;
		try {
			in = currentConnection.getInputStream();
		} catch (FileNotFoundException e) {
			in = currentConnection.getErrorStream();
		}

		try {
			parseResponse(in);
		} finally {
			// Runs whether or not parsing succeeds, and close errors are only logged.
			try {
				out.close();
				in.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}

	}

	public ReaderSetNotificationResponse getResponse() {
		return response;
	}

	/**
	 * A non-static inner class tied to one service. It holds only status, plus the fault fields
	 * inherited from EShopResponse that the handler sets.
	 */
	public class ReaderSetNotificationResponse extends EShopResponse {

		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Appends status and a closing bracket to the prefix returned by startBuilder.
			return TextHelper
					.startBuilder("ReaderSetNotificationResponse [status=")
					.append(status).append("]").toString();
		}

	}

}

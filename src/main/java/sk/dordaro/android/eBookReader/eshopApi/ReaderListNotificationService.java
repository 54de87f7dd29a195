/*
 * Requests a user's notifications. execute builds a SOAP ReaderListNotificationRequest from the
 * user, device and language ids, POSTs it to the URL in the "listNotificationEndPoint" property,
 * and parses the reply with a SAX handler. The handler fills the shared response with fault
 * fields, an overall status and a list of WookyNotification entries, building each entry element
 * by element. Callers run execute and then read getResponse.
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class ReaderListNotificationService extends AbstractEShopReader {

	public static final String LOGTAG = TextHelper
			.appendSimpleName(ReaderListNotificationService.class,
					new StringBuilder("eBookReader"));

	/**
	 * The ids are kept as text and converted back with new Integer in execute. deviceId, when not
	 * null, must therefore hold decimal integer text, or execute throws NumberFormatException.
	 */
	public String userId;
	public String deviceId;
	public String langId;

	public String endPointUrl = Properties.getProperty("listNotificationEndPoint");

	public ReaderListNotificationResponse response = new ReaderListNotificationResponse();

	/**
	 * i becomes userId and j becomes langId as decimal strings, for example 42 gives "42". string
	 * is stored as deviceId unchanged, and null makes execute skip the deviceId element.
	 */
	public ReaderListNotificationService(int i, String string, int j) {
		userId = String.valueOf(i);
		deviceId = string;
		langId = String.valueOf(j);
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

		// notification is the entry being built between a notification start tag and end tag.
		// notifications gathers the finished entries until notificationList ends.
		class ActivateReaderHandler extends DefaultHandler {
			private StringBuffer data;
			private ReaderListNotificationResponse response;
			private WookyNotification notification = null;
			private ArrayList<WookyNotification> notifications = new ArrayList<WookyNotification>();

			public ActivateReaderHandler(ReaderListNotificationResponse lnr) {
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
					// A status inside a notification belongs to that entry; only a status outside
					// one sets the response's overall status.
					if (notification != null) {
						notification.setStatus(string);
					} else {
						response.setStatus(string);
					}
				} else if (localName.endsWith("notification")) {
					// At the end of a notification the finished entry is added and then cleared,
					// so any type, name or description that appears outside a notification is
					// ignored.
					if (notification != null) {
						notifications.add(notification);
					}
					notification = null;
				} else if (localName.endsWith("type")) {
					if (notification != null) {
						// A type that is not a number is dropped silently, and the entry's type
						// stays as it was.
						try {
							notification.setType(Integer.parseInt(string));
						} catch (NumberFormatException e) {
						}
					}
				} else if (localName.endsWith("name")) {
					if (notification != null) {
						notification.setName(string);
					}
				} else if (localName
						.endsWith("description")) {
					if (notification != null) {
						notification.setDescription(string);
					}
				} else if (localName
						.endsWith("notificationList")) {
					// The response receives the handler's own list. If the reply has no
					// notificationList element, the response keeps its initial empty list.
					response.setNotificationList(notifications);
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
				} else if (localName.endsWith("notification")) {
					// Opening a notification starts a fresh entry but does not reset data; its
					// child elements reset data when they open.
					notification = new WookyNotification();
				} else if (localName.endsWith("type")) {
					data = new StringBuffer();
				} else if (localName.endsWith("name")) {
					data = new StringBuffer();
				} else if (localName
						.endsWith("description")) {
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
	 * Serializes the whole request in memory, then configures and opens the connection, sends the
	 * body, and parses the reply into response. Exceptions from parsing reach the caller only
	 * after the finally block has closed the streams and the connection.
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
		serializer.startTag("http://ebook.vendor.example/services/types", "ReaderListNotificationRequest");

		serializer.startTag("http://ebook.vendor.example/services/types", "userId");
		// The stored text is converted back to a number before writing, so a userId of "42" is
		// written as 42.
		TextHelper.writeTextAndEndTag(new Integer(userId), serializer,
				"http://ebook.vendor.example/services/types", "userId");

		if (deviceId != null) {
			serializer.startTag("http://ebook.vendor.example/services/types", "deviceId");
			TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer,
					"http://ebook.vendor.example/services/types", "deviceId");
		}
		serializer.startTag("http://ebook.vendor.example/services/types", "langId");
		TextHelper.writeTextAndEndTag(new Integer(langId), serializer,
				"http://ebook.vendor.example/services/types", "langId");

		TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.vendor.example/services/types",
				"ReaderListNotificationRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		// The method, content type and flags must be set before connect; HttpURLConnection rejects
		// these changes afterwards.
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
			// Closing happens whether or not the parse succeeds, and close errors are only logged.
			try {
				out.close();
				in.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}

	}

	public ReaderListNotificationResponse getResponse() {
		return response;
	}

	/**
	 * Inner class. notificationList starts empty and is replaced, not merged, by
	 * setNotificationList.
	 */
	public class ReaderListNotificationResponse extends EShopResponse {

		public ArrayList<WookyNotification> notificationList = new ArrayList<WookyNotification>();
		public String status;

		public ArrayList<WookyNotification> getNotificationList() {
			return notificationList;
		}

		public String getStatus() {
			return status;
		}

		public void setNotificationList(
				ArrayList<WookyNotification> splitNotificationsString) {
			this.notificationList = splitNotificationsString;

		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// For example, three notifications and status "OK" give
			// "ReaderListNotificationResponse [notificationList.size()=3, status=OK]".
			return "ReaderListNotificationResponse [notificationList.size()="
					+ notificationList.size() + ", status=" + status + "]";
		}

	}

}

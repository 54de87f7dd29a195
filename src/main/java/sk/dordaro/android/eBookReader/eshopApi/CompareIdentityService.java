/*
 * Sends a CompareIdentity SOAP request carrying a user id, a device id and a token, and records
 * the reply's status and fault fields. execute() writes the envelope, POSTs it through the
 * inherited connection and parses the answer with a SAX handler bound to this object's response.
 * The caller reads that response with getResponse() after execute() returns. A second execute()
 * would write into the same response instance.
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class CompareIdentityService extends AbstractEShopReader {
	public static final String LOGTAG = "eBookReader";
	/**
	 * Looked up from Properties when the object is created. An invalid value surfaces as
	 * MalformedURLException in execute().
	 */
	public String endPointUrl = Properties.getProperty("compareIdentityEndPoint");
	/**
	 * Shared with the parse handler, which fills it in place.
	 */
	public CompareIdentityResponse response = new CompareIdentityResponse();
	public int userId;
	public int deviceId;
	public String token;

	/**
	 * Stores the values unchanged; the token is escaped only by the XML serializer when written.
	 */
	public CompareIdentityService(int userId, int deviceId, String token) {
		super();
		this.userId = userId;
		this.deviceId = deviceId;
		this.token = token;
	}

	/**
	 * Parses the entire reply as UTF-8 into response; any SAXException or IOException is passed up
	 * to execute().
	 */
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		parser.parse(TextHelper.createInputSource(inputStream, "UTF-8"), new CompareIdentityHandler(this, response));
	}

	/**
	 * Handler that buffers element text and, on each recognised closing tag, stores the trimmed
	 * text in the response.
	 */
	private class CompareIdentityHandler extends DefaultHandler {
		private CompareIdentityResponse response;
		private StringBuffer data = new StringBuffer();

		public CompareIdentityHandler(CompareIdentityService compareIdentityService, CompareIdentityResponse response) {
			super();
			this.response = response;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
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

		@Override
		public void characters(char[] ch, int start, int length) {
			data.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			String s = data.toString().trim();
			if (localName.endsWith("faultcode")) {
				response.setFaultcode(s);
			} else if (localName.endsWith("faultCode")) {
				response.setFaultCode(s);
			} else if (localName.endsWith("faultstring")) {
				response.setFaultString(s);
			} else if (localName.endsWith("faultMessage")) {
				response.setFaultMessage(s);
			} else if (localName.endsWith("status")) {
				response.setStatus(s);
			}
		}

	}

	/**
	 * Serializes the request, POSTs it, then parses whichever reply stream the connection offers.
	 */
	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL connectUrl = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + connectUrl);
		// Uses the two-argument overload of the inherited getConnection, unlike the other
		// services, which pass only the URL.
		currentConnection = getConnection(connectUrl, true);

		// write request
		XmlSerializer serializer = Xml.newSerializer();
		// The envelope is built completely in memory before the connection is touched.
		StringWriter swriter = TextHelper.createXmlWriter(serializer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);

		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");

		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://eshop.example/services/types", "CompareIdentityRequest");

		// Elements go out in a fixed order: userId, deviceId, token. Each number is boxed for
		// TextHelper.writeTextAndEndTag.
		serializer.startTag("http://eshop.example/services/types", "userId");
		TextHelper.writeTextAndEndTag(new Integer(userId), serializer, "http://eshop.example/services/types", "userId");

		serializer.startTag("http://eshop.example/services/types", "deviceId");
		TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer, "http://eshop.example/services/types", "deviceId");

		serializer.startTag("http://eshop.example/services/types", "token");
		// XmlSerializer.text escapes markup characters, so a token containing & or < still yields
		// well-formed XML.
		serializer.text(token);
		serializer.endTag("http://eshop.example/services/types", "token");
		TextHelper.endTwoTagsAndDocument(serializer, "http://eshop.example/services/types", "CompareIdentityRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");

		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		OutputStream os = currentConnection.getOutputStream();
		TextHelper.writeToStream(swriter, os);

		InputStream ins = null;
		try {
			// A 404 or 410 status makes this throw FileNotFoundException. The error stream is then
			// read so a fault envelope can still be parsed.
			ins = currentConnection.getInputStream();
		} catch (FileNotFoundException fe) {
			ins = currentConnection.getErrorStream();
		}

		try {
			parseResponse(ins);
		} finally {
			try {
				os.close();
				// The error stream can be null, so the close is guarded to avoid a
				// NullPointerException inside cleanup.
				if (ins != null) {
					ins.close();
				}
				// Cleanup runs whether or not the parse succeeds.
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * Response carrying the status string on top of the inherited fault fields.
	 */
	public class CompareIdentityResponse extends EShopResponse {

		/**
		 * user status result: SUCCESS
		 */
		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Produces "status:" followed by the value (literally "null" if unset) and then the
			// base description.
			StringBuilder sb = new StringBuilder();
			sb.append("status:");
			sb.append(status);
			sb.append(super.toString());
			return sb.toString();
		}

	}

	public CompareIdentityResponse getResponse() {
		return response;
	}

}

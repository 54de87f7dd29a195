/*
 * Posts a split-users request for one eshop, identified by userId, deviceId, eshopId and nickName,
 * to a SOAP endpoint and records the reply. execute serializes the envelope into a writer, sends
 * it over currentConnection, then parses the response or error stream with a SAX handler. That
 * handler writes fault fields and status into response. getResponse exposes that same object,
 * which carries values only after execute has run.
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class SplitUsersService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";
	
	/**
	 * Looked up when the service is constructed, not on each execute.
	 */
	public String endPointUrl = Properties.getProperty("splitUsersEndPoint");

	public int userId;

	public int deviceId;

	public int eshopId;

	public String nickName;

	/**
	 * Filled in place during parsing. Running execute again on the same instance overwrites its
	 * fields rather than creating a new object.
	 */
	public SplitUsersResponse response = new SplitUsersResponse();

	/**
	 * Service to split users of the given eshop
	 * @param userId
	 * @param deviceId
	 * @param eshopId
	 * @param nickName
	 */
	public SplitUsersService(int userId, int deviceId, int eshopId, String nickName) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.eshopId = eshopId;
		this.nickName = nickName;
	}

	// Parse Response
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		SAXParser parser = parserFactory.newSAXParser();
		InputSource input = TextHelper.createInputSource(inputStream, "UTF-8");

		class ActivateReaderHandler extends DefaultHandler {

			public SplitUsersResponse response;

			/**
			 * Holds the current element's text. characters may be called several times for one
			 * text node, so chunks are appended. The buffer is cleared only when one of the fault
			 * or status tags opens.
			 */
			public StringBuffer data = new StringBuffer();

			public ActivateReaderHandler(SplitUsersService service, SplitUsersResponse response) {
				this.response = response;
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String tagName) {
				// Surrounding whitespace is trimmed before storing, so " OK " is kept as "OK".
				String content = data.toString().trim();
				// Branches are tried in order using endsWith, so a local name such as "readStatus"
				// would also count as status. faultcode and faultCode are distinct cases with
				// their own setters.
				if (localName.endsWith("faultcode")) {
					response.setFaultcode(content);
				} else if (localName.endsWith("faultCode")) {
					response.setFaultCode(content);
				} else if (localName.endsWith("faultstring")) {
					response.setFaultString(content);
				} else if (localName.endsWith("faultMessage")) {
					response.setFaultMessage(content);
				} else if (localName.endsWith("status")) {
					response.setStatus(content);
				}
			}

			@Override
			public void startElement(String arg0, String localName, String arg2, Attributes arg3) {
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

		parser.parse(input, new ActivateReaderHandler(this, response));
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
		
		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "SplitUsersRequest");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "userId");
		xmlSerializer.text(Integer.toString(userId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "userId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "deviceId");
		xmlSerializer.text(Integer.toString(deviceId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "deviceId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "eshopId");
		// String.valueOf gives the same decimal text as the Integer.toString calls above.
		xmlSerializer.text(String.valueOf(eshopId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "eshopId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "nickname");
		xmlSerializer.text(nickName);
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "nickname");

		// Receives the request element and the SOAP Body with their namespaces, which are the two
		// elements opened after Envelope. The Envelope start tag at the top has no explicit end
		// tag in this method.
		TextHelper.endTwoTagsAndDocument(xmlSerializer, "http://ebook.mbe.com/services/types", "SplitUsersRequest",
				"http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		// Request method, content type and input/output flags must be set before connect(), which
		// comes next.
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
		// Parsing runs before the streams are closed; the close block below runs even if it throws.
		try {
			parseResponse(is);
		} finally {
			try {
				// Closing follows the order output stream, input stream, connection. Failures here
				// are logged and do not mask an exception thrown by parseResponse.
				os.close();
				is.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}

	}

	public class SplitUsersResponse extends EShopResponse {

		public String status;

		// Getters and Setters
		
		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Being an inner class, the response reads deviceId and userId from its enclosing
			// service, so its text reflects the request that produced it. It then appends the base
			// class's own text.
			return TextHelper.startBuilder("status:").append(status).append(",deviceId=").append(SplitUsersService.this.deviceId)
					.append(",userid=").append(SplitUsersService.this.userId).append(super.toString()).toString();
		}

	}
	
	/**
	 * Returns the same instance each time; read it after execute.
	 */
	public SplitUsersResponse getResponse() {
		return response;
	}
	
}

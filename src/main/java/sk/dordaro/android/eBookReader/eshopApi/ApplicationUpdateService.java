/*
 * Sends an UpdateApplication SOAP request for a user, device and application, and records the
 * reply status or fault in an ApplicationUpdateResponse. execute builds the envelope in memory and
 * POSTs it. It then parses the reply, or the error body, with a SAX handler that fills the shared
 * response object. Afterwards it closes the streams it opened and disconnects, even when writing
 * or parsing throws.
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

/**
 * Represents UpdateApplication SOAP call
 */
public class ApplicationUpdateService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";
	
	public String endPointUrl = Properties.getProperty("updateApplicationEndPoint");
	
	public int applicationId;
	
	public int userId;
	
	public int deviceId;
	
	/**
	 * Filled by the handler during execute; status stays null when the reply has no status
	 * element.
	 */
	public ApplicationUpdateResponse response = new ApplicationUpdateResponse();
	
	public ApplicationUpdateResponse getResponse () {
		return response;
	}	


	public ApplicationUpdateService(int userId, int deviceId, int applicationId) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.applicationId = applicationId;
	}

	public void execute () throws IOException, ParserConfigurationException, SAXException {
		currentConnection = getConnection(new URL(endPointUrl));
		
		Log.i(LOGTAG,TextHelper.startBuilder("DownloadReader request:")
				.append(userId).append(", ").append(deviceId).append(", ").append(applicationId).toString());
		
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(xmlSerializer);
		xmlSerializer.startDocument("UTF-8", true);

		String defaultNS = "http://schemas.xmlsoap.org/soap/envelope/";
		
		xmlSerializer.startTag(defaultNS, Constants.ENVELOPETAG);
		xmlSerializer.startTag(defaultNS, "Header");
		xmlSerializer.endTag(defaultNS, "Header");
		xmlSerializer.startTag(defaultNS, "Body");
		
		String ns = "http://ebook.eshop.example/services/types";
		xmlSerializer.startTag(ns, "UpdateApplicationRequest");
		// All three ids are always sent, even when 0, unlike the optional elements in the
		// ActivateReader request.
		xmlSerializer.startTag(ns, "userId");
		TextHelper.writeTextAndEndTag(new Integer(userId), xmlSerializer, ns, "userId");

		xmlSerializer.startTag(ns, "deviceId");
		TextHelper.writeTextAndEndTag(new Integer(deviceId), xmlSerializer, ns, "deviceId");

		xmlSerializer.startTag(ns, "applicationId");
		TextHelper.writeTextAndEndTag(new Integer(applicationId), xmlSerializer, ns, "applicationId");

		TextHelper.endTwoTagsAndDocument(xmlSerializer, ns, "UpdateApplicationRequest", defaultNS, "Body");

		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		
		// Both streams start null so the finally block closes only what was opened. For example,
		// if getOutputStream throws, neither close runs but disconnect still does.
		OutputStream os = null;
		InputStream in = null;
		try {
			os = currentConnection.getOutputStream();
			
			TextHelper.writeToStream(writer, os);
			
			// Error statuses such as 404 make getInputStream throw FileNotFoundException; the
			// error stream still carries a fault body to parse.
			try {
				in = currentConnection.getInputStream();
			} catch (FileNotFoundException e) {
				in = currentConnection.getErrorStream();
			}
			
			// Streams and connection are closed after parsing.
			parseResponse (in);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (in != null) {
					in.close();
				}
			} finally {
				// The nested finally runs disconnect even when a close throws; that close
				// exception then propagates out of execute.
				currentConnection.disconnect();
			}
		}
	}

	private void parseResponse(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		
		SAXParser saxParser = saxParserFactory.newSAXParser();
		// The handler writes into this service's response, which is read through getResponse after
		// execute.
		DefaultHandler handler = new ApplicationUpdateHandler(this, response);
			
		saxParser.parse(TextHelper.createInputSource(in,"UTF-8"), handler);
	}
	
	/**
	 * Handles only status and the four fault element names. Text of any other element is read into
	 * data and ignored at its end tag.
	 */
	class ApplicationUpdateHandler extends DefaultHandler {

		public ApplicationUpdateResponse response;
		
		public ApplicationUpdateHandler (ApplicationUpdateService service, ApplicationUpdateResponse response) {
			this.response = response;
			data = new StringBuffer();
		}
		
		@Override
		public void startElement (String uri, String localName, String qName,
				Attributes attributes) {
			
			// The buffer is reset on these start tags only, so a stored value holds just the text
			// since its own element began.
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
		
		/**
		 * Field initializers run before the constructor body, so this null is replaced by the
		 * buffer the constructor creates before any parser callback.
		 */
		public StringBuffer data = null;
		@Override
		public void characters (char [] ch, int offs, int len) {
			data.append(ch, offs, len);
		}
		
		
		@Override
		public void endElement (String uri, String localName, String qName) {
		
			String str = data.toString().trim();
			
			if (localName.endsWith("faultcode")) {
				response.setFaultcode(str);
				
			} else if (localName.endsWith("faultCode")) {
				response.setFaultCode(str);
	
			} else if (localName.endsWith("faultstring")) {
				response.setFaultString(str);
	
			} else if (localName.endsWith("faultMessage")) {
				response.setFaultMessage(str);
	
			} else if (localName.endsWith("status")) {
				response.setStatus(str);
			}
		}
	}
	
	/**
	 * Encapsulates response from an UpdateApplication call
	 */
	public class ApplicationUpdateResponse extends EShopResponse {

		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			
			return TextHelper.startBuilder("ApplicationUpdateResponse{")
			.append("status=").append(status).append('}').toString();
		}
	}

	@Override
	public String toString() {
		// Fields are appended without separators, e.g. userId 5, deviceId 7 and applicationId 3
		// give ApplicationUpdateService{userId=5deviceId=7applicationId=3}.
		return TextHelper.startBuilder("ApplicationUpdateService{")
		.append("userId=").append(userId)
		.append("deviceId=").append(deviceId)
		.append("applicationId=").append(applicationId)
		.append('}').toString();
	}
}

/*
 * Asks a SOAP endpoint which eshop ids a user and device can share, and stores the reply in
 * response. execute builds the request envelope in memory from userId and deviceId, posts it over
 * currentConnection, then passes the returned stream, or the error stream, to parseResponse. A SAX
 * handler there copies fault fields, status and eshopId values into the response object that
 * getResponse returns, so that object is complete only after execute finishes.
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
import java.util.List;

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

/**
 * Service retrieve list of shop users option
 * 
 *
 */
public class SharingOptionsService extends AbstractEShopReader{

	public static final String LOGTAG = "eBookReader";
	
	/**
	 * Read once when the service is created, so later changes to the property do not reach this
	 * instance.
	 */
	public String endPointUrl = Properties.getProperty("sharingOptionsEndPoint");

	public int userId;

	public int deviceId;

	public SharingOptionsResponse response = new SharingOptionsResponse();

		
	/**
	 * Service retrieve list of shop users option 
	 * @param userId
	 * @param deviceId
	 */
	public SharingOptionsService(int userId, int deviceId) {
		this.userId = userId;
		this.deviceId = deviceId;
	}

	// Parse Response
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		SAXParser parser = parserFactory.newSAXParser();
		InputSource input = TextHelper.createInputSource(inputStream, "UTF-8");

		class ActivateReaderHandler extends DefaultHandler {

			public SharingOptionsResponse response;

			/**
			 * Text accumulates across characters calls because SAX may split one element's text
			 * into chunks. It is cleared only when one of the tags listed in startElement opens,
			 * so other text gathered in between is dropped at that reset.
			 */
			public StringBuffer data = new StringBuffer();
			
			/**
			 * Kept in document order and handed to the response only when an element ending in
			 * eshopList closes. Without that element the response keeps its initial empty list.
			 */
			public ArrayList<Integer> ids = new ArrayList<Integer>();

			public ActivateReaderHandler(SharingOptionsService service, SharingOptionsResponse response) {
				this.response = response;
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String tagName) {
				String content = data.toString().trim();
				// endsWith on the local name accepts any prefix, and the first matching branch
				// wins. faultcode and faultCode differ only in case and reach separate setters.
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
				} else if (localName.endsWith("eshopId")) {
					try {
						// Example: text " 7 " trims to "7" and adds 7. Text such as "abc" raises
						// NumberFormatException, which is printed, and that id is skipped.
						ids.add(Integer.valueOf(content));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (localName.endsWith("eshopList")) {
					// The handler's own list object is stored, not a copy, so the response and the
					// handler share it from here on.
					response.setEshopIds(ids);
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
				} else if (localName.endsWith("eshopId")) {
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
		// No endTag follows for the Envelope; endDocument at the end closes it along with anything
		// else still open.
		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);

		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		xmlSerializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		
		xmlSerializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "SharingOptionsRequest");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "userId");
		xmlSerializer.text(Integer.toString(userId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "userId");

		xmlSerializer.startTag("http://ebook.mbe.com/services/types", "deviceId");
		xmlSerializer.text(Integer.toString(deviceId));
		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "deviceId");

		xmlSerializer.endTag("http://ebook.mbe.com/services/types", "SharingOptionsRequest");
		
		xmlSerializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		xmlSerializer.endDocument();

		// Method, content type and input/output flags must be set before connect(); a connected
		// URL connection no longer accepts them.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);

		currentConnection.connect();
		OutputStream os = currentConnection.getOutputStream();
		// The envelope collected in writer becomes the request body here, and the response stream
		// is requested only after it is sent.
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
				// Close failures are logged, not thrown, so they never replace an exception coming
				// from parseResponse, which still propagates after this block.
				os.close();
				is.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}

	}

	public class SharingOptionsResponse extends EShopResponse {

		public List<Integer> eshopIds = new ArrayList<Integer>();

		public String status;

		// Getters and Setters
		
		public List<Integer> getEshopIds() {
			return eshopIds;
		}

		public String getStatus() {
			return status;
		}


		public void setEshopIds(List<Integer> eshopIds) {
			this.eshopIds = eshopIds;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// As an inner class, this response reads userId and deviceId from the service that
			// created it. The id list prints in List form, for example [3, 7].
			return TextHelper.startBuilder("eshopIDS: ").append(eshopIds).append(" status:").append(status).append(",deviceId=").append(SharingOptionsService.this.deviceId)
					.append(",userid=").append(SharingOptionsService.this.userId).append(super.toString()).toString();
		}

	}
	
	/**
	 * Returns the same object on every call; its fields are filled in by execute.
	 */
	public SharingOptionsResponse getResponse() {
		return response;
	}

}

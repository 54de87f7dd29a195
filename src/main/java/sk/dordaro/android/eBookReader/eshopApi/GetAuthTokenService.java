/*
 * Requests an authentication token from the e-shop SOAP service for a user, device and remote app
 * id. execute writes those three ints into a GetAuthTokenRequest envelope, POSTs it over the
 * inherited connection, and passes the reply stream to parseResponse. The SAX handler in
 * parseResponse writes status, token and any SOAP fault text into the response object that the
 * service holds. Callers construct the service, call execute, then read getResponse.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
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

public class GetAuthTokenService extends AbstractEShopReader {
	public static final String LOGTAG = "eBookReader";
	

	public int userId;
	public int deviceId;
	public int remoteAppId;
	/**
	 * Read from the app properties when the instance is created, before the constructor body runs;
	 * a caller can still replace it before execute, which builds the URL from it.
	 */
	public String endPointUrl = Properties.getProperty("getAuthTokenEndPoint");
	/**
	 * Created once per service and filled in place by the parser, so repeated execute calls write
	 * into the same object.
	 */
	public GetAuthTokenResponse response = new GetAuthTokenResponse();
	
	/**
	 * Adds the reply's status and token to the fault data inherited from EShopResponse; each stays
	 * null when the reply has no matching element.
	 */
	public static class GetAuthTokenResponse extends EShopResponse {
		
		public String token;
		public String status;
		
		
		public String getStatus() {
			return status;
		}
		
		public String getToken() {
			return token;
		}
		
		public void setStatus(final String status) {
			this.status = status;
		}
		
		public void setToken(final String token) {
			this.token = token;
		}
	}
	
	
	public GetAuthTokenService(final int userId, final int deviceId, final int remoteAppId) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.remoteAppId = remoteAppId;
	}
	
	private void parseResponse(final InputStream in) throws IOException, ParserConfigurationException, SAXException {
		// Gathers element text into data and copies it to the response when a known element ends.
		// Elements are matched by name suffix with endsWith, so any local name ending in, say,
		// token also matches. The checks run in the listed order and the first hit wins.
		final class ActivateReaderHandler extends DefaultHandler {
			
			public GetAuthTokenResponse response;
			public StringBuffer data = new StringBuffer();
			
			public ActivateReaderHandler(final GetAuthTokenResponse response) {
				this.response = response;
			}
			
			// external entities are never loaded
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
			
			/**
			 * SAX may deliver one element's text in several chunks, so each chunk is appended
			 * rather than assigned.
			 */
			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}
			
			/**
			 * Uses the text gathered since the last reset, trimmed of surrounding whitespace. The
			 * lowercase SOAP faultcode and a camel-case faultCode go to separate setters. Unknown
			 * elements are ignored, but their text stays in data until the next known element
			 * starts.
			 */
			@Override
			public void endElement(String uri, String localName, String name) {
				String trimmed = data.toString().trim();
				if (localName.endsWith("faultcode")) {
					response.setFaultcode(trimmed);
				} else if (localName.endsWith("faultCode")) {
					response.setFaultCode(trimmed);
				} else if (localName.endsWith("faultstring")) {
					response.setFaultString(trimmed);
				} else if (localName.endsWith("faultMessage")) {
					response.setFaultMessage(trimmed);
				} else if (localName.endsWith("status")) {
					response.setStatus(trimmed);
				} else if (localName.endsWith("token")) {
					response.setToken(trimmed);
				}
				
			}
			
			/**
			 * The buffer is cleared only when a known element starts, so the text copied at its
			 * end is that element's own, provided it contains no child elements.
			 */
			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes) {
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
				} else if (localName.endsWith("token")) {
					data = new StringBuffer();
				} 
			}
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// The reply is decoded as UTF-8, the same charset the request declares.
		parser.parse(TextHelper.createInputSource(in,"UTF-8"), new ActivateReaderHandler(response));
	}
	
	/**
	 * Builds a SOAP envelope with an empty Header, POSTs it, then parses the reply into the
	 * response field. The streams and connection are closed once parsing ends, whether or not it succeeds.
	 */
	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL url = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + url);
		
		// Kept in the inherited currentConnection field so closeConnection can release it in the
		// finally block below.
		currentConnection = getConnection(url, true);
		
		XmlSerializer serializer = Xml.newSerializer();
		// The serializer's output collects in this writer, whose text is later copied to the
		// connection's output stream.
		StringWriter writer = TextHelper.createXmlWriter(serializer);
		
		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://ebook.service.example/services/types", "GetAuthTokenRequest");
		serializer.startTag("http://ebook.service.example/services/types", "userId");
		serializer.text(Integer.toString(userId));
		serializer.endTag("http://ebook.service.example/services/types", "userId");
		serializer.startTag("http://ebook.service.example/services/types", "deviceId");
		serializer.text(Integer.toString(deviceId));
		serializer.endTag("http://ebook.service.example/services/types", "deviceId");
		serializer.startTag("http://ebook.service.example/services/types", "remoteAppId");
		serializer.text(Integer.toString(remoteAppId));
		serializer.endTag("http://ebook.service.example/services/types", "remoteAppId");
		
		serializer.endTag("http://ebook.service.example/services/types", "GetAuthTokenRequest");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		// The Envelope tag opened above is never closed explicitly; XmlSerializer.endDocument
		// closes every tag still open.
		serializer.endDocument();

		// These settings go before connect, because HttpURLConnection refuses request settings
		// once connected.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		
		OutputStream outStream = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, outStream);
		
		
		InputStream inputStream;
		// For an HTTP error status HttpURLConnection can throw FileNotFoundException here; the
		// error stream is parsed instead so a SOAP fault in the body still reaches the response.
		try {
			inputStream = currentConnection.getInputStream();
		} catch (FileNotFoundException fnf) {
			inputStream = currentConnection.getErrorStream();
		}
		
		try {
			parseResponse(inputStream);
		} finally {
			// Close errors are logged and swallowed, so they never replace an exception thrown by
			// parseResponse.
			try {
				outStream.close();
				inputStream.close();
				closeConnection();
			} catch (Exception ex) {
				Log.e(LOGTAG, "close connection Exception", ex);
			}
		}

	}

	public GetAuthTokenResponse getResponse() {
		return response;
	}
}

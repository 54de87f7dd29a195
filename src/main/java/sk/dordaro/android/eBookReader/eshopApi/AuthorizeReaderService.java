/*
 * Runs the reader-authorization SOAP call. The constructor stores a device id, a nickname and a
 * URL-encoded password. execute() serializes them into an envelope, POSTs it to the endpoint taken
 * from Properties, and feeds the reply through a SAX handler that fills the response object this
 * service owns. Callers construct the service, call execute() once, then read the outcome with
 * getResponse(). That getter returns the same instance the handler writes into, so its fields stay
 * null until a reply has been parsed.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class AuthorizeReaderService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";

	/**
	 * Resolved once per instance at construction time. new URL(...) in execute() throws
	 * MalformedURLException if this value is not a valid URL.
	 */
	public String endPointUrl = Properties.getProperty("authorizeReaderEndPoint");
	/**
	 * Created eagerly so getResponse() never returns null. The parse handler writes directly into
	 * this object rather than into a copy.
	 */
	public AuthorizeReaderResponse response = new AuthorizeReaderResponse();

	public int deviceId;
	public String nickName;
	public String password;

	public AuthorizeReaderService(int devId, String user, String pass) {
		deviceId = devId;
		nickName = user;
		try {
			// Form-style encoding, for example "a b&c" becomes "a+b%26c". This encoded text is
			// what execute() writes into the password element. If encoding throws, password stays
			// null.
			password = URLEncoder.encode(pass, "UTF-8");
		}
		catch (UnsupportedEncodingException ue) {
			Log.w(LOGTAG, ue);
		}
	}

	/**
	 * Reads the whole stream as UTF-8. Parser and I/O errors propagate unchanged to execute(),
	 * where the finally block still releases the streams.
	 */
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		parser.parse(TextHelper.createInputSource(inputStream,"UTF-8"), new AuthorizeReaderHandler(this,response));
	}

	/**
	 * SAX callback object that collects element text into a buffer and, on each closing tag it
	 * recognises, stores the trimmed text in the shared response.
	 */
	private class AuthorizeReaderHandler extends DefaultHandler {

		private AuthorizeReaderResponse response;
		private StringBuffer data = new StringBuffer();

		public AuthorizeReaderHandler(AuthorizeReaderService authorizeReaderService, AuthorizeReaderResponse response) {
			super();
			this.response = response;
		}

		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) {
			if(localName.endsWith("faultcode")) {
				data = new StringBuffer();
			} else if(localName.endsWith("faultCode")) {
				data = new StringBuffer();
			} else if(localName.endsWith("faultstring")) {
				data = new StringBuffer();
			} else if(localName.endsWith("faultMessage")) {
				data = new StringBuffer();
			} else if(localName.endsWith("status")) {
				data = new StringBuffer();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text of every element is appended, tracked or not. SAX may split one text node
			// across several calls, so appending keeps it whole.
			data.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// Trimmed before storing, so surrounding whitespace or newlines in the reply never
			// reach the response. For untracked elements the value is simply dropped.
			String s = data.toString().trim();
			if(localName.endsWith("faultcode")) {
				response.setFaultcode(s);
			} else if(localName.endsWith("faultCode")) {
				response.setFaultCode(s);
			} else if(localName.endsWith("faultstring")) {
				response.setFaultString(s);
			} else if(localName.endsWith("faultMessage")) {
				response.setFaultMessage(s);
			} else if(localName.endsWith("status")) {
				response.setStatus(s);
			}
		}
		
	}

	/**
	 * Builds the request in memory, opens and configures the inherited connection, sends the body,
	 * then parses either the normal or the error reply.
	 */
	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL endPoint = new URL(endPointUrl);
		currentConnection = getConnection(endPoint);
		
		// write request
		Log.i(LOGTAG, "AuthorizeReader request");
		// The whole envelope is rendered into a StringWriter before anything is sent, so a
		// serialization failure leaves the connection unwritten.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter sw = TextHelper.createXmlWriter(serializer);
		serializer.startDocument("UTF-8",true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://eshop.example/services/types", "AuthorizeReaderRequest");
		
		serializer.startTag("http://eshop.example/services/types", "deviceId");
		TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer, "http://eshop.example/services/types", "deviceId");
		
		serializer.startTag("http://eshop.example/services/types","nickname");
		serializer.text(nickName);
		serializer.endTag("http://eshop.example/services/types","nickname");

		serializer.startTag("http://eshop.example/services/types","password");
		serializer.text(password);
		serializer.endTag("http://eshop.example/services/types","password");

		TextHelper.endTwoTagsAndDocument(serializer, "http://eshop.example/services/types", "AuthorizeReaderRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		// Method, headers and the input/output flags must be set before connect();
		// HttpURLConnection rejects these settings once connected.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type","text/xml; charset=UTF-8");

		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();

		OutputStream outStream = currentConnection.getOutputStream();
		TextHelper.writeToStream(sw, outStream);
		InputStream ins = null; 
		try {
			// HttpURLConnection throws FileNotFoundException for a 404 or 410 status. Switching to
			// the error stream lets a SOAP fault body in such a reply still be parsed into the
			// response.
			ins = currentConnection.getInputStream();
		}
		catch (FileNotFoundException fe) {
			ins = currentConnection.getErrorStream();
		}
		// The closing block below runs whether or not parsing throws.
		try {
			parseResponse(ins);
		} finally {
			try {
				// Closes the request stream, the reply stream and then the connection. An
				// exception from any of them is logged and skips the remaining closes, while an
				// exception from parsing still propagates.
				outStream.close();
				ins.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * Adds the status field to the base response's fault fields.
	 */
	public class AuthorizeReaderResponse extends EShopResponse {
		
		public String status = null;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Renders "status=" plus the value, which appears as "null" when unset, followed by
			// the base class's own text.
			StringBuilder sb = new StringBuilder();
			sb.append("status=");
			sb.append(status);
			sb.append(super.toString());
			return sb.toString();
		}

	}

	public AuthorizeReaderResponse getResponse() {
		return response;
	}
	
	
}

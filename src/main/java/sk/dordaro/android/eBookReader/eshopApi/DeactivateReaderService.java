/*
 * Sends a DeactivateReader SOAP request identifying the reader either by nickname and password or
 * by user id, always together with the device id. The constructor chosen sets
 * deactivateWithUserId, and execute() uses that flag to decide which elements go into the request
 * body. The reply is parsed by a SAX handler into this object's response, which the caller reads
 * through getResponse() after execute() completes. The response is logged only when parsing
 * succeeds.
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

public class DeactivateReaderService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";
	public String endPointUrl = Properties.getProperty("deactivateReaderEndPoint");
	public DeactivateReaderResponse response = new DeactivateReaderResponse();

	/**
	 * In credential mode userId stays 0 and is never sent, because deactivateWithUserId is false.
	 */
	public int userId = 0;
	public boolean deactivateWithUserId = false;
	public int deviceId;
	public String nickName;
	public String password;
	
	/**
	 * Credential mode: the password is form-encoded, e.g. "a b" becomes "a+b". If encoding throws,
	 * the field remains null. userId keeps its default of 0.
	 */
	public DeactivateReaderService(String nickname, String password, int deviceId) {
		super();
		this.nickName = nickname;
		try {
			this.password = URLEncoder.encode(password, "UTF-8");
		}
		catch (UnsupportedEncodingException ue) {
			Log.w(LOGTAG, ue);
		}
		this.deviceId = deviceId;
		this.deactivateWithUserId = false;
	}

	/**
	 * User-id mode: nickName and password remain null and are left out of the request. For
	 * example, (7, 42) sends userId 42 and then deviceId 7.
	 */
	public DeactivateReaderService(int deviceId, int userId) {
		super();
		this.deviceId = deviceId;
		this.userId = userId;
		this.deactivateWithUserId = true;
	}

	/**
	 * Parses the full reply as UTF-8 into response; failures propagate to execute().
	 */
	private void parseResponse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		parser.parse(TextHelper.createInputSource(inputStream,"UTF-8"), new DeactivateReaderHandler(this,response));
	}

	/**
	 * Collects element text and copies fault and status values into the response as each tracked
	 * element closes.
	 */
	private class DeactivateReaderHandler extends DefaultHandler {

		private DeactivateReaderResponse response;
		private StringBuffer data = new StringBuffer();

		public DeactivateReaderHandler(DeactivateReaderService deactivateReaderService, DeactivateReaderResponse response) {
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
			data.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) {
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
	 * Builds the envelope for the mode chosen at construction, POSTs it, parses the reply and logs
	 * the parsed response.
	 */
	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL endPoint = new URL(endPointUrl);
		currentConnection = getConnection(endPoint);
		
		// write request
		Log.i(LOGTAG, TextHelper.startBuilder("DeactivateReader request:").append(nickName).toString());
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter sw = TextHelper.createXmlWriter(serializer);
		serializer.startDocument("UTF-8",true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://eshop.example/services/types", "DeactivateReaderRequest");
		
		// The flag set by the constructor chooses the identification elements: userId alone, or
		// nickname followed by password.
		if (deactivateWithUserId) {
			serializer.startTag("http://eshop.example/services/types", "userId");
			TextHelper.writeTextAndEndTag(new Integer(userId), serializer, "http://eshop.example/services/types", "userId");
		}
		else {
			serializer.startTag("http://eshop.example/services/types","nickname");
			serializer.text(nickName);
			serializer.endTag("http://eshop.example/services/types","nickname");

			serializer.startTag("http://eshop.example/services/types","password");
			serializer.text(password);
			serializer.endTag("http://eshop.example/services/types","password");
		}
		// deviceId is written in both modes and always comes last inside the request element.
		serializer.startTag("http://eshop.example/services/types", "deviceId");
		TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer, "http://eshop.example/services/types", "deviceId");
		TextHelper.endTwoTagsAndDocument(serializer, "http://eshop.example/services/types", "DeactivateReaderRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type","text/xml; charset=UTF-8");

		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();

		// The request body is written only after connect(), with all headers already set.
		OutputStream outStream = currentConnection.getOutputStream();
		TextHelper.writeToStream(sw, outStream);
		
		InputStream ins = null; 
		try {
			// A 404 or 410 status throws FileNotFoundException here; the error stream is used
			// instead so a fault reply can still be parsed.
			ins = currentConnection.getInputStream();
		} catch (FileNotFoundException fe) {
			ins = currentConnection.getErrorStream();
		}
		try {
			parseResponse(ins);
			// Reached only when parsing finished without an exception, so failed exchanges are not
			// logged here.
			Log.i(LOGTAG, TextHelper.startBuilder("DeactivateReader response:").append(response).toString());
		} finally {
			try {
				outStream.close();
				// The error stream may be null, so it is closed only when present. The connection
				// is closed last.
				if (ins != null) {
					ins.close();
				}
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * Response that adds the status field to the inherited fault fields.
	 */
	public class DeactivateReaderResponse extends EShopResponse {
		
		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Produces "status=" followed by the value and then the base class's text.
			return TextHelper.startBuilder("status=").append(status).append(super.toString()).toString();
		}

	}

	public DeactivateReaderResponse getResponse() {
		return response;
	}
	
	

	
}

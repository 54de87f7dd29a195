/*
 * Sends an ActivateReader SOAP request and fills an ActivateReaderResponse from the reply. The
 * constructor chosen decides the credentials: nickname and password, or token and remote device
 * id. execute serializes an envelope holding only the fields that were set, POSTs it to the
 * configured end point, and passes the reply stream to a SAX handler that writes matched element
 * texts into the shared response. Error replies are parsed the same way, so fault fields arrive in
 * the same object.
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

/**
 * Represents ActivateReader SOAP call
 */
public class ActivateReaderService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";
	
	public String endPointUrl = Properties.getProperty("activateReaderEndPoint");
	
	public int applicationId;
	
	public String deviceInfo;
	
	public String shortSn;
	
	public String nickName;
	
	public String password;
	
	public int eshopId;
	
	/**
	 * Filled in place by the handler during execute. Fields with no matching element keep their
	 * defaults: null, or 0 for the ints.
	 */
	public ActivateReaderResponse response = new ActivateReaderResponse();
	
	public ActivateReaderResponse getResponse () {
		return response;
	}	

	/**
	 * Activation with nickname and password.
	 * The password is sent URL-encoded.
	 */
	public ActivateReaderService (int applicationId, String deviceInfo, 
			String nickName, String password, int eshopId, String shortSN) {
		this.applicationId = applicationId;
		this.deviceInfo = deviceInfo;
		this.nickName = nickName;
		try {
			// URL-encoded before it goes into the XML, e.g. "a b&c" becomes "a+b%26c". If UTF-8
			// were unsupported, the password would stay null and be left out of the request.
			this.password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(LOGTAG, e);
		}
		this.eshopId = eshopId;
		this.shortSn = shortSN;
	}

	/**
	 * -1 means no remote device id, so execute omits that element. The nickname constructor leaves
	 * it at -1 and leaves token null.
	 */
	public int remoteDeviceId = -1;
	
	public String token;
	
	/**
	 * Activation with a token and a remote device id.
	 */
	public ActivateReaderService (int applicationId, String deviceInfo, String token, int remoteDeviceId) {
		// Leaves nickName, password and shortSn null and eshopId 0, so execute sends none of them.
		this.applicationId = applicationId;
		this.deviceInfo = deviceInfo;
		this.token = token;
		this.remoteDeviceId  = remoteDeviceId;
	}
	
	public void execute () throws IOException, ParserConfigurationException, SAXException {
		URL url = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url="+url);
		currentConnection = getConnection(url, true);
		XmlSerializer xmlSerializer = Xml.newSerializer();
		// The envelope is built in memory in writer and copied to the connection only once it is
		// complete, after connect.
		StringWriter writer = TextHelper.createXmlWriter(xmlSerializer);
		xmlSerializer.startDocument("UTF-8", true);

		String defaultNS = "http://schemas.xmlsoap.org/soap/envelope/";
		
		xmlSerializer.startTag(defaultNS, Constants.ENVELOPETAG);
		xmlSerializer.startTag(defaultNS, "Header");
		xmlSerializer.endTag(defaultNS, "Header");
		xmlSerializer.startTag(defaultNS, "Body");
		
		String ns = "http://ebook.eshop.example/services/types";
		xmlSerializer.startTag(ns, "ActivateReaderRequest");
		xmlSerializer.startTag(ns, "applicationId");
		TextHelper.writeTextAndEndTag(new Integer(applicationId), xmlSerializer, ns, "applicationId");
		xmlSerializer.startTag(ns, "deviceInfo");
		xmlSerializer.text(deviceInfo);
		xmlSerializer.endTag(ns, "deviceInfo");
		// Each optional element is written only when set: null strings, eshopId 0 and
		// remoteDeviceId -1 are skipped, so the two constructors produce different request bodies.
		if (shortSn != null) {
			xmlSerializer.startTag(ns, "shortSN");
			xmlSerializer.text(shortSn);
			xmlSerializer.endTag(ns, "shortSN");
		}
		if (eshopId != 0) {
			xmlSerializer.startTag(ns, "eshopId");
			xmlSerializer.text(String.valueOf(eshopId));
			xmlSerializer.endTag(ns, "eshopId");
		}
		if (nickName != null) {
			xmlSerializer.startTag(ns, "nickname");
			xmlSerializer.text(nickName);
			xmlSerializer.endTag(ns, "nickname");
		}
		if (password != null) {
			xmlSerializer.startTag(ns, "password");
			xmlSerializer.text(password);
			xmlSerializer.endTag(ns, "password");
		}
		if (remoteDeviceId != -1) {
			xmlSerializer.startTag(ns, "remoteDeviceId");
			xmlSerializer.text(Integer.toString(remoteDeviceId));
			xmlSerializer.endTag(ns, "remoteDeviceId");
		}
		if (token != null) {
			xmlSerializer.startTag(ns, "token");
			xmlSerializer.text(token);
			xmlSerializer.endTag(ns, "token");
		}
		
		TextHelper.endTwoTagsAndDocument(xmlSerializer, ns, "ActivateReaderRequest", defaultNS, "Body");
		
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		
		OutputStream os = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, os);
		
		InputStream in = null;
		// HttpURLConnection throws FileNotFoundException for error statuses such as 404. Reading
		// the error stream instead lets a SOAP fault body still be parsed into the response.
		try {
			in = currentConnection.getInputStream();
		} catch (FileNotFoundException e) {
			in = currentConnection.getErrorStream();
		}
		try {
			parseResponse (in);
			Log.i(LOGTAG, TextHelper.startBuilder("ActivateReader response:").append(response).toString());
		} finally {
			// Failures while closing are only logged.
			try {
				// The three closes share one try, so if one throws, the ones after it are skipped.
				os.close();
				in.close();
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	private void parseResponse(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		
		SAXParser saxParser = saxParserFactory.newSAXParser();
		// The handler writes straight into this service's response, so results are visible through
		// getResponse once parse returns.
		DefaultHandler handler = new ActivateReaderHandler(response);
			
		saxParser.parse(TextHelper.createInputSource(in,"UTF-8"), handler);
	}
	
	/**
	 * Collects element text into data. On each end tag it stores the text in the response field
	 * whose name the local name ends with. Matching is case-sensitive, so faultcode and faultCode
	 * reach different setters.
	 */
	class ActivateReaderHandler extends DefaultHandler {

		public ActivateReaderResponse response;
		public ActivateReaderHandler (ActivateReaderResponse response) {
			this.response = response;
			data = new StringBuffer();
		}
		
		@Override
		public void startElement (String uri, String localName, String qName,
				Attributes attributes) {
			
			// The buffer is reset only when a recognized element starts, so a stored value holds
			// just the text seen since its own start tag.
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
			} else if (localName.endsWith("deviceId")) {
				data = new StringBuffer();
			} else if (localName.endsWith("userId")) {
				data = new StringBuffer();
			} else if (localName.endsWith("cert")) {
				data = new StringBuffer();
			} else if (localName.endsWith("p12")) {
				data = new StringBuffer();
			} else if (localName.endsWith("nickname")) {
				data = new StringBuffer();
			} else if(localName.endsWith("token")) {
				data = new StringBuffer();
			}
		}
		
		public StringBuffer data;
		@Override
		public void characters (char [] ch, int offs, int len) {
			data.append(ch, offs, len);
		}
		
		
		@Override
		public void endElement (String uri, String localName, String qName) {
		
			// Runs for every end tag, but the text is kept only for the recognized names below.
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
			} else if (localName.endsWith("deviceId")) {
				// A missing or non-numeric value, e.g. an empty deviceId element, makes new
				// Integer throw NumberFormatException, which ends the parse.
				response.setDeviceId(new Integer(str));
			} else if (localName.endsWith("userId")) {
				response.setUserId(new Integer(str));
			} else if (localName.endsWith("cert")) {
				response.setCertBase64(str);
			} else if (localName.endsWith("p12")) {
				response.setP12Base64(str);
			} else if (localName.endsWith("nickname")) {
				response.setNickname(str);
			} else if(localName.endsWith("token")){
				// takes the token of the response
				response.setToken(str);
			}
		}
	}
	
	/**
	 * Encapsulates response from an ActivateReader call
	 */
	public class ActivateReaderResponse extends EShopResponse {

		public String status;
		public int userId;
		public int deviceId;
		/**
		 * Base64 encoded certificate;
		 */
		public String certBase64;

		public String getCertBase64() {
			return certBase64;
		}

		public int getDeviceId() {
			return deviceId;
		}

		public String getNickname() {
			return nickname;
		}

		public String getP12Base64() {
			return p12Base64;
		}

		public String getStatus() {
			return status;
		}

		public String getToken() {
			return token;
		}

		public int getUserId() {
			return userId;
		}

		/**
		 * Base64 encoded keystore (p12 file);
		 */
		public String p12Base64;

		public String nickname;

		public String token;

		public void setCertBase64(String certBase64) {
			this.certBase64 = certBase64;
		}

		public void setDeviceId(int deviceId) {
			this.deviceId = deviceId;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public void setP12Base64(String p12Base64) {
			this.p12Base64 = p12Base64;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		@Override
		public String toString() {
			return TextHelper.startBuilder("status:").append(status).append(",deviceId=")
					.append(deviceId).append(",userid=").append(userId).append(super.toString()).toString();
		}
	}
}

/*
 * Builds a SOAP MergeUsersRequest from the fields set by one of two constructors, POSTs it to the
 * URL in the "mergeUsersEndPoint" property, and parses the reply into the response object this
 * service owns. The first constructor sets the eshop id, nickname and password, and the second
 * sets the remote device id and token. execute writes an optional element only when its field has
 * moved off its default, so the constructor that was used decides which request is sent. Callers
 * construct the service, call execute, then read getResponse, whose status and fault fields the
 * SAX handler fills.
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

public class MergeUsersService extends AbstractEShopReader {

	public static final String LOGTAG = "eBookReader";

	/**
	 * userId and deviceId are always sent; the other request fields are skipped in execute while
	 * they keep their defaults of 0, null or -1.
	 */
	public int userId;
	public int deviceId;
	public int eshopId;
	public String nickName;
	public String password;

	public String endPointUrl = Properties.getProperty("mergeUsersEndPoint");

	/**
	 * Created with the service and filled in place by the parser, so getResponse returns the same
	 * object before and after execute.
	 */
	public MergeUsersResponse response = new MergeUsersResponse();

	/**
	 * -1 and null are the "not set" markers that execute checks; only the second constructor
	 * changes them.
	 */
	public int remoteDeviceId = -1;
	public String token = null;

	public MergeUsersService(int userId, int deviceId, int eshopId,
			String nickName, String password) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.eshopId = eshopId;
		this.nickName = nickName;
		// The password is stored percent-encoded, so "a b&c" is sent as "a+b%26c". If encoding
		// throws, the exception is logged and password stays null, and execute then leaves out the
		// password element.
		try {
			this.password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(LOGTAG, e);
		}
	}

	/**
	 * eshopId stays 0 and nickName and password stay null, so this variant's request carries
	 * remoteDeviceId and token instead.
	 */
	public MergeUsersService(int userId, int deviceId, int remoteDeviceId,
			String token) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.remoteDeviceId = remoteDeviceId;
		this.token = token;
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

		// data is reset when a recognised element opens and read when it ends, so each stored
		// value is the trimmed text gathered inside that element.
		class ActivateReaderHandler extends DefaultHandler {
			private StringBuffer data;
			private MergeUsersResponse response;

			public ActivateReaderHandler(MergeUsersResponse lnr) {
				data = new StringBuffer();
				response = lnr;
			}

			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}

			public void endElement(String namespaceURI, String localName,
					String raw) {
				String string = data.toString().trim();

				// Matching is by case-sensitive suffix, so faultcode and faultCode are separate
				// cases that go to different setters.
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
	 * Serializes the whole envelope into an in-memory writer before connecting, then sends it and
	 * parses the reply into response. IO, parser and SAX errors reach the caller after the finally
	 * block has run.
	 */
	public void execute() throws IOException, ParserConfigurationException,
			SAXException {

		URL url = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + url);

		currentConnection = getConnection(url, true);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(serializer);

		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://ebook.vendor.example/services/types", "MergeUsersRequest");

		serializer.startTag("http://ebook.vendor.example/services/types", "userId");
		serializer.text(Integer.toString(userId));
		serializer.endTag("http://ebook.vendor.example/services/types", "userId");

		serializer.startTag("http://ebook.vendor.example/services/types", "deviceId");
		serializer.text(Integer.toString(deviceId));
		serializer.endTag("http://ebook.vendor.example/services/types", "deviceId");

		// 0 counts as no eshop, so an eshopId of 0 is never sent.
		if (eshopId != 0) {
			serializer.startTag("http://ebook.vendor.example/services/types", "eshopId");
			serializer.text(String.valueOf(eshopId));
			serializer.endTag("http://ebook.vendor.example/services/types", "eshopId");
		}

		if (nickName != null) {
			serializer.startTag("http://ebook.vendor.example/services/types", "nickname");
			serializer.text(nickName);
			serializer.endTag("http://ebook.vendor.example/services/types", "nickname");
		}

		if (password != null) {
			serializer.startTag("http://ebook.vendor.example/services/types", "password");
			serializer.text(password);
			serializer.endTag("http://ebook.vendor.example/services/types", "password");
		}

		// For example, new MergeUsersService(5, 7, 12, "t") sends userId 5, deviceId 7,
		// remoteDeviceId 12 and token t, with no eshopId, nickname or password.
		if (remoteDeviceId != -1) {
			serializer
					.startTag("http://ebook.vendor.example/services/types", "remoteDeviceId");
			serializer.text(Integer.toString(remoteDeviceId));
			serializer.endTag("http://ebook.vendor.example/services/types", "remoteDeviceId");
		}

		if (token != null) {
			serializer.startTag("http://ebook.vendor.example/services/types", "token");
			serializer.text(token);
			serializer.endTag("http://ebook.vendor.example/services/types", "token");
		}

		TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.vendor.example/services/types",
				"MergeUsersRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

		// The method, content type and both direction flags are set before connect, because
		// HttpURLConnection rejects these changes once it is connected.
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
			// When getInputStream throws FileNotFoundException, as HttpURLConnection does for some
			// error statuses, the error stream is parsed instead, so a SOAP fault body can still
			// fill the fault fields.
			try {
				in = currentConnection.getInputStream();
			} catch (FileNotFoundException e) {
				in = currentConnection.getErrorStream();
			}

			parseResponse(in);
		} finally {
			// Streams and the connection close whether or not parsing succeeds.
			try {
				out.close();
				// getErrorStream can return null when there is no error body, hence the check
				// before closing.
				if (in != null) {
					in.close();
				}
				closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * @return the response
	 */
	public MergeUsersResponse getResponse() {
		return response;
	}

	/**
	 * A non-static inner class, so each response belongs to one service, and toString reads that
	 * service's deviceId and userId.
	 */
	public class MergeUsersResponse extends EShopResponse {

		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Appends status, deviceId, userId and the base class text in that order, for example
			// "OK", 7 and 5 give "...OK,deviceId=7,userid=5" before the inherited part.
			return TextHelper.startBuilder("status:").append(status)
					.append(",deviceId=").append(MergeUsersService.this.deviceId).append(",userid=")
					.append(MergeUsersService.this.userId).append(super.toString()).toString();
		}

	}

}

/*
 * Sends a user and device id in a ListSharingRequest SOAP envelope and parses the reply into
 * e-shop account records carrying an id, name, URL, nickname and region code. execute builds and
 * POSTs the envelope, then parseResponse runs a SAX handler over the reply. The handler gathers
 * accounts in its own list and hands that list to the response only when the sharingList element
 * closes. Read the result through getResponse after execute returns.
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

public class ListSharingService extends AbstractEShopReader {
	public static final String LOGTAG = "eBookReader";
	

	public int userId;
	public int deviceId;
	/**
	 * Read from the app properties when the service is created; execute builds the URL from the
	 * value held at that time.
	 */
	public String endPointUrl = Properties.getProperty("listSharingEndpoint");
	public ListSharingResponse response = new ListSharingResponse();
	
	
	/**
	 * sharingAccounts stays null unless the reply has an element ending in sharingList; an empty
	 * list means that element was present but held no eshop entries.
	 */
	public static class ListSharingResponse extends EShopResponse {
		
		
		public List<ListSharingAccount> sharingAccounts;
		public String status;
		
		
		public List<ListSharingAccount> getSharingAccounts() {
			return sharingAccounts;
		}
		public String getStatus() {
			return status;
		}
		public void setSharingAccounts(final List<ListSharingAccount> sharingAccounts) {
			this.sharingAccounts = sharingAccounts;
		}
		public void setStatus(final String status) {
			this.status = status;
		}
	}
	
	/**
	 * Holder for one e-shop entry; fields missing from the reply keep their defaults, 0 for
	 * eshopId and null for the strings.
	 */
	public static class ListSharingAccount {
		public int eshopId;
		public String eshopName;
		public String eshopUrl;
		public String nickname;
		public String regionCode;
		
		public ListSharingAccount() {
			
		}
		
		public int getEshopId() {
			return eshopId;
		}

		public String getEshopName() {
			return eshopName;
		}

		public String getEshopUrl() {
			return eshopUrl;
		}

		public String getNickname() {
			return nickname;
		}

		public String getRegionCode() {
			return regionCode;
		}

		public void setEshopId(final int eshopId) {
			this.eshopId = eshopId;
		}

		public void setEshopName(final String eshopName) {
			this.eshopName = eshopName;
		}

		public void setEshopUrl(final String eshopUrl) {
			this.eshopUrl = eshopUrl;
		}
		
		public void setNickname(final String nickname) {
			this.nickname = nickname;
		}

		public void setRegionCode(final String regionCode) {
			this.regionCode = regionCode;
		}
		
		
	}
	
	public ListSharingService(final int userId, final int deviceId) {
		this.userId = userId;
		this.deviceId = deviceId;
	}
	
	private void parseResponse(final InputStream in) throws IOException, ParserConfigurationException, SAXException {
		// Builds each account in the account field and collects finished ones in accountList,
		// which is kept apart from the response until sharingList ends. Matching uses endsWith in
		// the listed order. eshop is tested first, while eshopId, eshopName and eshopURL do not
		// end in eshop and so reach their own branches.
		final class ActivateReaderHandler extends DefaultHandler {
			
			public ListSharingAccount account;
			public List<ListSharingAccount> accountList = new ArrayList<ListSharingAccount>();
			public ListSharingResponse response;
			public StringBuffer data = new StringBuffer();
			
			public ActivateReaderHandler(final ListSharingResponse response) {
				this.response = response;
			}
			
			// external entities are never loaded
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
			
			/**
			 * Text may come in several chunks per element, so chunks are appended.
			 */
			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}
			
			/**
			 * Every account field setter is guarded by a null check, so field elements that close
			 * before the first eshop element starts are dropped. When an eshop element ends, the
			 * current account is added to accountList.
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
				} else if (localName.endsWith("eshop")) {
					if (account != null) {
						accountList.add(account);
					}
				} else if (localName.endsWith("eshopId")) {
					if (account != null) {
						// A non-numeric or out-of-range eshopId is ignored and the field keeps its
						// value, 0 for a new account. For example "17" sets 17, while "abc" leaves
						// 0.
						try {
							account.setEshopId(Integer.parseInt(trimmed));
						} catch (NumberFormatException nfe) {
							
						}
					}
				} else if (localName.endsWith("nickname")) {
					if (account != null) {
						account.setNickname(trimmed);
					}
				} else if (localName.endsWith("regionCode")) {
					if (account != null) {
						account.setRegionCode(trimmed);
					}
				} else if (localName.endsWith("eshopName")) {
					if (account != null) {
						account.setEshopName(trimmed);
					}
				} else if (localName.endsWith("eshopURL")) {
					if (account != null) {
						account.setEshopUrl(trimmed);
					}
				} else if (localName.endsWith("sharingList")) {
					response.setSharingAccounts(accountList);
				}
				
			}
			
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
					// Starting an eshop creates the account without clearing data; its child
					// elements clear data themselves when they start.
					data = new StringBuffer();
				} else if (localName.endsWith("eshop")) {
					account = new ListSharingAccount();
				} else if (localName.endsWith("eshopId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("nickname")) {
					data = new StringBuffer();
				} else if (localName.endsWith("regionCode")) {
					data = new StringBuffer();
				} else if (localName.endsWith("eshopName")) {
					data = new StringBuffer();
				} else if (localName.endsWith("eshopURL")) {
					data = new StringBuffer();				
				}
			}
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// The reply is decoded as UTF-8, the charset declared for the request.
		parser.parse(TextHelper.createInputSource(in,"UTF-8"), new ActivateReaderHandler(response));
	}
	
	public void execute() throws IOException, ParserConfigurationException, SAXException {
		URL url = new URL(endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + url);
		
		// Stored in the inherited currentConnection field so closeConnection can release it after
		// parsing.
		currentConnection = getConnection(url, true);
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(serializer);
		
		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://ebook.service.example/services/types", "ListSharingRequest");
		serializer.startTag("http://ebook.service.example/services/types", "userId");
		serializer.text(Integer.toString(userId));
		serializer.endTag("http://ebook.service.example/services/types", "userId");
		serializer.startTag("http://ebook.service.example/services/types", "deviceId");
		serializer.text(Integer.toString(deviceId));
		serializer.endTag("http://ebook.service.example/services/types", "deviceId");
		
		serializer.endTag("http://ebook.service.example/services/types", "ListSharingRequest");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		// endDocument also closes the Envelope tag, which is never ended explicitly.
		serializer.endDocument();

		// Request settings go before connect, since HttpURLConnection rejects them after
		// connecting.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		
		OutputStream outStream = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, outStream);
		
		
		InputStream inputStream;
		try {
			// For an HTTP error status this can throw FileNotFoundException; the error stream is
			// parsed instead so a SOAP fault body still fills the fault fields.
			inputStream = currentConnection.getInputStream();
		} catch (FileNotFoundException fnf) {
			inputStream = currentConnection.getErrorStream();
		}
		
		try {
			parseResponse(inputStream);
		} finally {
			// Close errors are logged and swallowed, so an exception from parseResponse still
			// reaches the caller.
			try {
				outStream.close();
				inputStream.close();
				closeConnection();
			} catch (Exception ex) {
				Log.e(LOGTAG, "close connection Exception", ex);
			}
		}

	}

	public ListSharingResponse getResponse() {
		return response;
	}
}

/*
 * Asks the e-shop SOAP service for the shares recorded for one user, device and content item of a
 * given kind, and turns the reply into a list of Share records. execute writes the three ids and
 * the content kind into a GetUserSharesRequest envelope, POSTs it, and feeds the reply to
 * parseResponse. Its SAX handler gives the response a new share list, creates a Share for each
 * element ending in share, and fills it from the nested elements as they close. The content kind
 * travels as the strings ebook, epress and audio in both directions. Read the result with
 * getResponse after execute returns.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class GetUserShareService extends AbstractEShopReader {
	public static final String LOGTAG = TextHelper.appendSimpleName(GetUserShareService.class, TextHelper.startBuilder("eBookReader - "));
	

	public int userId;
	public int deviceId;
	public int contentId;
	/**
	 * Default that the only constructor always overwrites with its argument.
	 */
	public ContentType contentType = ContentType.EBOOK;
	/**
	 * Read from the app properties at construction time; execute builds its URL from whatever
	 * value the field holds then.
	 */
	public String endPointUrl = Properties.getProperty("getUserShareEndpoint");
	public GetUserSharesResponse response = new GetUserSharesResponse();
	
	
	/**
	 * Kind of content requested; execute sends it as ebook, epress or audio, and
	 * Share.setContentType(String) maps those same strings back.
	 */
	public static enum ContentType {
		EBOOK,
		EPRESS,
		AUDIOBOOK;
		
		private ContentType() {
			
		}
	}
	
	/**
	 * Holds the reply's status and shares, plus the fault data inherited from EShopResponse. The
	 * parser's handler installs a fresh empty list as soon as it is created, so after parsing
	 * shareList is empty, not null, when no share elements arrive.
	 */
	public static class GetUserSharesResponse extends EShopResponse {

		
	
		
		public List<Share> shareList;
		public String status;
		
		
		public List<Share> getShareList() {
			return shareList;
		}
		
		public String getStatus() {
			return status;
		}
		
		public void setShareList(final List<Share> shareList) {
			this.shareList = shareList;
		}
		
		public void setStatus(final String status) {
			this.status = status;
		}
		
		/**
		 * One share entry. Numeric fields arrive as element text and are parsed by the String
		 * setters; updated holds milliseconds since the epoch, or -1 when the date text could not
		 * be parsed.
		 */
		public static class Share {
			
			public int shareId;
			public int contentId;
			public ContentType contentType;
			public int shareType;
			public String userData;
			public int deviceId;
			public long updated;
			
			public ContentType getContentType() {
				return contentType;
			}
			
			/**
			 * Integer.valueOf throws for null, empty or non-numeric text or for values outside int
			 * range, and every such failure stores -1. For example "42" gives 42 and "4x" gives
			 * -1.
			 */
			public void setContentId(final String contentId) {
				try {
					this.contentId = Integer.valueOf(contentId);
				} catch (Exception ex) {
					this.contentId = -1;
				}
			}

			/**
			 * Only these three exact lowercase strings are recognized; any other value, null
			 * included, leaves contentType unchanged, which for a new Share means null.
			 */
			public void setContentType(final String contentType) {
				if ("ebook".equals(contentType)) {
					this.contentType = ContentType.EBOOK;
				} else if ("epress".equals(contentType)) {
					this.contentType = ContentType.EPRESS;
				} else if ("audio".equals(contentType)) {
					this.contentType = ContentType.AUDIOBOOK;
				}
				
			}

			/**
			 * Like setContentId, any text Integer.valueOf rejects becomes -1; setShareId and
			 * setShareType below follow the same rule.
			 */
			public void setDeviceId(final String deviceId) {
				try {
					this.deviceId = Integer.valueOf(deviceId);
				} catch (Exception ex) {
					this.deviceId = -1;
				}
			}
			
			
			public void setShareId(final String shareId) {
				try {
					this.shareId = Integer.valueOf(shareId);
				} catch (Exception ex) {
					this.shareId = -1;
				}
			}
			
			public void setShareType(final String shareType) {
				try {
					this.shareType = Integer.valueOf(shareType);
				} catch (Exception ex) {
					this.shareType = -1;
				}
			}
			
			public void setUpdated(final long updated) {
				this.updated = updated;
			}
			
			public void setUserData(final String userData) {
				this.userData = userData;
			}
			
			/**
			 * Overload for callers that already hold the enum; the parser uses the String form.
			 */
			public void setContentType(final ContentType contentType) {
				this.contentType = contentType;
			}
		
		}
	}
	
	public GetUserShareService(final int userId, final int deviceId, final int contentId, final ContentType contentType) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.contentId = contentId;
		this.contentType = contentType;
	}
	
	private void parseResponse(final InputStream in) throws IOException, ParserConfigurationException, SAXException {
		// Tracks the share being built in currentShare and the current field's text in data.
		// Elements match by name suffix in the listed order, so share is tested before shareId and
		// shareType; those names do not end in share and reach their own branches.
		final class GetUserSharesHandler extends DefaultHandler {
			
			public GetUserSharesResponse.Share currentShare;
			public GetUserSharesResponse response;
			public StringBuffer data = new StringBuffer();
			/**
			 * The pattern expects milliseconds and an offset that SimpleDateFormat's Z accepts,
			 * such as +0100. One formatter belongs to each handler and is used only from its
			 * callbacks.
			 */
			public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			
			/**
			 * Puts a new empty list on the response before parsing, replacing any list left by an
			 * earlier execute.
			 */
			public GetUserSharesHandler(final GetUserSharesResponse response) {
				this.response = response;
				this.response.setShareList(new ArrayList<GetUserSharesResponse.Share>());
			}
			
			// external entities are never loaded
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
			
			/**
			 * Text can arrive in several chunks per element, so chunks are appended.
			 */
			@Override
			public void characters(char[] ch, int start, int length) {
				data.append(ch, start, length);
			}
			
			/**
			 * Stores the trimmed text either on the response or on currentShare, depending on the
			 * element name. When a share element ends, currentShare is added to the list; its
			 * nested fields have already closed by then and filled it.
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
				} else if (localName.endsWith("share")) {
					response.getShareList().add(currentShare);
				} else if (localName.endsWith("shareId")) {
					currentShare.setShareId(trimmed);
				} else if (localName.endsWith("contentId")) {
					currentShare.setContentId(trimmed);
				} else if (localName.endsWith("shareType")) {
					currentShare.setShareType(trimmed);
				} else if (localName.endsWith("userData")) {
					currentShare.setUserData(trimmed);
				} else if (localName.endsWith("deviceId")) {
					currentShare.setDeviceId(trimmed);
				} else if (localName.endsWith("updated")) {
					// updated is parsed from the buffer with dateFormat. On success getTime()
					// stores milliseconds since the epoch; a ParseException stores -1 and prints
					// the stack trace.
					try {
						Date updated = dateFormat.parse(data.toString());
						currentShare.setUpdated(updated.getTime());
					} catch (ParseException pe) {
						currentShare.setUpdated(-1);
						pe.printStackTrace();
					}
				}  else if (localName.endsWith("contentType")) {
					currentShare.setContentType(trimmed);
				}
			}
			
			/**
			 * Starting a share creates a fresh Share without clearing data. Each field element
			 * clears data, so its end sees only its own text.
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
				} else if (localName.endsWith("share")) {
					currentShare = new GetUserSharesResponse.Share();
				} else if (localName.endsWith("shareId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("contentId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("shareType")) {
					data = new StringBuffer();
				} else if (localName.endsWith("userData")) {
					data = new StringBuffer();
				} else if (localName.endsWith("deviceId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("updated")) {
					data = new StringBuffer();
				} else if (localName.endsWith("contentType")) {
					data = new StringBuffer();
				}
			}
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// The reply is decoded as UTF-8, matching the request's declared charset.
		parser.parse(TextHelper.createInputSource(in,"UTF-8"), new GetUserSharesHandler(response));
	}
	
	public void execute() throws IOException, ParserConfigurationException, SAXException {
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
		serializer.startTag("http://ebook.service.example/services/types", "GetUserSharesRequest");
		serializer.startTag("http://ebook.service.example/services/types", "userId");
		serializer.text(Integer.toString(userId));
		serializer.endTag("http://ebook.service.example/services/types", "userId");
		serializer.startTag("http://ebook.service.example/services/types", "deviceId");
		serializer.text(Integer.toString(deviceId));
		serializer.endTag("http://ebook.service.example/services/types", "deviceId");
		serializer.startTag("http://ebook.service.example/services/types", "contentId");
		serializer.text(Integer.toString(contentId));
		serializer.endTag("http://ebook.service.example/services/types", "contentId");
		serializer.startTag("http://ebook.service.example/services/types", "contentType");
		// Writes the same lowercase strings that setContentType(String) recognizes in replies.
		switch (contentType) {
			case EBOOK:
				serializer.text("ebook");
				break;
			case EPRESS:
				serializer.text("epress");
				break;
			case AUDIOBOOK:
				serializer.text("audio");
				break;
		}
		serializer.endTag("http://ebook.service.example/services/types", "contentType");
		
		
		// TextHelper receives the request and Body tags that the other services close themselves
		// before endDocument.
		TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.service.example/services/types", "GetUserSharesRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		// Request settings go before connect, since HttpURLConnection rejects them once connected.
		currentConnection.setRequestMethod("POST");
		currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		currentConnection.setDoInput(true);
		currentConnection.setDoOutput(true);
		currentConnection.connect();
		
		OutputStream outStream = currentConnection.getOutputStream();
		TextHelper.writeToStream(writer, outStream);
		
		
		InputStream inputStream;
		try {
			// An HTTP error status can make this throw FileNotFoundException; the error stream is
			// parsed instead so a SOAP fault body still fills the fault fields.
			inputStream = currentConnection.getInputStream();
		} catch (FileNotFoundException fnf) {
			inputStream = currentConnection.getErrorStream();
		}
		
		try {
			parseResponse(inputStream);
		} finally {
			// Close errors are only logged, so an exception from parseResponse is still the one
			// that propagates.
			try {
				outStream.close();
				inputStream.close();
				closeConnection();
			} catch (Exception ex) {
				Log.e(LOGTAG, "close connection Exception", ex);
			}
		}

	}

	public GetUserSharesResponse getResponse() {
		return response;
	}
}

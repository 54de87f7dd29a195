/*
 * Sends a SOAP sign-out notification carrying a user id and an optional device id to the endpoint
 * named by the signOutNotificationEndPoint property, then records the reply status and any fault
 * details. execute serialises the request in memory, POSTs it over the connection from the base
 * class, and passes the reply or error body to parseResponse. parseResponse's SAX handler writes
 * into the response field, which getResponse exposes. Both ids are sent as numbers, so they are
 * parsed back from the strings the constructor stored.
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

import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class ReaderSignOutNotificationService extends AbstractEShopReader {

	public static final String LOGTAG = TextHelper.appendSimpleName(ReaderSignOutNotificationService.class,
			TextHelper.startBuilder("eBookReader"));
	
	/**
	 * Filled in place during parsing. status stays null when the reply has no status element.
	 */
	public ReaderSignOutNotificationResponse response = new ReaderSignOutNotificationResponse();
	
	/**
	 * Read from Properties when the instance is created. A malformed value makes execute fail with
	 * MalformedURLException before a connection is obtained.
	 */
	public String endPointUrl = Properties.getProperty("signOutNotificationEndPoint");
	
	public String userId;
	public String deviceId;

	/**
	 * The int user id is stored as text, and execute parses it back, which always succeeds because
	 * it came from an int. xdeviceId must be null or a decimal integer string such as "17".
	 */
	public ReaderSignOutNotificationService(int xuserId, String xdeviceId) {
		this.userId = String.valueOf(xuserId);
		this.deviceId = xdeviceId;
	}

	/**
	 * Reply status, with the fault fields inherited from EShopResponse. It is an inner class, so
	 * instances belong to a service object.
	 */
	public class ReaderSignOutNotificationResponse extends EShopResponse {
		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
		
		@Override
		public String toString(){ 
		    return TextHelper.startBuilder("SignOutListResponse [status=")
		            .append(status).append("]")
		            .append(super.toString()).toString();
		}

	}
	
	/**
	 * Parses the reply synchronously into response. Malformed XML reaches execute as SAXException.
	 */
	private void parseResponse(InputStream responseStream) throws IOException, ParserConfigurationException, SAXException {

        SAXParserFactory sax = SAXParserFactory.newInstance();
        // the response comes from the network, so external entities are not resolved
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = sax.newSAXParser();

        InputSource source = TextHelper.createInputSource(responseStream, "UTF-8");

        ActivateReaderHandler activateReaderHandler = new ActivateReaderHandler(this,
                response);
        parser.parse(source, activateReaderHandler);

	}

	/**
	 * Copies text into response. startElement clears the buffer for the five recognised names, and
	 * endElement stores the trimmed text in the field whose name the local name ends with.
	 * Matching is case-sensitive, so faultcode and faultCode use different setters.
	 */
	class ActivateReaderHandler extends DefaultHandler {

	    public ReaderSignOutNotificationResponse response;

	    public ActivateReaderHandler(ReaderSignOutNotificationService readerSignOutNotificationService,
	            ReaderSignOutNotificationResponse response2) {
            this.response = response2;
        }

        /**
         * Reset only at a recognised start tag. Text of other elements accumulates but is never
         * read, and text of nested children becomes part of the enclosing recognised element's
         * value.
         */
        public StringBuffer data = new StringBuffer();
	    
	    public EshopUrl eshopUrl = null;
	    public List<EshopUrl> eshopUrls = new ArrayList<EshopUrl>();

	    @Override
	    public void characters(char ch[], int start, int length) {
	        data.append(ch, start, length);
	    }

	    @Override
	    public void startElement(String namespaceURI, String localName,
	            String rawName, Attributes atts) {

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

	    /**
	     * For example, <status> done </status> stores "done". An empty element stores the empty
	     * string.
	     */
	    @Override
        public void endElement(String namespaceURI, String localName, String rawName) {
                String content = data.toString().trim();
	            
                if(localName.endsWith("faultcode")) {
                    response.setFaultcode(content);
                } else if(localName.endsWith("faultCode")) {
                    response.setFaultCode(content);
                } else if(localName.endsWith("faultstring")) {
                    response.setFaultString(content);
                } else if(localName.endsWith("faultMessage")) {
                    response.setFaultMessage(content);
                } else if(localName.endsWith("status")) {
                    response.setStatus(content);
                }
	                
	    }
	    
	}	
	
	/**
	 * The whole request is serialised before connecting. The method, content type and
	 * doInput/doOutput are set before connect, because HttpURLConnection refuses those changes
	 * afterwards. The body is written before the reply is read.
	 */
	public void execute() throws IOException, ParserConfigurationException, SAXException {

        URL url;

        url = new URL(endPointUrl);
	    

        Log.i(LOGTAG, "Connecting url=" + url);

        currentConnection = getConnection(url);
        
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = TextHelper.createXmlWriter(serializer);
        
        //<soapenv:Envelope ...
        serializer.startDocument("UTF-8", true);
        serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
        
        //<soapenv:Header/>
        serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
        serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
        
        //<soapenv:Body>
        serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        //<typ:ReaderSignOutNotificationRequest>
        serializer.startTag("http://ebook.mbe.com/services/types", "ReaderSignOutNotificationRequest");

        serializer.startTag("http://ebook.mbe.com/services/types", "userId");
        // new Integer turns the stored text back into a number, so "42" is written as 42. No
        // endTag is called here, so the helper must close userId for the later tag ends to match.
        TextHelper.writeTextAndEndTag(new Integer(userId), serializer, "http://ebook.mbe.com/services/types", "userId");


        // A non-numeric deviceId makes new Integer throw NumberFormatException here, before
        // connect is called and before any request is sent. A null deviceId leaves the element
        // out.
        if(this.deviceId != null) {
            serializer.startTag("http://ebook.mbe.com/services/types", "deviceId");
            TextHelper.writeTextAndEndTag(new Integer(deviceId), serializer, "http://ebook.mbe.com/services/types", "deviceId");
        }
        
        TextHelper.endTwoTagsAndDocument(serializer, 
                "http://ebook.mbe.com/services/types", "ReaderSignOutNotificationRequest",
                "http://schemas.xmlsoap.org/soap/envelope/", "Body");
        
        currentConnection.setRequestMethod("POST");
        currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        currentConnection.setDoInput(true);
        currentConnection.setDoOutput(true);
        currentConnection.connect();
        OutputStream out = currentConnection.getOutputStream();
        
        TextHelper.writeToStream(writer, out);

        InputStream in;
        // Some HTTP error statuses make getInputStream throw FileNotFoundException. The error body
        // is then parsed instead, so SOAP fault details still reach the response.
        try {
        	in = currentConnection.getInputStream();
        } catch (FileNotFoundException e) {
        	// an error response is read from the error stream
        	in = currentConnection.getErrorStream();
        }
        
        try {
            parseResponse(in);
        } finally {
            // Reached whether or not parsing succeeded; close failures are logged, not thrown.
            try {
                out.close();
                in.close();
                closeConnection();
            } catch (Exception e) {
                Log.e(LOGTAG, "close connection Exception", e);
            }
        }
	}

	/**
	 * Returns the object filled by the last execute.
	 */
	public ReaderSignOutNotificationResponse getResponse() {
		return response;
	}
	
}

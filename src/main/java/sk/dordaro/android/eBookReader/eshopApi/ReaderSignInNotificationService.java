/*
 * Sends a SOAP sign-in notification with a user id, an optional device id and a pns id to the
 * endpoint named by the signInNotificationEndPoint property, then records the reply. The
 * constructor stores the request values. execute builds the envelope in memory with an
 * XmlSerializer and POSTs it over the connection obtained from the base class. It then passes the
 * reply stream to parseResponse, whose SAX handler writes the fault fields and status into the
 * shared response field. Callers read that object through getResponse once execute has returned.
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

public class ReaderSignInNotificationService extends AbstractEShopReader {

	public static final String LOGTAG = TextHelper.appendSimpleName(ReaderSignInNotificationService.class,
			TextHelper.startBuilder("eBookReader"));
	
	/**
	 * Read from Properties when the instance is created. execute turns it into a URL before
	 * obtaining a connection, so a malformed value fails with MalformedURLException before
	 * anything is sent.
	 */
	public String endPointUrl = Properties.getProperty("signInNotificationEndPoint");	
	
	/**
	 * Created together with the service and filled in place by the handler, so getResponse returns
	 * this same object. status stays null if the reply has no status element.
	 */
	public ReaderSignInNotificationResponse response = new ReaderSignInNotificationResponse();
	
	public String userId;
	public String deviceId;
	public String pnsId;
	
	/**
	 * userId is kept as its decimal text, so 42 becomes "42". deviceId may be null; the request
	 * then has no deviceId element.
	 */
	public ReaderSignInNotificationService(int userId, String deviceId, String pnsId) {
		this.userId = String.valueOf(userId);
		this.deviceId = deviceId;
		this.pnsId = pnsId;
	}
	
	/**
	 * Holds the reply status next to the fault fields inherited from EShopResponse. It is a
	 * non-static inner class, so it can only be created through a service instance.
	 */
	public class ReaderSignInNotificationResponse extends EShopResponse {
		public String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
		
		@Override
		public String toString(){ 
		    return TextHelper.startBuilder("SignInListResponse [status=")
		            .append(status).append("]")
		            .append(super.toString()).toString();
		}

	}
	
	/**
	 * Parsing is synchronous, so every recognised element has been copied into response by the
	 * time parse returns. Parser setup problems and malformed XML reach execute as the declared
	 * exceptions.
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
	 * Collects text per element. startElement clears the buffer for the five recognised names,
	 * characters appends to it, and endElement copies the trimmed buffer into the matching
	 * response field. Matching uses a case-sensitive suffix, so faultcode and faultCode go to
	 * different setters, and any local name ending in status counts as status.
	 */
	class ActivateReaderHandler extends DefaultHandler {

	    public ReaderSignInNotificationResponse response;

	    public ActivateReaderHandler(ReaderSignInNotificationService readerSignInNotificationService,
	            ReaderSignInNotificationResponse response2) {
            this.response = response2;
        }

        /**
         * Shared by all elements and reset only at a recognised start tag. Text from other
         * elements piles up but is never read, and a recognised element's value is all text
         * between its tags, including the text of any nested children.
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
	     * Trimming drops layout whitespace: <status> ok </status> stores "ok". An empty element
	     * stores the empty string, not null.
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
	 * The envelope is built completely before any network I/O. The method, header and
	 * doInput/doOutput flags are set before connect, because HttpURLConnection rejects those
	 * changes once connected. The body is written before the reply is read.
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
        //<typ:ReaderSignInNotificationRequest>
        serializer.startTag("http://ebook.mbe.com/services/types", "ReaderSignInNotificationRequest");

        serializer.startTag("http://ebook.mbe.com/services/types", "userId");
        serializer.text(String.valueOf(userId));
        serializer.endTag("http://ebook.mbe.com/services/types", "userId");
        
        // With a null deviceId the element is left out entirely instead of being written with the
        // text null.
        if(this.deviceId != null) {
            serializer.startTag("http://ebook.mbe.com/services/types", "deviceId");
            serializer.text(String.valueOf(deviceId));
            serializer.endTag("http://ebook.mbe.com/services/types", "deviceId");
        }
        
        serializer.startTag("http://ebook.mbe.com/services/types", "pnsId");
        serializer.text(pnsId);
        serializer.endTag("http://ebook.mbe.com/services/types", "pnsId");
        
        TextHelper.endTwoTagsAndDocument(serializer, 
                "http://ebook.mbe.com/services/types", "ReaderSignInNotificationRequest",
                "http://schemas.xmlsoap.org/soap/envelope/", "Body");
        
        currentConnection.setRequestMethod("POST");
        currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        currentConnection.setDoInput(true);
        currentConnection.setDoOutput(true);
        currentConnection.connect();
        OutputStream out = currentConnection.getOutputStream();
        
        TextHelper.writeToStream(writer, out);

        InputStream in;
        // For some error statuses, such as 404, HttpURLConnection throws FileNotFoundException
        // from getInputStream. The error body is then parsed the same way, so a SOAP fault still
        // lands in the fault fields.
        try {
        	in = currentConnection.getInputStream();
        } catch (FileNotFoundException e) {
        	// an error response is read from the error stream
        	in = currentConnection.getErrorStream();
        }
        
        // Parse errors still propagate, but the streams and connection are closed on that path too.
        try {
            parseResponse(in);
        } finally {
            // Closes out, then in, then the connection. The catch keeps a close failure from
            // replacing an exception thrown by parseResponse.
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
	 * Returns the object filled by the last execute, so read it only after execute has returned.
	 */
	public ReaderSignInNotificationResponse getResponse() {
		return response;
	}
	
}

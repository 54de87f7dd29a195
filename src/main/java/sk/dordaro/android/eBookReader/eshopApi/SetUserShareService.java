/*
 * Sends a batch of share set/unset operations for one user and device to the endpoint named by the
 * setUserShareEndpoint property and collects the per-share results. Callers build
 * SetUserSharesShareRequest objects, pass them to the constructor and call execute. execute
 * serialises a shareList with one share element per request, POSTs it and parses the reply. The
 * SAX handler fills SerUserSharesResponse with the overall status, the fault fields and one
 * SetUserSharesShareItem per reply share element, kept in reply order. getResponse returns that
 * object afterwards.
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

public class SetUserShareService extends AbstractEShopReader {

    public static final String LOGTAG = TextHelper.appendSimpleName(SetUserShareService.class,
            TextHelper.startBuilder("eBookReader - "));

    /**
     * operationResponses stays null until execute parses a reply, because only the handler's
     * constructor assigns a list to it.
     */
    public SerUserSharesResponse response = new SerUserSharesResponse();

    /**
     * Read from Properties when the instance is created. A malformed value makes execute throw
     * MalformedURLException before a connection is obtained.
     */
    public String endPointUrl = Properties.getProperty("setUserShareEndpoint");
    
    public int userId;
    public int deviceId;
    /**
     * The constructor never leaves this null. An empty list still produces an empty shareList
     * element.
     */
    public List<SetUserSharesShareRequest> operations;
    
    /**
     * if operations are null, empty list is created
     * 
     * @param xuserId
     * @param xdeviceId
     * @param xoperations
     */
    public SetUserShareService(int xuserId, int xdeviceId,
            List<SetUserSharesShareRequest> xoperations) {
        super();
        this.userId = xuserId;
        this.deviceId = xdeviceId;
        // A non-null list is kept by reference, not copied. Requests the caller adds to it before
        // execute are therefore sent too.
        if(xoperations == null) {
            this.operations = new ArrayList<SetUserSharesShareRequest>();
        } else {
            this.operations = xoperations;
        }
    }


    /**
     * One operation to send. A value of -1 in shareId or shareType means that element is left out
     * of the request. contentId is always written, even when it is -1, and a null userData is left
     * out.
     */
    public static class SetUserSharesShareRequest {

        public enum OPERATION {set, unset};
        
        public OPERATION operation;
        public int shareId = -1;;
        public int contentId = -1;;
        public int shareType = -1;;
        public String userData = null;
        /**
         * The EBOOK default never survives construction, because the constructor assigns its last
         * argument, which may be null.
         */
        public GetUserShareService.ContentType contentType = GetUserShareService.ContentType.EBOOK;

        public SetUserSharesShareRequest(OPERATION operation, int shareId,
                int contentId, int shareType,
                String userData,
                GetUserShareService.ContentType t) {
            this.operation = operation;
            this.shareId = shareId;
            this.contentId = contentId;
            this.shareType = shareType;
            this.userData = userData;
            this.contentType = t;
        }
        
        
    }
    
    /**
     * One result per share element in the reply. Its OPERATION enum is a different type from the
     * request's, even though both list set and unset.
     */
    public static class SetUserSharesShareItem {

        public enum OPERATION {set, unset}

        public int shareId;
        public OPERATION operation;
        /**
         * Numeric per-share status parsed from the reply text.
         */
        public int status;
        
        public OPERATION getOperation() {
            return operation;
        }

        public int getShareid() {
            return shareId;
        }

        public int getStatus() {
            return status;
        }

        public void setOperation(OPERATION operation) {
            this.operation = operation;
        }

        public void setShareid(int shareId) {
            this.shareId = shareId;
        }
        
        public void setStatus(int status) {
            this.status = status;
        }
        
    }
    
    /**
     * Overall status as text, fault fields from EShopResponse, and per-share results in the order
     * the reply lists them.
     */
    public static class SerUserSharesResponse extends EShopResponse {

        public String status;
        
        public List<SetUserSharesShareItem> operationResponses;

        public List<SetUserSharesShareItem> getOperationResponses() {
            return operationResponses;
        }

        public String getStatus() {
            return status;
        }

        public void setOperationResponses(
                List<SetUserSharesShareItem> operationResponses) {
            this.operationResponses = operationResponses;
        }

        public void setStatus(String status) {
            this.status = status;
        }
        
    }
    
    /**
     * Parses the reply in a single pass. responseItem is non-null only between a share start tag
     * and its end tag, and that decides where a status goes: outside a share it is the overall
     * status string, inside it is the item's numeric status. Recognised leaf elements clear the
     * text buffer at their start tag.
     */
    class GetUserSharesHandler extends DefaultHandler {

        public SerUserSharesResponse response;
        public SetUserSharesShareItem responseItem;
        
        public GetUserSharesHandler(SetUserShareService getUserSharesService,
                SerUserSharesResponse getUserSharesResponsexx) {

            this.response = getUserSharesResponsexx;
            // A new list on each parse means results from an earlier execute are replaced rather
            // than appended to.
            response.setOperationResponses(new ArrayList<SetUserSharesShareItem>());
            
        }

        /**
         * Reset only at recognised leaf start tags. Text from other elements accumulates and is
         * ignored, so each recognised leaf's value is just its own text.
         */
        public StringBuffer data = new StringBuffer();
        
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
            } else if(localName.endsWith("share")){
                // The buffer is not cleared here because the share element's own text is never
                // read.
                responseItem = new SetUserSharesShareItem();
            } else if(localName.endsWith("operation")){
                data = new StringBuffer();
            } else if(localName.endsWith("shareId")){
                data = new StringBuffer();
            }

        }

        @Override
        public void endElement(String namespaceURI, String localName, String rawName) {
            
            // Computed for every end tag. Elements that are not recognised just ignore it.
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
                // Example: <status>OK</status> directly under the reply sets the overall status to
                // "OK", while <status>0</status> inside a share sets that item's status to 0.
                if(responseItem == null) {
                    response.setStatus(content);
                } else {
                    // Parses the trimmed text; a non-numeric status throws NumberFormatException.
                    responseItem.setStatus(Integer.valueOf(content));
                }
            } else if(localName.endsWith("share")){
                // The item is added when its share closes, which keeps items in reply order.
                // Clearing responseItem sends any later status back to the overall response.
                response.operationResponses.add(responseItem);
                responseItem = null;
            } else if(localName.endsWith("operation")){
                // valueOf accepts only the exact text set or unset, and this reads the buffer
                // untrimmed, so other text, including surrounding whitespace, throws
                // IllegalArgumentException. operation and shareId are expected only inside a
                // share, because responseItem is null elsewhere.
                responseItem.setOperation(SetUserSharesShareItem.OPERATION.valueOf(data.toString()));
            } else if(localName.endsWith("shareId")){
                // Trimmed text, as with status.
                responseItem.setShareid(Integer.valueOf(content));
            }
            
        }
        
    }
    
    /**
     * Parses synchronously; by the time parse returns, response and its item list are complete.
     * Parser setup errors and malformed XML propagate to execute.
     */
    private void parseResponse(InputStream responseStream) throws IOException,
            ParserConfigurationException, SAXException {

        SAXParserFactory sax = SAXParserFactory.newInstance();
        // the response comes from the network, so external entities are not resolved
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = sax.newSAXParser();

        InputSource source = TextHelper.createInputSource(responseStream, "UTF-8");

        GetUserSharesHandler getUserSharesHandler = new GetUserSharesHandler(this, response);
        parser.parse(source, getUserSharesHandler);

    }
    
    /**
     * The full envelope is built in memory first. The method, header and doInput/doOutput are then
     * set before connect, because HttpURLConnection refuses those changes once connected. The body
     * is written before the reply is requested.
     */
    public void execute() throws IOException, ParserConfigurationException, SAXException {

        URL url;

        url = new URL(endPointUrl);

        Log.i(LOGTAG, "Connecting url=" + url);

        currentConnection = getConnection(url, true);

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
        //<typ:SetUserSharesRequest>
        serializer.startTag("http://ebook.mbe.com/services/types", "SetUserSharesRequest");

        serializer.startTag("http://ebook.mbe.com/services/types", "userId");
            serializer.text(Integer.toString(userId));
        serializer.endTag("http://ebook.mbe.com/services/types", "userId");

        serializer.startTag("http://ebook.mbe.com/services/types", "deviceId");
            serializer.text(Integer.toString(deviceId));
        serializer.endTag("http://ebook.mbe.com/services/types", "deviceId");
        
        serializer.startTag("http://ebook.mbe.com/services/types", "shareList");
        
        // Each request becomes one share element, written in list order.
        for (SetUserSharesShareRequest operation : operations) {
            serializer.startTag("http://ebook.mbe.com/services/types", "share");

            serializer.startTag("http://ebook.mbe.com/services/types", "operation");
            // Any value other than set, including a null operation, is written as unset.
            serializer.text(operation.operation == SetUserSharesShareRequest.OPERATION.set?"set":"unset");
            serializer.endTag("http://ebook.mbe.com/services/types", "operation");
            
            // -1 is the field default and means leave the element out. Any other value, including
            // 0, is written.
            if(operation.shareId != -1) {
                serializer.startTag("http://ebook.mbe.com/services/types", "shareId");
                serializer.text(Integer.toString(operation.shareId));
                serializer.endTag("http://ebook.mbe.com/services/types", "shareId");
            }

            serializer.startTag("http://ebook.mbe.com/services/types", "contentId");
            serializer.text(Integer.toString(operation.contentId));
            serializer.endTag("http://ebook.mbe.com/services/types", "contentId");

            if(operation.shareType != -1) {
                serializer.startTag("http://ebook.mbe.com/services/types", "shareType");
                serializer.text(Integer.toString(operation.shareType));
                serializer.endTag("http://ebook.mbe.com/services/types", "shareType");
            }

            serializer.startTag("http://ebook.mbe.com/services/types", "contentType");
            // A null contentType throws NullPointerException at this switch. A constant without a
            // case leaves contentType as an empty element.
            switch (operation.contentType) {
            case EBOOK:
                serializer.text("ebook");
                break;
            case EPRESS:
                serializer.text("epress");
                break;
            case AUDIOBOOK:
                serializer.text("audio");
                break;
            default:
                break;
            }
            serializer.endTag("http://ebook.mbe.com/services/types", "contentType");
            
            if(operation.userData != null) {
                serializer.startTag("http://ebook.mbe.com/services/types", "userData");
                serializer.text(operation.userData);
                serializer.endTag("http://ebook.mbe.com/services/types", "userData");
            }
            
            serializer.endTag("http://ebook.mbe.com/services/types", "share");

        }

        serializer.endTag("http://ebook.mbe.com/services/types", "shareList");

        TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.mbe.com/services/types", "SetUserSharesRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body");

        currentConnection.setRequestMethod("POST");
        currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        currentConnection.setDoInput(true);
        currentConnection.setDoOutput(true);
        currentConnection.connect();
        // Both streams start null so the finally block closes only what was opened. If
        // getOutputStream or the write fails, in is never assigned, and only out, if set, and the
        // connection are closed.
        OutputStream out = null;
        InputStream in = null;
        try {
            out = currentConnection.getOutputStream();

            TextHelper.writeToStream(writer, out);

            // Some HTTP error statuses make getInputStream throw FileNotFoundException. The error
            // body is then parsed, so SOAP faults still reach the fault fields.
            try {
                // normal case
                in = currentConnection.getInputStream();
            } catch (FileNotFoundException e) {
                // an error response is read from the error stream
                in = currentConnection.getErrorStream();
            }

            // On a parse failure the exception propagates; the close block below still runs.
            parseResponse(in);
        } finally {
            // Close failures are caught and logged so they never replace an exception thrown by
            // parsing or writing.
            try {
                if (out != null) {
                    out.close();
                }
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
     * Returns the object filled by the last execute. Its operationResponses is null if execute has
     * not parsed a reply.
     */
    public SerUserSharesResponse getResponse() {
        return response;
    }
    
}

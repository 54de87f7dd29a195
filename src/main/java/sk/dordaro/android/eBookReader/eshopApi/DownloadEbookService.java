/*
 * Sends one SOAP request that asks the eShop for a book download and parses the XML answer into a
 * DownloadEbookResponse. The constructor records the user, device, book and content type and
 * creates the response object. execute() then builds the envelope in memory, POSTs it, and reads
 * the normal or error stream. It hands that stream to parseResponse, whose SAX handler writes the
 * status, download URL, delay, file size and any fault fields straight into the shared response.
 * Callers run execute() first and read the result through getResponse() afterwards.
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

/**
 * Access to download ebook from eShop.
 * 
 */
public class DownloadEbookService extends AbstractEShopReader {
    public static final String LOGTAG = "eBookReader";

    /**
     * Holds downloadEbook response state.
     * 
     * 
     */
    public static class DownloadEbookResponse extends EShopResponse {
        /**
         * Filled only by DownloadEbookHandler.endElement; delay and fileSize stay 0 and the
         * strings stay null when the answer lacks the matching element.
         */
        public String status;
        public String downloadURL;
        public int delay;
        public int fileSize;

        public int getDelay() {
            return delay;
        }

        public String getDownloadURL() {
            return downloadURL;
        }

        public int getFileSize() {
            return fileSize;
        }

        public String getStatus() {
            return status;
        }

        public void setDelay(final int delay) {
            this.delay = delay;
        }

        public void setDownloadURL(final String downloadURL) {
            this.downloadURL = downloadURL;
        }

        public void setFileSize(final int fileSize) {
            this.fileSize = fileSize;
        }

        public void setStatus(final String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // The inherited part starts with its own comma, so the result reads
            // "status=...,downloadURL=..., delay=...,
            // fileSize=...,faultCode=...,faultString=...,faultMessage=...".
            return TextHelper.startBuilder("status=").append(status).append(",downloadURL=")
                .append(downloadURL).append(", delay=").append(delay).append(", fileSize=")
                .append(fileSize).append(super.toString()).toString();
        }

    }

    /**
     * Type of books.
     */
    public enum BookTypes {
        /** Ebook type */
        EBOOK,
        /** Epress type */
        EPRESS,
        /** Addon type */
        ADDON,
        /** Audiobook type */
        AUDIOBOOK
    }

    /**
     * Collects the fault and download fields of the service answer into the response.
     */
    private class DownloadEbookHandler extends DefaultHandler {

        /**
         * The same object the service exposes through getResponse(), so every setter call here is
         * visible to the caller once parsing ends.
         */
        public DownloadEbookResponse response;
        /**
         * Collects element text; it is replaced only when a recognised element starts, so text
         * from other elements keeps piling up in the current buffer.
         */
        public StringBuffer data = new StringBuffer();

        public DownloadEbookHandler(final DownloadEbookResponse response) {
            this.response = response;
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            // SAX may deliver one text node in several chunks, so chunks are appended rather than
            // stored.
            data.append(ch, start, length);
        }

        @Override
        public void endElement(final String uri, final String localName, final String name)
        {
            // Trimming drops the indentation and newlines around the text, e.g. "\n  1024 "
            // becomes "1024".
            final String value = data.toString().trim();
            // Names are matched by suffix and the first matching branch wins; faultcode and
            // faultCode differ only in case and go to separate fields.
            if (localName.endsWith("faultcode")) {
                response.setFaultcode(value);

            } else if (localName.endsWith("faultCode")) {
                response.setFaultCode(value);

            } else if (localName.endsWith("faultstring")) {
                response.setFaultString(value);

            } else if (localName.endsWith("faultMessage")) {
                response.setFaultMessage(value);

            } else if (localName.endsWith("status")) {
                response.setStatus(value);

            } else if (localName.endsWith("downloadURL")) {
                response.setDownloadURL(value);

            } else if (localName.endsWith("filesize")) {
                // A value that is empty or not a decimal integer throws NumberFormatException,
                // which stops the parse and leaves execute() unchecked; "1024" becomes 1024.
                response.setFileSize(new Integer(value));

            } else if (localName.endsWith("delay")) {
                response.setDelay(new Integer(value));

            }
        }

        @Override
        public void startElement(final String arg0, final String localName, final String arg2,
                                 final Attributes arg3)
                                                        {
            // Starting a fresh buffer here keeps text read before this element out of its value.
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

            } else if (localName.endsWith("downloadURL")) {
                data = new StringBuffer();

            } else if (localName.endsWith("filesize")) {
                data = new StringBuffer();

            } else if (localName.endsWith("delay")) {
                data = new StringBuffer();

            }
        }

    }

    /**
     * Field initialisers run before the constructor body, so the endpoint is read from Properties
     * once per instance.
     */
    public String endPointUrl = Properties.getProperty("downloadEbookEndPoint");

    /**
     * Content of response after execution of service call.
     */
    public DownloadEbookResponse response;

    public int userId, deviceId, ebookId;
    public BookTypes bookType;

    /**
     * Creates the service for the given user, device, book and content type.
     */
    public DownloadEbookService(final int userId, final int deviceId, final int ebookId,
                                final BookTypes bookType) {
        // One response per service instance; a second execute() writes into the same object, and
        // fields missing from the second answer keep their earlier values.
        this.response = new DownloadEbookResponse();
        this.userId = userId;
        this.deviceId = deviceId;
        this.ebookId = ebookId;
        this.bookType = bookType;
    }

    /**
     * Creates the service for an ebook.
     */
    public DownloadEbookService(final int userId, final int deviceId, final int ebookId) {
        // With EBOOK as the type, the request carries contentType "ebook".
        this(userId, deviceId, ebookId, BookTypes.EBOOK);
    }

    /**
     * Parses the service answer into the response.
     * <p/>
     * 
     * @param inputStream
     *            input from service call.
     * @throws IOException
     *             IO exception
     * @throws ParserConfigurationException
     *             parse exception
     * @throws SAXException
     *             parse exception
     */
    private void parseResponse(final InputStream inputStream) throws IOException,
        ParserConfigurationException, SAXException {
        // A new factory and parser are made on each call; parse returns only after the whole
        // answer is read.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser saxParser = factory.newSAXParser();
        final DownloadEbookHandler handler = new DownloadEbookHandler(response);
        // The stream is wrapped with UTF-8 named as its encoding, matching the charset declared on
        // the request.
        final InputSource source = TextHelper.createInputSource(inputStream, "UTF-8");

        saxParser.parse(source, handler);
    }

    public void execute() throws IOException, ParserConfigurationException, SAXException {
        // The connection is kept in the inherited currentConnection so closeConnection() can
        // handle it in the finally block.
        currentConnection = getConnection(new URL(this.endPointUrl));

        final XmlSerializer xmlOut;
        final StringWriter writer;
        OutputStream outputStream;
        InputStream inputStream;

        xmlOut = Xml.newSerializer();
        // The serializer writes into writer, so the whole envelope exists in memory before the
        // connection is configured.
        writer = TextHelper.createXmlWriter(xmlOut);

        final String envelopNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
        final String mbeNamespace = "http://ebook.shop.example/services/types";

        Log.i(LOGTAG, TextHelper.startBuilder("DownloadReader request:").append(userId)
            .append(", ").append(deviceId).append(", ").append(ebookId).append(", ")
            .append(bookType).toString());
        xmlOut.startDocument("UTF-8", true);

        // Resulting shape: Envelope, empty Header, Body, then DownloadEbookRequest holding userId,
        // deviceId, ebookId and an optional contentType.
        xmlOut.startTag(envelopNamespace, Constants.ENVELOPETAG);
        xmlOut.startTag(envelopNamespace, "Header");
        xmlOut.endTag(envelopNamespace, "Header");

        xmlOut.startTag(envelopNamespace, "Body");

        xmlOut.startTag(mbeNamespace, "DownloadEbookRequest");

        xmlOut.startTag(mbeNamespace, "userId");
        // The start tag is opened here; the helper writes the number as text and closes the same
        // tag, so the tag names must match.
        TextHelper.writeTextAndEndTag(new Integer(userId), xmlOut, mbeNamespace,
            "userId");

        xmlOut.startTag(mbeNamespace, "deviceId");
        TextHelper.writeTextAndEndTag(new Integer(deviceId), xmlOut, mbeNamespace,
            "deviceId");

        xmlOut.startTag(mbeNamespace, "ebookId");
        TextHelper.writeTextAndEndTag(new Integer(ebookId), xmlOut, mbeNamespace,
            "ebookId");

        // contentType is left out entirely when bookType is null; otherwise, for example, ADDON is
        // sent as "addonPkg" and AUDIOBOOK as "audio".
        if (this.bookType != null) {

            xmlOut.startTag(mbeNamespace, "contentType");
            if (bookType == BookTypes.EPRESS) {
                xmlOut.text("epress");
            } else if (bookType == BookTypes.EBOOK) {
                xmlOut.text("ebook");
            } else if (bookType == BookTypes.ADDON) {
                xmlOut.text("addonPkg");
            } else if (bookType == BookTypes.AUDIOBOOK) {
                xmlOut.text("audio");
            }
            xmlOut.endTag(mbeNamespace, "contentType");
        }

        // Closes the request element and then Body, innermost first, and finishes the document.
        TextHelper.endTwoTagsAndDocument(xmlOut, mbeNamespace, "DownloadEbookRequest",
            envelopNamespace, "Body");

        // HttpURLConnection accepts these settings only before connect(); setDoOutput(true) is
        // what allows getOutputStream() for the POST body.
        currentConnection.setRequestMethod("POST");
        currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        currentConnection.setDoInput(true);
        currentConnection.setDoOutput(true);
        currentConnection.connect();

        // The body must be written before the input stream is requested, because reading the
        // answer completes the request.
        outputStream = currentConnection.getOutputStream();

        // write envelop to outputStream
        TextHelper.writeToStream(writer, outputStream);
        try {
            // HttpURLConnection throws FileNotFoundException for some error statuses such as 404;
            // the error body is then parsed instead, so a SOAP fault still fills the fault fields.
            inputStream = currentConnection.getInputStream();
        } catch (final FileNotFoundException e) {
            // on error the answer is read from the error stream
            inputStream = currentConnection.getErrorStream();
        }

        try {
            // Cleanup runs even when parsing throws; close failures are only logged, so an
            // exception from the parse still reaches the caller.
            parseResponse(inputStream);
        } finally {
            try {
                outputStream.close();
                inputStream.close();

                closeConnection();
            } catch (final Exception e) {
                Log.e(LOGTAG, "close connection Exception", e);
            }
        }
    }

    /**
     * Holds actual instance of {@link DownloadEbookResponse}.
     * <p/>
     * 
     * @return {@link DownloadEbookResponse}
     */
    public DownloadEbookResponse getResponse() {
        // Returns the object filled by execute(); before any call its fields are null or 0.
        return response;
    }

}

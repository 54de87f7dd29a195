/*
 * Registers a user at the eShop by sending one SOAP request with the app id, eshop id, nickname,
 * password and an optional email. Both constructors URL-encode the password and create the
 * response object. execute() builds the envelope in memory, POSTs it on a connection opened with
 * the two-argument getConnection, and parses the normal or error stream with
 * EShopRegistrationHandler. That handler stores only the fault fields and the status in the
 * response, which the caller then reads through getResponse().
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * Registers a user at the eShop.
 * 
 */
public class EShopRegistrationService extends AbstractEShopReader {

    /**
     * Adds only a status to the inherited fault fields; it is an inner class, so it is created
     * through the service's constructors.
     */
    public class EShopRegistrationResponse extends EShopResponse {
        public String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(final String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // Output looks like status=...", followed by the inherited fault part that begins with
            // ",faultCode=".
            return TextHelper.startBuilder("status=").append(status).append("\"")
                .append(super.toString()).toString();
        }

    }

    /**
     * The same buffer scheme as the other services, limited to fault elements and status.
     */
    private class EShopRegistrationHandler extends DefaultHandler {
        public EShopRegistrationResponse response;
        /**
         * Reset only when a recognised element starts; text of other elements accumulates into the
         * current buffer.
         */
        public StringBuffer data = new StringBuffer();

        public EShopRegistrationHandler(final EShopRegistrationResponse response) {
            this.response = response;
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            data.append(ch, start, length);
        }

        @Override
        public void endElement(final String uri, final String localName, final String name)
        {
            // Text is trimmed before it is stored; matching is by name suffix, and the first
            // branch that matches wins.
            final String value = data.toString().trim();
            if (localName.endsWith("faultcode")) {
                response.setFaultcode(value);

            } else if (localName.endsWith("faultCode")) {
                response.setFaultCode(value);

            } else if (localName.endsWith("faultstring")) {
                response.setFaultString(value);

            } else if (localName.endsWith("faultMessage")) {
                response.setFaultMessage(value);

            } else if (localName.endsWith("status")) {
                // Any element whose name ends in "status" lands here, whatever its prefix.
                response.setStatus(value);

            }

        }

        @Override
        public void startElement(final String arg0, final String localName, final String arg2,
                                 final Attributes arg3)
                                                        {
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

    public static final String LOGTAG = "eBookReader";

    public int appId, eshopId;
    public String nickname, password, email;
    public EShopRegistrationResponse response;

    /**
     * Read from Properties when the instance is created.
     */
    public String endPointUrl = Properties.getProperty("registerUserEndpoint");

    public EShopRegistrationService(final int appId, final int eshopId, final String nickname,
                                    final String password) {
        this.response = new EShopRegistrationResponse();
        // A null email makes execute() leave out the email element.
        this.email = null;
        this.appId = appId;
        this.eshopId = eshopId;
        this.nickname = nickname;
        try {
            // The password is stored URL-encoded and sent in that form, e.g. "a b&c" becomes
            // "a+b%26c". UTF-8 is a charset every Java platform must support, so the catch only
            // logs.
            this.password = URLEncoder.encode(password, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.w(LOGTAG, e);
        }
    }

    public EShopRegistrationService(final int appId, final int eshopId, final String nickname,
                                    final String password, final String email) {
        // Same as the four-argument constructor, except that the email is kept and sent.
        this.response = new EShopRegistrationResponse();
        this.appId = appId;
        this.eshopId = eshopId;
        this.nickname = nickname;
        this.email = email;
        try {
            this.password = URLEncoder.encode(password, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.w(LOGTAG, e);
        }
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
        // A new parser is built on every call; parse returns after the whole answer has been read.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser saxParser = factory.newSAXParser();
        final EShopRegistrationHandler handler = new EShopRegistrationHandler(response);
        // The stream is read with UTF-8 named as its encoding, matching the request's declared
        // charset.
        final InputSource source = TextHelper.createInputSource(inputStream, "UTF-8");

        saxParser.parse(source, handler);
    }

    public void execute() throws IOException, ParserConfigurationException, SAXException {
        final URL url = new URL(this.endPointUrl);
        // The two-argument getConnection variant is used here with true, unlike the login and
        // download services.
        currentConnection = getConnection(url, true);

        final XmlSerializer xmlOut;
        final StringWriter writer;
        // Both streams start as null so the finally block can tell which ones were actually
        // opened.
        OutputStream outputStream = null;
        InputStream inputStream = null;

        xmlOut = Xml.newSerializer();
        writer = TextHelper.createXmlWriter(xmlOut);

        final String envelopNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
        final String mbeNamespace = "http://ebook.shop.example/services/types";

        Log.i(LOGTAG, TextHelper
            .startBuilder("RegisterUser request:: appId:").append(appId)
            .append(" eshopId: ").append(eshopId).append(" nickname: ").append(nickname)
            .toString());
        // Only the path of the endpoint is logged.
        Log.d(LOGTAG, "urlpath: " + url.getPath());
        xmlOut.startDocument("UTF-8", true);

        // Envelope shape: empty Header, then Body holding RegisterUserRequest with appId, eshopId,
        // nickname, password and an optional email.
        xmlOut.startTag(envelopNamespace, Constants.ENVELOPETAG);
        xmlOut.startTag(envelopNamespace, "Header");
        xmlOut.endTag(envelopNamespace, "Header");

        xmlOut.startTag(envelopNamespace, "Body");

        xmlOut.startTag(mbeNamespace, "RegisterUserRequest");

        xmlOut.startTag(mbeNamespace, "appId");
        TextHelper.writeTextAndEndTag(new Integer(appId), xmlOut, mbeNamespace,
            "appId");

        xmlOut.startTag(mbeNamespace, "eshopId");
        TextHelper.writeTextAndEndTag(new Integer(eshopId), xmlOut, mbeNamespace,
            "eshopId");

        xmlOut.startTag(mbeNamespace, "nickname");
        xmlOut.text(nickname);
        xmlOut.endTag(mbeNamespace, "nickname");

        xmlOut.startTag(mbeNamespace, "password");
        // The serializer escapes XML characters on top of the URL-encoding done in the
        // constructor.
        xmlOut.text(password);
        xmlOut.endTag(mbeNamespace, "password");

        // Only the five-argument constructor can set email, so requests from the other one omit
        // this element.
        if (email != null) {
            xmlOut.startTag(mbeNamespace, "email");
            xmlOut.text(email);
            xmlOut.endTag(mbeNamespace, "email");
        }

        // Closes RegisterUserRequest and then Body, innermost first, and finishes the document.
        TextHelper.endTwoTagsAndDocument(xmlOut, mbeNamespace,
            "RegisterUserRequest", envelopNamespace, "Body");

        Log.i(LOGTAG, "serialized OK");

        // Everything from the connection setup on sits inside the try, so the finally block runs
        // even if connect() or writing fails.
        try {
            // These settings must come before connect(); setDoOutput(true) enables the POST body.
            currentConnection.setRequestMethod("POST");
            currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
            currentConnection.setDoInput(true);
            currentConnection.setDoOutput(true);
            currentConnection.connect();

            Log.i(LOGTAG, "RegisterUser request:: appId:" + appId + " eshopId: " + eshopId
                          + " nickname: " + nickname);

            // The body is written before the answer is read, because reading the answer completes
            // the request.
            outputStream = currentConnection.getOutputStream();

            // write envelop to outputStream
            TextHelper.writeToStream(writer, outputStream);

            try {
                // HttpURLConnection throws FileNotFoundException for statuses such as 404; the
                // error body is parsed so a fault still reaches the response.
                inputStream = currentConnection.getInputStream();
            } catch (final FileNotFoundException e) {
                // on error the answer is read from the error stream
                inputStream = currentConnection.getErrorStream();
            }
            parseResponse(inputStream);

            // Logged through EShopRegistrationResponse.toString(), so the status and the fault
            // fields appear together.
            Log.i(LOGTAG, TextHelper.startBuilder("registration response:").append(response)
                .toString());
        } finally {
            try {
                // The null checks cover failures that happen before a stream is assigned; close
                // errors are logged and do not replace an exception already thrown.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                closeConnection();
            } catch (final Exception e) {
                Log.e(LOGTAG, "close connection Exception", e);
            }
        }
    }

    /**
     * @return {@link EShopRegistrationResponse}
     */

    public EShopRegistrationResponse getResponse() {
        // Returns the object filled by execute(); its fields are null before the first call.
        return response;
    }
}

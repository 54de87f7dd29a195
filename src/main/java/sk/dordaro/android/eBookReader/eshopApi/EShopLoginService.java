/*
 * Asks the eShop to log a user in from a given device and reads back a status and token. The
 * constructor stores both ids and creates an EShopLoginResponse. execute() builds a SOAP envelope
 * in memory and POSTs it through the inherited connection. It then parses the normal or error
 * stream with EShopLoginHandler, which writes fault fields, status and token into that same
 * response. getResponse() returns the result once execute() has run.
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

public class EShopLoginService extends AbstractEShopReader {

    /**
     * An inner class, not static, so instances need an enclosing EShopLoginService; the service's
     * constructor makes the one that is used.
     */
    public class EShopLoginResponse extends EShopResponse {
        public String status;
        public String token;

        public String getStatus() {
            return status;
        }

        public String getToken() {
            return token;
        }

        public void setStatus(final String status) {
            this.status = status;
        }

        public void setToken(final String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            // The token is wrapped in quotes, so leading or trailing spaces show up in the log.
            return TextHelper.startBuilder("status=").append(status).append(",token=\"")
                .append(token).append("\"").append(super.toString()).toString();
        }

    }

    public static final String LOGTAG = "eBookReader";
    /**
     * Read from Properties when the instance is created, before the constructor body runs.
     */
    public String endPointUrl = Properties.getProperty("eshopLoginEndPoint");
    public EShopLoginResponse response;
    public int userId, deviceId;

    public EShopLoginService(final int userId, final int deviceId) {
        // The handler created later gets this same object, so parsing fills it in place.
        this.response = new EShopLoginResponse();
        this.userId = userId;
        this.deviceId = deviceId;
    }

    private class EShopLoginHandler extends DefaultHandler {
        public EShopLoginResponse response;
        /**
         * Reset only when a recognised element starts; text of any other element is appended to
         * whatever buffer is current.
         */
        public StringBuffer data = new StringBuffer();

        public EShopLoginHandler(final EShopLoginResponse response) {
            this.response = response;
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            // Text can arrive in several chunks for one node, hence append rather than assign.
            data.append(ch, start, length);
        }

        @Override
        public void endElement(final String uri, final String localName, final String name)
        {
            // Trimmed so surrounding whitespace does not reach the status or token.
            final String value = data.toString().trim();
            // Suffix matching, first hit wins; faultcode and faultCode are different fields that
            // differ only by case.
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

            } else if (localName.endsWith("token")) {
                response.setToken(value);

            }

        }

        @Override
        public void startElement(final String arg0, final String localName, final String arg2,
                                 final Attributes arg3)
                                                        {
            // A fresh buffer at each recognised start keeps earlier text out of that element's
            // value.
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

            } else if (localName.endsWith("token")) {
                data = new StringBuffer();

            }
        }

    }

    private void parseResponse(final InputStream inputStream) throws IOException,
        ParserConfigurationException, SAXException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser saxParser = factory.newSAXParser();
        final EShopLoginHandler handler = new EShopLoginHandler(response);
        final InputSource source = TextHelper.createInputSource(inputStream, "UTF-8");

        saxParser.parse(source, handler);
    }

    public void execute() throws IOException, ParserConfigurationException, SAXException {
        // The one-argument getConnection is used here, and the result is kept in currentConnection
        // for closeConnection().
        currentConnection = getConnection(new URL(this.endPointUrl));

        final XmlSerializer xmlOut;
        final StringWriter writer;
        OutputStream outputStream;
        // Stays null if no stream is obtained, which the finally block checks before closing.
        InputStream inputStream = null;

        xmlOut = Xml.newSerializer();
        writer = TextHelper.createXmlWriter(xmlOut);

        final String envelopNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
        final String mbeNamespace = "http://ebook.shop.example/services/types";

        // Only the user id is logged.
        Log.i(LOGTAG, TextHelper.startBuilder("EShopLogin request:").append(userId)
            .toString());
        xmlOut.startDocument("UTF-8", true);

        xmlOut.startTag(envelopNamespace, Constants.ENVELOPETAG);
        xmlOut.startTag(envelopNamespace, "Header");
        xmlOut.endTag(envelopNamespace, "Header");

        xmlOut.startTag(envelopNamespace, "Body");

        // The request lists deviceId before userId.
        xmlOut.startTag(mbeNamespace, "LoginEshopRequest");

        xmlOut.startTag(mbeNamespace, "deviceId");
        TextHelper.writeTextAndEndTag(new Integer(deviceId), xmlOut, mbeNamespace,
            "deviceId");

        xmlOut.startTag(mbeNamespace, "userId");
        TextHelper.writeTextAndEndTag(new Integer(userId), xmlOut, mbeNamespace,
            "userId");

        TextHelper.endTwoTagsAndDocument(xmlOut, mbeNamespace,
            "LoginEshopRequest", envelopNamespace, "Body");

        currentConnection.setRequestMethod("POST");
        currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        currentConnection.setDoInput(true);
        currentConnection.setDoOutput(true);
        currentConnection.connect();

        outputStream = currentConnection.getOutputStream();

        // write envelop to outputStream
        TextHelper.writeToStream(writer, outputStream);
        // Getting the input stream sits inside the try, so cleanup also runs when that step throws
        // an IOException other than FileNotFoundException.
        try {
            try {
                inputStream = currentConnection.getInputStream();
            } catch (final FileNotFoundException e) {
                // on error the answer is read from the error stream
                inputStream = currentConnection.getErrorStream();
            }
            // With HttpURLConnection an error status such as 404 lands here through the error
            // stream, so a fault answer is parsed like a normal one.
            parseResponse(inputStream);
        } finally {
            try {
                // Assigned before the try, so it needs no null check.
                outputStream.close();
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
     * @return {@link EShopLoginResponse}
     */
    public EShopLoginResponse getResponse() {
        // The same object for the life of the service; its fields stay null until execute() has
        // parsed an answer.
        return response;
    }
}

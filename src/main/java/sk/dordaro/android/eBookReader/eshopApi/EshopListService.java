/*
 * Requests the list of available e-shops from a SOAP endpoint and collects the reply into an
 * EshopListResponse. execute serializes an envelope carrying appId and an optional shortSN, posts
 * it to the URL read from the properties, and passes the reply, or the error stream, to
 * parseResponse. parseResponse runs a SAX handler that writes straight into the response field,
 * which callers read through getResponse once execute returns. Each instance holds a single
 * response object, so calling execute twice on one instance writes both replies into the same
 * object.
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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * SOAP request for the list of available e-shops.
 */
public class EshopListService extends AbstractEShopReader {
  /**
   * Response class for SOAP request stored into this class.
   */
  public class EshopListResponse extends EShopResponse {
    /**
     * Holds the trimmed text of the last element whose name ends in "status".
     */
    public String status;

    /**
     * Starts empty and is replaced by the handler's list when the eshopList element closes.
     */
    public List<EshopUrl> eshopUrls = new ArrayList<EshopUrl>();

    /**
     * @return the eshopUrls
     */
    public List<EshopUrl> getEshopUrls() {
      return this.eshopUrls;
    }

    /**
     * @return the status
     */
    public String getStatus() {
      return this.status;
    }

    /**
     * @param eshopUrls
     *            the eshopUrls to set
     */
    public void setEshopUrls(final List<EshopUrl> eshopUrls) {
      this.eshopUrls = eshopUrls;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(final String status) {
      this.status = status;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("EshopListResponse [eshopUrls="); //$NON-NLS-1$
      builder.append(this.eshopUrls);
      builder.append(", status="); //$NON-NLS-1$
      builder.append(this.status);
      builder.append("]"); //$NON-NLS-1$
      return builder.toString();
    }

  }

  public static final String LOGTAG = "eBookReader";

  public int applicationId;

  public String shortSN;

  /**
   * URL from properties.
   */
  public String endPointUrl = Properties.getProperty("eshopListEndPoint"); //$NON-NLS-1$

  /**
   * Created with the instance and filled in place by parseResponse; getResponse returns this same
   * object.
   */
  public EshopListResponse response = new EshopListResponse();

  /**
   * Creates new instance and sets application ID and SerialNumber
   */
  public EshopListService(final int aappId, final String ashortSN) {
    super();
    this.applicationId = aappId;
    this.shortSN = ashortSN;
  }

  /**
   * Parse response. Prepare SAX handler and parse input stream from connection.
   * 
   * @param in
   *            {@link InputStream}
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  private void parseResponse(final InputStream in) throws IOException, ParserConfigurationException, SAXException {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    final SAXParser parser = factory.newSAXParser();
    // Matches elements by name suffix, and the first matching branch wins. Text is collected into
    // data, which is cleared only when a recognised leaf element starts, and endElement stores the
    // trimmed text into either the response or the current eshopUrl.
    class ActivateReaderHandler extends DefaultHandler {
      /**
       * The entry being built. A new one is created at each eshop start, and it is not cleared
       * after being added, so it stays non-null for the rest of the document.
       */
      public EshopUrl eshopUrl = null;

      public StringBuffer data = new StringBuffer();

      /**
       * Entries collected at each eshop end, handed to the response when eshopList closes.
       */
      public List<EshopUrl> eshopUrls = new ArrayList<EshopUrl>();

      public EshopListResponse response;

      /**
       * Constructor - set response
       */
      public ActivateReaderHandler(final EshopListService service, final EshopListResponse getresponse) {
        super();
        this.response = getresponse;
      }

      @Override
      public void characters(final char[] buffer, final int start, final int len) {
        // SAX may deliver one text node in several chunks, so each chunk is appended rather than
        // assigned.
        this.data.append(buffer, start, len);
      }

      @Override
      public void endElement(final String uri, final String name, final String qName) throws SAXException {
        // Trimming drops the indentation and newlines around the value. For example, "\n  12 "
        // becomes "12".
        final String tagValue = this.data.toString().trim();
        if (name.endsWith("faultcode")) { //$NON-NLS-1$
          this.response.setFaultcode(tagValue);
        } else if (name.endsWith("faultCode")) { //$NON-NLS-1$
          this.response.setFaultCode(tagValue);
        } else if (name.endsWith("faultstring")) { //$NON-NLS-1$
          this.response.setFaultString(tagValue);
        } else if (name.endsWith("faultMessage")) { //$NON-NLS-1$
          this.response.setFaultMessage(tagValue);
        } else if (name.endsWith("status")) { //$NON-NLS-1$
          this.response.setStatus(tagValue);
        } else if (name.endsWith("eshop")) { //$NON-NLS-1$
          // Adds the current entry when its eshop element closes. Fields set by later child tags
          // would still reach this same object, because it is stored by reference.
          if (this.eshopUrl != null) {
            this.eshopUrls.add(this.eshopUrl);
          }
        } else if (name.endsWith("eshopId")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            try {
              // A non-numeric eshopId is ignored, so the entry keeps whatever id it already had.
              this.eshopUrl.setEshopId(Integer.parseInt(tagValue));
            } catch (final NumberFormatException e) {
              // ignore
            }
          }
        } else if (name.endsWith("regionCode")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setRegionCode(tagValue);
          }
        } else if (name.endsWith("eshopName")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setEshopName(tagValue);
          }
        } else if (name.endsWith("eshopURL")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setEshopUrl(tagValue);
          }
        } else if (name.endsWith("eshopList")) { //$NON-NLS-1$
          // The list is handed over only if at least one eshop element was started. For an empty
          // eshopList, the response keeps its initial empty list.
          if (this.eshopUrl != null && this.response != null) {
            this.response.setEshopUrls(this.eshopUrls);
          }
        } else if (name.endsWith("nicknameFormat")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setNicknameFormat(tagValue);
          }
        } else if (name.endsWith("icon")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setEshopImageUrl(tagValue);
          }
        } else if (name.endsWith("allovedRegistration")) { //$NON-NLS-1$
          if (this.eshopUrl != null) {
            this.eshopUrl.setEshopAllovedRegistration(tagValue);
          }
        }
      }

      @Override
      public void startElement(final String uri, final String name, final String qName, final Attributes atts)
          throws SAXException {
        if (name.endsWith("faultcode")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("faultCode")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("faultstring")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("faultMessage")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("status")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("eshop")) { //$NON-NLS-1$
          // Starting an eshop creates a fresh entry but does not clear data; its child elements
          // each clear data themselves.
          this.eshopUrl = new EshopUrl();
        } else if (name.endsWith("eshopId")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("regionCode")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("eshopName")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("eshopURL")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("nicknameFormat")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("icon")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("allovedRegistration")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        }
      }

    }
    // The handler is given this.response, so parsing fills the object that getResponse returns.
    final ActivateReaderHandler activateReaderHandler = new ActivateReaderHandler(this, this.response);

    parser.parse(TextHelper.createInputSource(in, "UTF-8"), activateReaderHandler);
  }

  /**
   * Execute SOAP request. Create request, connect to {@link #endPointUrl}, send request and parse response.
   */
  @SuppressWarnings ("resource")
  public void execute() throws IOException, ParserConfigurationException, SAXException {
    // A null or malformed endPointUrl throws MalformedURLException, which is an IOException,
    // before any connection is opened.
    final URL url = new URL(this.endPointUrl);
    Log.i(LOGTAG, "Connecting url="+url);
    // currentConnection is not declared in this class; closeConnection in the finally block below
    // releases it.
    this.currentConnection = getConnection(url, true);

    String actElement = null;
    final XmlSerializer serializer = Xml.newSerializer();
    // The writer is attached to the serializer before startDocument, so it receives the whole
    // envelope text sent below.
    StringWriter writer = TextHelper.createXmlWriter(serializer);
    serializer.startDocument("UTF-8", true);
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
    actElement = "Header"; //$NON-NLS-1$
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    actElement = "Body"; //$NON-NLS-1$
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    actElement = "ListEshopsRequest"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    actElement = "appId"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    TextHelper.writeTextAndEndTag(Integer.valueOf(this.applicationId), serializer, "http://ebook.mbe.com/services/types", actElement);

    // The shortSN element is left out entirely when no serial number was given.
    if (this.shortSN != null) {
      serializer.startTag("http://ebook.mbe.com/services/types", "shortSN"); //$NON-NLS-1$
      serializer.text(this.shortSN);
      serializer.endTag("http://ebook.mbe.com/services/types", "shortSN"); //$NON-NLS-1$
    }
    TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.mbe.com/services/types", "ListEshopsRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body"); //$NON-NLS-1$

    // Method, headers and doOutput must be set before connect; HttpURLConnection rejects request
    // properties after it has connected.
    this.currentConnection.setRequestMethod("POST"); //$NON-NLS-1$
    this.currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
    this.currentConnection.setDoInput(true);
    this.currentConnection.setDoOutput(true);
    this.currentConnection.connect();
    final OutputStream outStream = this.currentConnection.getOutputStream();
    InputStream istr = null;
    try {
      // The request body is written before getInputStream, which completes the request and reads
      // the response status.
      TextHelper.writeToStream(writer, outStream);
      try {
        // For some HTTP error statuses getInputStream throws FileNotFoundException. The error
        // stream then supplies the body, so a SOAP fault reply can still be parsed into the fault
        // fields.
        istr = this.currentConnection.getInputStream();
      } catch (final FileNotFoundException e) {
        istr = this.currentConnection.getErrorStream();
      }
      parseResponse(istr);
    } finally {
      // Close failures are only logged, so an exception thrown by parsing in the try block still
      // reaches the caller.
      try {
        outStream.close();
        if (istr != null) {
          istr.close();
        }
        closeConnection();
      } catch (final Exception e) {
        Log.e(LOGTAG, "close connection Exception", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * @return the response
   */
  public EshopListResponse getResponse() {
    return this.response;
  }

}

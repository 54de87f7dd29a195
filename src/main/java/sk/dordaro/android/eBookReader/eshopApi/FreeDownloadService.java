/*
 * Asks a SOAP endpoint for the download of one content item, identified by app id, device udid,
 * content id and an optional content type, and stores the reply in a
 * DownloadEbookService.DownloadEbookResponse. execute serializes the request, posts it to the URL
 * read from the properties, and passes the response body or the error stream to parseResponse. A
 * SAX handler there fills the response field, which callers read through getResponse after execute
 * returns.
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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class FreeDownloadService extends AbstractEShopReader {

  /**
   * Each constant maps to one contentType string in execute. A new constant needs its own branch
   * there, or the contentType element is sent empty.
   */
  public enum BookTypes {
    EBOOK, EPRESS, ADDON, AUDIOBOOK
  }

  public static final String LOGTAG = "eBookReader";

  public int appId;

  public String udid;

  public int ebookId;

  /**
   * When null, execute sends no contentType element.
   */
  public BookTypes bookType;

  /**
   * URL from properties.
   */
  public String endPointUrl = Properties.getProperty("freeDownloadEndPoint"); //$NON-NLS-1$

  /**
   * Filled in place by the handler during parseResponse and returned by getResponse.
   */
  public DownloadEbookService.DownloadEbookResponse response = new DownloadEbookService.DownloadEbookResponse();

  /**
   * @param aappId
   * @param audid
   * @param aebookId
   * @param abookType
   */
  public FreeDownloadService(final int aappId, final String audid, final int aebookId, final BookTypes abookType) {
    super();
    this.appId = aappId;
    this.udid = audid;
    this.ebookId = aebookId;
    this.bookType = abookType;
  }

  /**
   * @param aappId
   * @param audid
   * @param aebookId
   */
  public FreeDownloadService(final int aappId, final String audid, final int aebookId) {
    // Defaults to EBOOK, so the request carries contentType "ebook".
    this(aappId, audid, aebookId, BookTypes.EBOOK);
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
    // Matches element names by suffix. data is cleared at the start of each recognised element,
    // and its trimmed text is stored into the response when that element ends.
    class DownloadEbookHandler extends DefaultHandler {
      public StringBuffer data = new StringBuffer();

      public DownloadEbookService.DownloadEbookResponse response;

      /**
       * Constructor - set response
       */
      public DownloadEbookHandler(final FreeDownloadService service,
          final DownloadEbookService.DownloadEbookResponse getresponse) {
        super();
        this.response = getresponse;
      }

      @Override
      public void characters(final char[] buffer, final int start, final int len) {
        // Appends because SAX can split one text node across several calls.
        this.data.append(buffer, start, len);
      }

      @Override
      public void endElement(final String uri, final String name, final String qName) throws SAXException {
        // Trimming removes the whitespace around the value. For example, " 2048\n" becomes "2048".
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
        } else if (name.endsWith("downloadURL")) { //$NON-NLS-1$
          this.response.setDownloadURL(tagValue);
        } else if (name.endsWith("filesize")) { //$NON-NLS-1$
          try {
            // A non-numeric filesize is recorded as 0 instead of failing the parse.
            this.response.setFileSize(Integer.valueOf(tagValue));
          } catch (final NumberFormatException e) {
            this.response.setFileSize(0);
          }
        } else if (name.endsWith("delay")) { //$NON-NLS-1$
          // Unlike filesize, this conversion is not caught, so a non-numeric delay throws
          // NumberFormatException out of parseResponse and execute.
          this.response.setDelay(Integer.valueOf(tagValue));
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
        } else if (name.endsWith("downloadURL")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("filesize")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        } else if (name.endsWith("delay")) { //$NON-NLS-1$
          this.data = new StringBuffer();
        }
      }

    }
    // The handler is given this.response, so the parsed values land in the object getResponse
    // returns.
    final DownloadEbookHandler activateReaderHandler = new DownloadEbookHandler(this, this.response);

    parser.parse(TextHelper.createInputSource(in, "UTF-8"), activateReaderHandler);
  }

  /**
   * Execute SOAP request. Create request, connect to {@link #endPointUrl}, send request and parse response.
   */
  @SuppressWarnings ("resource")
  public void execute() throws IOException, ParserConfigurationException, SAXException {
    final URL url = new URL(this.endPointUrl);
    // currentConnection is inherited rather than declared here; closeConnection in the finally
    // block below releases it.
    this.currentConnection = getConnection(url, true);

    Log.i(LOGTAG, "FreeDownloadReader request:" + this.appId+", "+this.udid+", "+this.ebookId+", " + this.bookType);  //$NON-NLS-1$
    String actElement = null;
    final XmlSerializer serializer = Xml.newSerializer();
    final StringWriter writer = TextHelper.createXmlWriter(serializer);
    serializer.startDocument("UTF-8", true);
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
    actElement = "Header"; //$NON-NLS-1$
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    actElement = "Body"; //$NON-NLS-1$
    serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", actElement);
    actElement = "FreeDownloadRequest"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    actElement = "appId"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    // The numeric ids are written as decimal text. For example, an ebookId of 57 becomes "57".
    serializer.text(String.valueOf(this.appId));
    serializer.endTag("http://ebook.mbe.com/services/types", actElement);
    actElement = "udid"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    serializer.text(this.udid);
    serializer.endTag("http://ebook.mbe.com/services/types", actElement);
    actElement = "contentId"; //$NON-NLS-1$
    serializer.startTag("http://ebook.mbe.com/services/types", actElement);
    serializer.text(String.valueOf(this.ebookId));
    serializer.endTag("http://ebook.mbe.com/services/types", actElement);
    // The contentType element is written only when a book type is set. Its text comes from the
    // branch that matches the enum constant.
    if (this.bookType != null) {
      actElement = "contentType"; //$NON-NLS-1$
      serializer.startTag("http://ebook.mbe.com/services/types", actElement);
      if (this.bookType == BookTypes.EPRESS) {
        serializer.text("epress"); //$NON-NLS-1$
      } else if (this.bookType == BookTypes.EBOOK) {
        serializer.text("ebook"); //$NON-NLS-1$
      } else if (this.bookType == BookTypes.ADDON) {
        serializer.text("addonPkg"); //$NON-NLS-1$
      } else if (this.bookType == BookTypes.AUDIOBOOK) {
        serializer.text("audio"); //$NON-NLS-1$
      }
      serializer.endTag("http://ebook.mbe.com/services/types", actElement);
    }
    TextHelper.endTwoTagsAndDocument(serializer, "http://ebook.mbe.com/services/types", "FreeDownloadRequest", "http://schemas.xmlsoap.org/soap/envelope/", "Body"); //$NON-NLS-1$
    // These settings must come before connect; HttpURLConnection rejects request properties once
    // it has connected.
    this.currentConnection.setRequestMethod("POST"); //$NON-NLS-1$
    this.currentConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ 
    this.currentConnection.setDoInput(true);
    this.currentConnection.setDoOutput(true);
    this.currentConnection.connect();
    final OutputStream outStream = this.currentConnection.getOutputStream();
    // The whole serialized envelope is written before getInputStream, which sends the request and
    // reads the status.
    TextHelper.writeToStream(writer, outStream);
    InputStream istr;
    try {
      // Some HTTP error statuses make getInputStream throw FileNotFoundException. The error stream
      // then holds the body, so a SOAP fault can still be parsed.
      istr = this.currentConnection.getInputStream();
    } catch (final FileNotFoundException e) {
      istr = this.currentConnection.getErrorStream();
    }
    try {
      parseResponse(istr);
    } finally {
      // Close failures are only logged, so an exception from parseResponse still propagates to the
      // caller.
      try {
        outStream.close();
        istr.close();
        closeConnection();
      } catch (final Exception e) {
        Log.e(LOGTAG, "close connection Exception", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * @return the response
   */
  public DownloadEbookService.DownloadEbookResponse getResponse() {
    return this.response;
  }

}

/*
 * Sends an UpdateListRequest SOAP message carrying the reader's user id, device id and last update
 * date over HTTP POST, then parses the SOAP reply into an UpdateListResponse that holds ebooks,
 * image books, image book groups, audiobooks, status, fault and date fields. execute drives the
 * flow: it opens the connection through the inherited getConnection, serializes the request,
 * writes it, picks the normal or error stream and hands it to parseResponse. Inside parseResponse
 * a local SAX handler tracks the current element path and the item being built. startElement
 * creates items and resets the text buffer, while endElement stores the trimmed text into the
 * current item and adds finished items to the shared response, which callers read through
 * getResponse after execute returns.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.text.Html;
import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EBook.EBookTypes;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook.ImageBookTypes;
import sk.dordaro.android.eBookReader.ebook.ImageBook.TopRightCorner;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroupPeriodicity;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * Holds the request inputs and the response that parsing fills. The response object is created
 * once per instance, so calling execute a second time appends to the same lists instead of
 * starting from empty ones.
 */
public class UpdateListService extends AbstractEShopReader {

   /**
    * Tag used by every Log call in this class.
    */
   public static final String       LOGTAG     = "eBookReader";
   /**
    * fileFormat code. Inside ePressList it sets the image book's addon version to "1" but leaves
    * its book type as EBOOK.
    */
   public static final int          EBOOK      = 2;
   /**
    * fileFormat code that switches the book type to IMAGEBOOK in both the eBooks and the
    * ePressList branches of the handler.
    */
   public static final int          EPRESS     = 6;
   /**
    * fileFormat code for audiobooks. Any other value leaves the audiobook's book type null and
    * logs a warning.
    */
   public static final int          AUDIOBOOK  = 11;
   /**
    * Read from Properties when the instance is created. execute turns it into a URL, so a
    * malformed value surfaces there as a MalformedURLException, which is an IOException.
    */
   public String                    endPointUrl = Properties.getProperty ("updateListEndPoint");
   /**
    * Supplies the user and device ids in the constructor. During parsing it is also used to look
    * up existing image books and the library size, which decide the NEW corner flag.
    */
   public Reader                    readerInstance;
   /**
    * Filled in place by the parse handler. getResponse returns this same object.
    */
   public UpdateListResponse response   = new UpdateListResponse ();
   public int                       userId;
   public int                       deviceId;
   /**
    * May be null or empty when passed in. execute replaces either case with a fixed default
    * timestamp before building the request.
    */
   public String                    lastUpdateDate   = null;
   /**
    * Substituted for {0} in the generalURL templates of both ebooks and image books. The
    * constructor always overwrites this default.
    */
   public int                       ebookPreviewSize = 100;
   /**
    * Substituted for {0} in audiobook generalURL templates only. The constructor overwrites it as
    * well.
    */
   public int                       audioBookPreviewSize = 300;  

   /**
    * Non-static inner class, so each response belongs to a service instance. Fault code, fault
    * string and fault message come from EShopResponse through the setters the handler calls.
    */
   public class UpdateListResponse extends EShopResponse {


      /**
       * The four lists are filled in document order, one entry per closing item element. The
       * handler adds to these fields directly rather than through setters.
       */
      public List<ImageBook>       imageBooks          = new ArrayList<ImageBook> ();
      public List<EBook>       ebooks          = new ArrayList<EBook> ();
      public List<AudioBook>       audiobooks          = new ArrayList<AudioBook> ();
      public List<ImageBookGroup>  groups              = new ArrayList<ImageBookGroup> ();
      /**
       * Set only from a lastUpdateDate element that lies outside the four item lists. Elements
       * with that name inside a list are ignored.
       */
      public String                  lastUpdateDate;
      /**
       * Only a status element outside the item lists lands here. Status elements inside ebooks,
       * image books or audiobooks go to those items instead.
       */
      public String                  status;
      /**
       * Filled from the updateFrom element in the common part of the reply.
       */
      public String                  lastUpdateFromDate = null;


      public List<AudioBook> getAudiobooks() {
         return audiobooks;
      }

      public List<EBook> getEbooks() {
         return ebooks;
      }

      public List<ImageBookGroup> getGroups () {
         return groups;
      }

      public List<ImageBook> getImagebooks () {
         return imageBooks;
      }

      public String getLastUpdateDate () {
         return lastUpdateDate;
      }

      public String getLastUpdateFromDate () {
         return lastUpdateFromDate;
      }

      public String getStatus () {
         return status;
      }

      /**
       * Replaces the list reference itself. A parse that runs afterwards adds to whatever list
       * this field holds at that moment.
       */
      public void setEbooks ( final List<EBook> ebooks ) {
         this.ebooks = ebooks;
      }

      public void setLastUpdateDate ( final String lastUpdateDate ) {
         this.lastUpdateDate = lastUpdateDate;
      }

      public void setLastUpdateFromDate ( final String lastUpdateFromDate ) {
         this.lastUpdateFromDate = lastUpdateFromDate;
      }

      public void setStatus ( final String status ) {
         this.status = status;
      }

      @Override
      public String toString () {

         // Joins the status and all four lists with the superclass text, so the result relies on
         // the toString of each item class.
         return TextHelper.startBuilder("status=").append(status).append(",books=").append(ebooks)
               .append (",imageBooks= ").append (imageBooks)
               .append(", imageBookGroups=").append(groups)
               .append (", audioBooks=").append(audiobooks)
               .append(super.toString()).toString();
      }

   }

   /**
    * Copies the user and device ids from the reader once. Later changes to the reader's ids do not
    * reach the request, but the reader object is kept for library lookups while parsing.
    */
   public UpdateListService ( final Reader readerInstance, final String lastUpdateDate,
                              final int ebookSize, final int audiobookSize ) {
      this.readerInstance = readerInstance;
      this.userId = readerInstance.getUserId ();
      this.deviceId = readerInstance.getDeviceId ();
      this.lastUpdateDate = lastUpdateDate;
      this.ebookPreviewSize = ebookSize;
      this.audioBookPreviewSize = audiobookSize ;
   }

   /**
    * Parses the reply stream into the response field. It needs execute to have set up the stream,
    * and exceptions from parser setup, I/O or malformed XML propagate to the caller.
    */
   private void parseResponse ( final InputStream is  ) throws IOException, ParserConfigurationException,
         SAXException {

      // A new factory with default settings is created on each call, so no parser state carries
      // over between calls.
      SAXParserFactory factory = SAXParserFactory.newInstance ();
      SAXParser parser = factory.newSAXParser ();

      // Local handler whose mutable fields live only for one parse. Each current-item field is
      // non-null only between the start and the end of its element.
      class UpdateListHandler extends DefaultHandler {

         /**
          * The object that finished items are appended to. It is the service's response field.
          */
         public UpdateListResponse response;

         public UpdateListHandler ( final UpdateListResponse response ) {
            super ();
            this.response = response;
         }

         /**
          * Collects character data. It is reset only in startElement for the names listed there,
          * so a leaf that is not reset reads its earlier siblings' text too. Any new leaf element
          * must get a reset in startElement.
          */
         public StringBuffer            data           = new StringBuffer ();
         /**
          * The ebook being built. It is created at an eBook start and added and cleared at the
          * eBook end.
          */
         public EBook ebook           = null;
         public AudioBook               audiobook         = null ;
         public ImageBook               imageBook         = null;
         public ImageBookGroup          group             = null;
         /**
          * Created at a description start as an inner instance of the current ebook, so a
          * description element must sit inside an eBook.
          */
         public EBook.EBookDescription description     = null;
         public AudioBook.AudioBookDescription audiobookDescription  = null ;
         /**
          * While non-null, the id, lang and name elements go to the category instead of the ebook
          * or its description.
          */
         public EBook.EBookCategory     category        = null;
         public AudioBook.AudioBookCategory     audiobookCategory        = null ;
         /**
          * Shared by the ebook and audiobook branches. It starts empty at an author start, the
          * firstname element fills it, and the surname element combines the surname with it.
          */
         public String                  author;
         /**
          * Empty at a speaker start and null after a speaker end. While non-null, names inside an
          * audiobook go to the speaker instead of the author.
          */
         public String                  speaker;
         /**
          * The audiobook chapter being built. While it is set, id, name, file size, duration,
          * order and visible apply to the chapter.
          */
         public AudioBook.Chapter chapter = null ; 
         /**
          * Slash-separated path of the open elements built from local names, such as
          * /Envelope/Body/UpdateListResponse/eBooks/eBook/id.
          */
         public StringBuffer            xmlPath        = new StringBuffer ();
         /**
          * Collects lang and text children for the compound form of a group periodicity.
          */
         public ImageBookGroupPeriodicity periodicity     = null;     

         @Override
         public void characters ( final char[] ch, final int start, final int length ) {
            // SAX may split one text node across several calls, so the text is appended rather
            // than assigned.
            data.append (ch, start, length);
         }

         @Override
         public void endElement ( final String uri, final String localName, final String name )
             {

            // Drops the last segment before dispatching. Closing id in .../eBooks/eBook/id leaves
            // .../eBooks/eBook, and closing eBooks leaves .../UpdateListResponse, so list
            // containers fall through to the common branch.
            xmlPath = new StringBuffer (xmlPath.substring (0, xmlPath.lastIndexOf ("/")));
            // Trimming removes the whitespace between tags that the buffer also collects.
            final String value = data.toString ().trim ();
            // Dispatch is by local-name suffix. Order matters where one name ends another:
            // firstname and surname both end with name, so they are tested before name.
            if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/eBooks")) {

               // The eBook element itself closes here, because the path has already been cut back
               // to .../eBooks.
               if (localName.endsWith ("eBook")) {
                  response.ebooks.add (ebook);
                  ebook = null;
               } else if (localName.endsWith ("id")) {
                  if (null != category) {
                     category.setId (new Integer (value));
                  } else if (null != ebook) {
                     ebook.setId (value);
                  }
               } else if (localName.endsWith ("bookName")) {
                  if (null != ebook) {
                     ebook.setTitle (value);
                  }
               } else if (localName.endsWith ("language")) {
                  if (null != ebook) {
                     ebook.setLanguage (value);
                  }
               } else if (localName.endsWith ("description")) {
                  if (null != ebook) {
                     ebook.getDescriptions ().add (description);
                     description = null;
                  }
               } else if (localName.endsWith ("desc")) {
                  if (null != ebook) {
                     description.setDescription (value);
                  }
               } else if (localName.endsWith ("lang")) {
                  if (null != category) {
                     category.setLang (value);
                  } else if (null != ebook) {
                     description.setLanguage (value);
                  }
               } else if (localName.endsWith ("category")) {
                  if (null != ebook) {
                     ebook.getCategories ().add (category);
                  }
                  category = null;
               } else if (localName.endsWith ("orderFrom")) {
                  if (null != ebook) {
                     ebook.setOrderFrom (value);
                     ;
                  }
               } else if (localName.endsWith ("orderTo")) {
                  if (null != ebook) {
                     ebook.setOrderTo (value);
                  }
               } else if (localName.endsWith ("author")) {
                  if (null != ebook) {
                     ebook.getAuthors ().add (author);
                  }
               } else if (localName.endsWith ("detailURL")) {
                  if (null != ebook) {
                     ebook.setDetailUrl (value);
                  }
               } else if (localName.endsWith ("firstname")) {
                  if (null != ebook) {
                     author = value;
                  }
               } else if (localName.endsWith ("surname")) {
                  if (null != ebook) {
                     author = TextHelper.startBuilderWith (value, " ").append (author).toString ().trim ();
                  }
               } else if (localName.endsWith ("previewURLhq")) {
                  if (null != ebook) {
                     ebook.setPreviewUrlHq (value);
                  }
               } else if (localName.endsWith ("generalURL")) {
                  if (null != ebook) {
                     // Html.fromHtml decodes entities such as &amp; before MessageFormat fills {0}
                     // with the preview size, passed as a String so it gets no digit grouping.
                     ebook.setPreviewUrl (MessageFormat.format (Html.fromHtml (
                           value).toString (), String.valueOf (ebookPreviewSize)));
                  }
               } else if (localName.endsWith ("rating")) {
                  // new Integer throws NumberFormatException on a non-numeric rating.
                  if (null != ebook) {
                     ebook.setRating (new Integer (value));
                  }
               } else if (localName.endsWith ("isSample")) {
                  if (null != ebook) {
                     ebook.setIsSample (value);
                  }
               } else if (localName.endsWith ("status")) {
                  if (null != ebook) {
                     ebook.setStatus (value);
                  }
               } else if (localName.endsWith ("name")) {
                  if (null != category) {
                     category.setName (value);
                  }
               } else if (localName.endsWith ("filesize")) {
                  if (null != ebook) {
                     if ( null != chapter ) {
                        // Parses as a double and truncates, so "1234.0" and "1234.9" both give
                        // 1234.
                        chapter.setFileSize (Double.valueOf (value).intValue ());
                     }
                  }
               } else if (localName.endsWith ("fileSize")) {
                  if (null != ebook) {
                     if ( null != chapter ) {
                        chapter.setFileSize (Double.valueOf (value).intValue ());
                     }
                  }
               } else if (localName.endsWith ("fileFormat")) {
                  // Example: a value of 6 switches the ebook to IMAGEBOOK and sets addon version
                  // "1". A value of 2 or any other number keeps EBOOK. A non-numeric value throws
                  // NumberFormatException.
                  if (null != ebook) {
                     final Integer abookType = Integer.valueOf (value);
                     AbstractBookType bookType = AbstractBookType.EBOOK;
                     if (abookType == EPRESS) {
                        bookType = AbstractBookType.IMAGEBOOK;

                        ebook.setAddonVersion ("1");
                     }
                     ebook.setBookType (bookType);

                  }
               } else if ( localName.endsWith ( "authorsSortstring" )) {
                  if ( null != ebook ) {
                     ebook.setAuthorSortString ( value );                      
                  }
               }
               else if ( localName.endsWith ( "authorSortString" )) {
                  if ( null != ebook ) {
                     ebook.setAuthorSortString ( value );                      
                  }
                  
               }

            } else if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/ePressGroupList")) {
               // Appends the finished group. The group must have been created by a matching
               // ePressGroup start.
               if (localName.endsWith ("ePressGroup")) {
                  response.groups.add (group);
                  group = null;
               } else if (localName.endsWith ("groupId")) {
                  if (null != group) {
                     group.setId (Integer.parseInt (value));
                  }
               } else if (localName.endsWith ("groupName")) {
                  if (null != group) {
                     group.setGroupName (value);
                  }
               } else if (localName.endsWith ("orderFrom")) {
                  if (null != group) {
                     group.setGroupOrderFrom (value);
                  }
               } else if (localName.endsWith ("orderTo")) {
                  if (null != group) {
                     group.setGroupOrderTo (value);
                  }
               } else if (localName.endsWith ("nextEdition")) {
                  if (null != group) {
                     group.setGroupNextEdition (value);
                  }
               } else if (localName.endsWith ("periodicity")) {
                  if (null != group) {
                     // jednoducha
                     if ((null == periodicity)
                           || (null == periodicity.getLanguage ())) {
                        group.setGroupPeriodicity (value);

                        // zlozena
                     } else {
                        // Copies the two values into a new object before clearing the working one,
                        // so the list never shares the handler's instance.
                        final ImageBookGroupPeriodicity p = new ImageBookGroupPeriodicity ();
                        p.setLanguage (periodicity.getLanguage ());
                        p.setPeriodicity (periodicity.getPeriodicity ());
                        group.getPeriodicities ().add (p);
                        periodicity = null;
                     }
                  }
               } else if (localName.endsWith ("releases")) {
                  if (null != group) {
                     group.setGroupReleases (value);
                  }
               } else if (localName.endsWith ("language")) {
                  if (null != group) {
                     group.setGroupLanguage (value);
                  }
               } else if (localName.endsWith ("lang")) {
                  if (null != periodicity) {
                     periodicity.setLanguage (value);
                  }
               } else if (localName.endsWith ("text")) {
                  if (null != periodicity) {
                     periodicity.setPeriodicity (value);
                  }
               }
            } else if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/ePressList")) {

               // Closing ePress clears imageBook first, so the flag block below skips this event.
               if (localName.endsWith ("ePress")) {
                  response.imageBooks.add (imageBook);
                  imageBook = null;
               } else if (localName.endsWith ("id")) {
                  if (null != imageBook) {
                     imageBook.setId (value);
                  }
               } else if (localName.endsWith ("ePressGroupId")) {
                  if (null != imageBook) {
                     imageBook.setGroupId (Integer.parseInt (value));
                  }
               } else if (localName.endsWith ("name")) {
                  if (null != imageBook) {
                     imageBook.setName (value);
                  }
               } else if (localName.endsWith ("editionNo")) {
                  if (null != imageBook) {
                     imageBook.setEditionNo (value);
                  }
               } else if (localName.endsWith ("pageCount")) {
                  if (null != imageBook) {
                     // Unlike the other numeric fields, a non-numeric pageCount is ignored instead
                     // of escaping from the handler, and the spine size keeps its previous value.
                     try {
                        imageBook.setSpineSize (Float.parseFloat (value));
                     } catch (final NumberFormatException ignored) { }
                  }
               } else if (localName.endsWith ("created")) {
                  if (null != imageBook) {
                     imageBook.setCreated (value);
                  }
               } else if (localName.endsWith ("validFrom")) {
                  if (null != imageBook) {
                     imageBook.setValidFrom (value);
                  }
               } else if (localName.endsWith ("validTo")) {
                  if (null != imageBook) {
                     imageBook.setValidTo (value);
                  }
               } else if (localName.endsWith ("previewURL")) {
                  // previewURL is not used for image books
               } else if (localName.endsWith ("generalURL")) {
                  // Same template handling as ebook generalURL, using the ebook preview size.
                  if (null != imageBook) {
                     imageBook.setPreviewUrl (MessageFormat.format (Html.fromHtml (
                           value).toString (), String.valueOf (ebookPreviewSize)));

                  }
               } else if (localName.endsWith ("status")) {
                  if (null != imageBook) {
                     imageBook.setStatus (value);
                  }
               } else if (localName.endsWith ("isSample")) {
                  if (null != imageBook) {
                     imageBook.setIsSample (value);
                  }
               } else if (localName.endsWith ("version")) {

                  if (null != imageBook) {
                     imageBook.setAddonVersion (value);
                  }

               } else if (localName.endsWith ("detailURL")) {
                  // The one URL is stored both as the lite addon URL and as the detail URL.
                  if (null != imageBook) {
                     imageBook.setLiteAddonUrl (value);
                     imageBook.setDetailUrl (value);
                  }
               } else if (localName.endsWith ("filesize")) {
                  if (null != imageBook) {
                     // Integer.parseInt rejects decimals, so "1234.0" throws here although the
                     // ebook and chapter branches would accept it.
                     imageBook.setFileSize (Integer.parseInt (value));
                  }
               } else if (localName.endsWith ("fileFormat")) {
                  // Overrides the IMAGEBOOK type set at the ePress start. A value of 6 keeps
                  // IMAGEBOOK, 2 gives EBOOK with addon version "1", and any other number gives
                  // EBOOK.
                  if (null != imageBook) {
                     final Integer abookType = Integer.valueOf (value);
                     AbstractBookType bookType = AbstractBookType.EBOOK;

                     if (abookType == EBOOK) {

                        imageBook.setAddonVersion ("1");
                     }

                     if (abookType == EPRESS) {
                        bookType = AbstractBookType.IMAGEBOOK;
                     }

                     imageBook.setBookType (bookType);
                  }
               }

               // mark the image book as new if it is not in a non-empty library yet or was already new there
               if (null != imageBook) {
                  final ImageBook libImage = readerInstance
                        .getImageBook (imageBook.getId ());
                  // && binds tighter than ||. Example: not in the library and the library has
                  // entries gives NEW. Not in the library and the library is empty gives NONE. In
                  // the library and marked NEW stays NEW. In the library with any other corner
                  // gives NONE.
                  boolean isNew = (null == libImage)
                        && !(readerInstance.getImageBookLibrary ().isEmpty ())
                        || (null != libImage)
                        && libImage.getTopRightCorner ().equals (
                              TopRightCorner.NEW);

                  if (isNew) {
                     imageBook.setTopRightCorner (TopRightCorner.NEW);
                  } else {
                     imageBook.setTopRightCorner (TopRightCorner.NONE);

                  }
               }

            } else if ( xmlPath.toString ().startsWith ( "/Envelope/Body/"
                  + "UpdateListResponse/eAudiobooksList" )) {
               // Sorts chapters by their natural ordering before storing. It assumes an audiobook
               // is open, since audiobook is used without a null check.
               if (localName.endsWith ("eAudiobook")) {
                  Collections.sort (audiobook.getChapters ());
                  response.audiobooks.add (audiobook);
                  audiobook = null;
               } else if (localName.endsWith ("id")) {
                  if ( null != chapter ) {
                     chapter.setId ( Integer.valueOf ( value ));
                  }
                  else if ( null != audiobookCategory ) {
                     audiobookCategory.setId ( Integer.valueOf( value ));                      
                  }
                  else if (null != audiobook) {
                     audiobook.setId (value);
                  }
               }
               else if (localName.endsWith ("idFile")) {
                  if ( null != chapter ) {
                     chapter.setFileId ( Integer.valueOf ( value));                     
                  }
               }
               
               
               else if (localName.endsWith ("audiobookName")) {
                  if (null != audiobook) {
                     audiobook.setTitle (value);
                  }
               } else if (localName.endsWith ("language")) {
                  if (null != audiobook) {
                     audiobook.setLanguage (value);
                  }
               } else if (localName.endsWith ("description")) {
                  if (null != audiobook) {
                     audiobook.getDescriptions ().add (audiobookDescription);
                     audiobookDescription = null;
                  }
               } else if (localName.endsWith ("desc")) {
                  if (null != audiobook) {
                     audiobookDescription.setDescription (value);
                  }
               } else if ( localName.endsWith ( "longDesc")) {
                  if ( null != audiobook ) {
                     audiobookDescription.setLongDescription ( value );                     
                  }               
               } else if (localName.endsWith ("lang")) {
                  if (null != audiobookCategory) {
                     audiobookCategory.setLang (value);
                  } else if (null != audiobook) {
                     audiobookDescription.setLanguage (value);
                  }
               } else if (localName.endsWith ("category")) {
                  if (null != audiobook) {
                     audiobook.getCategories ().add (audiobookCategory);
                  }
                  audiobookCategory = null;
               } else if (localName.endsWith ("orderFrom")) {
                  if (null != audiobook) {
                     audiobook.setOrderFrom (value);
                     ;
                  }
               } else if (localName.endsWith ("orderTo")) {
                  if (null != audiobook) {
                     audiobook.setOrderTo (value);
                  }
               } else if (localName.endsWith ("author")) {
                  if (null != audiobook) {
                     audiobook.getAuthors ().add (author);
                  }
                  author =  null;
               } else if (localName.endsWith ("detailURL")) {
                  if (null != audiobook) {
                     audiobook.setDetailUrl (value);
                  }
               } else if (localName.endsWith ("firstname")) {
                  if (null != audiobook) {
                     if (null != speaker) {
                        speaker = value;
                     } else if (null != author) {
                        author = value;
                     }
                  }
               } else if (localName.endsWith ("surname")) {
                  if (null != audiobook) {
                     if (null != speaker) {
                        speaker = TextHelper.startBuilderWith (value, " ").append (speaker)
                              .toString ().trim ();
                     } else if (null != author) {
                        author = TextHelper.startBuilderWith (value, " ").append (author)
                              .toString ().trim ();
                     }
                  }
               } else if (localName.endsWith ("previewURLhq")) {
                  if (null != audiobook) {
                     audiobook.setPreviewUrlHq (value);
                  }
               } else if (localName.endsWith ("previewURL")) {
                  if (null != audiobook) {
                     audiobook.setPreviewUrl ( value);
                  }

                  
               } else if (localName.endsWith ("generalURL")) {
                  if (null != audiobook) {
                     audiobook.setGeneralURL ( MessageFormat.format ( Html.fromHtml ( value )
                           .toString (), String.valueOf ( audioBookPreviewSize))); 
                  }                  
               } else if (localName.endsWith ("rating")) {
                  if (null != audiobook) {
                     audiobook.setRating (new Integer (value));
                  }
               } else if (localName.endsWith ("isSample")) {
                  if (null != audiobook) {
                     audiobook.setIsSample (value);
                  }
               } else if (localName.endsWith ("status")) {
                  if (null != audiobook) {
                     audiobook.setStatus (value);
                  }
               } else if (localName.endsWith ("name")) {
                  
                  if ( null != chapter ) {
                     chapter.setName ( value );                      
                  }
                  else if ( null != audiobookCategory ) {
                     audiobookCategory.setName ( value );                     
                  }
               } else if (localName.endsWith ("fileSize")) {
                
                  if (null != audiobook) {
                     if ( null != chapter ) {
                        chapter.setFileSize (Double.valueOf (value).intValue ());                       
                     }
                  }
                  
               } else if (localName.endsWith ("filesize")) {
                  if (null != audiobook) {
                     if ( null != chapter ) {
                        chapter.setFileSize (Double.valueOf(value).intValue());
                     }
                  }

               } else if (localName.endsWith ("fileFormat")) {
                  if (null != audiobook) {
                     AbstractBookType bookType = null ;
                     if ( Integer.valueOf(value).intValue () == AUDIOBOOK) {
                        bookType = AbstractBookType.AUDIOBOOK;
                     }
                     else {
                        Log.w (LOGTAG, "audiobook without abstract type AUDIOBOOK");
                     }
                     audiobook.setBookType (bookType);
                  }
               } else if (localName.endsWith ("speaker")) {
                  if (null != audiobook) {
                     audiobook.getSpeakers ().add (speaker);
                  }
                  speaker = null;
               } else if ( localName.endsWith("speakerSortString")) {
                  if ( null != audiobook ) {
                     audiobook.setSpeakerSortString (value);
                  }
               } else if ( localName.endsWith ("bitrate")) {
                  if ( null != audiobook ){
                     audiobook.setBitrate ( new Integer (value)); 
                  }                  
               } else if (localName.endsWith ("duration")) {
                  if (null != audiobook) {
                     if ( null != chapter ) {
                        chapter.setDuration ((int) Float.valueOf (value).floatValue ()* 1000);
                     }
                     else {
                        audiobook.setDuration ( (int) Float.valueOf ( value)
                               .floatValue () * 1000 );                        
                     }                     
                  }
               } else if ( localName.endsWith ( "publisher")) {
                  if (null != audiobook ){
                     audiobook.setPublisher (value);
                  }
               } else if ( localName.endsWith ( "order")) {
                  if ( null != audiobook ) {
                     if ( null != chapter ) {
                        chapter.setOrder ( new Integer (value));
                     }
                  }
               } else if ( localName.endsWith ( "visible")) {
                  if ( null != audiobook ){
                     if ( null != chapter ) {
                        chapter.setIsVisible (Integer.valueOf (value)==1);                        
                     }
                  }
               } else if ( localName.endsWith ( "chapter"))  {
                  if ( null != audiobook ) {
                     audiobook.getChapters ().add ( chapter );
                  }
                  chapter = null;
               } else if ( localName.endsWith ( "authorsSortstring" )) {
                  if ( null != audiobook ) {
                     audiobook.setAuthorSortString ( value );
                  }
               } else if ( localName.endsWith ( "authorSortString" )) {
                  if ( null != audiobook ) {
                     audiobook.setAuthorSortString ( value );
                     
                  }
               }
               

            } // common stuff
            else if (localName.endsWith ("faultcode")) {
               response.setFaultcode (value);
            } else if (localName.endsWith ("faultCode")) {
               response.setFaultcode (value);
            } else if (localName.endsWith ("faultstring")) {
               response.setFaultString (value);
            }  else if (localName.endsWith ("faultMessage")) {
               response.setFaultMessage (value);
            }else if (localName.endsWith ("status")) {
               response.setStatus (value);
            } else if (localName.endsWith ("lastUpdateDate")) {
               response.setLastUpdateDate (value);
            } else if (localName.endsWith ("updateFrom")) {
               response.setLastUpdateFromDate (value);
            }

         }

         @Override
         public void startElement ( final String uri, final String localName, final String name,
               final Attributes attributes ) {

            // The path is extended before dispatch, so here the checks see the element's own path.
            xmlPath.append ("/").append (localName);

            if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/eBooks")) {

               // Each ebook starts as SERVER with book type EBOOK. A fileFormat element may later
               // change the book type.
               if (localName.endsWith ("eBook")) {
                  ebook = new EBook ();
                  ebook.setType (EBookTypes.SERVER);
                  ebook.setBookType (AbstractBookType.EBOOK);
               } else if (localName.endsWith ("id")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("bookName")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("language")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("description")) {
                  // Inner-class creation needs a non-null ebook, so a description must sit inside
                  // an eBook.
                  description = ebook.new EBookDescription ();
               } else if (localName.endsWith ("desc")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("lang")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("category")) {
                  category = ebook.new EBookCategory ();
               } else if (localName.endsWith ("orderFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderTo")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("author")) {
                  // An empty, non-null author marks an open author element for the name handling
                  // at the ends.
                  author = new String ();
               } else if (localName.endsWith ("firstname")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("surname")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("previewURLhq")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("previewURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("generalURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("detailURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("rating")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("isSample")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("status")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("name")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("filesize")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("fileFormat")) {
                  data = new StringBuffer ();
                  
               } else if (localName.endsWith ( "authorsSortstring" )) {
                  data = new StringBuffer ();
               }
               else if ( localName.endsWith ( "authorSortString" )) {
                  data = new StringBuffer ();
               }
            } else if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/ePressGroupList")) {
               if (localName.endsWith ("ePressGroup")) {
                  group = new ImageBookGroup ();
               } else if (localName.endsWith ("groupId")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("groupName")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderTo")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("nextEdition")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("periodicity")) {
                  // Creates the collector and resets the buffer. The periodicity's own text is
                  // read back at its end in the simple form.
                  periodicity = new ImageBookGroupPeriodicity ();
                  data = new StringBuffer ();
               } else if (localName.endsWith ("releases")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("language")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("lang")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("text")) {
                  data = new StringBuffer ();
               }
            } else if (xmlPath.toString ().startsWith ("/Envelope/Body/UpdateListResponse/ePressList")) {

               // Each image book starts as SERVER with book type IMAGEBOOK.
               if (localName.endsWith ("ePress")) {
                  imageBook = new ImageBook ();
                  imageBook.setType (ImageBookTypes.SERVER);
                  imageBook.setBookType (AbstractBookType.IMAGEBOOK);
               } else if (localName.endsWith ("id")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("ePressGroupId")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("name")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("editionNo")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("pageCount")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("created")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("validFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("validTo")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("previewURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("generalURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("status")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("isSample")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("version")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("detailURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("filesize")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("label")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("fileFormat")) {
                  data = new StringBuffer ();
               }
            } else if ( xmlPath.toString ().startsWith ( "/Envelope/Body/" 
                    + "UpdateListResponse/eAudiobooksList")) {
               // Each audiobook starts as SERVER with book type AUDIOBOOK, which fileFormat can
               // override.
               if (localName.endsWith ("eAudiobook")) {
                  audiobook = new AudioBook ();
                  audiobook.setType (AudioBook.AudioBookTypes.SERVER);
                  audiobook.setBookType (AbstractBookType.AUDIOBOOK);
               } else if (localName.endsWith ("id")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("idFile")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("audiobookName")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("language")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("description")) {
                  // Descriptions and categories are created as inner instances of the open
                  // audiobook.
                  audiobookDescription = audiobook.new AudioBookDescription ();
               } else if ( localName.endsWith ( "desc")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "longDesc")) {
                  data = new StringBuffer ();
              } else if (localName.endsWith ("lang")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("category")) {
                  audiobookCategory = audiobook.new AudioBookCategory ();
               } else if (localName.endsWith ("orderFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderFrom")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("orderTo")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("author")) {
                  author = new String ();
               } else if (localName.endsWith ("firstname")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("surname")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("previewURLhq")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("previewURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("generalURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("detailURL")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("rating")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("isSample")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("status")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("name")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("filesize")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "fileSize")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("fileFormat")) {
                  data = new StringBuffer ();
               } else if (localName.endsWith ("speaker")) {
                  // Makes speaker non-null, which routes the following firstname and surname to
                  // it.
                  speaker = new String ();
               } else if ( localName.endsWith ( "speakerSortString")) {
                  data = new StringBuffer ();                  
               } else if ( localName.endsWith ( "bitrate")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "duration")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "speakerSortString")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "publisher")) {
                  data = new StringBuffer ();                  
               } else if ( localName.endsWith ( "speakerSortString")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "order")) {
                  data = new StringBuffer ();
               } else if ( localName.endsWith ( "visible")) {
                  data = new StringBuffer ();                  
               } else if ( localName.endsWith ( "chapter")) {
                  // A chapter must sit inside an eAudiobook, because the inner instance needs the
                  // audiobook.
                  chapter = audiobook.new Chapter ();
               } else if ( localName.endsWith ( "authorsSortstring" )) {
                  data = new StringBuffer ();
               }
               else if ( localName.endsWith ( "authorSortString" )) {
                  data = new StringBuffer ();
               }
               
               
            } // common stuff
            else if (localName.endsWith ("faultcode")) {
               data = new StringBuffer ();
            } else if (localName.endsWith ("faultCode")) {
               data = new StringBuffer ();
            } else if (localName.endsWith ("faultstring")) {
               data = new StringBuffer ();
            } else if (localName.endsWith ("faultMessage")) {
               data = new StringBuffer ();
               
            } else if (localName.endsWith ("status")) {
               data = new StringBuffer ();
            } else if (localName.endsWith ("lastUpdateDate")) {
               data = new StringBuffer ();
            } else if (localName.endsWith ("updateFrom")) {
               data = new StringBuffer ();
            }

         }

      }
      // The handler is given the service's response, so results are read from that field after
      // parsing.
      final UpdateListHandler handler = new UpdateListHandler (
            response);
      // The stream is decoded with the UTF-8 charset through TextHelper's input source.
      parser.parse (TextHelper.createInputSource (is, "UTF-8"), handler);
      Log.i (LOGTAG, "receiver image books =" + response.imageBooks );
   }

   /**
    * Performs the whole exchange. It throws on a connection or parse failure, and by then the
    * response may be partly filled.
    */
   public void execute() throws IOException, ParserConfigurationException, SAXException {

      // Throws MalformedURLException if the configured endpoint is missing or invalid.
      final URL url = new URL (endPointUrl);

      Log.i (LOGTAG,
            TextHelper.startBuilder("connecting url = ").append(url.toString()).toString());

      // Stored in the inherited field so closeConnection can release it in the finally block.
      currentConnection = getConnection (url);

      Log.i (LOGTAG,
            TextHelper.startBuilder("UpdateList request:").append(lastUpdateDate).toString());

      // A null or empty date is replaced with a fixed default timestamp, so the server always
      // receives a date.
      if ((null == lastUpdateDate) || (lastUpdateDate.length () == 0)) {
         lastUpdateDate = "2010-01-01T10:00:00.00+02:00";
      }

      Log.i (LOGTAG,
            TextHelper.startBuilder("UPDATE LIST SERVICE userId:")
                  .append(userId).append(", deviceId=").append(deviceId)
                  .append(", lastUpadteDate=").append(lastUpdateDate).toString());
      // The request is built in memory and written to the stream only after the connection is set
      // up.
      final XmlSerializer xmlSerializer = Xml.newSerializer ();
      final StringWriter writer = TextHelper.createXmlWriter (xmlSerializer);
      xmlSerializer.startDocument ("UTF-8", true);

      // jednoducha forma
      xmlSerializer.startTag (
            "http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
      xmlSerializer.startTag ("http://schemas.xmlsoap.org/soap/envelope/", "Header");
      xmlSerializer.endTag ("http://schemas.xmlsoap.org/soap/envelope/", "Header");

      xmlSerializer.startTag ("http://schemas.xmlsoap.org/soap/envelope/", "Body");
      xmlSerializer.startTag (
            "http://ebook.vendor.example/services/types", "UpdateListRequest");
      xmlSerializer.startTag ("http://ebook.vendor.example/services/types", "userId");
      TextHelper.writeTextAndEndTag (new Integer (userId),xmlSerializer, "http://ebook.vendor.example/services/types",
            "userId");
      xmlSerializer.startTag ("http://ebook.vendor.example/services/types", "deviceId");
      TextHelper.writeTextAndEndTag (new Integer (deviceId),xmlSerializer,
            "http://ebook.vendor.example/services/types", "deviceId");

      // Because of the default set above, LastUpdateDate is sent on each request.
      if ((null != lastUpdateDate) && (lastUpdateDate.length () > 0)) {
         xmlSerializer.startTag ("http://ebook.vendor.example/services/types",
               "LastUpdateDate");
         xmlSerializer.text (lastUpdateDate);
         xmlSerializer.endTag ("http://ebook.vendor.example/services/types",
               "LastUpdateDate");
      }

      // Closes UpdateListRequest and Body, and by its name also the envelope and the document.
      TextHelper.endTwoTagsAndDocument (xmlSerializer,"http://ebook.vendor.example/services/types",
            "UpdateListRequest","http://schemas.xmlsoap.org/soap/envelope/","Body");
      // The method and content type must be set before connect, or HttpURLConnection rejects them.
      currentConnection.setRequestMethod ("POST");
      currentConnection.setRequestProperty ("Content-type", "text/xml; charset=UTF-8");

      // setDoOutput must be true before connect for getOutputStream to be allowed.
      currentConnection.setDoInput (true);
      currentConnection.setDoOutput (true);
      currentConnection.connect ();

      // Writing the serialized request sends the POST body.
      final OutputStream out = currentConnection.getOutputStream ();
      TextHelper.writeToStream (writer, out);

      // HttpURLConnection throws FileNotFoundException from getInputStream for statuses such as
      // 404. The error stream is read instead so a fault body can still be parsed.
      InputStream in;
      try {
         in = currentConnection.getInputStream ();
      } catch (final FileNotFoundException ffe) {
         in = currentConnection.getErrorStream ();
      }

      // Parsing fills the response field, and the response is logged only when parsing succeeds.
      try {
         parseResponse (in);
         Log.i (LOGTAG, TextHelper.startBuilder("UpdateList response:").append(response).toString());
      } finally {
         // Streams are closed after parsing, even when it fails, and a failure while closing is
         // logged, not thrown.
         try {
            out.close ();
            in.close ();
            closeConnection ();
         } catch (final Exception e) {
            Log.e (LOGTAG, "close connection Exception", e);
         }
      }

   }

   /**
    * Returns the same object each time. Its lists include everything appended by every execute
    * call on this instance.
    */
   public UpdateListResponse getResponse () {
      return response;
   }

}

/*
 * Requests a list of free titles from a SOAP endpoint and turns the XML reply into lists of
 * e-books, ePress image books, image book groups and audiobooks. execute builds a request envelope
 * from the application id, udid and language id, posts it, and hands the reply stream (or the
 * error stream) to parseResponse. parseResponse runs a SAX parse whose handler tracks the current
 * element path and fills the shared response object as elements close. Callers construct the
 * service, call execute, then read the lists through getResponse. The response object is created
 * once per service, so a second execute appends to the same lists.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.text.Html;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroupPeriodicity;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * Holds the request parameters and the parsed reply; the inner handler reads imagePreviewSize,
 * audioPreviewSize and readerInstance from the enclosing instance while parsing.
 */
public class FreeListService extends AbstractEShopReader {
	public static final String LOGTAG = "eBookReader";
	/**
	 * fileFormat codes compared against the reply: 2 and 6 steer e-book and image book typing, 11
	 * marks an audiobook.
	 */
	public static final int EBOOK = 2;
	public static final int EPRESS = 6;
	public static final int AUDIOBOOK = 11;
	/**
	 * Read once when the service is created; execute turns it into a URL, so a malformed value
	 * makes execute throw MalformedURLException, which is an IOException.
	 */
	public String endPointUrl = Properties
			.getProperty("freeListEndPoint");
	/**
	 * Filled in place by the SAX handler; it belongs to the service, not to a single execute call.
	 */
	public FreeListResponse response = new FreeListResponse();
	public int applicationId;
	public String udid;
	public int langId;
	public Reader readerInstance;
	/**
	 * Substituted into the {0} placeholder of e-book and image book generalURL templates, while
	 * audioPreviewSize does the same for audiobooks; the constructor overwrites both defaults.
	 */
	public int imagePreviewSize = 100;
	public int audioPreviewSize = 300;

	/**
	 * Stores its arguments; the request itself is only sent by execute.
	 */
	public FreeListService(Reader readerInstance, int applicationId,
			String udid, int langId, int imagePreviewSize, int audioPreviewSize) {
		super();
		this.readerInstance = readerInstance;
		this.applicationId = applicationId;
		this.udid = udid;
		this.langId = langId;
		this.imagePreviewSize = imagePreviewSize;
		this.audioPreviewSize = audioPreviewSize;
	}

	/**
	 * Performs blocking network I/O and fills response; connection and parse failures propagate to
	 * the caller, while failures during closing are only logged.
	 */
	public void execute() throws IOException, ParserConfigurationException,
			SAXException {

		URL url = new URL(this.endPointUrl);
		Log.i(LOGTAG, "Connecting url=" + url);
		this.currentConnection = getConnection(url, true);

		// The request is built as text first so it can be logged and then written in one piece
		// once the connection is open.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = TextHelper.createXmlWriter(serializer);
		// The body carries appId, udid and langId inside FreeListRequest, using the values passed
		// to the constructor.
		serializer.startDocument("UTF-8", true);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", Constants.ENVELOPETAG);
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		serializer.startTag("http://ebook.mbe.com/services/types", "FreeListRequest");
		serializer.startTag("http://ebook.mbe.com/services/types", "appId");
		serializer.text(String.valueOf(this.applicationId));
		serializer.endTag("http://ebook.mbe.com/services/types", "appId");
		serializer.startTag("http://ebook.mbe.com/services/types", "udid");
		serializer.text(this.udid);
		serializer.endTag("http://ebook.mbe.com/services/types", "udid");
		serializer.startTag("http://ebook.mbe.com/services/types", "langId");
		serializer.text(String.valueOf(this.langId));
		serializer.endTag("http://ebook.mbe.com/services/types", "langId");
		serializer.endTag("http://ebook.mbe.com/services/types", "FreeListRequest");
		serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		// endDocument closes the envelope start tag, which is never ended explicitly, completing
		// the document.
		serializer.endDocument();
		Log.i(LOGTAG, "FreeListService Document:" + writer.toString());

		// POST with an XML content type; doOutput has to be set before the output stream is
		// requested.
		this.currentConnection.setRequestMethod("POST");
		this.currentConnection.setRequestProperty("Content-type",
				"text/xml; charset=UTF-8");
		this.currentConnection.setDoInput(true);
		this.currentConnection.setDoOutput(true);

		this.currentConnection.connect();
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			outputStream = this.currentConnection.getOutputStream();
			TextHelper.writeToStream(writer, outputStream);
			// A FileNotFoundException here means the server answered with an error status; the
			// error body is parsed instead so fault elements still reach the response.
			try {
				inputStream = this.currentConnection.getInputStream();
			} catch (FileNotFoundException e) {
				inputStream = this.currentConnection.getErrorStream();
			}

			parseResponse(inputStream);
		} finally {
			// Close failures are logged rather than thrown, so they never replace an exception
			// from the request or the parse.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				this.closeConnection();
			} catch (Exception e) {
				Log.e(LOGTAG, "close connection Exception", e);
			}
		}
	}

	/**
	 * Reads the whole stream into a string and closes the stream
	 * 
	 * @param inputStream
	 */
	private String convertStreamToString(InputStream inputStream) {
		// Decodes with the platform default charset and rebuilds the text line by line, appending
		// '\n' after every line, so CRLF endings become LF and a non-empty result always ends in a
		// newline. A read error is printed and whatever was read so far is returned.
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + '\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Parsing response to FreeListResponse object
	 * 
	 * @param inputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void parseResponse(InputStream inputStream)
			throws IOException, ParserConfigurationException, SAXException {
		// The handler writes straight into the shared response field, so anything added before a
		// parse exception stays in the lists.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(TextHelper.createInputSource(inputStream, "UTF-8"),
				new ActivateReaderHandler(response));
	}

	/**
	 * FreeListResponse data object
	 */
	public class FreeListResponse extends EShopResponse {
		/**
		 * The lists start empty rather than null, so a reply without a given section yields an
		 * empty list.
		 */
		public List<EBook> books = new ArrayList<EBook>();
		public List<ImageBook> imageBooks = new ArrayList<ImageBook>();
		public List<AudioBook> audiobooks = new ArrayList<AudioBook>();
		public List<ImageBookGroup> groups = new ArrayList<ImageBookGroup>();
		/**
		 * Set from a status element found outside the four list sections.
		 */
		public String status;

		public List<AudioBook> getAudiobooks() {
			return audiobooks;
		}

		public List<EBook> getBooks() {
			return books;
		}

		public List<ImageBookGroup> getGroups() {
			return groups;
		}

		public List<ImageBook> getImagebooks() {
			return imageBooks;
		}

		public String getStatus() {
			return status;
		}

		public void setBooks(List<EBook> books) {
			this.books = books;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Only books and status are printed; the other lists are left out.
			StringBuilder stringBuilder = TextHelper.startBuilder("FreeListResponse [books=");
			stringBuilder.append(books).append(", status=");
			return TextHelper.appendTwo(stringBuilder, status, "]");
		}
	}

	/**
	 * Builds objects incrementally: startElement pushes the element name onto xmlPath and opens a
	 * new book, group, description or chapter; characters collects text into data; endElement pops
	 * the path and assigns the trimmed text to whichever object is open. The section is chosen by
	 * path prefix, and within a section the element is chosen by local name suffix, tested in
	 * order.
	 */
	class ActivateReaderHandler extends DefaultHandler {
		/**
		 * Text buffer for the current leaf; it is only replaced at the start of recognized leaves,
		 * so an element that does not reset it sees text left over from earlier siblings.
		 */
		public StringBuffer data = new StringBuffer();
		private FreeListResponse response;
		private EBook book = null;
		private EBook.EBookDescription description = null;
		/**
		 * Slash-separated local names from the root down to the current element, e.g.
		 * /Envelope/Body/FreeListResponse/eBooks/eBook while inside a book.
		 */
		private StringBuffer xmlPath = new StringBuffer();

		/**
		 * group and imageBook are set to null once added to the response, so null means no element
		 * of that kind is open.
		 */
		private ImageBookGroup group = null;
		private ImageBookGroupPeriodicity periodicity = null;
		private ImageBook imageBook = null;

		/**
		 * While a chapter element is open, a non-null chapter routes id, filesize, duration, name,
		 * visible and order to it instead of to the book.
		 */
		private AudioBook audioBook = null;
		private AudioBook.Chapter chapter;
		private AudioBook.AudioBookDescription audiobookDescription = null;

		public ActivateReaderHandler(FreeListResponse response) {
			super();
			this.response = response;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text node across several calls, so text is appended rather than
			// assigned.
			data.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// The path is popped before matching, so a closing element is tested against its
			// parent's path: a closing eBook matches .../eBooks, while the closing eBooks element
			// itself falls through to the fault and status checks.
			StringBuffer path = xmlPath;
			xmlPath = new StringBuffer(path.substring(0,
					path.lastIndexOf("/")));
			// Trimming keeps indentation and line breaks between tags out of the stored values.
			String val = data.toString().trim();
			if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/eBooks")) {
				// Suffixes are tested in this order; subtitle is kept out of the title branch
				// because it also ends in title, and the subtitle and filesize values of e-books
				// are dropped.
				if (localName.endsWith("eBook")) {
					response.books.add(book);
					book = null;
				} else if (localName.endsWith("id")) {
					book.setId(val);
				} else if (localName.endsWith("title") && !localName.endsWith("subtitle")) {
					book.setTitle(val);
				} else if (localName.endsWith("subtitle")) {
				} else if (localName.endsWith("description")) {
					// Closing description adds the object made at its start tag, which its desc
					// and lang children have already filled.
					book.getDescriptions().add(description);
					description = null;
				} else if (localName.endsWith("desc")) {
					description.setDescription(val);
				} else if (localName.endsWith("lang")) {
					// lang sets the description's language, whereas langcode sets the book's own
					// language.
					description.setLanguage(val);
				} else if (localName.endsWith("langcode")) {
					book.setLanguage(val);
				} else if (localName.endsWith("authors")) {
					book.getAuthors().add(val);
				}

				else if (localName.endsWith("authorsSortstring")) {
					book.setAuthorSortString(val);
				} else if (localName.endsWith("previewURL")) {
					book.setPreviewUrlHq(val);
				}

				else if (localName.endsWith("generalURL")) {
					// The value is HTML-unescaped with Html.fromHtml, then MessageFormat fills its
					// {0} placeholder: a template cover_{0}.png with imagePreviewSize 100 becomes
					// cover_100.png. previewURL is stored separately as the HQ preview.
					book.setPreviewUrl(MessageFormat.format(Html.fromHtml(val)
							.toString(), String.valueOf(imagePreviewSize)));
				}

				else if (localName.endsWith("isSample")) {
					book.setIsSample(val);
				} else if (localName.endsWith("filesize")) {
				} else if (localName.endsWith("fileFormat")) {
					// A non-numeric fileFormat throws NumberFormatException out of the parse. Code
					// 6 turns the entry into the IMAGEBOOK type with addon version 1; every other
					// code keeps EBOOK.
					int intValue = Integer.valueOf(val);
					AbstractBook.AbstractBookType bookType = AbstractBook.AbstractBookType.EBOOK;
					if (intValue == EPRESS) {
						bookType = AbstractBook.AbstractBookType.IMAGEBOOK;
						book.setAddonVersion("1");
					}
					book.setBookType(bookType);
				}
			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/ePressGroupList")) {
				// Group fields are only set while a group is open, so matching elements outside an
				// ePressGroup are ignored.
				if (localName.endsWith("ePressGroup")) {
					response.groups.add(group);
					group = null;
				} else if (localName.endsWith("groupId")) {
					if (group != null) {
						group.setId(Integer.parseInt(val));
					}
				} else if (localName.endsWith("groupName")) {
					if (group != null) {
						group.setGroupName(val);
					}
				} else if (localName.endsWith("periodicity")) {
					// A periodicity element either wraps lang and text children, giving one
					// per-language entry, or holds plain text for the whole group. With children,
					// lang has set the holder's language, so a copy is added to the group's list;
					// without them the language stays null and the text, e.g. weekly, becomes the
					// group periodicity.
					if (group != null) {
						if (periodicity != null
								&& periodicity.getLanguage() != null) {
							ImageBookGroupPeriodicity periodicityTmp = new ImageBookGroupPeriodicity();
							periodicityTmp
									.setLanguage(periodicity.getLanguage());
							periodicityTmp.setPeriodicity(periodicity
									.getPeriodicity());
							group.getPeriodicities().add(periodicityTmp);
							periodicity = null;
						} else {
							group.setGroupPeriodicity(val);
						}
					}
				} else if (localName.endsWith("language")) {
					// language sets the group language; lang only applies to an open periodicity.
					if (group != null) {
						group.setGroupLanguage(val);
					}
				}

				else if (localName.endsWith("lang")) {
					if (periodicity != null) {
						periodicity.setLanguage(val);
					}
				}

				else if (localName.endsWith("text")) {
					if (periodicity != null) {
						periodicity.setPeriodicity(val);
					}
				}

			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/ePressList")) {
				// Closing ePress appends the image book and clears it, so the corner check below
				// is skipped for that event.
				if (localName.endsWith("ePress")) {
					response.imageBooks.add(imageBook);
					imageBook = null;
				} else if (localName.endsWith("id")) {
					if (imageBook != null) {
						imageBook.setId(val);
					}
				} else if (localName.endsWith("ePressGroupId")) {
					if (imageBook != null) {
						imageBook.setGroupId(Integer.parseInt(val));
					}
				} else if (localName.endsWith("title")) {
					if (imageBook != null) {
						imageBook.setName(val);
					}
				} else if (localName.endsWith("editionNo")) {
					if (imageBook != null) {
						imageBook.setEditionNo(val);
					}
				} else if (localName.endsWith("pageCount")) {
					if (imageBook != null) {
						// pageCount is stored as the spine size; a non-numeric value is ignored
						// and the previous spine size stays.
						try {
							imageBook.setSpineSize(Float.parseFloat(val));
						} catch (NumberFormatException e) {
						}
					}
				} else if (localName.endsWith("created")) {
					if (imageBook != null) {
						imageBook.setCreated(val);
					}
				} else if (localName.endsWith("previewURL")) {
					// the preview comes from generalURL instead
				}

				else if (localName.endsWith("generalURL")) {
					if (imageBook != null) {
						imageBook.setPreviewUrl(MessageFormat.format(Html
								.fromHtml(val).toString(), String.valueOf(imagePreviewSize)));
					}
				} else if (localName.endsWith("detailURL")) {
					if (imageBook != null) {
						// The same detail URL serves as both the lite addon URL and the detail
						// URL.
						imageBook.setLiteAddonUrl(val);
						imageBook.setDetailUrl(val);
					}
				} else if (localName.endsWith("isSample")) {
					if (imageBook != null) {
						imageBook.setIsSample(val);
					}
				} else if (localName.endsWith("filesize")) {
					if (imageBook != null) {
						// Unlike pageCount, a non-integer filesize throws and ends the parse.
						imageBook.setFileSize(Integer.parseInt(val));
					}
				} else if (localName.endsWith("fileFormat")) {
					if (imageBook != null) {
						// Code 2 sets addon version 1 but keeps the EBOOK type; code 6 switches
						// the type to IMAGEBOOK; any other code also yields EBOOK, replacing the
						// IMAGEBOOK type set at the start tag.
						int intValue = Integer.valueOf(val);
						AbstractBook.AbstractBookType bookType = AbstractBook.AbstractBookType.EBOOK;
						if (intValue == EBOOK) {
							imageBook.setAddonVersion("1");
						}
						if (intValue == EPRESS) {
							bookType = AbstractBook.AbstractBookType.IMAGEBOOK;
						}
						imageBook.setBookType(bookType);
					}
				}
				// Runs after every child of an open ePress closes, so the marker is recomputed
				// with whatever id is set so far and the last child decides it. An item is NEW
				// when it is missing from the local library while that library already holds
				// books, or when its local copy is still NEW; with an empty local library nothing
				// is marked NEW.
				if (imageBook != null) {
					ImageBook localBook = readerInstance
							.getImageBook(imageBook.getId());
					boolean createNewFlag = (localBook == null && !readerInstance
							.getImageBookLibrary().isEmpty())
							|| (localBook != null && localBook
									.getTopRightCorner().equals(
											ImageBook.TopRightCorner.NEW));
					if (createNewFlag) {
						imageBook.setTopRightCorner(ImageBook.TopRightCorner.NEW);
					} else {
						imageBook
								.setTopRightCorner(ImageBook.TopRightCorner.NONE);
					}
				}

			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/eAudiobooks")
					|| xmlPath
							.toString()
							.startsWith(
									"/Envelope/Body/FreeListResponse/eAudiobooksList")) {
				// Both the eAudiobooks and eAudiobooksList prefixes lead here; closing eAudiobook
				// appends the book and clears it.
				if (localName.endsWith("eAudiobook")) {
					response.audiobooks.add(audioBook);
					audioBook = null;
				} else if (localName.endsWith("id")) {
					// Inside a chapter the id is parsed as an integer for the chapter; otherwise
					// it is kept as text for the audiobook.
					if (chapter != null) {
						chapter.setId(Integer.valueOf(val));
					} else {
						if (audioBook != null) {
							audioBook.setId(val);
						}
					}
				} else if (localName.endsWith("idFile")) {
					if (chapter != null) {
						chapter.setFileId(Integer.valueOf(val));
					}
				} else if (localName.endsWith("title") && !localName.endsWith("subtitle")) {
					if (audioBook != null) {
						audioBook.setTitle(val);
					}
				} else if (localName.endsWith("subtitle")) {
					if (audioBook != null) {
						audioBook.setSubtitle(val);
					}
				} else if (localName.endsWith("langcode")) {
					if (audioBook != null) {
						audioBook.setLangcode(val);
					}
				} else if (localName.endsWith("authors")) {
					if (audioBook != null) {
						audioBook.getAuthors().add((val));
					}
				} else if (localName.endsWith("authorsSortstring")) {
					// Both spellings of the author sort key, authorsSortstring and
					// authorSortString, set the same field.
					if (audioBook != null) {
						audioBook.setAuthorSortString(val);
					}
				}

				else if (localName.endsWith("authorSortString")) {
					if (audioBook != null) {
						audioBook.setAuthorSortString(val);
					}
				}

				else if (localName.endsWith("previewURL")) {
					if (audioBook != null) {
						audioBook.setPreviewUrl(val);
					}
				} else if (localName.endsWith("generalURL")) {
					if (audioBook != null) {
						// Filled like the e-book template but with audioPreviewSize, so
						// cover_{0}.png with 300 becomes cover_300.png.
						audioBook.setGeneralURL(MessageFormat.format(Html
								.fromHtml(val).toString(),
								String.valueOf(audioPreviewSize)));
					}
				} else if (localName.endsWith("detailURL")) {
					if (audioBook != null) {
						audioBook.setDetailUrl(val);
					}
				} else if (localName.endsWith("isSample")) {
					if (audioBook != null) {
						audioBook.setIsSample(val);
					}
				} else if (localName.endsWith("filesize")) {
					if (audioBook != null) {
						if (chapter != null) {
							// The size is parsed as a decimal and truncated, so 2048.9 gives 2048;
							// only chapter sizes are kept, and a book-level filesize is dropped.
							double filesize = Double.valueOf(val);
							chapter.setFileSize((int) filesize);
						}
					}
				} else if (localName.endsWith("fileFormat")) {
					if (audioBook != null) {
						// Any code other than 11 leaves the type null and logs a warning,
						// replacing the AUDIOBOOK type set when the element opened.
						AbstractBook.AbstractBookType bookType = null;
						if (Integer.valueOf(val) == AUDIOBOOK) {
							bookType = AbstractBook.AbstractBookType.AUDIOBOOK;
						} else {
							Log.w(LOGTAG,
									"audiobook without abstract type AUDIOBOOK");
						}
						audioBook.setBookType(bookType);
					}
				} else if (localName.endsWith("description")) {
					if (audioBook != null) {
						audioBook.getDescriptions().add(audiobookDescription);
						audiobookDescription = null;
					}
				} else if (localName.endsWith("desc")) {
					if (audioBook != null) {
						// desc, longDesc and lang fill the description opened at its start tag, so
						// they expect a description element to be open.
						audiobookDescription.setDescription(val);
					}
				} else if (localName.endsWith("longDesc")) {
					if (audioBook != null) {
						audiobookDescription.setLongDescription(val);
					}
				} else if (localName.endsWith("lang")) {
					if (audioBook != null) {
						audiobookDescription.setLanguage(val);
					}
				}

				else if (localName.endsWith("speakers")) {
					if (audioBook != null) {
						audioBook.getSpeakers().add(val);
					}
				} else if (localName.endsWith("speakerSortString")) {
					if (audioBook != null) {
						audioBook.setSpeakerSortString(val);
					}
				} else if (localName.endsWith("duration")) {
					if (audioBook != null) {
						if (chapter != null) {
							// The value is truncated to a whole number before multiplying by 1000:
							// 12.7 gives 12000. It goes to the open chapter if there is one, else
							// to the book.
							chapter.setDuration(((int) Float.valueOf(val)
									.floatValue()) * 1000);
						} else {
							audioBook.setDuration(((int) Float.valueOf(val)
									.floatValue()) * 1000);
						}
					}
				} else if (localName.endsWith("bitrate")) {
					if (audioBook != null) {
						audioBook.setBitrate(Integer.valueOf(val));
					}
				} else if (localName.endsWith("publisher")) {
					if (audioBook != null) {
						audioBook.setPublisher(val);
					}
				} else if (localName.endsWith("name")) {
					if (audioBook != null) {
						if (chapter != null) {
							chapter.setName(val);
						}
					}
				} else if (localName.endsWith("visible")) {
					if (audioBook != null) {
						if (chapter != null) {
							// Only the integer 1 makes a chapter visible; 0 or any other number
							// hides it, and non-numbers throw.
							chapter.setIsVisible(Integer.valueOf(val) == 1);
						}
					}
				} else if (localName.endsWith("order")) {
					if (audioBook != null) {
						if (chapter != null) {
							chapter.setOrder(Integer.valueOf(val));
						}
					}
				} else if (localName.endsWith("chapter")) {
					// The chapter is cleared even when no audiobook is open, so a later id is not
					// routed to a finished chapter.
					if (audioBook != null) {
						audioBook.getChapters().add(chapter);
					}
					chapter = null;

				}
			} else if (localName.endsWith("faultcode")) {
				// Fault and status elements are recognized anywhere outside the four list
				// sections; faultcode and faultCode go to two different setters.
				response.setFaultcode(val);
			} else if (localName.endsWith("faultCode")) {
				response.setFaultCode(val);
			} else if (localName.endsWith("faultstring")) {
				response.setFaultString(val);
			} else if (localName.endsWith("faultMessage")) {
				response.setFaultMessage(val);
			} else if (localName.endsWith("status")) {
				response.setStatus(val);
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Unlike endElement, the path here already includes the opened element, so a container
			// such as eBooks matches its own prefix without triggering any branch.
			xmlPath.append("/").append(localName);
			if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/eBooks")) {
				// Each new e-book starts as a SERVER entry of type EBOOK; its fileFormat may later
				// change that type.
				if (localName.endsWith("eBook")) {
					book = new EBook();
					book.setType(EBook.EBookTypes.SERVER);
					book.setBookType(AbstractBook.AbstractBookType.EBOOK);
				} else if (localName.endsWith("id")) {
					// Leaf start tags only reset data; the value is taken when the matching end
					// tag arrives.
					data = new StringBuffer();
				} else if (localName.endsWith("title")) {
					data = new StringBuffer();
				} else if (localName.endsWith("subtitle")) {
					data = new StringBuffer();
				} else if (localName.endsWith("langcode")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authors")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authorsSortstring")) {
					data = new StringBuffer();
				} else if (localName.endsWith("description")) {
					// Created as an inner object of the open book, so an eBook element has to be
					// open when a description starts.
					description = book.new EBookDescription();
				} else if (localName.endsWith("desc")) {
					data = new StringBuffer();
				} else if (localName.endsWith("lang")) {
					data = new StringBuffer();
				} else if (localName.endsWith("previewURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("generalURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("isSample")) {
					data = new StringBuffer();
				} else if (localName.endsWith("filesize")) {
					data = new StringBuffer();
				} else if (localName.endsWith("fileFormat")) {
					data = new StringBuffer();
				}
			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/ePressGroupList")) {
				if (localName.endsWith("ePressGroup")) {
					group = new ImageBookGroup();
				} else if (localName.endsWith("groupId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("groupName")) {
					data = new StringBuffer();
				} else if (localName.endsWith("periodicity")) {
					// Every periodicity start makes a fresh holder and resets data, so a
					// plain-text periodicity value is captured as well.
					periodicity = new ImageBookGroupPeriodicity();
					data = new StringBuffer();
				} else if (localName.endsWith("language")) {
					data = new StringBuffer();
				}

				else if (localName.endsWith("lang")) {
					data = new StringBuffer();
				}

				else if (localName.endsWith("text")) {
					data = new StringBuffer();
				}

			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/ePressList")) {
				if (localName.endsWith("ePress")) {
					// Each ePress starts as a SERVER entry of type IMAGEBOOK until fileFormat says
					// otherwise.
					imageBook = new ImageBook();
					imageBook.setType(ImageBook.ImageBookTypes.SERVER);
					imageBook.setBookType(AbstractBook.AbstractBookType.IMAGEBOOK);
				} else if (localName.endsWith("id")) {
					data = new StringBuffer();
				} else if (localName.endsWith("ePressGroupId")) {
					data = new StringBuffer();
				} else if (localName.endsWith("title")) {
					data = new StringBuffer();
				} else if (localName.endsWith("editionNo")) {
					data = new StringBuffer();
				} else if (localName.endsWith("pageCount")) {
					data = new StringBuffer();
				}

				else if (localName.endsWith("created")) {
					data = new StringBuffer();
				} else if (localName.endsWith("previewURL")) {
					data = new StringBuffer();
				}

				else if (localName.endsWith("generalURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("detailURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("isSample")) {
					data = new StringBuffer();
				} else if (localName.endsWith("label")) {
					data = new StringBuffer();
				} else if (localName.endsWith("filesize")) {
					data = new StringBuffer();
				} else if (localName.endsWith("fileFormat")) {
					data = new StringBuffer();
				}

			} else if (xmlPath.toString().startsWith(
					"/Envelope/Body/FreeListResponse/eAudiobooks")
					|| xmlPath
							.toString()
							.startsWith(
									"/Envelope/Body/FreeListResponse/eAudiobooksList")) {
				if (localName.endsWith("eAudiobook")) {
					audioBook = new AudioBook();
					audioBook.setType(AudioBook.AudioBookTypes.SERVER);
					audioBook.setBookType(AbstractBook.AbstractBookType.AUDIOBOOK);
				} else if (localName.endsWith("id")) {
					data = new StringBuffer();
				} else if (localName.endsWith("idFile")) {
					data = new StringBuffer();
				} else if (localName.endsWith("title")) {
					data = new StringBuffer();
				} else if (localName.endsWith("subtitle")) {
					data = new StringBuffer();
				} else if (localName.endsWith("langcode")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authors")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authorsSortstring")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authorSortString")) {
					data = new StringBuffer();
				} else if (localName.endsWith("previewURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("generalURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("detailURL")) {
					data = new StringBuffer();
				} else if (localName.endsWith("isSample")) {
					data = new StringBuffer();
				} else if (localName.endsWith("filesize")) {
					data = new StringBuffer();
				} else if (localName.endsWith("fileFormat")) {
					data = new StringBuffer();
				} else if (localName.endsWith("description")) {
					// Bound to the open audiobook as an inner object; it is added to the book when
					// the description closes.
					audiobookDescription = audioBook.new AudioBookDescription();
				} else if (localName.endsWith("desc")) {
					data = new StringBuffer();
				} else if (localName.endsWith("longDesc")) {
					data = new StringBuffer();
				} else if (localName.endsWith("lang")) {
					data = new StringBuffer();
				} else if (localName.endsWith("speakers")) {
					data = new StringBuffer();
				} else if (localName.endsWith("speakerSortString")) {
					data = new StringBuffer();
				} else if (localName.endsWith("speakersSortstring")) {
					data = new StringBuffer();
				} else if (localName.endsWith("duration")) {
					data = new StringBuffer();
				} else if (localName.endsWith("bitrate")) {
					data = new StringBuffer();
				} else if (localName.endsWith("publisher")) {
					data = new StringBuffer();
				} else if (localName.endsWith("name")) {
					data = new StringBuffer();
				} else if (localName.endsWith("order")) {
					data = new StringBuffer();
				} else if (localName.endsWith("chapter")) {
					// From here until the chapter closes, id, filesize, duration, name, visible
					// and order apply to this chapter.
					chapter = audioBook.new Chapter();
				} else if (localName.endsWith("visible")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authorsSortstring")) {
					data = new StringBuffer();
				} else if (localName.endsWith("authorSortString")) {
					data = new StringBuffer();
				}
			} else if (localName.endsWith("faultcode")) {
				// Fault and status leaves reset the buffer wherever they appear outside the list
				// sections.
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

	/**
	 * Returns the same object that execute fills, so it is complete only after execute returns.
	 */
	public FreeListResponse getResponse() {
		return response;
	}

}

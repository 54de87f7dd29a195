/*
 * Represents a highlighted text range in one content file of an ebook, with its style class, the
 * selected text with offsets, and an optional note. The highlight moves between three forms. The
 * first is a '$'-field, '|'-record string exchanged with page scripts, written by
 * serializeToJavascript and toJavascriptHighlightArray and read by fromJavascriptArray. The second
 * is a "v1$" share string, written by getShareResourceUserData and read by
 * createInstanceFromUserData. The third is versioned Java serialization. Selected text and notes
 * are URI-encoded in both string forms, so a '$' or '|' inside them cannot break the field split.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

/**
 * Highlights (colors some segment of text in ebook) to mark important
 * text to be able to get back to it later
 */
public class EBookHighlight implements Serializable, UserSharesResourceInterface
{
	public static final long serialVersionUID = 1202777730957213995L;

	public String content_href;
	public int charStart, charEnd;
	public String classApplier;
	public long selectionDate = 0;
	/**
	 * 0 means no share id; getShareId and setShareId translate between 0 and null.
	 */
	public int shareId;
	public String selectedTextContent;
	public int selectedTextContent_offsetLeft;
	public int selectedTextContent_offsetRight;
	public String noteText;
	/**
	 * Neither isBeingShared nor chapterLabel is written by writeObject or either string form, and
	 * clone copies neither, so both reset after any of these round trips.
	 */
	public boolean isBeingShared = false;
	public String chapterLabel;
	
	public static EBookHighlight clone(EBookHighlight highlight_to_clone)
	{
		EBookHighlight new_highlight = new EBookHighlight();
		// The copy starts unshared even when the source has a share id.
		new_highlight.shareId = 0; // 0 means no share id
		new_highlight.charStart = highlight_to_clone.charStart;
		new_highlight.charEnd = highlight_to_clone.charEnd;
		new_highlight.selectionDate = highlight_to_clone.selectionDate;
		new_highlight.content_href = highlight_to_clone.content_href;
		new_highlight.classApplier = highlight_to_clone.classApplier;

		new_highlight.selectedTextContent = highlight_to_clone.selectedTextContent;
		new_highlight.selectedTextContent_offsetLeft = highlight_to_clone.selectedTextContent_offsetLeft;
		new_highlight.selectedTextContent_offsetRight = highlight_to_clone.selectedTextContent_offsetRight;
		new_highlight.noteText = highlight_to_clone.noteText;

		return new_highlight;
	}

	public static EBookHighlight createInstanceFromUserData(String user_data)
	{
		// Expects at least eight '$' tokens after splitting. Example:
		// "v1$ch1.html$10$25$yellow$some%20text$2$3" gives href ch1.html, range 10 to 25, class
		// yellow, text "some text" and offsets 2 and 3. A number that fails to parse returns null.
		// The href and class are taken raw, so they must not contain '$'.
		String[] tokens=user_data.split("\\$");
		if ("v1".equals(tokens[0]))
		{
			EBookHighlight ebook_highlight = new EBookHighlight();
			ebook_highlight.content_href = tokens[1];
			try
			{
				ebook_highlight.charStart = Integer.valueOf(tokens[2]);
				ebook_highlight.charEnd = Integer.valueOf(tokens[3]);
				ebook_highlight.classApplier = tokens[4];
				ebook_highlight.selectedTextContent = Uri.decode(tokens[5]);
				ebook_highlight.selectedTextContent_offsetLeft = Integer.valueOf(tokens[6]);
				ebook_highlight.selectedTextContent_offsetRight = Integer.valueOf(tokens[7]);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			// The note is optional; it exists only when a ninth token follows the offsets.
			if (tokens.length>=9)
				ebook_highlight.noteText = Uri.decode(tokens[8]);
			return ebook_highlight;
		}
		else
			return null;
	}

	//start_offset$end_offset$-1$class_applier$share_id$timestamp$content$offset_left$offset_right[$note]
	public static List<EBookHighlight> fromJavascriptArray(String href, String javascript_array)
	{
		// Null or empty input gives null, not an empty list.
		if (javascript_array == null || javascript_array.length() == 0)
		{
			return null;
		}
		
		List<EBookHighlight> highlights = new ArrayList<EBookHighlight>();
		
		// Example record "10$25$-1$yellow$0$123$some%20text$2$3" gives range 10 to 25, class
		// yellow, shareId 0, selectionDate 123, text "some text" and offsets 2 and 3, with no
		// note. Slot 2 is skipped. No exception is caught here, so a malformed number reaches the
		// caller.
		String[] segments = javascript_array.split("\\|");
		for (String segment : segments)
		{
			String[] items = segment.split("\\$");
			{
				EBookHighlight new_highlight = new EBookHighlight();
				new_highlight.content_href =  href;
				new_highlight.charStart = Integer.valueOf(items[0]);
				new_highlight.charEnd = Integer.valueOf(items[1]);
				new_highlight.classApplier = items[3];
				new_highlight.shareId = Integer.valueOf(items[4]);
				new_highlight.selectionDate = Long.valueOf(items[5]);
				new_highlight.selectedTextContent = Uri.decode(items[6]);
				new_highlight.selectedTextContent_offsetLeft = Integer.valueOf(items[7]);
				new_highlight.selectedTextContent_offsetRight = Integer.valueOf(items[8]);
				// Text from this form is trimmed; the share-string parser does not trim.
				if (new_highlight.selectedTextContent != null)
					new_highlight.selectedTextContent = new_highlight.selectedTextContent.trim();
				if (items.length >= 10)
					new_highlight.noteText = Uri.decode(items[9]);
				highlights.add(new_highlight);
			}
		}
		return highlights;
	}
	
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
	{
		int version=is.readInt();
		// Only version 1 is accepted; any other leading int throws IOException before a field is
		// read.
		if (version != 1)
			throw new IOException("cannot load ebook highlightitem, bad version");
		switch (version)
		{
			case 1:
			{
				this.shareId = is.readInt();
				this.charStart = is.readInt();
				this.charEnd = is.readInt();
				this.selectionDate = is.readLong();
				this.content_href = (String) is.readObject();
				this.classApplier = (String) is.readObject();
				this.selectedTextContent = (String) is.readObject();
				this.selectedTextContent_offsetLeft = is.readInt();
				this.selectedTextContent_offsetRight = is.readInt();
				this.noteText = (String) is.readObject();
				break;
			}
		}
	}
	
	public static String toJavascriptHighlightArray(List<EBookHighlight> highlights)
	{
		// An empty list gives "", which fromJavascriptArray reads back as null.
		if (highlights == null || highlights.size() == 0)
			return "";
		StringBuilder stringArray = new StringBuilder();
		for (EBookHighlight h : highlights)
		{
			stringArray.append(h.serializeToJavascript());
			stringArray.append("|");
		}
		// Drops the trailing separator: two records build "A|B|" and return "A|B".
		stringArray.deleteCharAt(stringArray.length()-1);
		return stringArray.toString();
	}
	
	private void writeObject(ObjectOutputStream os) throws IOException
	{
		// The leading 1 is the version that readObject checks first; the field order after it must
		// match readObject.
		os.writeInt(1);
		os.writeInt(this.shareId);
		os.writeInt(this.charStart);
		os.writeInt(this.charEnd);
		os.writeLong(this.selectionDate);
		os.writeObject(this.content_href);
		os.writeObject(this.classApplier);
		os.writeObject(this.selectedTextContent);
		os.writeInt(this.selectedTextContent_offsetLeft);
		os.writeInt(this.selectedTextContent_offsetRight);
		os.writeObject(this.noteText);
	}
	
	public String getChapterLabel()
	{
		return chapterLabel;
	}

	@Override
	public long getDateAdded()
	{
		return selectionDate;
	}

	@Override
	public Integer getShareId()
	{
		return shareId==0? null : shareId;
	}

	@Override
	public String getShareResourceUserData()
	{
		// The note segment is added only when noteText is non-null. Only the text and the note are
		// URI-encoded.
		return TextHelper.startBuilder("v1$")
				.append(content_href).append("$")
				.append(charStart).append("$")
				.append(charEnd).append("$")
				.append(classApplier).append("$")
				.append(Uri.encode(selectedTextContent)).append("$")
				.append(selectedTextContent_offsetLeft).append("$")
				.append(selectedTextContent_offsetRight)
				.append(noteText!=null? TextHelper.startBuilder("$")
						.append(Uri.encode(noteText)).toString() : "")
				.toString();
	}

	@Override
	public boolean identicalToShareResource(UserSharesResourceInterface other)
	{
		if (!(other instanceof EBookHighlight))
			return false;

		EBookHighlight other_highlight=(EBookHighlight) other;
		// Only the character range is compared; href, class, text and note are ignored.
		return other_highlight.charStart==this.charStart && other_highlight.charEnd==this.charEnd;
	}


	//start_offset$end_offset$-1$class_applier$share_id$timestamp$content$offset_left$offset_right[$note]
	public String serializeToJavascript()
	{
		// Field positions must stay in step with the indices fromJavascriptArray reads. The
		// shareId is written raw, so an unshared highlight sends 0.
		return new StringBuilder()
				.append(this.charStart)
				.append("$").append(this.charEnd)
				.append("$").append(-1) //unused slot
				.append("$").append(this.classApplier)
				.append("$").append(this.shareId)
				.append("$").append(this.selectionDate)
				.append("$").append(Uri.encode(this.selectedTextContent))
				.append("$").append(this.selectedTextContent_offsetLeft)
				.append("$").append(this.selectedTextContent_offsetRight)
				.append(this.noteText != null?
						TextHelper.startBuilder("$").append(Uri.encode(this.noteText)).toString() : ""
				).toString();
	}
	
	public void setChapterLabel(String chapterLabel)
	{
		this.chapterLabel = chapterLabel;
	}

	@Override
	public void setDateAdded(long dateAdded)
	{
		// The date added and the selection date are the same field.
		this.selectionDate=dateAdded;
	}

	@Override
	public void setShareId(Integer shareId)
	{
		// A null share id is stored as 0, which getShareId turns back into null.
		this.shareId=shareId==null? 0 : shareId;
	}
}

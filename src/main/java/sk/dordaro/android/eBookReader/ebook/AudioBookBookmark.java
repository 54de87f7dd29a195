package sk.dordaro.android.eBookReader.ebook;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.TextHelper;

/**
 * bookmark to mark playback position inside an audiobook to be
 * able to continue playback at that point later
 */

public class AudioBookBookmark implements Serializable, UserSharesResourceInterface
{
	public static final long serialVersionUID = -8342138868680069742L;

	public int chapterId;
	public int chapterPosition;
	public String note;

	public Integer shareId=null;
	public long dateAdded=-1;

	public AudioBookBookmark()
	{
	}

	/**
	 * clone constructor
	 * @param other_audiobookbookmark
	 */
	public AudioBookBookmark(AudioBookBookmark other_audiobookbookmark)
	{
		chapterId = other_audiobookbookmark.chapterId;
		chapterPosition = other_audiobookbookmark.chapterPosition;
		note = other_audiobookbookmark.note;
		shareId = other_audiobookbookmark.shareId;
		dateAdded=other_audiobookbookmark.dateAdded;
	}

	/**
	 * 
	 * @param chapterId
	 * @param chapterPosition
	 */
	public AudioBookBookmark(int chapterId, int chapterPosition)
	{
		this.chapterId = chapterId;
		this.chapterPosition = chapterPosition;
	}

	/**
	 * Milliseconds-style offset from the start of the book: the durations of all earlier chapters
	 * plus chapterPosition. For example, with chapter durations 100 and 200 and a bookmark at
	 * position 50 of the second chapter, the result is 150. chapterId 0 always gives 0. If
	 * chapterId matches no chapter, the result is the sum of all durations.
	 */
	private int getGlobalPosition(AudioBook audiobook, Context activity)
	{
		if (chapterId == 0)
			return 0;

		int position = 0;
		for (AudioBook.Chapter chapter : audiobook.getChapters())
		{
			if (chapter.getId() == chapterId)
			{
				position += chapterPosition;
				break;
			}
			position += chapter.getDuration();
		}
		return position;
	}

	@Override
	public void setDateAdded(long dateAdded)
	{
		this.dateAdded=dateAdded;
	}

	/**
	 * Reads the fields in exactly the order writeObject writes them. Changing either method alone
	 * breaks stored bookmarks.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		this.chapterId=is.readInt();
		this.chapterPosition=is.readInt();
		this.note=(String) is.readObject();
		this.shareId=(Integer)is.readObject();
		this.dateAdded=is.readLong();
	}

	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeInt(chapterId);
		os.writeInt(chapterPosition);
		os.writeObject(note);
		os.writeObject(shareId);
		os.writeLong(dateAdded);
	}

	public int getChapterId()
	{
		return chapterId;
	}

	public int getChapterPosition()
	{
		return chapterPosition;
	}

	@Override
	public long getDateAdded()
	{
		return dateAdded;
	}

	public float getGlobalPositionPercentage(AudioBook audiobook, Context activity)
	{
		// Fraction of the whole book, 0..1 when the bookmark lies inside the book. A duration of 0
		// gives NaN or Infinity.
		return getGlobalPosition(audiobook, activity) / (float) audiobook.getDuration();
	}

	public String getNote()
	{
		// The note is stored URI-encoded by setNote, so it is decoded on the way out.
		return (note!=null)? Uri.decode(note) : note;
	}

	@Override
	public Integer getShareId()
	{
		return shareId;
	}

	@Override
	public String getShareResourceUserData()
	{
		//put an empty string in place of the note if it is null or empty
		String noteString=getChapterId()+";"+getChapterPosition()+";"+((note==null || note.length()==0)? "" : note);
		// The note is sent still encoded. This keeps ';' out of it, which the parser below relies
		// on.
		return TextHelper.startBuilder("v1;").append(noteString).toString();
	}

	@Override
	public boolean identicalToShareResource(UserSharesResourceInterface other)
	{
		if (! (other instanceof AudioBookBookmark))
			return false;
		AudioBookBookmark other_bookmark=(AudioBookBookmark) other;
		// Two bookmarks at the same chapter and position count as the same share resource, even if
		// their notes differ.
		return other_bookmark.getChapterId()==getChapterId() && other_bookmark.getChapterPosition()==getChapterPosition();
		//notice: notes are not compared
	}

	public boolean isNoteEmpty()
	{
		return note==null || note.length()==0;
	}
	
	public void setChapterId(int chapterId)
	{
		this.chapterId = chapterId;
	}
	
	public void setChapterPosition(int chapterPosition)
	{
		this.chapterPosition = chapterPosition;
	}

	@Override
	public void setShareId(Integer shareId)
	{
		this.shareId=shareId;
	}


	/**
	 * create Bookmark instance if user_data input constains correct user data
	 * @param user_data
	 * @return Bookmark if user_data contain Bookmark, null otherwise
	 */
	public static UserSharesResourceInterface createInstanceFromUserData(String user_data)
	{
		//format v1;chapterId;chapterPosition;note where the note is optional
		//and none of the parts may contain a ; character
		String regex_version_1="v1;(\\d+);([^;]+);?([^;]+)?";
		Pattern p1=Pattern.compile(regex_version_1);
		Matcher m1=p1.matcher(user_data);
		if (m1.find())
		{
			AudioBookBookmark bookmark=new AudioBookBookmark();
			String chapter_id_str=m1.group(1);
			String chapter_position_str=m1.group(2);
			String note_str=m1.group(3);
			// The regex allows any characters in group 2 except ';', so a value that is not an int
			// gives null.
			try
			{
				bookmark.setChapterId(Integer.valueOf(chapter_id_str));
				bookmark.setChapterPosition(Integer.valueOf(chapter_position_str));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			bookmark.note=note_str;
			return bookmark;
		}
		return null;
	}

	public void setNote(String note)
	{
		this.note=Uri.encode(note);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("chapterId=").append(chapterId);
		sb.append(", chapterPosition=").append(chapterPosition);
		sb.append(", note=").append(note);
		sb.append(", dateAdded= ").append(dateAdded);
		return sb.toString();
	}
}

/*
 * Holds a reading position inside an ebook: an item index, a position within that item and a
 * global position across the book, together with share metadata. The position is converted to and
 * from two forms. One is Java serialization with a hand-written field order. The other is an
 * "index;position;global" user-data string, produced by getShareResourceUserData and parsed back
 * by createInstanceFromUserData. Two bookmarks count as the same shared resource when their
 * clamped global positions are equal.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.TextHelper;

/**
 * bookmark for a point inside ebook to be able to get back to this
 * point later
 */

public class EBookBookmark implements Serializable, UserSharesResourceInterface
{
	public static final long serialVersionUID = 1L;

	public float currentPosition = 0;
	public int currentItemIndex = 0;
	/**
	 * Any float can be stored here, but every getter path clamps it to at most 1.
	 */
	public float globalPosition = 0;
	/**
	 * null means not shared; dateAdded uses -1 for not set.
	 */
	public Integer shareId=null;
	public long dateAdded=-1;

	public EBookBookmark()
	{
	}
	
	public EBookBookmark(int currentItemIndex)
	{
		this.currentItemIndex = currentItemIndex;
	}
	
	/**
	 * The copy goes through getters, so a stored globalPosition above 1 arrives in the copy
	 * already clamped to 1.0.
	 */
	public EBookBookmark(EBookBookmark otherBookmark)
	{
		this.currentPosition = otherBookmark.getCurrentPosition();
		this.currentItemIndex = otherBookmark.getCurrentItemIndex();
		this.globalPosition = otherBookmark.getGlobalPosition();
		setShareId(otherBookmark.getShareId());
		setDateAdded(otherBookmark.getDateAdded());

	}
	
	
	/**
	 * Fields are read in the exact order writeObject writes them.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		this.currentPosition=is.readFloat();
		this.currentItemIndex=is.readInt();
		this.globalPosition=is.readFloat();
		// If the stream ends after the three position fields, readObject or readLong throws
		// EOFException or OptionalDataException. The catch then falls back to null and -1, so a
		// stream holding only positions still loads.
		try
		{
			this.shareId=(Integer)is.readObject();
			this.dateAdded=is.readLong();
		}
		catch(EOFException|OptionalDataException ex)
		{
			this.shareId=null;
			this.dateAdded=-1;
		}
	}

	/**
	 * Changing this order breaks loading of every stream written with the current order.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeFloat(currentPosition);
		os.writeInt(currentItemIndex);
		os.writeFloat(globalPosition);
		os.writeObject(shareId);
		os.writeLong(dateAdded);
	}
	
	public int getCurrentItemIndex()
	{
		return currentItemIndex;
	}
	
	public float getCurrentPosition()
	{
		return currentPosition;
	}

	@Override
	public long getDateAdded()
	{
		return dateAdded;
	}

	public float getGlobalPosition()
	{
		// Clamps only from above: 1.7 reads as 1.0, while negative values pass through unchanged.
		return globalPosition<=1? globalPosition : 1.0f;
	}

	@Override
	public Integer getShareId()
	{
		return shareId;
	}

	@Override
	public String getShareResourceUserData()
	{
		// Example: index 3, position 0.25 and global position 0.5 give "3;0.25;0.5", which
		// createInstanceFromUserData parses back.
		return (getCurrentItemIndex()+";"+getCurrentPosition()+";"+getGlobalPosition());
	}

	@Override
	public boolean identicalToShareResource(UserSharesResourceInterface other)
	{
		if (! (other instanceof EBookBookmark))
			return false;
		else
		{
			EBookBookmark bookmark_other=(EBookBookmark) other;
			// Exact float equality on clamped values, so bookmarks stored at 1.2 and 1.5 both
			// compare as 1.0 and count as identical.
			return bookmark_other.getGlobalPosition()==getGlobalPosition();
		}
	}

	public void setCurrentItemIndex(int currentItemIndex)
	{
		this.currentItemIndex = currentItemIndex;
	}
	
	public void setCurrentPosition(float currentPosition)
	{
		this.currentPosition = currentPosition;
	}

	@Override
	public void setDateAdded(long dateAdded)
	{
		this.dateAdded=dateAdded;
	}

	public void setGlobalPosition(float globalPosition)
	{
		this.globalPosition = globalPosition;
	}

	@Override
	public void setShareId(Integer shareId)
	{
		this.shareId=shareId;
	}

	public static UserSharesResourceInterface createInstanceFromUserData(String user_data)
	{
		//format itemIndex;currentPosition;globalPosition separated by ; characters
		String regex="(\\d+);([^;]+);([^;]+)";
		Pattern p1=Pattern.compile(regex);
		// find() accepts the first match anywhere in the string, so surrounding text is ignored.
		// Input with no "digits;x;y" pattern returns null.
		Matcher m1=p1.matcher(user_data);
		if (m1.find())
		{
			try
			{
				EBookBookmark bookmark=new EBookBookmark();
				String index_str=m1.group(1);
				String currpos_str=m1.group(2);
				String globalpos_str=m1.group(3);
				if (index_str==null || currpos_str==null || globalpos_str==null)
					return null;
				// An index too large for an int, or a position that Float.valueOf rejects, throws
				// here and is turned into a null result by the catch.
				bookmark.setCurrentItemIndex(Integer.valueOf(index_str));
				bookmark.setCurrentPosition(Float.valueOf(currpos_str));
				bookmark.setGlobalPosition(Float.valueOf(globalpos_str));
				return bookmark;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Reports the clamped global position, not the raw field.
		return TextHelper.startBuilder("currentPosition=")
				.append(currentPosition)
				.append(", index=").append(currentItemIndex)
				.append(", globalPos=").append(getGlobalPosition())
				.toString();
	}
}

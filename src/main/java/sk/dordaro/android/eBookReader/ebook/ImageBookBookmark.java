/*
 * A bookmark on a page, given by page index, with an optional view rectangle. It also takes part
 * in user sharing through UserSharesResourceInterface, with a share id and the date it was added.
 * Its shared form is just the page index as a decimal string. createInstanceFromUserData parses
 * that string back, and two bookmarks count as the same shared resource when their page indexes
 * are equal.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.TextHelper;

public class ImageBookBookmark implements Serializable, UserSharesResourceInterface{
	
	public static final long serialVersionUID = 1L;	
	
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		int version = input.readInt();
		if (version != 1) throw new IOException("cannot load ebook object, bad format");
		this.pageIndex = input.readInt();
		this.viewRectangle = (RectF) input.readObject();
		// Any exception while reading the share id or the date resets both, to null and -1. This
		// covers a stream that ends after the rectangle. So such a stream still loads the page and
		// rectangle, and a failure here is not reported.
		try{
			this.shareId = (Integer) input.readObject();
			this.dateAdded = input.readLong();
		}catch(Exception e){
			this.shareId = null;
			this.dateAdded = -1L;
		}
	}
	
	private void writeObject(ObjectOutputStream output) throws IOException{
		int version = 1;	
		output.writeInt(version);
		output.writeInt(this.pageIndex);
		output.writeObject(this.viewRectangle);
		output.writeObject(this.shareId);
		output.writeLong(this.dateAdded);
	}
	
	public int pageIndex = 0;
	public RectF viewRectangle = null;

	// support for user sharing data
	public Integer shareId = null;
	/**
	 * -1 is the starting value, and the value readObject falls back to when the date cannot be
	 * read.
	 */
	public long dateAdded = -1;
	
	public static UserSharesResourceInterface createInstanceFromUserData(String userData){
		try{
			// The user data must be a decimal page index. For example "12" gives a bookmark on
			// page 12. Null or "abc" throws inside the try; the error is logged and null is
			// returned.
			Integer pageIndex = Integer.valueOf(userData);
			return new ImageBookBookmark(pageIndex.intValue());			
		}catch(Exception e){
			Log.d("eBookReader", "Error creating instance from shared data", e);
			return null;	
		}			
	}
	
	public long getDateAdded() {
		return dateAdded;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Integer getShareId() {
		return shareId;
	}
	
	public String getShareResourceUserData() {
		// This produces the string that createInstanceFromUserData parses back.
		return String.valueOf(getPageIndex());
	}

	public RectF getViewRectangle() {
		return viewRectangle;
	}
	
	public boolean identicalToShareResource(
			UserSharesResourceInterface candidate) {
		// Only the page index is compared. The rectangle, share id and date do not affect the
		// match.
		return ((candidate instanceof ImageBookBookmark) && (((ImageBookBookmark)candidate).getPageIndex() == this.getPageIndex()));
	}
	
	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public void setShareId(Integer shareId) {
		this.shareId = shareId;
	}
	
	public void setViewRectangle(RectF viewRectangle) {
		this.viewRectangle = viewRectangle;
	}
		
	public String toString(){
		return TextHelper.startBuilder("pageIndex=")
				.append(this.pageIndex)
				.append(", rectagle=")
				.append(this.viewRectangle)
				.toString();
	}
	
	public ImageBookBookmark(){
		this.pageIndex = 0;
	}
	
	public ImageBookBookmark(int pageIndex){
		this.pageIndex = pageIndex;	
	}
	
	public ImageBookBookmark(ImageBookBookmark other){
		this.pageIndex = other.pageIndex;
		// The RectF reference is copied, not the rectangle itself. Changing its coordinates
		// through one bookmark changes the other as well.
		this.viewRectangle = other.viewRectangle;
		this.shareId = other.shareId;
		this.dateAdded = other.dateAdded;
	}

}

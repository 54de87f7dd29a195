/*
 * One manifest entry of a book: its id, href, media type and file size. The stream form is a
 * version 1 header, three string objects and a long.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.TextHelper;

public class ImageBookContent implements Serializable{

	public static final long serialVersionUID = 1L;

	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {	
		int version = input.readInt();
		if (version != 1) throw new IOException("cannot load ebook object, bad format");
		this.id = (String) input.readObject();
		this.href = (String) input.readObject();
		this.mediaType = (String) input.readObject();
		// The size is written as a primitive long after the three objects, so its position in the
		// stream must stay last.
		this.fileSize = input.readLong();
		
	}
	
    private void writeObject(ObjectOutputStream output) throws IOException{
    	int version = 1;
		output.writeInt(version);
		output.writeObject(this.id);
		output.writeObject(this.href);
		output.writeObject(this.mediaType);
		output.writeLong(this.fileSize);
	}

	/**
	 * fileSize starts at -1. No setter exists, so only deserialization or direct access to the
	 * public field changes it.
	 */
	public ImageBookContent(String id, String href, String mediaType){			
		this.id = id;
		this.href = href;
		this.mediaType = mediaType;
		this.fileSize = -1;
	}
	
	public	String id;	// opf manifesto id
	public String href; // shema opf href
	public String mediaType; // schema opf mediaType
	public long fileSize;

	public long getFileSize() {
		return fileSize;
	}

	public String getHref() {
		return href;
	}

	public String getId() {
		return id;
	}

	public String getMediaType() {
		return mediaType;
	}
	
	public String toString(){
		return TextHelper.startBuilder("{id=").append(this.id)
		.append(",href=").append(this.href)
		.append(",mediaType=").append(this.mediaType)
		.append(".fileSize=").append(this.fileSize)
		.append("}").toString();
	}
	
}

/*
 * Describes one content file of an ebook by id, href and media type. Its file size stays -1 until
 * setFileSize is called, and it is serialized with a fixed hand-written field order.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.TextHelper;

/**
 * content information about content files, such as chapter html files,
 * images files and so on
 */
public class EBookContent implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	public String id, href, mediaType;
	/**
	 * -1 stands for a size not yet known; the constructor sets it again.
	 */
	public long fileSize=-1;
	
	public EBookContent(String id, String href, String mediaType)
	{
		super();
		this.id = id;
		this.href = href;
		this.mediaType = mediaType;
		this.fileSize = -1;
	}
	
	/**
	 * Fields must be read in the same order writeObject writes them, or the cast or the readLong
	 * fails.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		this.id=(String)is.readObject();
		this.href=(String)is.readObject();
		this.mediaType=(String)is.readObject();
		this.fileSize=is.readLong();
	}

	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeObject(id);
		os.writeObject(href);
		os.writeObject(mediaType);
		os.writeLong(fileSize);
	}
	
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}
	
	public String getHref()
	{
		return href;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getMediaType()
	{
		return mediaType;
	}

	@Override
	public String toString()
	{
		// Example output: {id=c1,href=ch1.html,mediaType=text/html.fileSize=-1}.
		return TextHelper.startBuilder("{id=")
				.append(id)
				.append(",href=")
				.append(href)
				.append(",mediaType=")
				.append(mediaType)
				.append(".fileSize=")
				.append(fileSize)
				.append("}")
				.toString();
	}
}

/*
 * Holds one navigation entry of a book: a play-order key, a label and a content URI. Entries sort
 * by play order. The class writes its own stream form: three objects in a fixed order, with no
 * version number. readObject must read them back in the same order that writeObject writes them.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import unnamed.TextHelper;

public class EBookNavPoint implements Comparable<EBookNavPoint>, Serializable{
	
	public static final long serialVersionUID = 1L;
	
	public String playOrder;
	public String label;
	public String contentURI;
	
	private  void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException{
		try{
			// OptionalDataException is thrown when the next item in the stream is primitive data
			// rather than an object. In that case the play order is read as an int and turned into
			// its decimal string.
			this.playOrder = (String)input.readObject();
		}catch(OptionalDataException e){
			// backward compatibility, previous version returned int
			this.playOrder = Integer.toString(input.readInt());
		}
		this.label = (String) input.readObject();
		this.contentURI = (String) input.readObject();
	}
	
	private void writeObject(ObjectOutputStream output) throws IOException{
		output.writeObject(this.playOrder);
		output.writeObject(this.label);
		output.writeObject(this.contentURI);
	}

	public String getContentURI() {
		return contentURI;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getPlayOrder() {
		return playOrder;
	}
	
	public EBookNavPoint(String playOrder) {
		this.playOrder = playOrder;
		this.label = "";
		this.contentURI = "";
	}

	public void setContentURI(String contentURI) {
		this.contentURI = contentURI;
	}

	public void setLabel(String label) {
		this.label = label;
	}
			
	@Override
	public String toString() {
		return TextHelper.appendTwo(
				TextHelper.startBuilder("{playOrder=").append(this.playOrder).append(",label=").append(this.label).append(",cotentURI="), 
				this.contentURI, "}");			
	}	
		
	public EBookNavPoint() {
		this.playOrder = "";
		this.label = "";
		this.contentURI = "";
	}

	@Override
	public int compareTo(EBookNavPoint another) {
		// The comparison is by string, not by number, so "10" sorts before "9". A null playOrder
		// on either side throws NullPointerException.
		return this.playOrder.compareTo(another.playOrder);
	}
	
}

/*
 * Holds the reader's display settings: background colour, text colour and the WebView text size.
 * They are serialized by hand as two ints followed by one object.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.graphics.Color;
import android.webkit.WebSettings.TextSize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EBookViewState implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	public int backgroundColor;
	public int fontColor;
	public TextSize fontSize;
	
	
	/**
	 * The stream has no version header, so the read order here must match writeObject field for
	 * field. Reordering or adding a field makes streams that were already saved unreadable.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{
		this.backgroundColor = s.readInt();
		this.fontColor = s.readInt();
		this.fontSize = (TextSize) s.readObject();
	}
	
	
	private void writeObject(ObjectOutputStream s) throws IOException{
		s.writeInt(this.backgroundColor);
		s.writeInt(fontColor);
		s.writeObject(this.fontSize);
	}
	
	
	public int getBackgroundColor() {
		return backgroundColor;
	}


	public int getFontColor() {
		return fontColor;
	}


	public TextSize getFontSize() {
		return fontSize;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}


	public void setFontSize(TextSize fontSize) {
		this.fontSize = fontSize;
	}


	/**
	 * The defaults are a white background, black text and TextSize.NORMAL.
	 */
	public EBookViewState() {
		this.backgroundColor = Color.WHITE;
		this.fontColor = Color.BLACK;
		this.fontSize = TextSize.NORMAL;
	}
	
}

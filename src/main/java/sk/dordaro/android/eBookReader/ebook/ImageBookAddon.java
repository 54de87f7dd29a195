/*
 * Describes an interactive add-on placed on an image-book page. It has a type, the page it belongs
 * to, alt text, a list of parameters, an icon with its reference, and an optional rectangle on the
 * page. The stream form is a version 1 header, then six objects, then a flag saying whether four
 * rectangle floats follow. setType(String) maps the lower-case type constants declared here onto
 * AddonType. ImageBookAddonParam reads the PARAM_TYPE constants.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

public class ImageBookAddon implements Serializable {

	public static final String ADD_ON_TYPE_URL = "url";
	public static final String ADD_ON_TYPE_VIDEO = "video";
	public static final String ADD_ON_TYPE_AUDIO = "audio";
	public static final String ADD_ON_TYPE_IMAGE_GALLERY = "image-gallery";
	public static final String ADD_ON_TYPE_PAGE = "page";
	
	public static final String PARAM_TYPE_URL = "url";
	public static final String PARAM_TYPE_PAGE_REF ="pageref";
	
	public static final long serialVersionUID = 1L;	
	
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {	
		int version = input.readInt();
		// Only version 1 is accepted. Any other value throws IOException before any field is read.
		if (version != 1) throw new IOException("cannot load ebook object, bad format");
		this.type = (AddonType) input.readObject();
		this.page = (ImageBookPage) input.readObject();
		this.alt = (String) input.readObject();
		// The cast is unchecked, so the element types of the list are not checked at this point. A
		// wrong element type shows up only later, when an element is used.
		this.params = (List<ImageBookAddonParam>) input.readObject();
		this.icon = (ImageBookAddonIcon) input.readObject();
		this.iconRef  = (String) input.readObject();
		// When the flag is false no floats follow, and viewRectangle keeps its value from before
		// this method, which is null. Field initializers do not run during deserialization.
		boolean rectangleDefined = input.readBoolean();
		if (rectangleDefined){
			float top = input.readFloat();
			float left = input.readFloat();
			float right = input.readFloat();
			float bottom = input.readFloat();
			// The floats come off the stream as top, left, right, bottom, the order writeObject
			// uses. RectF's constructor takes left, top, right, bottom, so left and top are
			// swapped into place here.
			this.viewRectangle = new RectF(left, top, right, bottom);
		}
	}
	
	private void writeObject(ObjectOutputStream output) throws IOException{
		int version = 1;	
		output.writeInt(version);
		output.writeObject(this.type);
		output.writeObject(this.page);
		output.writeObject(this.alt);
		output.writeObject(this.params);
		output.writeObject(this.icon);
		output.writeObject(this.iconRef);
		output.writeBoolean(this.viewRectangle != null);
		if (this.viewRectangle != null){
			output.writeFloat(this.viewRectangle.top);
			output.writeFloat(this.viewRectangle.left);
			output.writeFloat(this.viewRectangle.right);
			output.writeFloat(this.viewRectangle.bottom);
		}
	}
	
	public AddonType type = null;
	public ImageBookPage page = null;
	public String alt = null;
	public RectF viewRectangle = null;	
	/**
	 * The list starts empty so that addParam works at once. getParams returns this same list, and
	 * setParams replaces it with the caller's list instead of copying it.
	 */
	public List<ImageBookAddonParam> params = new ArrayList<ImageBookAddonParam>();
	public ImageBookAddonIcon icon = null;
	public String iconRef = null;
	
	public enum AddonType {URL, VIDEO, AUDIO, IMAGE_GALLERY, PAGE };
	
	public void addParam(ImageBookAddonParam param){
		this.params.add(param);
	}

	public String getAlt() {
		return alt;
	}
	public ImageBookAddonIcon getIcon() {
		return icon;
	}
	
	public String getIconRef() {
		return iconRef;
	}
	
	public ImageBookPage getPage() {
		return page;
	}
	
	public List<ImageBookAddonParam> getParams() {
		return params;
	}
	
	public AddonType getType() {
		return type;
	}
	
	public RectF getViewRectangle() {
		return viewRectangle;
	}
	
	public void setAlt(String alt) {
		this.alt = alt;
	}
	
	public void setIcon(ImageBookAddonIcon icon) {
		this.icon = icon;
	}
	
	public void setIconRef(String iconRef) {
		this.iconRef = iconRef;
	}
	
	public void setPage(ImageBookPage page) {
		this.page = page;
	}
	
	public void setParams(List<ImageBookAddonParam> params) {
		this.params = params;
	}
	
	public void setType(AddonType type) {
		this.type = type;
	}
	
	public void setViewRectangle(RectF viewRectangle) {
		this.viewRectangle = viewRectangle;
	}

	public String toString(){
		return TextHelper.startBuilder("{Addon : page=")
				.append(this.page)
				.append(", type=")
				.append(this.type)
				.append(",iconref=")
				.append(this.iconRef)
				.append(",icon=").append(this.icon)
				.append(", rect=").append(this.viewRectangle).append("}").toString();
	}

	public void setType(String typeStr) {
		// Null or empty input leaves type unchanged. So does any string that, once lower-cased,
		// matches none of the constants. For example "Video" becomes "video" and sets VIDEO, while
		// "gallery" changes nothing.
		if ((typeStr != null) && (typeStr.length() > 0)){
			String typeValue = typeStr.toLowerCase();
			if (ImageBookAddon.ADD_ON_TYPE_URL.equals(typeValue)){
				this.type = AddonType.URL;
			}else if (ImageBookAddon.ADD_ON_TYPE_VIDEO.equals(typeValue)){
				this.type = AddonType.VIDEO;
			} else if (ImageBookAddon.ADD_ON_TYPE_AUDIO.equals(typeValue)){
				this.type = AddonType.AUDIO;
			} else if (ImageBookAddon.ADD_ON_TYPE_IMAGE_GALLERY.equals(typeValue)){
				this.type = AddonType.IMAGE_GALLERY;
			} else if (ImageBookAddon.ADD_ON_TYPE_PAGE.equals(typeValue)){
				this.type = AddonType.PAGE;
			}	
		}
	}

}

/*
 * The icon of an add-on: an id, a default status icon and a list of icons for named statuses. The
 * two lookups search the status list for a name equal to the given status, ignoring case. When
 * nothing matches they fall back to the default icon. The stream form is a version 1 header and
 * three objects.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

public class ImageBookAddonIcon implements Serializable {

	public static final long serialVersionUID = 1L;

	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		int version = input.readInt();
		if (version!=1) throw new IOException("cannot load ebook object, bad format");
		this.id = (String) input.readObject();
		this.defaultIcon = (ImagebookAddonIconStatus) input.readObject();
		this.statusIcons = (List<ImagebookAddonIconStatus>) input.readObject();
	}

    private void writeObject(ObjectOutputStream output) throws IOException {
		int version = 1;
		output.writeInt(version);
		output.writeObject(this.id);
		output.writeObject(this.defaultIcon);
		output.writeObject(this.statusIcons);
	}
	
	public String id;
	public ImagebookAddonIconStatus defaultIcon;
	public List<ImagebookAddonIconStatus> statusIcons = new ArrayList<ImagebookAddonIconStatus>();	
	
	
	public ImagebookAddonIconStatus getDefaultIcon() {
		return defaultIcon;
	}

	/**
	 * Null or empty status, or a null list, skips the search. The first entry in list order whose
	 * name matches wins. For example "PLAYING" matches an entry named "playing". With no match and
	 * no default icon, the result is null.
	 */
	public ImageBookContent getIconContent(String status) {
		if ((status != null) && (this.statusIcons != null) && (status.length() > 0)){
			for (ImagebookAddonIconStatus oneStatus :  this.statusIcons)
				if (status.equalsIgnoreCase(oneStatus.getStatusName())) return oneStatus.getContent();
		}
		return (this.defaultIcon == null)?null:this.defaultIcon.getContent();
	}

	/**
	 * The same lookup as getIconContent, but it returns the matched entry's id reference instead
	 * of its content.
	 */
	public String getIconContentId(String status) {
		if ((status != null) && (this.statusIcons != null) && (status.length() > 0)){
			for (ImagebookAddonIconStatus oneStatus :  this.statusIcons)
				if (status.equalsIgnoreCase(oneStatus.getStatusName())) return oneStatus.getIdRef();
		}
		return (this.defaultIcon == null)?null:this.defaultIcon.getIdRef();		
	}
	
	public String getId() {
		return id;
	}
	
	public List<ImagebookAddonIconStatus> getStatusIcons() {
		return statusIcons;
	}
	
	public void setDefaultIcon(ImagebookAddonIconStatus defaultIcon) {
		this.defaultIcon = defaultIcon;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setStatusIcons(List<ImagebookAddonIconStatus> statusIcons) {
		this.statusIcons = statusIcons;
	}
	
	/**
	 * Only the id is shown. The default and status icons are left out.
	 */
	public String toString(){
		return TextHelper.startBuilder("Icon= ").append(this.id).toString();
	}
	
	
	
}

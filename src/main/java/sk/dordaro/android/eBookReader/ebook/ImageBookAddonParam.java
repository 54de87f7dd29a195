/*
 * One typed string parameter of an add-on. Its type is URL, ID_REF or PAGE_REF, and the value is
 * kept as given. The stream form is a version 1 header, the type enum and the value.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.TextHelper;

public class ImageBookAddonParam implements Serializable{
	public static final long serialVersionUID = 1L;
		
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		int version = input.readInt();
		if (version != 1) throw new IOException("cannot load ebook object, bad format");
		this.type = (AddonParamType) input.readObject();
		this.value = (String) input.readObject();
	}
	
    private void writeObject(ObjectOutputStream output) throws IOException{
    	int version = 1;
		output.writeInt(version);
		output.writeObject(this.type);
		output.writeObject(this.value);
    }
	  

    public ImageBookAddonParam(String typeStr, String value){
		// The match against ImageBookAddon's constants is exact and case-sensitive. Anything else,
		// null included, becomes ID_REF. For example "pageref" gives PAGE_REF, but "PageRef" gives
		// ID_REF.
		if (ImageBookAddon.PARAM_TYPE_URL.equals(typeStr)){
			this.type = AddonParamType.URL;
		}else if (ImageBookAddon.PARAM_TYPE_PAGE_REF.equals(typeStr)){
			this.type = AddonParamType.PAGE_REF; 
		}else{ 
			this.type = AddonParamType.ID_REF;
		}	
		this.value = value;	
	}
    
    public AddonParamType type;
    public String value;
    
    public AddonParamType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setType(AddonParamType type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public enum AddonParamType {URL, ID_REF, PAGE_REF};
    
    public String toString(){
    	return TextHelper.startBuilder("type=")
    			.append(this.type).append(", value=")
    			.append(this.value).toString();
    }
}

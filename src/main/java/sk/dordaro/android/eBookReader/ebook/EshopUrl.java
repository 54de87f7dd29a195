/*
 * Describes an e-shop: its id, region code, name, URL, allowed-registration value, nickname format
 * and image URL. The stream form begins with a version int. writeObject always writes version 3
 * with all seven fields. readObject accepts versions 1 to 3 and reads only the fields that each
 * version carries, so nicknameFormat and eshopImageUrl can stay null after loading.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import unnamed.TextHelper;

public class EshopUrl implements Serializable {

	public static final long serialVersionUID = 1L;

	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {

		int version = input.readInt();
		// Any other version throws IOException before any field is read.
		if (version!=1 && version!=2 && version!=3) throw new IOException("cannot load .read, bad version");
		this.eshopId = input.readInt();
		this.regionCode = (String) input.readObject();
		this.eshopName = (String) input.readObject();
		this.eshopUrl = (String) input.readObject();
		this.allovedRegistration = (String) input.readObject();
		// In a version 1 stream the nickname format may be missing. Reading it then throws
		// OptionalDataException, because primitive data or the end of the custom data comes next,
		// and the field is set to null.
		if (version == 1) {
			try {
				this.nicknameFormat = (String) input.readObject();
			} catch (OptionalDataException e) {
				this.nicknameFormat = null;
			}
		}
		// Version 2 and later always carry the nickname format. Only version 3 carries the image
		// URL. For example, a version 2 stream reads the nickname and leaves eshopImageUrl null.
		if (version>1) this.nicknameFormat  = (String) input.readObject();
	    if (version>2) this.eshopImageUrl  = (String) input.readObject();
	}

	private void writeObject(ObjectOutputStream output) throws IOException {

		// Because every field is written, newly saved data is always read back through the version
		// 3 path.
		int version = 3;
		output.writeInt(version);
		output.writeInt(this.eshopId);
		output.writeObject(this.regionCode);
		output.writeObject(this.eshopName);
		output.writeObject(this.eshopUrl);
		output.writeObject(this.allovedRegistration);
		output.writeObject(this.nicknameFormat);
		output.writeObject(this.eshopImageUrl);
	}


	public String getEshopAllovedRegistration() {
		return allovedRegistration;
	}

	public int getEshopId() {
		return eshopId;
	}

	public String getEshopImageUrl() {
		return eshopImageUrl;
	}

	public String getEshopName() {
		return eshopName;
	}

	public String getEshopUrl() {
		return eshopUrl;
	}

	public String getNicknameFormat() {
		return nicknameFormat;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setEshopAllovedRegistration(String allovedRegistration) {
		this.allovedRegistration = allovedRegistration;
	}

	public void setEshopId(int eshopId) {
		this.eshopId = eshopId;
	}

	public void setEshopImageUrl(String eshopImageUrl) {
		this.eshopImageUrl = eshopImageUrl;
	}

	public void setEshopName(String eshopName) {
		this.eshopName = eshopName;
	}

	public void setEshopUrl(String eshopUrl) {
		this.eshopUrl = eshopUrl;
	}

	public void setNicknameFormat(String nicknameFormat) {
		this.nicknameFormat = nicknameFormat;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public int eshopId;
	public String regionCode;
	public String eshopName;
	public String eshopUrl;
	public String nicknameFormat;
	public String eshopImageUrl;
	public String allovedRegistration;
	
	
	/**
	 * The string shows only the id, region, name and URL. The nickname, image URL and registration
	 * value are left out.
	 */
	public String toString(){
		return TextHelper.appendTwo(TextHelper.startBuilder("EshopUrl [eshopId=").append(this.eshopId)
						  .append(", regionCode=").append(this.regionCode)
						  .append(", eshopName=").append(this.eshopName)
						  .append(", url="),
				this.eshopUrl, "]");
	}
	
}

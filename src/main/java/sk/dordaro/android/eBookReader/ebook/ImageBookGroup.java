/*
 * Metadata for a group of image books: name, order range, next edition, periodicity, language,
 * releases and a list of per-language periodicities. The stream form is a version 1 header, an int
 * id and eight objects. getGroupPeriodicity prefers the list entry for the device language and
 * otherwise falls back to the plain groupPeriodicity field. toString returns the group name, or an
 * empty string when there is none.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageBookGroup implements Serializable {

	
	public static final String LOGTAG = "eBookReader";
	public static final long serialVersionUID = 1L;
	
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		// An OptionalDataException from any read is logged and swallowed. Fields read before it
		// keep their values, and the rest keep the defaults Java gives during deserialization (0
		// or null, periodicities included), because field initializers do not run. A bad version
		// throws a plain IOException, which is not caught here and propagates.
		try{
			int version = input.readInt();
			if (version != 1) throw new IOException("cannot load ebook object, bad format");
			this.id = input.readInt();
			this.groupName = (String) input.readObject();
			 this.groupOrderFrom = (String) input.readObject();
			 this.groupOrderTo = (String) input.readObject();
			 this.groupNextEdition = (String) input.readObject();
			 this.groupPeriodicity = (String) input.readObject();
			 this.groupLanguage = (String) input.readObject();
			 this.groupReleases = (String) input.readObject();
			 this.periodicities = (List<ImageBookGroupPeriodicity>) input.readObject();
		}catch(OptionalDataException e){
			Log.i(LOGTAG, "OptionalDataException", e);
		}
	}
	
    private void writeObject(ObjectOutputStream output) throws IOException{
    	int version = 1;
		output.writeInt(version);
		output.writeInt(this.id);
		output.writeObject(this.groupName);
		output.writeObject(this.groupOrderFrom);
		output.writeObject(this.groupOrderTo);
		output.writeObject(this.groupNextEdition);
		output.writeObject(this.groupPeriodicity);
		output.writeObject(this.groupLanguage);
		output.writeObject(this.groupReleases);
		output.writeObject(this.periodicities);
	}
	

  public int id = 0;
  public String groupName = null;
  public String groupOrderFrom = null;
  public String groupOrderTo = null;
  public String groupNextEdition = null;
  public String groupPeriodicity = null;
  public String groupLanguage = null;
  public String groupReleases = null;
  /**
   * The list starts empty but can become null through setPeriodicities or a cut-short
   * deserialization. getGroupPeriodicity checks for null.
   */
  public List<ImageBookGroupPeriodicity> periodicities = new ArrayList<ImageBookGroupPeriodicity>();
  
  
  public String getGroupLanguage() {
	return groupLanguage;
  }

  public String getGroupName() {
	return groupName;
  }

  public String getGroupNextEdition() {
	return groupNextEdition;
  }

  public String getGroupOrderFrom() {
	return groupOrderFrom;
  }

  public String getGroupOrderTo() {
	return groupOrderTo;
  }



public String getGroupPeriodicity() {
	// With a non-empty default language, the first list entry whose language equals it exactly is
	// used. For example, with language "de" and entries for "cs" and "de", the "de" entry wins;
	// with "fr" and no match, groupPeriodicity is returned.
	if ((Locale.getDefault().getLanguage() != null) && !"".equals(Locale.getDefault().getLanguage())){
		if ((this.periodicities != null) && (this.periodicities.size() > 0)){
			for (ImageBookGroupPeriodicity periodRole : this.periodicities){
				if (Locale.getDefault().getLanguage().equals(periodRole.getLanguage())) 
					return periodRole.getPeriodicity();	
			}
		}
	}else{
		// The default language is empty here, so the first entry for "cs" is used if one exists.
		if ((this.periodicities != null) && (this.periodicities.size() > 0)){
			for (ImageBookGroupPeriodicity periodRole : this.periodicities){
				if ("cs".equals(periodRole.getLanguage())) return periodRole.getPeriodicity();	
			}
		}
	}
	return groupPeriodicity;
  }

 
  public String getGroupReleases() {
	return groupReleases;
  }

  public int getId() {
	return id;
  }

  public List<ImageBookGroupPeriodicity> getPeriodicities() {
	return periodicities;
  }

  public void setGroupLanguage(String groupLanguage) {
	this.groupLanguage = groupLanguage;
  }

  public void setGroupName(String groupName) {
	this.groupName = groupName;
  }

  public void setGroupNextEdition(String groupNextEdition) {
	this.groupNextEdition = groupNextEdition;
  }

  public void setGroupOrderFrom(String groupOrderFrom) {
	this.groupOrderFrom = groupOrderFrom;
  }

  public void setGroupOrderTo(String groupOrderTo) {
	this.groupOrderTo = groupOrderTo;
  }

  public void setGroupPeriodicity(String groupPeriodicity) {
	this.groupPeriodicity = groupPeriodicity;
  }

  public void setGroupReleases(String groupReleases) {
	this.groupReleases = groupReleases;
  }

public void setId(int id) {
	this.id = id;
}

public void setPeriodicities(List<ImageBookGroupPeriodicity> periodicities) {
	this.periodicities = periodicities;
}

@Override
public String toString() {
	// A null name gives an empty string rather than "null".
	return (this.groupName == null)? "" : this.groupName ;
}

}

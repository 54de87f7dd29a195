/*
 * Parcelable record of an imported image book: id, title, a text-style ImportEbookBookmark
 * position and an ImportImageBookBookmark page position. Both positions are written as nested
 * parcelables after the two strings. readFromParcel reads them back in the same order, using each
 * type's own class loader. getImageBook converts a record into an ImageBook through the static
 * converters of the two bookmark classes.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.os.Parcel;
import android.os.Parcelable;

import sk.dordaro.android.eBookReader.ebook.ImageBook;

public class ImportImageBook implements Parcelable{

    public String id;
    public String title;

    public ImportEbookBookmark lastPosition;

    /**
     * A separate page-based position; either position field may be null.
     */
    public ImportImageBookBookmark lastImageBookPosition;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        // Nested parcelables are written with flags 0. A null field is written as a null marker
        // and comes back as null from readParcelable.
        dest.writeParcelable(lastPosition, 0);
        dest.writeParcelable(lastImageBookPosition, 0);
    }

    public void readFromParcel(Parcel in) {
        id = in.readString();
        title = in.readString();

        lastPosition = in.readParcelable(ImportEbookBookmark.class.getClassLoader());
        lastImageBookPosition = in.readParcelable(ImportImageBookBookmark.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImportImageBook> CREATOR = new Parcelable.Creator<ImportImageBook>() {
        public ImportImageBook createFromParcel(Parcel in) {
            ImportImageBook p = new ImportImageBook();
            p.readFromParcel(in);
            return p;
        }

        public ImportImageBook[] newArray(int size) {
            return new ImportImageBook[size];
        }
    };


    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param lastPosition the lastPosition to set
     */
    public void setLastPosition(ImportEbookBookmark lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * @param lastImageBookPosition the lastImageBookPosition to set
     */
    public void setLastImageBookPosition(ImportImageBookBookmark lastImageBookPosition) {
        this.lastImageBookPosition = lastImageBookPosition;
    }


    /**
     * @return the id
     */
    public String getId() {
        return id;
    }
    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the lastPosition
     */
    public ImportEbookBookmark getLastPosition() {
        return lastPosition;
    }

    /**
     * @return the lastImageBookPosition
     */
    public ImportImageBookBookmark getLastImageBookPosition() {
        return lastImageBookPosition;
    }

    /**
     * Returns null for a null book. Otherwise it creates an ImageBook and calls setLastPosition
     * with each converted position in turn, first the EBookBookmark and then the
     * ImageBookBookmark. id and title are not copied.
     */
    public static ImageBook getImageBook(ImportImageBook book) {
        if(book == null) {
            return null;
        }
        ImageBook ret = new ImageBook();

        ret.setLastPosition(ImportEbookBookmark.getEBookBookmark(book.getLastPosition()));
        ret.setLastPosition(ImportImageBookBookmark.getImageBookBookmark(book.getLastImageBookPosition()));

        return ret;
    }
}

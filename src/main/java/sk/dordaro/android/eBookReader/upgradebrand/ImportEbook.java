/*
 * Holds one imported e-book record (id, title, filename, last reading position and bookmark list)
 * that can pass through an Android Parcel and be turned into an EBook. writeToParcel and
 * readFromParcel must keep the same field order, because a Parcel gives values back by position.
 * CREATOR builds an empty instance and fills it through readFromParcel. Positions travel as nested
 * ImportEbookBookmark parcelables, and getEBook converts each of them with
 * ImportEbookBookmark.getEBookBookmark.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EBookBookmark;

public class ImportEbook implements Parcelable{

    public String id;

    public String title;

    /**
     * May be null; writeParcelable and readParcelable carry a null through as null.
     */
    public ImportEbookBookmark lastPosition;
    public List<ImportEbookBookmark> bookmarks;

    public String filename;

    @Override
    public int describeContents() {
            return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(title);

            // The sequence is id, title, lastPosition, bookmarks, filename. readFromParcel reads
            // in exactly this order, so moving or adding a write without the matching read shifts
            // every later value.
            dest.writeParcelable(lastPosition, 0);
            dest.writeTypedList(bookmarks);

            dest.writeString(filename);
    }

    public void readFromParcel(Parcel in) {
            id=in.readString();
            title=in.readString();

            // The class loader of ImportEbookBookmark lets the parcel create that type by name.
            lastPosition = in.readParcelable(ImportEbookBookmark.class.getClassLoader());
            // A fresh list is created before readTypedList fills it, so bookmarks is never null
            // after unparcelling.
            bookmarks = new ArrayList<ImportEbookBookmark>();
            in.readTypedList(bookmarks, ImportEbookBookmark.CREATOR);

            filename = in.readString();
    }

    public static final Parcelable.Creator<ImportEbook> CREATOR = new Parcelable.Creator<ImportEbook>() {
            public ImportEbook createFromParcel(Parcel in) {
                    ImportEbook p = new ImportEbook();
                    p.readFromParcel(in);
                    return p;
            }
            public ImportEbook[] newArray(int size) {
                    return new ImportEbook[size];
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
     * @param bookmarks the bookmarks to set
     */
    public void setBookmarks(List<ImportEbookBookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * @return the bookmarks
     */
    public List<ImportEbookBookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }


    /**
     * Builds an EBook holding only the converted last position and bookmarks; id, title and
     * filename are not set on it. The argument must be non-null. A null bookmark list yields an
     * empty list, and a null last position passes through as null. Example: two stored bookmarks
     * give an ArrayList of two EBookBookmark in the same order.
     */
    public static EBook getEBook(ImportEbook ebook) {
        EBook ret = new EBook();

        ret.setLastPosition( ImportEbookBookmark.getEBookBookmark(ebook.getLastPosition()));

        ArrayList<EBookBookmark> bookmakers = new ArrayList<EBookBookmark>();
        if(ebook.getBookmarks() != null) {
            for(ImportEbookBookmark bookmark : ebook.getBookmarks()) {
                bookmakers.add(ImportEbookBookmark.getEBookBookmark(bookmark));
            }
        }
        ret.setBookmarks(bookmakers);
        return ret;
    }


}

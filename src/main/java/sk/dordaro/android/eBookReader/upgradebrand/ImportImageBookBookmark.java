/*
 * Parcelable page position for image books, made of a page index and a view rectangle, plus a
 * converter into ImageBookBookmark. The parcel holds the int first and then the RectF as a nested
 * parcelable, and readFromParcel must keep that order.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import sk.dordaro.android.eBookReader.ebook.ImageBookBookmark;

public class ImportImageBookBookmark implements Parcelable{

    public int pageIndex = 0;
    /**
     * Null until set; a null rectangle comes back as null after a parcel round trip.
     */
    public RectF viewRectangle = null;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageIndex);
        dest.writeParcelable(viewRectangle,0);
    }

    public void readFromParcel(Parcel in) {
        pageIndex=in.readInt();
        // A null class loader makes readParcelable use the default loader, which resolves the
        // framework RectF class.
        viewRectangle=in.readParcelable(null);
    }

    public static final Creator<ImportImageBookBookmark> CREATOR = new Creator<ImportImageBookBookmark>() {
        public ImportImageBookBookmark createFromParcel(Parcel in) {
            ImportImageBookBookmark p = new ImportImageBookBookmark();
            p.readFromParcel(in);
            return p;
        }

        public ImportImageBookBookmark[] newArray(int size) {
            return new ImportImageBookBookmark[size];
        }};


    /**
     * @param pageIndex the pageIndex to set
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }



    /**
     * @param viewRectangle the viewRectangle to set
     */
    public void setViewRectangle(RectF viewRectangle) {
        this.viewRectangle = viewRectangle;
    }


    /**
     * @return the pageIndex
     */
    public int getPageIndex() {
        return pageIndex;
    }


    /**
     * @return the viewRectangle
     */
    public RectF getViewRectangle() {
        return viewRectangle;
    }

    /**
     * Returns null for null input; otherwise it passes the page index and the rectangle returned
     * by getViewRectangle to a new ImageBookBookmark.
     */
    public static ImageBookBookmark getImageBookBookmark(ImportImageBookBookmark bookmark) {
        if(bookmark == null) {
            return null;
        }
        ImageBookBookmark ret = new ImageBookBookmark();
        ret.setPageIndex(bookmark.getPageIndex());
        ret.setViewRectangle(bookmark.getViewRectangle());
        return ret;
    }
}

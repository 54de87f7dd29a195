/*
 * Parcelable reading position with an in-item offset, an item index and a whole-book position,
 * plus a static converter into the reader's EBookBookmark. writeToParcel and readFromParcel use
 * the fixed order float, int, float. CREATOR rebuilds instances by calling readFromParcel on a
 * blank object. All three values are zero until set.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.os.Parcel;
import android.os.Parcelable;

import sk.dordaro.android.eBookReader.ebook.EBookBookmark;

public class ImportEbookBookmark implements Parcelable{

    public float currentPosition = 0;
    public int currentItemIndex = 0;
    public float globalPosition = 0;

    @Override
    public int describeContents() {
            return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
            // The read side expects exactly float, int, float. Changing a type or the order here
            // makes readFromParcel misread every later value.
            dest.writeFloat(currentPosition);
            dest.writeInt(currentItemIndex);
            dest.writeFloat(globalPosition);
    }

    public void readFromParcel(Parcel in) {
            currentPosition=in.readFloat();
            currentItemIndex=in.readInt();
            globalPosition=in.readFloat();
    }

    public static final Parcelable.Creator<ImportEbookBookmark> CREATOR = new Parcelable.Creator<ImportEbookBookmark>() {
            public ImportEbookBookmark createFromParcel(Parcel in) {
                    ImportEbookBookmark p = new ImportEbookBookmark();
                    p.readFromParcel(in);
                    return p;
            }
            public ImportEbookBookmark[] newArray(int size) {
                    return new ImportEbookBookmark[size];
            }
    };

    /**
     * @param currentPosition the currentPosition to set
     */
    public void setCurrentPosition(float currentPosition) {
        this.currentPosition = currentPosition;
    }
    /**
     * @return the currentPosition
     */
    public float getCurrentPosition() {
        return currentPosition;
    }
    /**
     * @param currentItemIndex the currentItemIndex to set
     */
    public void setCurrentItemIndex(int currentItemIndex) {
        this.currentItemIndex = currentItemIndex;
    }
    /**
     * @return the currentItemIndex
     */
    public int getCurrentItemIndex() {
        return currentItemIndex;
    }

    /**
     * @param globalPosition the globalPosition to set
     */
    public void setGlobalPosition(float globalPosition) {
        this.globalPosition = globalPosition;
    }

    /**
     * @return the globalPosition
     */
    public float getGlobalPosition() {
        return globalPosition;
    }

    /**
     * Copies the three values one to one into a new EBookBookmark. A null input returns null,
     * which lets ImportEbook.getEBook pass a missing last position straight through.
     */
    public static EBookBookmark getEBookBookmark(ImportEbookBookmark impBookmark) {
        if(impBookmark == null) {
            return null;
        }

        EBookBookmark bookmark = new EBookBookmark();
        bookmark.setCurrentItemIndex(impBookmark.getCurrentItemIndex());
        bookmark.setCurrentPosition(impBookmark.getCurrentPosition());
        bookmark.setGlobalPosition(impBookmark.getGlobalPosition());

        return bookmark;
    }
}

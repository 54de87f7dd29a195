/*
 * Parcelable bundle of reader preferences: colours, font size, sound, orientation, brightness,
 * scrolling, language, and the sort and display choices for the local, shop and press lists. Every
 * field gets its default in its declaration, and the empty constructor leaves those defaults in
 * place. writeToParcel stores strings, ints and floats in one fixed sequence, turning each enum
 * into its ordinal. readFromParcel reads the same sequence back and maps each ordinal through
 * values(). The getters return fields as set, except getScreenBrighness and getLanguage, which
 * normalise the value.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebSettings.TextSize;

public class ImportReaderSettings implements Parcelable {

    /**
     * ARGB colour ints offered as background choices; backgroundColor starts at scheme 1.
     */
    public static final int BACKGROUND_COLOR_SCHEME1 = Color.WHITE;
    public static final int BACKGROUND_COLOR_SCHEME2 = 0xfffbf0da;
    public static final int BACKGROUND_COLOR_SCHEME3 = Color.BLACK;

    /**
     * ARGB colour ints offered for the text; fontColor starts at scheme 1.
     */
    public static final int FONT_COLOR_SCHEME1 = Color.BLACK;
    public static final int FONT_COLOR_SCHEME2 = 0xff68685c;
    public static final int FONT_COLOR_SCHEME3 = Color.WHITE;


    /**
     * These enums are parcelled by ordinal. Reordering or inserting constants changes what an
     * ordinal written earlier decodes to.
     */
    public enum SORT {NAME, AUTHOR, RELEASE_DATE};
    public enum SORT_SHOP {NAME, DATE, PERIODICITY};
    public enum SHOWTYPE {LIST, BOOKSHELF};

    public int backgroundColor = BACKGROUND_COLOR_SCHEME1;
    public int fontColor = FONT_COLOR_SCHEME1;
    public TextSize fontSize = TextSize.NORMAL;

    public boolean playSound = true;

    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /**
     * Starts negative, and getScreenBrighness reports every negative value as -1.
     */
    public float screenBrighness = -1.0f;

    public int readerScrollSpeed = -1;
    public int autoScroll = 0;

    /**
     * Null by default. getLanguage turns null into an empty string, while writeToParcel writes the
     * raw value.
     */
    public String language = null;
    public SORT booksLocalSort = SORT.NAME;
    public SORT booksShopSort = SORT.NAME;
    public SORT_SHOP pressSort = SORT_SHOP.NAME;

    public SHOWTYPE booksLocalShowType = SHOWTYPE.LIST;
    public SHOWTYPE booksShopShowType = SHOWTYPE.LIST;
    public SHOWTYPE pressShowType = SHOWTYPE.LIST;

    public String lastEBookId;
    public String lastImageBookId;

    public ImportReaderSettings() {
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    /**
     * @return the backgroundColor
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param fontColor the fontColor to set
     */
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
    /**
     * @return the fontColor
     */
    public int getFontColor() {
        return fontColor;
    }

    /**
     * @param fontSize the fontSize to set
     */
    public void setFontSize(TextSize fontSize) {
        this.fontSize = fontSize;
    }
    /**
     * @return the fontSize
     */
    public TextSize getFontSize() {
        return fontSize;
    }

    /**
     * @param playSound the playSound to set
     */
    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }
    /**
     * @return the playSound
     */
    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * @param screenOrientation the screenOrientation to set
     */
    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }
    /**
     * @return the screenOrientation
     */
    public int getScreenOrientation() {
        return screenOrientation;
    }

    /**
     * @param screenBrighness the screenBrighness to set
     */
    public void setScreenBrighness(float screenBrighness) {
        this.screenBrighness = screenBrighness;
    }
    /**
     * @return the screenBrighness
     */
    public float getScreenBrighness() {
        // There are three cases. Any negative value returns -1 without touching the field. A value
        // from 0 up to just below 0.03 is raised to 0.03 and stored back into the field, so this
        // getter has a side effect. Anything else is returned as is. Examples: -0.5 gives -1, 0.01
        // gives 0.03 and stores it, and 0.5 gives 0.5.
        if(this.screenBrighness < 0) {
            return -1;
        } else if(this.screenBrighness < 0.03f && this.screenBrighness >=0) {
            this.screenBrighness = 0.03f;
        }
        return this.screenBrighness;
    }

    /**
     * @param readerScrollSpeed the readerScrollSpeed to set
     */
    public void setReaderScrollSpeed(int readerScrollSpeed) {
        this.readerScrollSpeed = readerScrollSpeed;
    }
    /**
     * @return the readerScrollSpeed
     */
    public int getReaderScrollSpeed() {
        return readerScrollSpeed;
    }
    /**
     * @param autoScroll the autoScroll to set
     */
    public void setAutoScroll(int autoScroll) {
        this.autoScroll = autoScroll;
    }
    /**
     * @return the autoScroll
     */
    public int getAutoScroll() {
        return autoScroll;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }
    /**
     * @return the language
     */
    public String getLanguage() {
        return (language == null) ? "": language;
    }
    /**
     * @param booksLocalSort the booksLocalSort to set
     */
    public void setBooksLocalSort(SORT booksLocalSort) {
        this.booksLocalSort = booksLocalSort;
    }
    /**
     * @return the booksLocalSort
     */
    public SORT getBooksLocalSort() {
        return booksLocalSort;
    }
    /**
     * @param booksShopSort the booksShopSort to set
     */
    public void setBooksShopSort(SORT booksShopSort) {
        this.booksShopSort = booksShopSort;
    }
    /**
     * @return the booksShopSort
     */
    public SORT getBooksShopSort() {
        return booksShopSort;
    }
    /**
     * @param pressSort the pressSort to set
     */
    public void setPressSort(SORT_SHOP pressSort) {
        this.pressSort = pressSort;
    }
    /**
     * @return the pressSort
     */
    public SORT_SHOP getPressSort() {
        return pressSort;
    }

    /**
     * @param booksLocalShowType the booksLocalShowType to set
     */
    public void setBooksLocalShowType(SHOWTYPE booksLocalShowType) {
        this.booksLocalShowType = booksLocalShowType;
    }
    /**
     * @return the booksLocalShowType
     */
    public SHOWTYPE getBooksLocalShowType() {
        return booksLocalShowType;
    }
    /**
     * @param booksShopShowType the booksShopShowType to set
     */
    public void setBooksShopShowType(SHOWTYPE booksShopShowType) {
        this.booksShopShowType = booksShopShowType;
    }
    /**
     * @return the booksShopShowType
     */
    public SHOWTYPE getBooksShopShowType() {
        return booksShopShowType;
    }
    /**
     * @param pressShowType the pressShowType to set
     */
    public void setPressShowType(SHOWTYPE pressShowType) {
        this.pressShowType = pressShowType;
    }
    /**
     * @return the pressShowType
     */
    public SHOWTYPE getPressShowType() {
        return pressShowType;
    }

    /**
     * @param lastEBookId the lastEBookID to set
     */
    public void setLastEBookId(String lastEBookId) {
        this.lastEBookId = lastEBookId;
    }
    /**
     * @return the lastEBookId
     */
    public String getLastEBookId() {
        return lastEBookId;
    }

    /**
     * @param lastImageBookId the lastImageBookID to set
     */
    public void setLastImageBookId(String lastImageBookId) {
        this.lastImageBookId = lastImageBookId;
    }

    /**
     * @return the lastImageBookId
     */
    public String getLastImageBookId() {
        return lastImageBookId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is language, the two colours, the font size ordinal, sound as 1 or 0,
        // orientation, brightness, scroll speed, auto-scroll, then the three sort ordinals and the
        // three show-type ordinals. readFromParcel mirrors this sequence exactly, so an added
        // field needs a write and a read at the same position.
        dest.writeString(language);
        dest.writeInt(backgroundColor);
        dest.writeInt(fontColor);
        // Enums are stored as ordinals, so each enum field must be non-null here. For example,
        // SHOWTYPE.BOOKSHELF is written as 1.
        dest.writeInt(fontSize.ordinal());
        dest.writeInt(playSound?1:0);
        dest.writeInt(screenOrientation);
        // The raw field is written, not the clamped value that getScreenBrighness would return.
        dest.writeFloat(screenBrighness);
        dest.writeInt(readerScrollSpeed);
        dest.writeInt(autoScroll);
        dest.writeInt(booksLocalSort.ordinal());
        dest.writeInt(booksShopSort.ordinal());
        dest.writeInt(pressSort.ordinal());
        dest.writeInt(booksLocalShowType.ordinal());
        dest.writeInt(booksShopShowType.ordinal());
        dest.writeInt(pressShowType.ordinal());
    }

    public void readFromParcel(Parcel in) {
        language = in.readString();
        backgroundColor = in.readInt();
        fontColor = in.readInt();
        // Each ordinal indexes values() of its enum. A number outside the range, such as 2 for
        // SHOWTYPE, throws ArrayIndexOutOfBoundsException.
        fontSize = TextSize.values()[in.readInt()];
        // Only 1 decodes as true; any other int reads as false.
        playSound = (in.readInt() == 1) ? true : false;
        screenOrientation = in.readInt();
        screenBrighness = in.readFloat();
        readerScrollSpeed = in.readInt();
        autoScroll = in.readInt();
        booksLocalSort = SORT.values()[in.readInt()];
        booksShopSort = SORT.values()[in.readInt()];
        pressSort = SORT_SHOP.values()[in.readInt()];
        booksLocalShowType = SHOWTYPE.values()[in.readInt()];
        booksShopShowType = SHOWTYPE.values()[in.readInt()];
        pressShowType = SHOWTYPE.values()[in.readInt()];
    }

    public static final Parcelable.Creator<ImportReaderSettings> CREATOR = new Parcelable.Creator<ImportReaderSettings>() {
        // Starts from a default-constructed instance and lets readFromParcel overwrite the fields
        // it reads.
        public ImportReaderSettings createFromParcel(Parcel in) {
            ImportReaderSettings p = new ImportReaderSettings();
            p.readFromParcel(in);
            return p;
        }

        public ImportReaderSettings[] newArray(int size) {
            return new ImportReaderSettings[size];
        }
    };
}

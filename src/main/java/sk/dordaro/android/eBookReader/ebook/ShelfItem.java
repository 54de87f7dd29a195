/*
 * Bundles the data for one book entry on a shelf: identifiers, display texts, a cover file name, a
 * top-right corner value, a read percentage, and flags for animation, clickability, local
 * presence, addons and group background. The constructor takes every field at once, and plain
 * getters and setters expose them afterwards. No validation is done and no derived state is kept.
 * toString prints only the name, date, description, cover file name and group id.
 */
package sk.dordaro.android.eBookReader.ebook;

import unnamed.TextHelper;

public class ShelfItem
{
    public static final String LOGTAG = "eBookReader";

    public String name;

    /**
     * Kept as a String, so no date parsing or formatting happens here.
     */
    public String date;

    public boolean showGroupBackground;

    public String description;

    public ImageBook.TopRightCorner topCorner;

    public String coverFileName;

    public String bookId;

    /**
     * Stored as given. Apart from its getter and setter, it is used only in toString.
     */
    public int groupId;

    public boolean animation;

    public boolean clickable;

    public boolean local;

    public boolean hasAddons;

    public String coverBottomText;

    /**
     * Stored exactly as passed in. Nothing here limits it to the range 0 to 100.
     */
    public int readedPercent;

    /**
     * Parameter order differs from field order: hasAddons comes before showGroupBackground,
     * clickable and local. Callers must pass the four trailing booleans in this signature's order,
     * because the compiler cannot catch swapped booleans.
     */
    public ShelfItem(String bookId, int groupId, String name, String date,
                     String description, ImageBook.TopRightCorner topCorner,
                     String coverFileName, int readedPercent,
                     String coverBottomText, boolean animation,
                     boolean hasAddons, boolean showGroupBackground,
                     boolean clickable, boolean local)
    {
        this.bookId = bookId;
        this.groupId = groupId;
        this.name = name;
        this.date = date;
        this.description = description;
        this.topCorner = topCorner;
        this.coverFileName = coverFileName;
        this.readedPercent = readedPercent;
        this.coverBottomText = coverBottomText;
        this.animation = animation;
        this.showGroupBackground = showGroupBackground;
        this.clickable = clickable;
        this.local = local;
        this.hasAddons = hasAddons;
    }

    public String getBookId()
    {
        return bookId;
    }

    public String getCoverBottomText()
    {
        return coverBottomText;
    }

    public String getCoverFileName()
    {
        return coverFileName;
    }

    public String getDate()
    {
        return date;
    }

    public String getDescription()
    {
        return description;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getName()
    {
        return name;
    }

    public int getReadedPercent()
    {
        return readedPercent;
    }

    public ImageBook.TopRightCorner getTopCorner()
    {
        return topCorner;
    }

    public boolean hasAddons()
    {
        return hasAddons;
    }

    public boolean isAnimation()
    {
        return animation;
    }

    public boolean isClickable()
    {
        return clickable;
    }

    public boolean isLocal()
    {
        return local;
    }

    public boolean isShowGroupBackground()
    {
        return showGroupBackground;
    }

    public void setAnimation(boolean animation)
    {
        this.animation = animation;
    }

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
    }

    public void setClickable(boolean clickable)
    {
        this.clickable = clickable;
    }

    public void setCoverBottomText(String coverBottomText)
    {
        this.coverBottomText = coverBottomText;
    }

    public void setCoverFileName(String coverFileName)
    {
        this.coverFileName = coverFileName;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public void setHasAddons(boolean hasAddons)
    {
        this.hasAddons = hasAddons;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setReadedPercent(int readedPercent)
    {
        this.readedPercent = readedPercent;
    }

    public void setShowGroupBackground(boolean showGroupBackground)
    {
        this.showGroupBackground = showGroupBackground;
    }

    public void setTopCorner(ImageBook.TopRightCorner topCorner)
    {
        this.topCorner = topCorner;
    }

    @Override
    public String toString()
    {
        // The output looks like {ShelfItem Title, date, desc, cover.png, 3}. Null string fields
        // print as null through StringBuilder.append.
        StringBuilder builder = TextHelper.startBuilder("{ShelfItem ");
        builder.append(name).append(", ").append(date);
        builder.append(", ").append(description).append(", ");
        builder.append(coverFileName).append(", ").append(groupId).append("}");
        return builder.toString();
    }

}

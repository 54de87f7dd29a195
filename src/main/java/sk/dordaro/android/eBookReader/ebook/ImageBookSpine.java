/*
 * Pairs a page with a linear flag and an optional view rectangle. The rectangle is written as four
 * floats, not as an object. writeObject stores version 1, the page, the flag and a presence
 * boolean, then the four floats only when the rectangle is non-null. readObject mirrors that
 * sequence and leaves viewRectangle null when the presence flag is false.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.TextHelper;

public class ImageBookSpine implements Serializable
{
    public static final long serialVersionUID = 1L;

    public ImageBookPage page;

    public boolean linear;

    public RectF viewRectangle;

    public ImageBookSpine()
    {
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        int version = ois.readInt();
        if (version == 1)
        {
            page = (ImageBookPage) ois.readObject();
            linear = ois.readBoolean();
            // The presence flag tells whether four coordinate floats follow, so the reader never
            // consumes bytes that were not written.
            boolean notNull = ois.readBoolean();
            if (notNull)
            {
                // Floats arrive in the order top, left, right, bottom, as writeObject wrote them,
                // but the RectF constructor takes left, top, right, bottom. For example, stored
                // values 10, 20, 30, 40 give left 20, top 10, right 30, bottom 40.
                float top = ois.readFloat();
                float left = ois.readFloat();
                float right = ois.readFloat();
                float bottom = ois.readFloat();
                viewRectangle = new RectF(left, top, right, bottom);
            }
        }
        else
            throw new IOException("cannot load ebook object, bad format");
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // version
        out.writeObject(page);
        out.writeBoolean(linear);
        // This flag must come before the coordinates, because readObject decides from it whether
        // to read them.
        out.writeBoolean(viewRectangle != null);
        if (viewRectangle != null)
        {
            out.writeFloat(viewRectangle.top);
            out.writeFloat(viewRectangle.left);
            out.writeFloat(viewRectangle.right);
            out.writeFloat(viewRectangle.bottom);
        }
    }

    public ImageBookPage getPage()
    {
        return page;
    }

    public RectF getViewRectangle()
    {
        return viewRectangle;
    }

    public boolean isLinear()
    {
        return linear;
    }

    public void setLinear(boolean linear)
    {
        this.linear = linear;
    }

    public void setPage(ImageBookPage page)
    {
        this.page = page;
    }

    public void setViewRectangle(RectF viewRectangle)
    {
        this.viewRectangle = viewRectangle;
    }

    @Override
    public String toString()
    {
        // Both branches call page.toString(), so page must be set before printing. The
        // viewRectangle part appears only when the rectangle is non-null.
        if (viewRectangle != null)
            return TextHelper.startBuilder("ImageBookPage=").append(page.toString()).append(", viewRectangle=").
                    append(viewRectangle.toString()).append(", linear=").append(linear).toString();
        else
            return TextHelper.startBuilder("ImageBookPage=").append(page.toString()).append(", linear=").
                    append(linear).toString();

    }

}

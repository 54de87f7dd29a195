/*
 * Ties a status name and an id reference to a piece of content. It serializes them the same way as
 * the other book classes: the int 1, then statusName, idRef and content. They are read back in
 * that order, and any other version is rejected.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ImagebookAddonIconStatus implements Serializable
{
    public static final long serialVersionUID = 1L;

    public String statusName;

    public String idRef;

    public ImageBookContent content;

    public ImagebookAddonIconStatus()
    {
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        int version = ois.readInt();
        // Both strings are read positionally. If their order differs from writeObject, their
        // values are swapped without any error, since both casts to String succeed.
        if (version == 1)
        {
            statusName = (String) ois.readObject();
            idRef = (String) ois.readObject();
            content = (ImageBookContent) ois.readObject();
        }
        else
            throw new IOException("cannot load ebook object, bad format");
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // version
        out.writeObject(statusName);
        out.writeObject(idRef);
        out.writeObject(content);
    }

    public ImageBookContent getContent()
    {
        return content;
    }

    public String getIdRef()
    {
        return idRef;
    }

    public String getStatusName()
    {
        return statusName;
    }

    public void setContent(ImageBookContent content)
    {
        this.content = content;
    }

    public void setIdRef(String idRef)
    {
        this.idRef = idRef;
    }

    public void setStatusName(String statusName)
    {
        this.statusName = statusName;
    }

}

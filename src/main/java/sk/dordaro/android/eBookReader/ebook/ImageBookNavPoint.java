/*
 * Represents one node of a navigation tree: a label, a content URI, an image reference and a list
 * of child nodes. Because children are written as a list of this same type, a whole table of
 * contents serializes recursively. writeObject writes version 1, then label, contentURI,
 * imageIdRef and subElements. readObject rejects any other version and reads the fields back in
 * that exact order.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

public class ImageBookNavPoint implements Serializable
{
    public static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list. addSubElements appends to whichever list is current at the time,
     * including one installed by setSubElements or readObject.
     */
    public List<ImageBookNavPoint> subElements = new ArrayList<ImageBookNavPoint>();

    public String imageIdRef = "";

    public String contentURI = "";

    public String label = "";

    public ImageBookNavPoint()
    {
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        if (in.readInt() == 1)
        {
            label = (String) in.readObject();
            contentURI = (String) in.readObject();
            imageIdRef = (String) in.readObject();
            // Deserializing the list restores each child node through this same readObject, so
            // nesting of any depth comes back in one call.
            subElements = (List<ImageBookNavPoint>) in.readObject();
        }
        else
            throw new IOException("cannot load ebook object, bad format");
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // version
        out.writeObject(label);
        out.writeObject(contentURI);
        out.writeObject(imageIdRef);
        out.writeObject(subElements);
    }

    public void addSubElements(ImageBookNavPoint navEl)
    {
        subElements.add(navEl);
    }

    public String getContentURI()
    {
        return contentURI;
    }

    public String getImageIdRef()
    {
        return imageIdRef;
    }

    public String getLabel()
    {
        return label;
    }

    public List<ImageBookNavPoint> getSubElements()
    {
        return subElements;
    }

    public void setContentURI(String contentURI)
    {
        this.contentURI = contentURI;
    }

    public void setImageIdRef(String imageIdRef)
    {
        this.imageIdRef = imageIdRef;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setSubElements(List<ImageBookNavPoint> subElements)
    {
        this.subElements = subElements;
    }

    @Override
    public String toString()
    {
        // Only label and contentURI appear in the text, as {label=...,cotentURI=...}. imageIdRef
        // and the child nodes are left out.
        StringBuilder builder = TextHelper.startBuilder("{label=").append(label).append(",cotentURI=");
        return TextHelper.appendTwo(builder, contentURI, "}");
    }

}

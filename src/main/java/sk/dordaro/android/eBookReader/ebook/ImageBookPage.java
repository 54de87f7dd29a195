/*
 * Describes one page of an image book: an ordered list of content layers, a name, a list of addons
 * and a pixel size. The lists start empty and the add methods append to them, while setLayers
 * replaces the layer list outright. writeObject writes version 1, then layers, name, addons, width
 * and height. readObject reads them back in that order and rejects any other version.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

public class ImageBookPage implements Serializable
{
    public static final long serialVersionUID = 1L;

    public List<ImageBookContent> layers = new ArrayList<ImageBookContent>();

    public String name = null;

    public List<ImageBookAddon> addons = new ArrayList<ImageBookAddon>();

    /**
     * Both stay 0 until they are set explicitly or restored from a stream.
     */
    public int width = 0,height = 0;

    public ImageBookPage()
    {
    }

    public void addAddon(ImageBookAddon addon)
    {
        addons.add(addon);
    }

    public void addAddons(List<ImageBookAddon> addons)
    {
        // Appends every element of the given list to the current addons instead of replacing them.
        // A null argument makes addAll throw NullPointerException.
        this.addons.addAll(addons);
    }

    public void addLayer(ImageBookContent content)
    {
        layers.add(content);
    }

    public List<ImageBookAddon> getAddons()
    {
        return addons;
    }

    public int getHeight()
    {
        return height;
    }

    public List<ImageBookContent> getLayers()
    {
        return layers;
    }

    public String getName()
    {
        return name;
    }

    public int getWidth()
    {
        return width;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        int version = ois.readInt();
        // Only version 1 is understood. Fields must be read in the order writeObject wrote them,
        // because the two ints at the end are positional.
        if(version == 1)
        {
            layers = (List<ImageBookContent>) ois.readObject();
            name = (String) ois.readObject();
            addons = (List<ImageBookAddon>) ois.readObject();
            width = ois.readInt();
            height = ois.readInt();
        }
        else
            throw new IOException("cannot load ebook object, bad format");
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // version
        out.writeObject(layers);
        out.writeObject(name);
        out.writeObject(addons);
        out.writeInt(width);
        out.writeInt(height);
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setLayers(List<ImageBookContent> layers)
    {
        this.layers = layers;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = TextHelper.startBuilder("Page : ").append(name);
        String layersS = "";
        // On each pass the accumulated string goes back through TextHelper.startBuilderWith with
        // the separator and the next layer's id. The text therefore grows by one layer entry per
        // iteration, and stays the empty string when there are no layers.
        for (ImageBookContent content : layers)
        {
            layersS = TextHelper.startBuilderWith(layersS, ", layer = ").append(content.getId()).toString();
        }
        // The size is appended as (widthxheight), for example width 800 and height 600 give
        // (800x600).
        builder.append(layersS).append("(").append(width).append("x").append(height).append(")");
        return builder.toString();
    }

}

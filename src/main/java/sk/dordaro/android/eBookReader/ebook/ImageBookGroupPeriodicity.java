/*
 * Holds a language string and a periodicity string, and serializes them in a versioned format
 * written by hand. writeObject writes the int 1 and then both strings. readObject accepts only
 * that leading 1 and reads the strings back in the same order.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class ImageBookGroupPeriodicity implements Serializable
{
    public static final long serialVersionUID = 1L;

    public static final String LOGTAG = "eBookReader";

    public String language = null;

    public String periodicity = null;

    public ImageBookGroupPeriodicity()
    {
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException
    {
        try
        {
            // Any version other than 1 is rejected with an IOException before either field is
            // assigned.
            if (ois.readInt() == 1)
            {
                language = (String) ois.readObject();
                periodicity = (String) ois.readObject();
            }
            else
            {
                throw new IOException("cannot load ebook object, bad format");
            }
        }
        catch (OptionalDataException e)
        {
            // An OptionalDataException from either readObject call is logged and swallowed, so
            // deserialization still succeeds with every field not yet read left null.
            Log.i(LOGTAG, "OptionalDataException", e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // version
        out.writeObject(language);
        out.writeObject(periodicity);
    }

    public String getLanguage()
    {
        return language;
    }

    public String getPeriodicity()
    {
        return periodicity;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setPeriodicity(String periodicity)
    {
        this.periodicity = periodicity;
    }
}

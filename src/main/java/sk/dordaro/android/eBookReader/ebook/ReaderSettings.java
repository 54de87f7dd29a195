/*
 * Keeps the reader's preferences in memory and persists them to a .settings file under the Reader
 * directory using Java object streams. saveState writes the newest layout, version 6, one field at
 * a time. loadState accepts versions 1 to 6 and reads only the fields each version contained,
 * leaving later fields untouched. When no file exists yet, loadState writes the current values out
 * so that a later load finds a file. Some getters normalize values, returning an empty language
 * instead of null and putting a floor on non-negative brightness.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import sk.dordaro.android.eBookReader.eshopApi.WookyNotification;
import sk.dordaro.android.eBookReader.util.TextSize;

public class ReaderSettings
{
    public static final String LOGTAG = ReaderSettings.class.getSimpleName();

    public static final long serialVersionUID = 1L;

    public String language = null;

    public int fontColor = FONT_COLOR_SCHEME1;

    public int backgroundColor = BACKGROUND_COLOR_SCHEME1;

    /**
     * This is an index that getFontSize passes to TextSize.getTextSizeValueForIndex. loadState
     * sets it to -1 when a pre-version-4 file held a null TextSize.
     */
    public int fontSizeInt = 2;

    public boolean playSound = true;

    /**
     * getScreenBrighness reports any negative value as -1 and raises values from 0 up to at least
     * 0.03.
     */
    public float screenBrighness = -1.0f;

    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    public int readerScrollSpeed = -1;

    public String lastEBookId;

    public String lastImageBookId;

    public String lastAudioBookId;

    public int autoScroll = 0;

    public boolean notifications_synced = false;

    public ArrayList<WookyNotification> notification_settings = null;

    public boolean useGlobalBrightness = true;

    /**
     * There are three background and font colour pairs, numbered 1 to 3. Scheme 1 supplies the
     * defaults of fontColor and backgroundColor.
     */
    public static final int BACKGROUND_COLOR_SCHEME1 = 0xFFFFFFFF;

    public static final int FONT_COLOR_SCHEME1 = 0xFF000000;

    public static final int BACKGROUND_COLOR_SCHEME2 = 0xFFFBF0DA;

    public static final int FONT_COLOR_SCHEME2 = 0xFF68685C;

    public static final int BACKGROUND_COLOR_SCHEME3 = 0xFF000000;

    public static final int FONT_COLOR_SCHEME3 = 0xFFC1C1C1;

    public int getAutoScroll()
    {
        return autoScroll;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public int getFontColor()
    {
        return fontColor;
    }

    public WebSettings.TextSize getFontSize()
    {
        return TextSize.getTextSizeValueForIndex(fontSizeInt);
    }

    public int getFontSizeInt()
    {
        return fontSizeInt;
    }

    public String getLanguage()
    {
        // Null is turned into an empty string, so callers get a non-null value even before a
        // language is set or loaded.
        return language == null ? "" : language;
    }

    public String getLastAudioBookId()
    {
        return lastAudioBookId;
    }

    public String getLastEBookId()
    {
        return lastEBookId;
    }

    public String getLastImageBookId()
    {
        return lastImageBookId;
    }

    public ArrayList<WookyNotification> getNotification_settings()
    {
        return notification_settings;
    }

    public int getReaderScrollSpeed()
    {
        return readerScrollSpeed;
    }

    public float getScreenBrighness()
    {
      // Any negative stored value is reported as exactly -1.
      if (screenBrighness < 0) {
        return -1;
      } else {
        // Values in [0, 0.03) are raised to 0.03, and the field itself is updated, so the next
        // saveState persists the raised value. For example, 0.01 becomes 0.03.
        if (screenBrighness < 0.03f && screenBrighness >= 0)
          screenBrighness = 0.03f;
        return screenBrighness;
      }
    }

    public int getScreenOrientation()
    {
        return screenOrientation;
    }

    public boolean isNotifications_synced()
    {
        return notifications_synced;
    }

    public boolean isPlaySound()
    {
        return playSound;
    }

    public static float getGlobalBrightness(ContentResolver resolver)
    {
        float brightness;

        try
        {
            // The system setting holds a value from 0 to 255, and the division below maps it to
            // 0.0 to 1.0. For example, 128 gives about 0.502.
            brightness = Settings.System.getFloat(resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            Log.e(LOGTAG, "Error: System settings not found! Returning brightness set by Wooky");
            // On failure it returns -1, the same value getScreenBrighness reports for a negative
            // setting.
            return -1;
        }

        return brightness / 255.0f;
    }

    public void loadState() throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try
        {
            // saveState writes to this same path, the Reader directory plus /.settings.
            fis = new FileInputStream(Reader.getInstance().getDirName() + "/.settings");
            ois = new ObjectInputStream(fis);
            int version = ois.readInt();
            // Only versions 1 through 6 are understood. Any other version throws before a single
            // field is changed.
            if (version < 1 || version > 6)
                throw new IOException("cannot load settings, bad version");

            backgroundColor = ois.readInt();
            fontColor = ois.readInt();
            // Files before version 4 stored the font size as a WebSettings.TextSize object, which
            // is converted here to its ordinal. Files from version 4 on store the int index
            // directly.
            if (version < 4)
            {
                WebSettings.TextSize textSizeObject = (WebSettings.TextSize) ois.readObject();
                if (textSizeObject == null)
                    fontSizeInt = -1; //-1 -> cannot set fontSizeInt
                else
                    fontSizeInt = textSizeObject.ordinal();
            }
            else
                fontSizeInt = ois.readInt();

            autoScroll = ois.readInt();
            lastEBookId = (String) ois.readObject();
            playSound = ois.readBoolean();
            screenOrientation = ois.readInt();
            screenBrighness = ois.readFloat();
            readerScrollSpeed = ois.readInt();
            // Each later block reads only the fields added in that version. A version-2 file, for
            // example, sets language and lastImageBookId but leaves the notification, audio and
            // global-brightness fields at their current values.
            if (version >= 2)
            {
                language = (String) ois.readObject();
                lastImageBookId = (String) ois.readObject();
            }
            if (version >= 3)
            {
                notifications_synced = ois.readBoolean();
                notification_settings = (ArrayList<WookyNotification>) ois.readObject();
            }
            if (version >= 5)
                lastAudioBookId = (String) ois.readObject();
            if (version >= 6)
                useGlobalBrightness = ois.readBoolean();
        }
        catch (FileNotFoundException e)
        {
            // no stored settings: close what was opened and write the current ones
            if (ois != null)
                ois.close();
            ois = null;
            // The missing file is created from the current in-memory values, so the next loadState
            // reads them back.
            saveState();
        }
        finally
        {
            // Closing the object stream also closes the file stream under it. fis is closed
            // directly only when ois was never created, for example when the ObjectInputStream
            // constructor failed on a bad header. Errors while closing are ignored.
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                }
            }
            else if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public void saveState() throws IOException
    {
        ObjectOutputStream oos = null;
        try
        {
            // FileOutputStream truncates any existing file, so each save replaces the whole
            // previous state.
            oos = new ObjectOutputStream(new FileOutputStream(Reader.getInstance().getDirName() + "/.settings"));
            // Field order must match the version-6 path of loadState exactly. Adding a field means
            // raising this number and adding a matching guarded read there.
            oos.writeInt(6); //version
            oos.writeInt(backgroundColor);
            oos.writeInt(fontColor);
            // Always written as an int, which is why loadState reads an int for versions 4 and up.
            oos.writeInt(fontSizeInt);
            oos.writeInt(autoScroll);
            oos.writeObject(lastEBookId);
            oos.writeBoolean(isPlaySound());
            oos.writeInt(getScreenOrientation());
            // The raw field is written without the normalization in getScreenBrighness, unless
            // that getter has already raised the field.
            oos.writeFloat(screenBrighness);
            oos.writeInt(readerScrollSpeed);
            oos.writeObject(language);
            oos.writeObject(lastImageBookId);
            oos.writeBoolean(notifications_synced);
            oos.writeObject(notification_settings);
            oos.writeObject(lastAudioBookId);
            oos.writeBoolean(useGlobalBrightness);
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public void setAutoScroll(int autoScroll)
    {
        this.autoScroll = autoScroll;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public void setFontColor(int fontColor)
    {
        this.fontColor = fontColor;
    }

    /**
     * Stores the index that getFontSize maps to a WebSettings.TextSize, not a TextSize value
     * itself.
     */
    public void setFontSize(int fontSize)
    {
        this.fontSizeInt = fontSize;
    }

    public void setLanguage(String language)
    {
        Log.i(LOGTAG, "setLanguage " + language);
        this.language = language;
    }

    public void setLastAudioBookId(String lastAudioBookId)
    {
        this.lastAudioBookId = lastAudioBookId;
    }

    public void setLastEBookId(String eBookId)
    {
        this.lastEBookId = eBookId;
    }

    public void setLastImageBookId(String lastImageBookId)
    {
        this.lastImageBookId = lastImageBookId;
    }

    public void setNotification_settings(ArrayList<WookyNotification> notification_settings)
    {
        this.notification_settings = notification_settings;
    }

    public void setNotifications_synced(boolean notifications_synced)
    {
        this.notifications_synced = notifications_synced;
    }

    public void setPlaySound(boolean playSound)
    {
        this.playSound = playSound;
    }

    public void setReaderScrollSpeed(int readerScrollSpeed)
    {
        this.readerScrollSpeed = readerScrollSpeed;
    }

    public void setScreenBrighness(float screenBrighness)
    {
        this.screenBrighness = screenBrighness;
    }

    public void setScreenOrientation(int screenOrientation)
    {
        this.screenOrientation = screenOrientation;
    }

    public void setUseGlobalBrightness(boolean useGlobalBrightness)
    {
        this.useGlobalBrightness = useGlobalBrightness;
    }

    public boolean useGlobalBrightness()
    {
        return useGlobalBrightness;
    }
}

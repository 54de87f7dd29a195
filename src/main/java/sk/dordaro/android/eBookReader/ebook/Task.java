/*
 * Describes one unit of background work for the reader: what kind of work it is, its string
 * parameters, a priority and creation time, plus delivery settings such as persistence,
 * Wi-Fi-only, retries, notification statuses and flags. The constructors pick a default priority
 * from the type and stamp the time, and TaskPriorityComparator orders queued tasks by those two
 * values. Two tasks with the same type, params and priority are equal and hash alike, so
 * duplicates can be detected. Custom writeObject and readObject store the fields in a fixed,
 * versioned order, so any change to one must be mirrored in the other.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import unnamed.TextHelper;

public class Task implements Serializable
{
    public static final long serialVersionUID = 1L;

    public static final String LOGTAG = "eBookReader";

    /**
     * Creation time in milliseconds, set by the constructor. Among tasks of equal priority, the
     * comparator runs the earlier one first.
     */
    public long time = 0L;

    /**
     * Volatile so that a stop() made on one thread is seen by another thread polling isStopped().
     */
    public volatile boolean stopped = false;

    /**
     * These two flags and the retry count are only stored and serialized in this class; nothing
     * here acts on them.
     */
    public boolean shouldPersist = false;

    public boolean onlyWifi = false;

    public int retries = 0;

    /**
     * Normally one of the PRIORITY_ values; a higher number is queued earlier by
     * TaskPriorityComparator.
     */
    public int priority;

    public static int PRIORITY_HIGH = 3;

    public static int PRIORITY_MEDIUM = 2;

    public static int PRIORITY_LOW = 1;

    public enum TaskTypes
    {
        DOWNLOAD_BOOK,
        DOWNLOAD_BOOK_LIST,
        DOWNLOAD_IMAGE_BOOK,
        DOWNLOAD_AUDIO_BOOK,
        DOWNLOAD_AUDIO_BOOK_FILE,
        PREPARE_THUMBNAIL,
        PREPARE_THUMBNAIL_FOR_CONTENT,
        IMPORT_LOCAL_BOOK,
        SYNC_AUDIOBOOK_TO_CLOUD,
        SYNC_EBOOK_TO_CLOUD,
        SYNC_EPRESS_TO_CLOUD,
        NOTIFICATIONS_SYNC,
        UPDATE_ESHOPURL_CACHE,
        DOWNLOAD_EBOOK_COVER,
        DOWNLOAD_IMAGEBOOK_COVER,
        DOWNLOAD_AUDIOBOOK_COVER,
        STORE_READING_PROGRESS
    }

    public TaskTypes type;

    /**
     * May be null. A null array and an empty one are serialized the same way, and both come back
     * as null.
     */
    public String[] params;

    /**
     * Not part of equals or hashCode. Each element is written with writeObject, so it must be
     * Serializable when the task is saved.
     */
    public Object[] paramsObjects;

    public int notification_type_success = Worker.STATUS_DONE;

    public int notification_type_error = Worker.STATUS_ERROR;

    /**
     * Bit set tested against FLAG_ constants such as FLAG_SOURCE_AUTODOWNLOAD. It exists only in
     * format version 2.
     */
    public int flags = 0;

    public static final int FLAG_SOURCE_AUTODOWNLOAD = 1;

    /**
     * writeObject never writes this field, so a deserialized task always has it null.
     */
    public ResultReceiver resultReceiver = null;

    public Object[] getParamsObjects()
    {
        return paramsObjects;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getTime()
    {
        return time;
    }

    /** Tasks are equal when type, params and priority are equal */
    @Override
    public int hashCode()
    {
        // Mixes the same three fields that equals compares. Time, stopped and flags are left out,
        // so the same work queued at different moments still hashes alike.
        int hash = 3;
        hash = 59 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 59 * hash + Arrays.deepHashCode(this.params);
        hash = 59 * hash + this.priority;
        return hash;
    }

    public boolean isOnlyWifi()
    {
        return onlyWifi;
    }

    public boolean isShouldPersist()
    {
        return shouldPersist;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void setOnlyWifi(boolean onlyWifi)
    {
        this.onlyWifi = onlyWifi;
    }

    public void setParamsObjects(Object[] paramsObjects)
    {
        this.paramsObjects = paramsObjects;
    }

    public void setShouldPersist(boolean shouldPersist)
    {
        this.shouldPersist = shouldPersist;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void stop()
    {
        this.stopped = true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass is never equal to a plain Task.
        if (Task.class != obj.getClass()) {
            return false;
        }
        final Task other = (Task) obj;
        if (this.type != other.type) {
            return false;
        }
        // Compares the arrays element by element. A null array and an empty one count as
        // different.
        if (!Arrays.deepEquals(this.params, other.params)) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        String paramsString = "{";
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                paramsString = TextHelper.concatThree(TextHelper.startBuilderWith(paramsString, " ").toString(), params[i], ",");
            }
        }
        paramsString = TextHelper.concatStrings(paramsString, "}");
        return TextHelper.startBuilder("Task{type=").append(type)
                .append(", params=").append(paramsString)
                .append(", isStopped=").append(stopped)
                .append(", priority=").append(priority).append('}')
                .toString();
    }

    public Task(TaskTypes type, String param)
    {
        // A null param becomes a one-element array holding null, not a null params array.
        this(type, new String[]{param});
    }

    public Task(TaskTypes type)
    {
        // The cast picks the String[] constructor; a bare null would match both two-argument
        // constructors.
        this(type, (String[]) null);
    }

    public Task(TaskTypes type, int priority, String[] params)
    {
        // Delegation first sets the type-based default priority, which the explicit value then
        // overwrites.
        this(type, params);
        this.priority = priority;
    }

    public Task(TaskTypes type, String[] params)
    {
        this.type = type;

        // set priority based on task type
        if (type == TaskTypes.DOWNLOAD_BOOK_LIST) {
            this.priority = PRIORITY_HIGH;
        }
        else if (type == TaskTypes.DOWNLOAD_BOOK ||
                type == TaskTypes.DOWNLOAD_IMAGE_BOOK ||
                type == TaskTypes.DOWNLOAD_AUDIO_BOOK_FILE ||
                type == TaskTypes.DOWNLOAD_AUDIO_BOOK) {
            this.priority = PRIORITY_MEDIUM;
        }
        else {
            this.priority = PRIORITY_LOW;
        }

        this.params = params;

        time = System.currentTimeMillis();
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        try {
            // The version is read first and the fields follow in exactly the order writeObject
            // writes them.
            int version = in.readInt();

            // support reading of old version 1
            if (version != 1 && version != 2) {
                throw new IOException("cannot load ebook object, bad format");
            }

            this.type = (TaskTypes) in.readObject();
            this.stopped = in.readBoolean();
            this.priority = in.readInt();
            this.time = in.readLong();

            int paramsCount = in.readInt();
            // A zero count is written for both null and empty arrays, so it is always restored as
            // null.
            if (paramsCount == 0) {
                this.params = null;
            }
            else {
                this.params = new String[paramsCount];
                for (int i = 0; i < paramsCount; i++) {
                    this.params[i] = (String) in.readObject();
                }
            }

            this.notification_type_success = in.readInt();
            this.notification_type_error = in.readInt();
            this.shouldPersist = in.readBoolean();
            this.onlyWifi = in.readBoolean();
            this.retries = in.readInt();

            int paramsNotificatinCount = in.readInt();
            if (paramsNotificatinCount == 0) {
                this.paramsObjects = null;
            }
            else {
                this.paramsObjects = new Object[paramsNotificatinCount];
                for (int i = 0; i < paramsNotificatinCount; i++) {
                    this.paramsObjects[i] = in.readObject();
                }
            }

            // Version 1 streams end before flags. Flags then keep the default 0, because field
            // initializers do not run during deserialization.
            if (version > 1) {
                this.flags = in.readInt();
            }
        }
        catch (OptionalDataException ex) {
            Log.i(LOGTAG, "OptionalDataException", ex);
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(2);    // format version; version 2 added the flags attribute

        out.writeObject(type);
        out.writeBoolean(stopped);
        out.writeInt(priority);
        out.writeLong(time);

        // Null and empty arrays both produce a count of 0, matching the null restore in
        // readObject.
        if (params == null || params.length == 0) {
            out.writeInt(0);
        }
        else {
            out.writeInt(params.length);
            for (int i = 0; i < params.length; i++) {
                out.writeObject(params[i]);
            }
        }

        out.writeInt(notification_type_success);
        out.writeInt(notification_type_error);
        out.writeBoolean(shouldPersist);
        out.writeBoolean(onlyWifi);
        out.writeInt(retries);

        if (paramsObjects == null || paramsObjects.length == 0) {
            out.writeInt(0);
        }
        else {
            out.writeInt(paramsObjects.length);
            for (int i = 0; i < paramsObjects.length; i++) {
                out.writeObject(paramsObjects[i]);
            }
        }

        // Written last, where readObject reads it only for version 2 or later.
        out.writeInt(flags);
    }

    /**
     * Wraps a list of tasks so that the whole queue can be saved as one object. Each element still
     * goes through Task's own writeObject and readObject.
     */
    public static class TaskArraySerializable implements Serializable
    {
        public static final long serialVersionUID = 577135887158372479L;

        public List<Task> taskList;

        public TaskArraySerializable(List<Task> taskList)
        {
            this.taskList = taskList;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            // Unchecked cast: the element type is not verified, so the stream must hold the list
            // written by writeObject.
            this.taskList = (List<Task>) in.readObject();
        }

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.writeObject(this.taskList);
        }

        public List<Task> getList()
        {
            return taskList;
        }
    }
}

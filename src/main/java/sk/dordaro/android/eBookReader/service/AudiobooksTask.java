/*
 * Parcelable command passed between the controller, the broadcast receivers and the audiobook
 * service: a TaskTypes value plus an optional int array of arguments. The single-int constructor
 * wraps its value in a one-element array, and the type-only constructor leaves the array null.
 * writeToParcel and the Parcel constructor must write and read the type first and then the array,
 * in that order.
 */
package sk.dordaro.android.eBookReader.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AudiobooksTask implements Parcelable {
    public static enum TaskTypes {
    	AUDIOBOOKS_PLAY,
        AUDIOBOOKS_SET_VOLUME,
        AUDIOBOOKS_GET_CURRENT_DATA,
        AUDIOBOOKS_SEEK_TO_POS,
        AUDIOBOOKS_NEXT,
        AUDIOBOOKS_PREV,
        AUDIOBOOKS_REGISTER_REMOTE_CONTROLS,
        AUDIOBOOKS_UNREGISTER_REMOTE_CONTROLS,
        AUDIOBOOKS_STOP_SERVICE, 
        AUDIOBOOKS_JUMP_TO_CHAPTER,
        AUDIOBOOKS_SET_SLEEP_TIME;
    }
    
    public TaskTypes type;
    public int[] intParams;

    
    public AudiobooksTask(TaskTypes type, int[] intParams) {
        this.type = type;
        this.intParams = intParams;
    }

    
    public AudiobooksTask(TaskTypes type, int intParam) {
        this(type, new int[] {intParam});
    }
    
    public AudiobooksTask(TaskTypes type) {
        this(type, (int[])null);
    }
    
    /**
     * The enum is read back with readValue and a null class loader. createIntArray returns null
     * when a null array was written, so type-only tasks keep a null intParams.
     */
    public AudiobooksTask(Parcel parcel) {
        this.type = (TaskTypes)parcel.readValue(null);
        this.intParams = parcel.createIntArray();
    }
    
    public int[] getIntParams() {
        return intParams;
    }
    
    public TaskTypes getType() {
        return type;
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(type);
        out.writeIntArray(intParams);
    }
    
    /**
     * Android uses this to rebuild tasks from intent extras and parcels.
     */
    public static final Creator<AudiobooksTask> CREATOR = new Creator<AudiobooksTask>() {
        public AudiobooksTask createFromParcel(Parcel in) {
            return new AudiobooksTask(in);
        }
        
        public AudiobooksTask[] newArray(int size) {
            return new AudiobooksTask[size];
        }
    };
}

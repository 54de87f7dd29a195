package sk.dordaro.android.eBookReader.sub;

import java.io.Serializable;

import unnamed.TextHelper;

/**
 * The interval in a AbstractBook. 
 * Example of an interval in a EBOOK can be
 * (1000, 3500), where 1000 is starting position of interval and 3500 end position of the interval in a content,
 * example of an interval in a IMAGEBOOK can be
 * (120sec, 200sec), where 120sec is in the content at 120th second from the beginning of the movie and 200sec
 * is in the content at 200th second from the beginning of the movie 
 */
public class Interval implements Serializable {
	/**
	 * Instances are saved with Java serialization in a list. Changing the fields or this UID makes
	 * previously saved files unreadable, and loading then starts from an empty list.
	 */
	public static final long serialVersionUID = 1L;
	
	public double startInterval;
	public double endInterval;
	
	public Interval(double startInterval, double endInterval) {
		this.startInterval = startInterval;
		this.endInterval = endInterval;
	}
	
	public boolean equals(Object o) {
		boolean equals = (o == null) ? false : true;
		if (equals) {
			// This cast throws ClassCastException for a non-Interval argument. hashCode is not
			// overridden to match.
			Interval other = (Interval) o;
			equals = other.getStartInterval() == this.getStartInterval() && other.getEndInterval() == this.getEndInterval();
		}
		return equals;
	}
	
	public double getEndInterval() {
		return endInterval;
	}
	
	public double getSize() {
		// The size is negative if the end is below the start, which would lower the total read
		// size.
		return endInterval - startInterval;
	}
	
	public double getStartInterval() {
		return startInterval;
	}
	
	public void setEndInterval(double interval) {
		this.endInterval = interval;
	}
	
	public void setStartInterval(double interval) {
		this.startInterval = interval;
	}

	public String toString() {
		return TextHelper.startBuilder("Interval:StartPos=").append(startInterval).append(",endPos=").append(endInterval).toString();
	}
}

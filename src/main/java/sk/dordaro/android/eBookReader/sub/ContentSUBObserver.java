package sk.dordaro.android.eBookReader.sub;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.util.CrashlyticsCustomKeys;

import unnamed.TextHelper;

/** This class observes one of the SUB content (ImageBook, EBooks), on which the observer runs.
 *  It records which sub-intervals in the content have actually been read and, when
 *  a certain threshold of content has been read, it calls <code>onTresholdReached()</code>
 *  callback method of the <code>OnContentReadTresholdReachedListener</code>.
 *
 *  Note: inner mechanism of this class is quite simple and is suitable only for cases, where
 *  the user typically reads sub-intervals in the ascending order.
 */ 
public class ContentSUBObserver {
	// debug
	public static final String TAG = TextHelper.appendSimpleName(ContentSUBObserver.class,
															TextHelper.startBuilder("eBookReader - "));
	// Bookaholic specific
	public static final double CONTENT_READ_TRESHOLD = 20.d; // sum of sizes of all recorded sub-intervals
	public static final double SINGLE_CHARACTER_READ_TIMEOUT = 40; // 40 ms as a timeout for one character
	public static final long INTERVAL_READ_TIME_TRESHOLD_MSEC = 10000; // 10 seconds for interval (obrazkova kniha)
	// settings of this class
	public final String contentId;
	public final AbstractBookType bookType;
	public ArrayList<Interval> contentIntervals;
	public Interval currentInterval;
	public double singlePageReadTimeout;
	public long startOfReadingIntervalMsec;
	public long pauseOfReadingIntervalMsec;
	public final OnContentReadTresholdReachedListener listener;
	
	/** Lister for receiving information, when threshold of the particular ContentSUBObserver has been reached */
	public static interface OnContentReadTresholdReachedListener {
		public static final String FILENAME = "wooky.SUB";
		public File getSerializableFile(AbstractBookType bookType, String identifier);
		public void onTresholdReached();
	}
	
	public ContentSUBObserver(OnContentReadTresholdReachedListener listener, AbstractBookType contentType, String contentId) {
		this.bookType = contentType;
		this.contentId = contentId;
		this.listener = listener;
		loadSerializableIntervals(); // load already recorded data
	}
	
	/** Adds logically correct (not overlapping) interval to already existing intervals */
	public static void addInterval(Interval interval, ArrayList<Interval> intervals) {
		Log.d(TAG, "TEEEST addInterval... "+interval);
		// An empty list takes the interval as is; every other branch relies on the list being
		// sorted by start and free of overlaps.
		if (intervals.size() == 0) {
			intervals.add(interval);
		} else {
			int j; // temp. index for iterations in the case of large partitioning
			boolean mergerd = false;
			for (int i=0; i<intervals.size(); i++) {
				Interval currentInter = intervals.get(i);
				// The new interval ends before this one starts, so inserting at i keeps the list
				// sorted. Touching intervals, e.g. (10,20) and (20,30), are not merged here.
				if (interval.getEndInterval() < currentInter.getStartInterval()) { // add it
					Log.d(TAG, "TEEEST addInterval...  1");
					intervals.add(i, interval);
					return;
				}
				if (interval.getStartInterval() >= currentInter.getStartInterval() &&
						interval.getEndInterval() <= currentInter.getEndInterval()) { // already contained
					Log.d(TAG, "TEEEST addInterval...  2");
					return;
				}
				// The new interval overlaps only the head of this one, e.g. (5,12) against (10,20)
				// gives (5,20). The earlier loop passes guarantee that nothing before i is
				// touched.
				if (interval.getStartInterval() < currentInter.getStartInterval() &&
						interval.getEndInterval() >= currentInter.getStartInterval() &&
						interval.getEndInterval() <= currentInter.getEndInterval()) { // extend start of the existing interval
					Log.d(TAG, "TEEEST addInterval...  3");
					currentInter.setStartInterval(interval.getStartInterval());
					return;
				}
				// The new interval swallows this one whole. Later entries it also covers are
				// dropped, and the first one it reaches into is stretched back to the new start.
				if (interval.getStartInterval() <= currentInter.getStartInterval() &&
						interval.getEndInterval() > currentInter.getEndInterval()) { // multiple merge ( -> obsolete full interval)
					Log.d(TAG, "TEEEST addInterval...  4");
					if (i+1 == intervals.size()) { // last element
						intervals.remove(i);
						intervals.add(interval);
						return;
					} else {
						// If the new end falls exactly on a later start, that later interval is
						// stretched, because the test is "not greater than its end". An end that
						// lies in a gap between entries leaves the next entry as it is.
						for (j=i+1; j<intervals.size(); j++) {
							Interval currentInterVal = intervals.get(j);
							if (interval.getEndInterval() > currentInterVal.getEndInterval()){
								continue; // next element in the loop
							} else if (interval.getEndInterval() < currentInterVal.getStartInterval()) {
								break; // ends in the gap before this element
							} else {
								currentInterVal.setStartInterval(interval.getStartInterval());
								mergerd = true;
								break;
							}
						}
						// When nothing was merged, j is the list size or the first entry beyond the
						// new end, and the new interval is inserted at j before the removals.
						if (!mergerd) {
							intervals.add(j, interval);
						}
						// remove the covered intervals i..j-1, each removal shifts the rest down to index i
						for (int k=i; k<j; k++) {
							try {
							intervals.remove(i);
							}
							catch (IndexOutOfBoundsException e) {
								Crashlytics.log(Log.ERROR, CrashlyticsCustomKeys.CRASHLYTICS_INDEX_OUT_OF_BOUNDS_EX_INDECREASE, "list.size="+intervals.size()+" | j="+j+" | k="+k+" | i="+i+" | mergerd="+mergerd);
								Crashlytics.logException(e);
							}
						}
						return;
					}
				}
				// The new interval starts inside this one and runs past its end. The start is
				// pulled back first so the merged result spans both.
				if (interval.getStartInterval() > currentInter.getStartInterval() &&
						interval.getStartInterval() <= currentInter.getEndInterval() &&
						interval.getEndInterval() > currentInter.getEndInterval()) {
					Log.d(TAG, "TEEEST addInterval...  5");
					interval.setStartInterval(currentInter.getStartInterval());
					if (i+1 == intervals.size()) { // last element
						intervals.remove(i);
						intervals.add(interval);
						return;
					}
					// This loop finds the last index j that the merged interval covers. It stops
					// on the last element, steps back when the end falls in a gap, and absorbs the
					// end of an entry it reaches into.
					checkStart: for (j=i+1; j<intervals.size(); j++) {
						Interval currentInterVal = intervals.get(j);
						if (interval.getEndInterval() > currentInterVal.getEndInterval()){
							if (j+1 == intervals.size()) {
								break checkStart;
							} else {
								continue; // next element in the loop
							}
						} else {
							if (interval.getEndInterval() < currentInterVal.getStartInterval()) {
								j--;
								break checkStart;
							} else if (interval.getEndInterval() >= currentInterVal.getStartInterval() &&
								interval.getEndInterval() <= currentInterVal.getEndInterval()) {
								interval.setEndInterval(currentInterVal.getEndInterval());
								break checkStart;
							}
						}
					}
					// The merged interval is inserted just after j, and then entries j down to i
					// are removed from the top down. Removing in that order keeps the lower
					// indices valid.
					intervals.add(j >= intervals.size() ? intervals.size(): j+1, interval);
					for (int k=j; k>=i; k--) {
						try {
						intervals.remove(k);
						}
						catch (IndexOutOfBoundsException e) {
							Crashlytics.log(Log.ERROR, CrashlyticsCustomKeys.CRASHLYTICS_INDEX_OUT_OF_BOUNDS_EX_DECREASE, "list.size="+intervals.size()+" | j="+j+" | k="+k+" | i="+i);
							Crashlytics.logException(e);
						}
					}
					return;
				}
				// The new interval lies wholly after this one, so it is appended when this is the
				// last entry. Otherwise the loop moves on.
				if (interval.getStartInterval() > currentInter.getEndInterval()) {
					Log.d(TAG, "TEEEST addInterval...  6");
					if (i+1 == intervals.size()) { // last element
						intervals.add(interval);
						return;
					} else {
						continue;
					}
				}
			}
		}
		
	}
	
	/**
	 * This is the sum of the interval lengths. It is only meaningful when the list has no
	 * overlaps, which addInterval maintains.
	 */
	public static double getTotalSizeOfInterval(ArrayList<Interval> intervals) {
		double size = 0.d;
		for (Iterator<Interval> iter = intervals.iterator(); iter.hasNext();) {
			size = size + iter.next().getSize();
		}
		Log.d(TAG, "TEEEST totalSizeOfIntervals... "+size);
		printIntervals(intervals);
		return size;
	}
	
	@Deprecated
	public static void printIntervals(ArrayList<Interval> intervals) {
		if (intervals != null && intervals.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<Interval> iter = intervals.iterator(); iter.hasNext();){
				Interval current = iter.next();
				sb.append("(");
				sb.append(current.getStartInterval());
				sb.append(", ");
				sb.append(current.getEndInterval());
				sb.append("); ");
			}
			Log.d(TAG, TextHelper.startBuilder("TEEEEEST print intervals = ").append(sb.toString()).toString());
		}
	}
	
	/** Continue recording of sub-interval interipted by pauseReadingInterval() */
	public void continueReadingInterval() {
		Log.d(TAG, TextHelper.startBuilder("TEEEST continueReadInterval... ").append(currentInterval).toString());
		// Moving the start forward by the paused time means the pause does not count as reading
		// time. Calling this without a matching pause uses whatever pauseOfReadingIntervalMsec
		// last held.
		if (currentInterval != null) {
			long now = System.currentTimeMillis(); 
			startOfReadingIntervalMsec += now - pauseOfReadingIntervalMsec; // startOfReading is now offseted by pause time
		}
	}
	
	
	
	
	/** Interval that will be added to intervals, after reading has stopped */
	public Interval getCurrentInterval() {
		return currentInterval;
	}
	
	
	/** Get currently recorded intervals of sub-contents read intervals */
	public List<Interval> getIntervals() {
		return contentIntervals;
	}
	
	
	/** Load recorded observer intervals */
	public void loadSerializableIntervals() {
		// With a null listener nothing can be loaded, so an empty list is created instead.
		if (listener == null) { contentIntervals = new ArrayList<Interval>(); return; } // No listener - nothing to be loaded
		File file = listener.getSerializableFile(bookType, contentId);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// This is an unchecked cast of whatever the file holds. On any read failure the
				// list stays null and the check below replaces it with an empty list.
				contentIntervals = (ArrayList<Interval>) ois.readObject();
				ois.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fis != null) try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		if (contentIntervals == null) {
			contentIntervals = new ArrayList<Interval>();			
		}
	}
	
	/** Pause recording of sub-interval (it is not lost) */
	public void pauseReadingInterval() {
		Log.d(TAG, TextHelper.startBuilder("TEEEST pauseReadInterval... ").append(currentInterval).toString());
		if (currentInterval != null) {
			pauseOfReadingIntervalMsec = System.currentTimeMillis(); // get current time and check later on difference
			// afterwards when program will continue read interval
		}
	}
	
	/** Save recorded data to file */
	public void saveSerializableIntervals() {
		if (listener == null || contentIntervals == null) return; // No listener or no intervals - nothing to be stored
		File desFile = listener.getSerializableFile(bookType, contentId);
		File parent = desFile.getParentFile();
		// Parent directories are created first, because FileOutputStream cannot create missing
		// directories.
		if (!parent.exists()) parent.mkdirs();
		if (!desFile.exists()) {
			try {
				desFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(desFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(contentIntervals);
            oos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
	}
	
	/** 
	 * Set timeout to be used during stopReadInterval verification, if the page was actually readed
	 * this is depending on the size of the whole book and number of words inside the book.
	 *  
	 * @param countOfWholeBookCharacters Number of character in the whole book.
	 * @param countOfPages Number of pages in the whole book.
	 */
	public void setSinglePageReadTimeout(double countOfWholeBookCharacters, double countOfPages) {
		// This gives milliseconds per page. For example, 100000 characters over 200 pages gives
		// 500 characters, and 500 × 40 ms is a 20000 ms timeout.
		singlePageReadTimeout = countOfWholeBookCharacters / countOfPages * SINGLE_CHARACTER_READ_TIMEOUT;
		Log.d(TAG, TextHelper.startBuilder("TEEEST singlePageTimeout = ").append(singlePageReadTimeout).toString());
	}
	
	/**
	 * Start recording of new sub-interval
	 */
	public void startReadingInterval(Interval interval) {
		Log.d(TAG, "TEEEST startReadInterval... "+interval);
		if (currentInterval == null) {
			startOfReadingIntervalMsec = System.currentTimeMillis(); // get current time and check later on difference
			currentInterval = interval;
		} else {
			// Restarting the same interval keeps the original start time. A different interval
			// first closes and records the previous one.
			if (!currentInterval.equals(interval)) {
				Log.d(TAG, "TEEEST startReadInterval... intervals not equal!! " +interval+" "+currentInterval);
				stopReadingInterval(); // record last unrecorded interval
				startOfReadingIntervalMsec = System.currentTimeMillis(); // get current time and check later on difference
				currentInterval = interval;
			}
		}
	}
	
	/**
	 * Stop recording of sub-interval
	 */
	public void stopReadingInterval() {
		Log.d(TAG, TextHelper.startBuilder("TEEEST stopReadInterval... ").append(currentInterval).toString());
		if (currentInterval != null) {
			long now = System.currentTimeMillis();
			if (bookType == AbstractBookType.EBOOK) {
				// recorded only if read longer than the single page timeout
				Log.d(TAG, TextHelper.startBuilder("TEEEST stopReadInterval... ").append(now-startOfReadingIntervalMsec).append(" vs ").append(singlePageReadTimeout).toString());
				// A page counts only if it stayed open longer than the per-page timeout. This
				// timeout is 0 until setSinglePageReadTimeout is called.
				if (now-startOfReadingIntervalMsec > singlePageReadTimeout) {
					addInterval(currentInterval, contentIntervals);
				}
			} else if (bookType == AbstractBookType.IMAGEBOOK) {
				// recorded only if read longer than the fixed interval time threshold
				if (now-startOfReadingIntervalMsec > INTERVAL_READ_TIME_TRESHOLD_MSEC) {
					addInterval(currentInterval, contentIntervals);
				}
			} else {
				throw new IllegalStateException("Error: observed content is niether EBOOK nor IMAGEBOOK!");
			}
			// ready to check also the threshold already
			if (getTotalSizeOfInterval(contentIntervals) > CONTENT_READ_TRESHOLD && listener != null) {
				// treshold reached now !!!
				Log.d(TAG, "TEEEST tresholdReached!!!");
				listener.onTresholdReached();
			}
			// The interval is cleared even when it was too short to record, so the next start
			// begins fresh.
			currentInterval = null;
		}
	}
}

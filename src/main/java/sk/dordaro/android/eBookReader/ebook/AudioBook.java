/*
 * Models one audiobook: its catalog metadata, its chapters (one audio file each), its bookmarks
 * and its last playback position. It persists in two separate places. The object's own versioned
 * writeObject/readObject pair carries metadata and chapters. saveBookState/loadBookState keep
 * reader state in content.audiobook inside the book directory. createAudioBookFile streams one
 * chapter's audio to disk, feeding the RemainingTimeProcessor in rtp and broadcasting throttled
 * progress. That processor must first be created with startRemainingTimeProcessor, and
 * saveBookState writes nothing until contentParsed is true, which createAudioBook or a successful
 * load sets.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.StringUtil;

public class AudioBook extends AbstractBook implements Serializable {

	public static final long serialVersionUID = -739490709491759559L;

	public static final String LOGTAG = "AudioBook";
	
	/**
	 * Drives isLocal, isBookEncrypted and what a cancelled download deletes.
	 */
	public AudioBookTypes type;
	public String id;
	public String title;
	public String subtitle;
	public String langcode;
	public String language;
	public List<String> authors = new ArrayList<String>(); 
	public List<String> speakers = new ArrayList<String>();
	public String previewUrl;
	public String publisher;
	public String generalURL;
	public String status;
	public String isSample;
	public String orderFrom;
	public String orderTo;
	public int bitrate;
	public int duration;
	
	public Date lastAccessDate;
	
	public List<Chapter> chapters = new ArrayList<Chapter>();
	
	/**
	 * Cached sum of per-chapter download percentages; see getAudiobookFileDownloadedSize for when
	 * it is recomputed.
	 */
	public double audiobookFileDownloadedSize;
	/**
	 * Cached total of all chapter file sizes in bytes; recomputed only while it is below 100.
	 */
	public long audiobookFileSize;
	
	/**
	 * Stored both by writeObject and by saveBookState, so whichever is read last wins.
	 */
	public AudioBookBookmark lastPosition = null;

	/**
	 * Path of the state file, content.audiobook in the book directory.
	 */
	public String stateFilePath;

	/**
	 * Null until startRemainingTimeProcessor and again after stopRemainingTimeProcessor;
	 * createAudioBookFile dereferences it without a check.
	 */
	public RemainingTimeProcessor rtp;
	
	/**
	 * Chunk size in bytes for every stream copy in this class; also the granularity of progress
	 * updates.
	 */
	public static int BUFFSIZE = 512;
	
	
	/**
	 * Broadcasts a download progress intent carrying the book id, the file id as a string and the
	 * percentage as a float.
	 */
	public static void annouceDownloadedAudiobookSize(Context context, String bookId, int fileId, float downloadedPercent) {		
		Intent intent = new Intent("sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE");
		intent.putExtra("sk.dordaro.android.eBookReader.BookId", bookId);
		intent.putExtra("sk.dordaro.android.eBookReader.FileId", String.valueOf(fileId));
		intent.putExtra("sk.dordaro.android.eBookReader.SizePercent", downloadedPercent);
		Log.i(LOGTAG, "TEST announce download " + bookId + ", " + downloadedPercent);
		context.sendBroadcast(intent);
	}
	
	/**
	 * contentParsed is set before saveBookState because saveBookState silently does nothing while
	 * it is false. Each directory is created before the state file is written, and a failure
	 * throws before anything is saved.
	 */
	public static AudioBook createAudioBook(AudioBook audioBook) throws IOException {
		audioBook.stateFilePath = audioBook.getDirName() + "/content.audiobook";
		audioBook.contentParsed = true;
		if (!FileUtil.createDir(audioBook.getDirName()))
			throw new IOException("could not create directory " + audioBook.getDirName());
		if (!FileUtil.createDir(audioBook.getContentDirName()))
			throw new IOException("could not create directory " + audioBook.getContentDirName());
		if (!FileUtil.createDir(audioBook.getThumbDirName()))
			throw new IOException("could not create directory " + audioBook.getThumbDirName());
		
		audioBook.saveBookState();
		return audioBook;
	}
	
	/**
	 * Copies the chapter stream to storageDir/<fileId>.mp3, or into the content directory when
	 * storageDir is null. The result is a new Chapter holding only id, path and state, while
	 * progress percentages are written to the passed chapter. Percentages are relative to
	 * mediaSizeBytes. Returns null if the thread is interrupted, otherwise the chapter marked
	 * LOCAL. Both streams are closed in every case.
	 */
	public static Chapter createAudioBookFile(Context context, String storageDir, String spineFilePath, int fileId, InputStream in, boolean isEncrypted, long mediaSizeBytes, AudioBook ab, Chapter chapter, long contentLength) throws IOException {
		
		Chapter contentFile = ab.new Chapter(fileId);

		contentFile.setPath(storageDir);
		
		File outFile = new File(contentFile.getPath());
		
		RemainingTimeProcessor remainingTimeProc = ab.getRemainingTimeProcesor();
		
		// Closes the delay window opened by an earlier startProcessingDelay, so the average
		// per-file setup time includes the time spent before this copy began.
		remainingTimeProc.endProcessingDelay();
		
 		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(outFile);
			
			int n;
			// Starts 5 s in the past so the 3.5 s gate below is already open for the first chunk.
			long announceTime = System.currentTimeMillis() - 5000;
			byte[] buf = new byte[BUFFSIZE];
			int total = 0;
			// Starting at -1 means the first chunk always clears the 1-point gate, even at 0%.
			float oldDownloadedPercent = -1;
			do {
				n = in.read(buf);
		
				if (n == -1)
					break;

				out.write(buf, 0, n);
				total += n;
				
				remainingTimeProc.setProgress(n);
				
				// Example: mediaSizeBytes 1,000,000 and total 10,240 give 1.024%. This exceeds the
				// starting -1 by 2.024, so it is announced immediately; the next announcement
				// needs at least 2.024% and another 3.5 s.
				float downloadedPercent = 100 * ((float)total / (float)mediaSizeBytes); // v percntach ako float
				if ((downloadedPercent - oldDownloadedPercent >= 1) && (announceTime + 3500 < System.currentTimeMillis())) { // plus 1 percento oproti predoslemu
					annouceDownloadedAudiobookSize(context, ab.getId(), contentFile.getId(), downloadedPercent);
					Worker.showProgressNotification(context, ab, null, downloadedPercent, new Object[]{ab.getTitle(), chapter.getOrder()}, remainingTimeProc.getRemainingTime());
					announceTime = System.currentTimeMillis();
					chapter.setDownloadedSize(downloadedPercent);
					oldDownloadedPercent = downloadedPercent;
				}
				
				// Thread.interrupted also clears the flag. A DOWNLOADING book is deleted entirely.
				// A PARTIAL book keeps its other files, but this file goes back to REQUESTED and
				// its partial data is removed. Other types keep the partial file.
				if (Thread.interrupted()) {
					chapter.setDownloadedSize(0);

					if (ab.getType() == AudioBookTypes.DOWNLOADING) {
						Reader.getInstance().deleteAudioBook(ab.getId());
					} else if (ab.getType() == AudioBookTypes.PARTIAL) {
						contentFile.setState(AudioBookFileState.REQUESTED);
						FileUtil.deleteFile(contentFile.getPath());
					}
					
					annouceDownloadedAudiobookSize(context, ab.getId(), contentFile.getId(), 0);
					
					return null;
				}
			} while (true);
			
			// Sent unconditionally after end of stream, so listeners always see 100 even when the
			// last throttled update was lower.
			annouceDownloadedAudiobookSize(context, ab.getId(), contentFile.getId(), 100);
			Worker.showProgressNotification(context, ab, null, 100, new Object[]{ab.getTitle(), chapter.getOrder()}, remainingTimeProc.getRemainingTime());
			
			contentFile.setState(AudioBookFileState.LOCAL);
			
			return contentFile;
		}
		finally {
			// Runs on the normal, interrupted and exception paths alike; the caller's input stream
			// is consumed and closed here.
			in.close();
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Milliseconds to hours and minutes, seconds dropped. Example: 5,400,000 gives "1 hod. 30
	 * min."; 120,000 gives "2 min." because the hour part is omitted when zero.
	 */
	public static String getElapsedTimeHoursMinutesString(int elapsedTime) {

		String minutes = Integer.toString((elapsedTime / 60000) % 60);
		String hours = Integer.toString(elapsedTime / 3600000);
		
		if ((elapsedTime / 3600000) != 0) {
			return hours + " hod. " + minutes + " min.";
		} else {
			minutes = minutes + " min.";
			
		return minutes;
		}
	}

	/**
	 * Milliseconds to mm:ss with minutes not wrapped at 60. Example: 3,725,000 gives seconds 5 and
	 * minutes 62, so "62:05".
	 */
	public static String getElapsedTimeMinutesSecondsString(int elapsedTime) {
			
			// Builds the format "%02d", zero-padding to two digits.
			String sFormat = String.format("%%0%dd", 2);
	
			String seconds = String.format(sFormat, (elapsedTime / 1000) % 60);
			String minutes = String.format(sFormat, (elapsedTime / 60000));		
			
			return minutes + ":" + seconds;
		}
	
	/**
	 * Category entry serialized by hand as an int id followed by lang and name objects; readObject
	 * must read in exactly the order writeObject writes.
	 */
	public class AudioBookCategory implements Serializable {
		
		public static final long serialVersionUID = 1L;
		
		public int id;
		public String lang;
		public String name;

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			this.id = in.readInt();
			this.lang = (String)in.readObject();
			this.name = (String)in.readObject();
		}
		
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeInt(this.id);
			out.writeObject(this.lang);
			out.writeObject(this.name);
		}

		public int getId() {
			return id;
		}

		public String getLang() {
			return lang;
		}

		public String getName() {
			return name;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return "[" + getId() + "," + getLang() + "," + getName() + "]";
		}
		
	}
	
	/**
	 * Per-language description serialized by hand as three strings, read back in the same order
	 * they are written.
	 */
	public class AudioBookDescription implements Serializable {

		public static final long serialVersionUID = 1L;
		
		public String language;
		public String description;
		public String longDescription;

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			this.language = (String)in.readObject();
			this.description = (String)in.readObject();
			this.longDescription = (String)in.readObject();
		}
		
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeObject(this.language);
			out.writeObject(this.description);
			out.writeObject(this.longDescription);
		}
		
		public String getDescription() {
			return description;
		}

		public String getLanguage() {
			return language;
		}

		public String getLongDescription() {
			return longDescription;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setLongDescription(String longDescription) {
			this.longDescription = longDescription;
		}
		
		@Override
		public String toString() {
			return "[" + getLanguage() + "," + getDescription() + "]";
		}
		
	}
	
	/**
	 * Estimates remaining time for a multi-file download from two running averages. One is
	 * per-file setup time, measured between startProcessingDelay and endProcessingDelay. The other
	 * is byte throughput, measured by setProgress. Each average is updated as (old + sample) / 2,
	 * with integer division.
	 */
	public class RemainingTimeProcessor{
		
		/**
		 * Fixed at construction; startRemainingTimeProcessor passes the total of all chapter
		 * sizes.
		 */
		public final long totalSizeToDownload;
		public long currentSizeDownloaded;
		public long averageProcessingDelaySeconds;
		
		public long averageSpeedBytesPerSeconds;
  		/**
  		 * Zero means no previous sample, so the next setProgress records a timestamp without
  		 * computing a speed.
  		 */
  		public long previousProgressTime;
		
		public int numOfFilesToDownload;
		public long processingDelayStartSeconds;
		public long previousReturnedRemainingTime;
		
		public RemainingTimeProcessor(long totalSizeToDownload, int totalNumOfFilesToDownload) {
			this.totalSizeToDownload = totalSizeToDownload;
			this.numOfFilesToDownload = totalNumOfFilesToDownload;
		}

		/**
		 * Resetting previousProgressTime keeps the gap between two files from being counted as a
		 * very slow chunk.
		 */
		public void addFileDownloaded() {
			numOfFilesToDownload--;
			previousProgressTime = 0;
		}
		
		/**
		 * Example: a previous average of 4 s and a new delay of 10 s give (4 + 10) / 2 = 7 s.
		 */
		public void endProcessingDelay() {
			long timeDelaySeconds = (System.currentTimeMillis() / 1000) - processingDelayStartSeconds;
			
			if (averageProcessingDelaySeconds == 0)
				averageProcessingDelaySeconds = timeDelaySeconds;
			else
				averageProcessingDelaySeconds = (averageProcessingDelaySeconds + timeDelaySeconds) / 2;
		}

		/**
		 * Remaining setup delays cover files after the current one. Example: an average of 5 s
		 * with 3 files left gives 10 s; 200,000 bytes left at 50,000 B/s gives 4 s, for 14 s in
		 * total. An in-range value is returned minus 1 ("13s") without being stored. A value above
		 * 60, at or below 0, or more than 5 below the previous result is averaged with the stored
		 * value and stored: from 0, a raw 120 gives 60 ("60s"), and a second 120 gives 90 ("1m",
		 * minutes truncated).
		 */
		public String getRemainingTime() {
			long remainingProcessingDelays = 0;
			if ((averageProcessingDelaySeconds != 0) && (numOfFilesToDownload > 0))
				remainingProcessingDelays = averageProcessingDelaySeconds * (numOfFilesToDownload - 1);
			
			long remainingDownloadTime = 0;
			if (averageSpeedBytesPerSeconds != 0)
				remainingDownloadTime = (totalSizeToDownload - currentSizeDownloaded) / averageSpeedBytesPerSeconds;
			
			long remainingTime = remainingProcessingDelays + remainingDownloadTime;
			
			// large jumps and out-of-range values are smoothed with the previously returned value
			if (((previousReturnedRemainingTime != remainingTime) && (previousReturnedRemainingTime > remainingTime + 5)) || (remainingTime <= 0) || (remainingTime > 60)) {
				remainingTime = (previousReturnedRemainingTime + remainingTime) / 2;
				previousReturnedRemainingTime = remainingTime;
			} else
				remainingTime -= 1;
			
			if (remainingTime <= 60)
				return remainingTime + "s"; 
			else
				return (remainingTime / 60) + "m";
		}
		
		/**
		 * Speed is bytes × 1000 / elapsed ms, with a zero interval treated as 1 ms. Example: 512
		 * bytes in 4 ms is 128,000 B/s; averaged with a previous 100,000 this gives 114,000.
		 */
		public void setProgress(long lastWritenSize) {
			currentSizeDownloaded += lastWritenSize;
			
			long currentProgressTime = System.currentTimeMillis();
			
			if (previousProgressTime != 0) {
				long downloadSpeed = 0;
				
				if (currentProgressTime == previousProgressTime) { // mozme tak rychlo?
					downloadSpeed = lastWritenSize * 1000;
				} else
					downloadSpeed = lastWritenSize * 1000 / (currentProgressTime - previousProgressTime);
				
				if (averageSpeedBytesPerSeconds == 0)
					averageSpeedBytesPerSeconds = downloadSpeed;
				else
					averageSpeedBytesPerSeconds = (averageSpeedBytesPerSeconds + downloadSpeed) / 2;
			}
			
			previousProgressTime = currentProgressTime;
		}

		public void startProcessingDelay() {
			processingDelayStartSeconds = System.currentTimeMillis() / 1000;
		}
		
 	}
	
	/**
	 * Accepts only version 1 and otherwise throws IOException. Fields are read in the exact order
	 * writeObject writes them; bitrate and duration come back as boxed Integers. An
	 * OptionalDataException is logged and swallowed, leaving the remaining fields unset. This
	 * class's field initializers do not run during deserialization, so unlisted fields such as rtp
	 * and the cached sizes start at null or 0.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			int version = in.readInt();
			if (version == 1) {
				type = (AudioBookTypes)in.readObject();
				id = (String)in.readObject();
				title = (String)in.readObject();
				subtitle = (String)in.readObject();
				language = (String)in.readObject();
				langcode = (String)in.readObject();
				audioDescriptions = (List)in.readObject();
				orderFrom = (String)in.readObject();
				orderTo = (String)in.readObject();
				authors = (List<String>)in.readObject();
				speakers = (List<String>)in.readObject();
				previewUrl = (String)in.readObject();
				generalURL = (String)in.readObject();
				isSample = (String)in.readObject();
				status = (String)in.readObject();
				bitrate = (Integer)in.readObject();
				publisher = (String)in.readObject();
				lastAccessDate = (Date)in.readObject();
				duration = (Integer)in.readObject();
				lastPosition = (AudioBookBookmark)in.readObject();
				chapters = (List<Chapter>) in.readObject();
				bookType = (AbstractBookType) in.readObject();
				pagebreakcsForContent_LANDSCAPE_TWOCOLUMN = (HashMap) in.readObject();
				pagebreakcsForContent_LANDSCAPE_SINGLE = (HashMap) in.readObject();
				pagebreakcsForContent_PORTRAIT = (HashMap) in.readObject();
				this.detailUrl = (String)in.readObject();
			} else {
				throw new IOException("cannot load ebook object, bad format");
			}
		} catch (OptionalDataException e) {
			Log.i(LOGTAG, "OptionalDataException", e);
		}
	}

	/**
	 * Metadata and chapters only; reader state such as bookmarks and view state is written
	 * separately by saveBookState. Any field added here must be read at the same position in
	 * readObject.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeInt(1); // versioning the book object
		out.writeObject(type);
		out.writeObject(this.id);
		out.writeObject(this.title);
		out.writeObject(this.subtitle);
		out.writeObject(this.language);
		out.writeObject(this.langcode);
		out.writeObject(this.audioDescriptions);
		out.writeObject(this.orderFrom);
		out.writeObject(this.orderTo);
		out.writeObject(this.authors);
		out.writeObject(this.speakers);
		out.writeObject(this.previewUrl);
		out.writeObject(this.generalURL);
		out.writeObject(this.isSample);
		out.writeObject(this.status);
		out.writeObject(this.bitrate);
		out.writeObject(this.publisher);
		out.writeObject(this.lastAccessDate);
		out.writeObject(this.duration);
		out.writeObject(this.lastPosition);
		out.writeObject(this.chapters);
		out.writeObject(bookType);
		out.writeObject(pagebreakcsForContent_LANDSCAPE_TWOCOLUMN);
		out.writeObject(pagebreakcsForContent_LANDSCAPE_SINGLE);
		out.writeObject(pagebreakcsForContent_PORTRAIT);
		out.writeObject(this.detailUrl);
	}
	
	@Override
	public synchronized ZipInputStream openZipStream() {
		return null;
	}

	@Override
	public void addBookmark(AudioBookBookmark bm) {
		for (AudioBookBookmark bookmark : audioBookmarks) {
			if ((bookmark.getChapterId() == bm.getChapterId()) && (bookmark.getChapterPosition() == bm.getChapterPosition()) && (bookmark.getShareId() == bm.getShareId())) // ten sam hlas, ze uz ho tam mame
				return;
						
		}
		
		audioBookmarks.add(bm);
	}
	
	/**
	 * Opens each chapter through the content URI and prepares a MediaPlayer, which blocks until
	 * ready, to read its real length in ms. If a chapter fails, its stored duration is used
	 * instead. Each player is released in finally. The book's duration is changed only if the sum
	 * differs and is not saved here.
	 */
	public void checkDuration(Context context) {
		int duration = 0;
		for (Chapter chapter : getChapters()) {
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(context, Uri.parse("content://sk.dordaro.android.eBookReader/audiobook/" + getId() + "/" + chapter.getId()));
				player.prepare();
				duration += player.getDuration();
				chapter.setDuration(player.getDuration());
				player.stop();
				player.reset();
			} catch (Exception e) {
				duration += chapter.getDuration();
			} finally {
				player.release();
			}
		}
		
		if (duration != getDuration()) {
			Log.i(LOGTAG, "setting new duration AudioBook");
			setDuration(duration);
		}
	}
	
	@Override
	public void delete() {
		FileUtil.deleteFolder(getDirName());
		lastPosition = null;
		audioBookmarks = new ArrayList<>();
		lastViewState = null;
		contents = new ArrayList<>();
		readableItems = new ArrayList<>();
		tableOfContent = new TreeSet<>();
		contentParsed = false;
		pagebreakcsForContent_LANDSCAPE_TWOCOLUMN = null;
		pagebreakcsForContent_LANDSCAPE_SINGLE = null;
		pagebreakcsForContent_PORTRAIT = null;
	}
	
	/**
	 * Removes only the file at getCoverFileName; the _hq cover file is left in place.
	 */
	public void deleteCoverImage() {
		if (getPreviewUrl() != null && getId() != null)
			FileUtil.deleteFile(getCoverFileName());
	}
	
	/**
	 * Sums per-chapter percentages, so three chapters at 100, 40 and 0 give 140. The sum is
	 * recomputed on every call while below 100 and frozen once it reaches 100.
	 */
	public double getAudiobookFileDownloadedSize() {
		if (this.audiobookFileDownloadedSize < 100) {
			this.audiobookFileDownloadedSize = 0;
			
			for (Chapter chapter : getChapters())
				this.audiobookFileDownloadedSize += chapter.downloadedSize;
		}
		
		return this.audiobookFileDownloadedSize;
	}
	
	/**
	 * A total under 100 bytes is treated as not yet computed. Once it reaches 100 or more, later
	 * chapter size changes are not picked up.
	 */
	public long getAudiobookFileSize() {
		if (this.audiobookFileSize < 100) {
			this.audiobookFileSize = 0;
			
			for (Chapter chapter : getChapters())
				this.audiobookFileSize += chapter.getFileSize();
		}
		
		return this.audiobookFileSize;
	}

	public String getAuthorSortString() {
		return authorSortString;
	}

	@Override
	public List<String> getAuthors() {
		return authors;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	/**
	 * Returns the first bookmark matching chapter id and position, ignoring share id, or null.
	 */
	public AudioBookBookmark getBookmarkByPosition(int chapterId, int chapterPosition) {
		for (AudioBookBookmark bookmark : getBookmarksAudioBook()) {
			if ((bookmark.getChapterId() == chapterId) && (bookmark.getChapterPosition() == chapterPosition))
				return bookmark;
		}
		
		return null;
	}
	
	public List<AudioBookCategory> getCategories() {
		return audioCategories;
	}
	
	/**
	 * Linear search over the chapter list; returns the first match or null.
	 */
	public Chapter getChapterById(int id) {
		for (Chapter chapter : chapters) {
			if (chapter.getId() == id)
				return chapter;			
		}
		
		return null;
	}
	
	/**
	 * Linear search by play order; returns the first chapter with that order or null.
	 */
	public Chapter getChapterByOrder(int order) {
		for (Chapter chapter : getChapters()) {
			if (chapter.getOrder() == order)
				return chapter;			
		}
		
		return null;
	}
	
	public List<Chapter> getChapters() {
		return chapters;
	}

	/**
	 * One directory shared by all books, each cover named audio_<id>.
	 */
	public String getCoverDirName() {
		return Reader.getInstance().getDirName() + "/previewUrl";
	}
	
	public String getCoverFileName() {
		return getCoverDirName() + "/audio_" + getId();
	}
	
	@Override
	public Bitmap getCoverImageBitmap(){
		FileInputStream  fis = null;
		BufferedInputStream ins = null;
		try {
			if(this.previewUrl==null || this.previewUrl.length()<1){
				boolean foundContent = false;
				for(EBookContent bc : this.contents){			
					if("coverpage".equals(bc.getId())){
						foundContent = true;
						String str = this.getContentDirName()+File.separator+bc.getHref();					
						try {
							fis = new FileInputStream (str);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return null;
						}
						break;
					}				
				}
				if(!foundContent){				
					return null;
				}
			}
			if(fis==null){
				fis = new FileInputStream(getCoverFileName());
			}
			ins = new BufferedInputStream(fis, 8192);
			Bitmap bm = BitmapFactory.decodeStream(ins);		
			ins.close();
			fis.close();
			
			return bm;
		} catch (IOException e) {
			Log.w(LOGTAG,"Error getting bitmap, IOException",e);
		} 
		return null;
	}
	
	
	/**
	 * Reads only the _hq file written by saveCoverImage; returns null if it is missing or cannot
	 * be decoded.
	 */
	public Bitmap getCoverImageBitmapHQ(){
		FileInputStream  fis = null;
		BufferedInputStream ins = null;
		try {
				fis = new FileInputStream(getHQCoverFileName());
				ins = new BufferedInputStream(fis, 8192);
				Bitmap bm = BitmapFactory.decodeStream(ins);		
				ins.close();
				fis.close();
				
				return bm;
		} catch (IOException e) {
			Log.w(LOGTAG,"Error getting bitmap, IOException",e);
		} 
		return null;
	}
	
	public List<AudioBookDescription> getDescriptions() {
		return audioDescriptions;
	}

	@Override
	public String getDirName() {
		return Reader.getInstance().getDirName() + "/audio_" + this.id;
	}
	
	public int getDuration() {
		return duration;
	}

	@Override
	public String getFileName() {
		return getDirName() + "/content.audiobook";
	}
	
	public String getGeneralURL() {
		return generalURL;
	}

	public String getHQCoverFileName() {
		return getCoverDirName() + "/audio_" + getId() + "_hq";		
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getIsSample() {
		if(isSample == null) isSample = "no";
		return isSample;
	}

	public String getLangcode() {
		return langcode;
	}

	public String getLanguage() {
		return language;
	}
	
	@Override
	public Date getLastAccessDate() {
		return lastAccessDate;
	}
	
	@SuppressWarnings("static-access")
	@Override
	public EBookBookmark getLastPosition() {
		throw new UnsupportedOperationException();
	}

	public AudioBookBookmark getLastPositionAudioBook() {
		return lastPosition;
	}

	@Override
	public String getName() {
		return title;
	}
	
	public String getOrderFrom() {
		return orderFrom;
	}

	public String getOrderTo() {
		return orderTo;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}
	
	public String getPublisher() {
		return publisher;
	}

	public RemainingTimeProcessor getRemainingTimeProcesor() {
		return rtp;
	}

	@Override
	public float getSizeDownloaded() {
		float currentSizeDownloaded = 0;
		
		for (Chapter chapter : getChapters()) {
			float currentSizeSector = getAudiobookFileSize();
			float sectorPercent = chapter.getFileSize() / currentSizeSector; // pomer aktualneho file-u k celkovej velkosti
			
			currentSizeDownloaded += (sectorPercent * chapter.getDownloadedSize());
		}
		
		return currentSizeDownloaded;
	}

	public String getSpeakerSortString() {
		return speakerSortString;
	}

	public List<String> getSpeakers() {
		return speakers;
	}

	public String getStatus() {
		return status;
	}

	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public AudioBookTypes getType() {
		return type;
	}
	
	@Override 
	public boolean isBookEncrypted() {
		if (getType() == AudioBookTypes.LOCAL) {
			try {
				if (Reader.getInstance().getUserId() == -1)
					return false;
				else
					return true;
			} catch (Exception e) {
				Log.d(LOGTAG, "Error getting user id", e);
				
				return true;
			}
		}

		return false;
	}
	
	@Override
	public boolean isLocal() {
		return (getType() == AudioBookTypes.LOCAL) || (getType() == AudioBookTypes.LOCAL_PREVIEW);
	}
	
	@SuppressWarnings("static-access")
	@Override
	public synchronized void load() throws EPubParseException {
		if (contentParsed)
			return;
		
		try {
			if (loadBookState()) {
				contentParsed = true;
			}
		} catch (StreamCorruptedException e) {
			Log.e(LOGTAG, "StreamCorruptedException", e);
			throw new EPubParseException("Could not read ebook " + getFileName(), e);
		} catch (OptionalDataException e) {
			Log.e(LOGTAG, "OptionalDataException", e);
			throw new EPubParseException("Could not read ebook " + getFileName(), e);
		} catch (ClassNotFoundException e) {
			Log.e(LOGTAG, "ClassNotFoundException", e);
			throw new EPubParseException("Could not read ebook " + getFileName(), e);
		}		
	}
	
	@Override
	public void replaceAuthorsIfNotExists(List<String> newAuthors) {
		if ((newAuthors != null) && (newAuthors.size() > 0) && ((this.authors == null) || (this.authors.size() == 0)))
			setAuthors(newAuthors);
	}

	/**
	 * Reads the fixed path in the book directory, not stateFilePath. Values are read in the exact
	 * order saveBookState writes them, with rating and syncedToCloud as primitives. Any exception
	 * is logged and gives false, leaving fields read before the failure already overwritten.
	 */
	private synchronized boolean loadBookState() throws StreamCorruptedException, OptionalDataException, ClassNotFoundException {
		ObjectInputStream ins = null;
		try {
			ins = new ObjectInputStream(new FileInputStream(getDirName() + "/content.audiobook"));
			int version = ins.readInt();
			if (version == 1) {
				this.stateFilePath = (String) ins.readObject();
				this.duration = (Integer) ins.readObject();
				this.audioCategories = (List) ins.readObject();
				this.previewUrlHq = (String) ins.readObject();
				this.rating = ins.readInt();
				this.audioBookmarks = (List) ins.readObject();
				this.lastViewState = (EBookViewState) ins.readObject();
				
				this.contents = (List) ins.readObject();
				this.readableItems = (List) ins.readObject();
				this.tableOfContent = (Set) ins.readObject();
				this.syncedToCloud = ins.readBoolean();
				this.authorSortString = (String) ins.readObject();
				this.speakerSortString = (String) ins.readObject();
				this.lastPosition = (AudioBookBookmark) ins.readObject();
			} else {
				throw new IOException("cannot load book state, bad version");
			}
			return true;
		} catch (Exception e) {
			Log.w(LOGTAG, e);
			return false;
		} finally {
			if (ins != null)
				try {
					ins.close();
				} catch (IOException e) {}
		}	
	}
	
	@Override
	public synchronized void saveBookState() throws IOException {
		Log.d(LOGTAG, "Saving audiobook state: " + getId() + " - begin");
		
		if (!this.contentParsed) {
			Log.d(LOGTAG, "Saving audiobook state: " + getId() + " - ignored: not loaded");
			
			return;
	   }
		
		ObjectOutputStream outs = null;
		try {
			outs = new ObjectOutputStream(new FileOutputStream(getDirName() + "/content.audiobookNew"));
			outs.writeInt(1); // versioning of the stored object	
			outs.writeObject(this.stateFilePath);
			outs.writeObject(this.duration);
			outs.writeObject(this.audioCategories);
			outs.writeObject(this.previewUrlHq);
			outs.writeInt(this.rating);
			outs.writeObject(this.audioBookmarks);
			outs.writeObject(this.lastViewState);
			outs.writeObject(this.contents);
			outs.writeObject(this.readableItems);
			outs.writeObject(this.tableOfContent);
			outs.writeBoolean(syncedToCloud);
			outs.writeObject(authorSortString);
			outs.writeObject(speakerSortString);
			outs.writeObject(getLastPositionAudioBook());
			outs.flush();
		} finally {
			if (outs != null)
				try {
					outs.close();
				} catch (IOException e) {}
		}		
		File newFile = new File(getDirName() + "/content.audiobookNew");
		File file = new File(getDirName() + "/content.audiobook");
		newFile.renameTo(file);
		
		Log.d(LOGTAG, "Saving audiobook state: " + getId() + " audioBookmarks " + this.audioBookmarks + " - overwritten !");
	}
	
	/**
	 * Downloads two images with 15 s connect and read timeouts. The preview URL is switched to
	 * https and stored. A failure on the first download clears previewUrl, after which
	 * getCoverImageBitmap falls back to the "coverpage" content entry. The second download, from
	 * generalURL into the _hq file, only logs failures. Both use blocking network I/O.
	 */
	public void saveCoverImage() {
		if ((getPreviewUrl() == null) || (getId() == null))
			return;
		
		FileUtil.createDir(getCoverDirName());
		
		String path = getCoverFileName();
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {			
			String url = getPreviewUrl().replace("http:", "https:");
			setPreviewUrl(url); 
			
			URL webUrl = new URL(url);
			
			HttpURLConnection connection = (HttpURLConnection)webUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			is = connection.getInputStream();
			fos = new FileOutputStream(path); 
			byte[] buf = new byte[AudioBook.BUFFSIZE];
			int n;
			while ((n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
			}
		} catch (IOException e) {
			setPreviewUrl(null);
			Log.e(LOGTAG, "IOException " + getPreviewUrl(), e);
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				
			}
		}
		
		// download HQ cover
		FileOutputStream fose = null;
		// The input stream variable is reused from the first download, which its finally block has
		// already closed.
		String saveString = getHQCoverFileName();
	
		try {			
			URL webUrl = new URL(getGeneralURL());
			
			Log.d(LOGTAG, "Downloading audiobook cover image: " + webUrl.toString()); 
			
			HttpURLConnection connection = (HttpURLConnection)webUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			is = connection.getInputStream();
			fose = new FileOutputStream(saveString); 
			byte[] buf = new byte[AudioBook.BUFFSIZE];
			int n;
			while ((n = is.read(buf)) != -1) {
				fose.write(buf, 0, n);
			}
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException ", e);
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (fose != null)
					fose.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	public void setAuthorSortString(String authorSortString) {
		this.authorSortString = authorSortString;
	}
	
	@Override
	public void setAuthors(List<String> authorString) {
		this.authors = authorString;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public void setBookmarks(List<AudioBookBookmark> audioBookmarks) {
		this.audioBookmarks = audioBookmarks;
	}
	
	public void setCategories(List<AudioBookCategory> categories) {
		this.audioCategories = categories;
	}

	public void setDescriptions(List<AudioBookDescription> descriptions) {
		this.audioDescriptions = descriptions;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setGeneralURL(String generalURL) {
		this.generalURL = generalURL;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setIsSample(String isSample) {
		this.isSample = isSample;
	}
	
	public void setLangcode(String langcode) {
		this.langcode = langcode;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}
	
	@Override
	public void setLastAccessDate(Date lastAccessDate) {
		this.lastAccessDate = lastAccessDate; 
	}
	
	@SuppressWarnings("static-access")
	@Override
	public void setLastPosition(float spinePercent) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setLastPosition(int position, float percent){
		AudioBookBookmark bm = new AudioBookBookmark();		
		bm.setChapterId(position);
		bm.setChapterPosition((int) percent);
		bm.setDateAdded(Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis());
		
		setLastPosition(bm);
	}

	@SuppressWarnings("static-access")
	@Override
	public void setLastPosition(EBookBookmark position) {
		throw new UnsupportedOperationException();
	};
	
	public void setLastPosition(AudioBookBookmark position) {
		lastPosition = position;
	}
	
	public void setLastViewState(EBookViewState lastViewState) {
		this.lastViewState = lastViewState;
	}

	public void setOrderFrom(String orderFrom) {
		this.orderFrom = orderFrom;
	}

	public void setOrderTo(String orderTo) {
		this.orderTo = orderTo;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setPreviewUrlHq(String previewUrlHq) {
		this.previewUrlHq = previewUrlHq;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setSpeakerSortString(String speakerSortString) {
		this.speakerSortString = speakerSortString;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(AudioBookTypes type) {
		this.type = type;
	}

	/**
	 * Must run before createAudioBookFile; the download total is taken from the sizes of all
	 * chapters.
	 */
	public void startRemainingTimeProcessor(int totalNumOfFilesToDownload) {
		this.rtp = new RemainingTimeProcessor(getAudiobookFileSize(), totalNumOfFilesToDownload);
	}

	public void stopRemainingTimeProcessor() {
		this.rtp = null;
	}

	@Override
	public String toString() {
		return "bookId:" + getId()
				+ ",name:" + ((getTitle()!=null)? StringUtil.subString(getTitle(), 5): "")
				+ ",status:" + getStatus()
				+ ",sample:" + getIsSample()
				+ ",orderFrom:" + orderFrom
				+ ",to:" + orderTo;
	}
	
	/**
	 * This and the following overrides are inert for audiobooks: they return null or 0, or do
	 * nothing.
	 */
	@SuppressWarnings("static-access")
	@Override
	public InputStream getAddonFileInputStream(String fileName) {
		return null;
	}

	@SuppressWarnings("static-access")
	public String getAddonFileLocation() {
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public String getAddonVersion() {
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public ImageBookBookmark getLastPositionImageBook() {
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public String getLiteAddonUrl() {
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public float getSpineSize() {
		return 0;
	}

	@SuppressWarnings("static-access")
	@Override
	public void setLastPositionImageBook(int position) {
		
	}

	@SuppressWarnings("static-access")
	@Override
	public void setSpineSize(float spineSize) {
		
	}

	/**
	 * LOCAL and LOCAL_PREVIEW make isLocal true; DOWNLOADING and PARTIAL decide what a cancelled
	 * download removes.
	 */
	public enum AudioBookTypes {
		LOCAL, 
		SERVER,
		DOWNLOADING,
		PARTIAL,
		LOCAL_PREVIEW;
	}
	
	/**
	 * A new Chapter starts as SERVER; a finished download sets LOCAL and a cancelled PARTIAL
	 * download sets REQUESTED.
	 */
	public enum AudioBookFileState {
		LOCAL, // na zariadeni
		DOWNLOADING,
		REQUESTED, // v aplikacii
		SERVER; // este nie je v aplikacii
	}
	
	/**
	 * Sorted by order through compareTo. The transient markers on downloadedSize and path have no
	 * effect here, because the custom writeObject writes both fields explicitly.
	 */
	public class Chapter implements Serializable, Comparable<Chapter> {
		
		public static final long serialVersionUID = 1L;
		
		public int id;
		public String name;
		public int order;
		public int duration;
		public int fileId;
		public long fileSize;
		
		public transient double downloadedSize;
		public transient String path;
		public boolean visible;
		public AudioBookFileState state = AudioBookFileState.SERVER;

		public Chapter(int id) {
			this.id = id;
		}
		
		/**
		 * A first value of 1 selects the current all-object format. Any other value is read as the
		 * chapter id of the older format, which mixes primitive reads for fileId and visible with
		 * objects and stores fileSize as Integer and downloadedSize as Float. An
		 * OptionalDataException is logged and swallowed, leaving later fields at their defaults.
		 */
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			 try {
				 int version = (Integer) in.readObject();
					
					// older format: the first value is the chapter id itself
					if(version!=1){
						id = version;
						this.name = (String)in.readObject();
						this.order = (Integer)in.readObject();
						this.duration = (Integer)in.readObject();
						this.fileId = in.readInt();
						this.fileSize = (Integer)in.readObject();
						this.path = (String)in.readObject();
						this.visible = in.readBoolean();
						this.state = (AudioBookFileState) in.readObject();
						this.downloadedSize = (Float) in.readObject();
					}else if(version == 1) {
					this.id =(Integer) in.readObject();
					this.name = (String)in.readObject();
					this.order = (Integer)in.readObject();
					this.duration = (Integer)in.readObject();
					this.fileId = (Integer)in.readObject();
					this.fileSize = (Long)in.readObject();
					this.path = (String)in.readObject();
					this.visible = (Boolean)in.readObject();
					this.state = (AudioBookFileState) in.readObject();
					this.downloadedSize = (Double) in.readObject();
				}
			} catch (OptionalDataException e) {
				Log.i(LOGTAG, "OptionalDataException", e);
			}
		}

		/**
		 * Always writes the version-1 layout with every value boxed; the field order must match
		 * the version-1 branch of readObject.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeObject(1); // format version
			out.writeObject(this.id);
			out.writeObject(this.name);
			out.writeObject(this.order);
			out.writeObject(this.duration);
			out.writeObject(this.fileId);
			out.writeObject(this.fileSize);
			out.writeObject(this.path);
			out.writeObject(this.visible);
			out.writeObject(this.state);
			out.writeObject(this.downloadedSize);
		}
		
		/**
		 * Stores the path exactly as given, unlike setPath, which appends <id>.mp3.
		 */
		public void copyPath(String path) {
			this.path = path;
		}
		
		public double getDownloadedSize() {
			return downloadedSize;
		}

		public int getDuration() {
			return duration;
		}

		public int getFileId() {
			return fileId;
		}
		
		public long getFileSize() {
			return fileSize;
		}
		
		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getOrder() {
			return order;
		}

		public String getPath() {
			return path;
		}
		
		public AudioBookFileState getState() {
			return state;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		/**
		 * Holds a percentage from 0 to 100 as reported by the download loop, not a byte count.
		 */
		public void setDownloadedSize(float downloadedSize) {
			this.downloadedSize = downloadedSize;
		}
		
		public void setDuration(int duration) {
			this.duration = duration;
		}

		public void setFileId(int fileId) {
			this.fileId = fileId;
		}
		
		public void setFileSize(int fileSize) {
			this.fileSize = fileSize;
		}
		
		public void setId(int id) {
			this.id = id;
		}

		public void setIsVisible(boolean visible) {
			this.visible = visible;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setOrder(int order) {
			this.order = order;
		}

		/**
		 * Example: "/sdcard/x" with id 7 gives "/sdcard/x/7.mp3"; null uses the outer book's
		 * content directory.
		 */
		public void setPath(String path) {
			if (path == null)
				this.path = getContentDirName() + "/" + this.id + ".mp3";
			else
				this.path = path + "/" + this.id + ".mp3";
		}
		
		public void setState(AudioBookFileState state) {
			this.state = state;
		}
		
		@Override
		public int compareTo(Chapter obj) {
			if (this.order > obj.getOrder())
			    return 1;
			else if (this.order == obj.getOrder())
				return 0;
			else
				return -1;
		}

		/**
		 * Leaves id at 0 and state at SERVER; used where the id is assigned later with setId.
		 */
		public Chapter() {
		}
	}
	
}

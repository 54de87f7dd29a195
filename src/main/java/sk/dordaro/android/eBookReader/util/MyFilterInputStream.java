/*
 * Wraps an input stream and, when given a name, copies every byte that read returns into a
 * timestamped file under /sdcard. Each read overload forwards to the wrapped stream, then appends
 * what it got to the dump file. skip is built on read, so skipped bytes are dumped too. close
 * shuts both the wrapped stream and the dump file.
 */
package sk.dordaro.android.eBookReader.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Custom wrapper for {@link InputStream} that provides dumping option via file.
 *
 * @see FilterInputStream
 */
public class MyFilterInputStream extends FilterInputStream {

	/**
	 * Scratch buffer for skip, shared by every instance; close on any instance clears it, and the
	 * next skip allocates a fresh one.
	 */
	public static byte[] skipBuffer;

	public FileOutputStream dumpStream = null;
	
	/**
	 * @see {@link FilterInputStream#FilterInputStream(InputStream)}
	 * @param in {@link InputStream} to wrap
	 */
	public MyFilterInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * Same as {@link MyFilterInputStream#MyFilterInputStream(InputStream)}
	 * but enables dumping into a file under "/sdcard/".
	 * 
	 * @param in {@link InputStream} to wrap
	 * @param filename Basename for dump file
	 */
	public MyFilterInputStream(InputStream in, String filename) {
		this(in);
		
		if (filename == null) {
			return;
		}
		
		// A slash would be taken as a directory, so a name like a/b becomes a_b before the
		// timestamp is appended.
		filename = filename.replace("/", "_");
		try {
			dumpStream = new FileOutputStream("/sdcard/__" + filename + Calendar.getInstance().getTimeInMillis() + ".tmp.jpg");
		} catch (FileNotFoundException e) {
			// If the file cannot be created, the stream still works, just without dumping.
			dumpStream = null;
		}
	}
	
	@Override
	public int available() throws IOException {
		return in.available();
	}
	
	@Override
	public void close() throws IOException {
		skipBuffer = null;
		in.close();

		if (dumpStream != null) {
			dumpStream.close();
		}
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		
		if (dumpStream != null && b >= 0) {
			dumpStream.write(b);
		}
		
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount)
			throws IOException {
		int num = in.read(buffer, offset, byteCount);
		
		// Only positive counts are copied, so -1 at end of stream and 0 write nothing.
		if (dumpStream != null && num > 0) {
			dumpStream.write(buffer, offset, num);
		}
		
		return num;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int num = in.read(buffer);
		
		if (dumpStream != null && num > 0) {
			dumpStream.write(buffer, 0, num);
		}
		
		return num;
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
	}

	public static final int SKIP_BUFFER_SIZE = 2048;
	@Override
	public long skip(long byteCount) throws IOException {
		byte[] skipBuffer = MyFilterInputStream.skipBuffer;
		if (skipBuffer == null) {
			skipBuffer = new byte[SKIP_BUFFER_SIZE];
			MyFilterInputStream.skipBuffer = skipBuffer;
		}
		if (byteCount <= 0) {
			return 0;
		}

		// skipped counts the bytes still to skip; skipping 5000 reads 2048, 2048, then 904. An
		// early end of stream stops the loop, and the method returns how many bytes were consumed.
		long skipped = byteCount;
		while (skipped > 0) {
			int toRead = (int)Math.min(SKIP_BUFFER_SIZE, skipped); 
			int read = read(skipBuffer, 0, toRead);
			
			if (read < 0) {
				break;
			}
			
			skipped -= read;
		}
		
		return byteCount - skipped;
	}
}

/*
 * Wraps a stream and removes a repeating-key XOR from its bytes as they are read. One running
 * count is shared by single-byte reads, bulk reads and skips, so the key stays aligned.
 */
package sk.dordaro.android.eBookReader.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a stream XORed with a repeating key: byte n of the stream is XORed with key[n % key.length].
 */
public class XORInputStream extends FilterInputStream {

	private final byte[] key;

	/**
	 * Count of bytes from the start of the stream; it picks the key byte.
	 */
	private long position = 0;

	public XORInputStream(InputStream in, byte[] key) {
		super(in);
		this.key = key;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			return b;
		}
		// The mask keeps the result in 0 to 255, so a decoded byte can never look like the
		// end-of-stream value -1.
		return (b ^ key[(int) (position++ % key.length)]) & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int num = in.read(buffer, offset, byteCount);
		for (int i = 0; i < num; i++) {
			// At the end of the stream num is -1, so the loop does not run.
			buffer[offset + i] ^= key[(int) (position++ % key.length)];
		}
		return num;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long skipped = in.skip(byteCount);
		if (skipped > 0) {
			position += skipped;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// Reset would move the stream back without moving position, so marking is refused.
		return false;
	}
}

package sk.dordaro.android.eBookReader.util;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads a book archive entry by entry; the current entry's bytes are read from the reader itself
 * (first the version byte, then the encrypted or plain data).
 */
public class ZipReader extends ZipInputStream {

	public ZipReader(InputStream in) {
		super(in);
	}
}

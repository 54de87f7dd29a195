package sk.dordaro.android.eBookReader.ebook.exception;

/**
 * Exception thrown when certain elements of an EPUB file
 * have a size of 0 bytes.
 */
public class EPubZeroSizeException extends Exception {
	
	/**
	 * Fixed at 1 so serialized instances stay readable across builds of the class; no fields are
	 * added.
	 */
	public static final long serialVersionUID = 1L;

	public EPubZeroSizeException (String message, Throwable e) {
		super(message, e);
	}

	public EPubZeroSizeException (String message) {
		super(message);
	}
}

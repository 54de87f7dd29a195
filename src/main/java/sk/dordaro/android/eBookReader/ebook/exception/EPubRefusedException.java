package sk.dordaro.android.eBookReader.ebook.exception;

/**
 * Exception thrown when an EPUB file is refused.
 */
public class EPubRefusedException extends Exception {
	
	/**
	 * Fixed at 1 so serialized instances stay readable across builds of the class.
	 */
	public static final long serialVersionUID = 1L;

	public EPubRefusedException(String message, Throwable e)
	{
		super(message, e);
	}

	public EPubRefusedException(String message)
	{
		super(message);
	}
}

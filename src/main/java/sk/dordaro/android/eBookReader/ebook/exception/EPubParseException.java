package sk.dordaro.android.eBookReader.ebook.exception;

/**
 * Exception thrown when were encountered problems during parsing 
 * of EPUB file.
 */
public class EPubParseException extends Exception {
	
	/**
	 * Fixed at 1 so serialized instances stay readable across builds of the class.
	 */
	public static final long serialVersionUID = 1L;

	public EPubParseException (String message, Throwable e)
	{
		super(message, e);
	}

	public EPubParseException (String message)
	{
		super(message);
	}
}

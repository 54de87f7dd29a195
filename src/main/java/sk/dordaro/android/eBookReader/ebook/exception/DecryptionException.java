package sk.dordaro.android.eBookReader.ebook.exception;

/**
 * Exception thrown when were encountered problems during decryption
 * of content.
 */
public class DecryptionException  extends Exception {

	/**
	 * Fixed at 1 so instances serialized by one build of the class still deserialize in another.
	 */
	public static final long serialVersionUID = 1L;

	public DecryptionException (String message, Throwable e)
	{
		super(message, e);
	}

	public DecryptionException (String message)
	{
		super(message);
	}
}

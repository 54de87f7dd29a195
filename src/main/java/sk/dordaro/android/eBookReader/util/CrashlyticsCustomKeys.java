/*
 * Defines string key labels, each a short readable phrase, in groups for books, presses,
 * audiobooks and their chapters, plus labels for imports, deletions and two index-out-of-bounds
 * cases.
 */
package sk.dordaro.android.eBookReader.util;

public class CrashlyticsCustomKeys {
	/**
	 * These fields are static but not final, so any code can reassign a label at runtime, and code
	 * that reads a field gets its current value.
	 */
	public static String CRASHLYTICS_CURRENTLY_READ_BOOK_NAME = "currently read book name";
	public static String CRASHLYTICS_DOWNLOADING_BOOK_WITH_NAME = "downloading book with name";
	/**
	 * These two labels differ only in their last word, which separates the increase case from the
	 * decrease case.
	 */
	public static String CRASHLYTICS_INDEX_OUT_OF_BOUNDS_EX_INDECREASE = "Catch IOOBE inc";
	public static String CRASHLYTICS_INDEX_OUT_OF_BOUNDS_EX_DECREASE = "Catch IOOBE dec";
	public static String CRASHLYTICS_IMPORTING_BOOK_WITH_ID = "importing book with id";
	public static String CRASHLYTICS_DELETING_FILE_NAME = "deleting file";


	/**
	 * Press keys pair an id with a name, as the book and audiobook groups do.
	 */
	public static String CRASHLYTICS_CURRENTLY_READ_PRESS_ID = "currently read press id";
	public static String CRASHLYTICS_CURRENTLY_READ_PRESS_NAME = "currently read press name";
	public static String CRASHLYTICS_CURRENTLY_READ_BOOK_ID = "currently read book id";

	public static String CRASHLYTICS_DOWNLOADING_PRESS_WITH_ID = "downloading press with id";
	public static String CRASHLYTICS_DOWNLOADING_PRESS_WITH_NAME = "downloading press with name";
	public static String CRASHLYTICS_DOWNLOADING_BOOK_WITH_ID = "downloading book with id";


	public static String CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_ID = "currently read audiobook id";
	public static String CRASHLYTICS_CURRENTLY_READ_AUDIOBOOK_NAME = "currently read audiobook name";
	public static String CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_ID = "downloading audiobook with id";
	public static String CRASHLYTICS_DOWNLOADING_AUDIOBOOK_WITH_NAME = "downloading audiobook with name";
	/**
	 * Chapter keys repeat the audiobook download keys one level down.
	 */
	public static String CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_ID = "downloading audiobook chapter with id";
	public static String CRASHLYTICS_DOWNLOADING_AUDIOBOOK_CHAPTER_WITH_NAME = "downloading audiobook chapter with name";
}

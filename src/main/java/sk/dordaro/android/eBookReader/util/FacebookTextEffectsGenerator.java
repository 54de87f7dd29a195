/*
 * Text formatting hooks that return their input unchanged, next to a flag set to false and a fixed
 * delimiter.
 */
package sk.dordaro.android.eBookReader.util;

public class FacebookTextEffectsGenerator {
	public static final boolean USE_EFFECTS = false;

	public static String generateBoldText(String pText) {
		return  pText;
	}

	public static String generateUnderlinedText(String pText) {
		return  pText;
	}

	public static String generateStrikeThroughText(String pText) {
		return  pText;
	}

	public static String getDelimiter() {

		// The leading newline puts the underline rule on its own line.
		return "\n____________________________";

	}
}

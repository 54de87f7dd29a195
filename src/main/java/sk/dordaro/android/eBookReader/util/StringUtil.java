package sk.dordaro.android.eBookReader.util;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.List;

/**
 * String helpers: accent-free matching for the library search, hex digests and the OpenSSL key
 * derivation used for encrypted PEM keys.
 */
public class StringUtil {

	public static final String LOGTAG = StringUtil.class.getSimpleName();

	/**
	 * Replaces each accented letter by its base letter ("č" becomes "c"); the length stays the
	 * same, so indices found in the result hold in the original.
	 */
	public static String convertNonAscii(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] > 127) {
				char base = Normalizer.normalize(String.valueOf(chars[i]), Normalizer.Form.NFD).charAt(0);
				if (base <= 127) {
					chars[i] = base;
				}
			}
		}
		return new String(chars);
	}

	/**
	 * True when pattern occurs in text, ignoring case and accents; a null text never matches.
	 */
	public static boolean isSubstringAscii(String text, String pattern) {
		if (text == null || pattern == null) {
			return false;
		}
		return convertNonAscii(text).toLowerCase().contains(convertNonAscii(pattern).toLowerCase());
	}

	/**
	 * Joins the items with ", " (an author list for display and search).
	 */
	public static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/**
	 * Underlines the view's text and gives it the link colour; the click is left to the caller.
	 */
	public static void makeTextViewHyperlink(TextView textView) {
		SpannableString content = new SpannableString(textView.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textView.setText(content);
		if (textView.getLinkTextColors() != null) {
			textView.setTextColor(textView.getLinkTextColors());
		}
	}

	/**
	 * The first maxLength characters of text (all of it when shorter).
	 */
	public static String subString(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength);
	}

	public static String sha1hashData(byte[] data) {
		return bytesToString(digest("SHA-1", data));
	}

	public static String md5hashData(byte[] data) {
		return bytesToString(digest("MD5", data));
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm, e);
		}
	}

	/**
	 * Lowercase hex of the bytes.
	 */
	public static String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		int length = hex.length() / 2;
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * 24-byte DES-EDE3 key from a PEM password as OpenSSL derives it (EVP_BytesToKey with MD5):
	 * the salt is the first 8 bytes of the IV, each block is MD5(previous block + password + salt)
	 * hashed iterations times, and blocks such blocks are joined.
	 */
	public static byte[] getOpenSsl3DesKey(byte[] iv, String pass, int iterations, int blocks) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] password = pass.getBytes("UTF-8");
			byte[] joined = new byte[blocks * 16];
			byte[] block = new byte[0];
			for (int i = 0; i < blocks; i++) {
				md5.update(block);
				md5.update(password);
				md5.update(iv, 0, 8);
				block = md5.digest();
				for (int j = 1; j < iterations; j++) {
					block = md5.digest(block);
				}
				System.arraycopy(block, 0, joined, i * 16, 16);
			}
			byte[] key = new byte[24];
			System.arraycopy(joined, 0, key, 0, 24);
			return key;
		} catch (Exception e) {
			throw new IllegalStateException("cannot derive key", e);
		}
	}
}

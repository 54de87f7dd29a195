package sk.dordaro.android.eBookReader.util;

/**
 * Base64 decoding of PEM bodies and PKCS#12 data, handed on to android.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}

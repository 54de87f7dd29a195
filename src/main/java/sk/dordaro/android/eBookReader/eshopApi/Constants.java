/*
 * Supplies the envelope element name that the SOAP services here write.
 */
package sk.dordaro.android.eBookReader.eshopApi;

public class Constants {

	public static String ENVELOPETAG = "Enveloper";

}

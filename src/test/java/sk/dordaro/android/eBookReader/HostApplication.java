package sk.dordaro.android.eBookReader;

import java.nio.file.Files;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import shopstub.ShopServer;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.util.Properties;

/**
 * The host's part of a run under Robolectric: the shop replacement on loopback, and the app pointed at it
 * (the varServer setting) before the app's own start runs.
 */
public class HostApplication extends ApplicationContext {
	public static ShopServer shop;
	public static String shopUrl;

	@Override
	public void onCreate() {
		try {
			if (shop == null) {
				shop = new ShopServer();
				shopUrl = shop.start(0, Files.createTempDirectory("shop").toFile());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// the app's SAX handlers read localName, as Android's default parser (namespace-aware) gives it
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParsers.class.getName());
		getSharedPreferences("varServer", MODE_PRIVATE).edit().putString("varServerName", shopUrl).commit();
		// every test's app starts on its own fresh files, as a new process would
		Properties.properties = null;
		Reader.instance = null;
		super.onCreate();
	}

	/** The JVM's SAX parsers made namespace-aware, as Android's default ones are. */
	public static class AndroidSaxParsers extends SAXParserFactory {
		private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParsers() {
			factory.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return factory.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			factory.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return factory.getFeature(name);
		}
	}
}

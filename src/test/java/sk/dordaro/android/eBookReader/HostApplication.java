package sk.dordaro.android.eBookReader;

import java.nio.file.Files;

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
		getSharedPreferences("varServer", MODE_PRIVATE).edit().putString("varServerName", shopUrl).commit();
		// every test's app starts on its own fresh files, as a new process would
		Properties.properties = null;
		Reader.instance = null;
		super.onCreate();
	}
}

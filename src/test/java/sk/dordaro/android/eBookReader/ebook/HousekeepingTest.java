package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * J32: the Worker's start caches the shops' addresses, and a download it had to leave (auto-download on Wi-Fi only,
 * the device on mobile data) is saved and replayed when Wi-Fi comes and the Worker starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

	@Test
	public void workerStartCachesShopUrlsAndReplaysASavedDownloadOnWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShopTests.addEBook(3201, "Waiting Walrus", "free");
		HostApplication.shop.addUser(1, "wifi@example.com", "secret");
		Robolectric.buildActivity(InitActivity.class).setup();
		ShopTests.library();
		// the Worker's first start (before any login screen listed the shops) fills the shops' address cache
		assertTrue(ShopTests.runWorkerUntil(() -> SharedPreferencesManager.getEshopUrls(app).contains(HostApplication.shopUrl + "/shop/sk")));
		ShopTests.login("wifi@example.com", "secret");
		SharedPreferencesManager.saveAutoDownloadContent(app, true); // the settings screen's two switches
		SharedPreferencesManager.saveDownloadWifiOnly(app, true);
		HostApplication.shop.getFree("wifi@example.com", 3201, false);
		ShopTests.library();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3201") != null));
		ShopTests.stopWorker();
		assertEquals(EBook.EBookTypes.SERVER, Reader.getInstance().getEBook("3201").getType());

		// Wi-Fi comes: the system tells the app's connectivity receiver, which starts the Worker
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3201").getType() == EBook.EBookTypes.LOCAL));
	}
}

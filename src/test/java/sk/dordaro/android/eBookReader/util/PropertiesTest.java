/*
 * Checks that Properties builds endpoint URLs from the raw app_properties resource and a server
 * name. The test first loads with the built-in server name, then with the varServerName setting
 * stored in shared preferences, and expects the endpoint to follow that setting. load clears the
 * static properties before each initialize, so the second load reads everything again.
 */
package sk.dordaro.android.eBookReader.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.dordaro.android.eBookReader.R;

@RunWith(RobolectricTestRunner.class)
// a plain application, so that no start of the app initializes Properties before the test does
@Config(application = Application.class)
public class PropertiesTest {

	private static void load(Context context) throws Exception {
		// Without this reset, the earlier load's values would stay in the static field.
		Properties.properties = null;
		Properties.initialize(context.getResources().openRawResource(R.raw.app_properties), context);
	}

	@Test
	public void endpointsGoToTheServerThatTheSettingNames() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the built-in name, as the class starts with it
		Properties.DEFAULT_RELEASE_SERVER_NAME = Properties.DEFAULT_DEBUG_SERVER_NAME;
		load(context);
		// An endpoint is the server name followed by its path from app_properties.
		assertEquals("https://server.example:8098/eshop/UpdateList", Properties.getProperty("updateListEndPoint"));
		assertEquals(120, Properties.getIntProperty("normalThumbSize"));

		// commit writes synchronously, so the next load already sees the new server name.
		context.getSharedPreferences("varServer", 0).edit().putString("varServerName", "http://127.0.0.1:8098").commit();
		load(context);
		assertEquals("http://127.0.0.1:8098/eshop/ActivateReader", Properties.getProperty("activateReaderEndPoint"));
	}
}

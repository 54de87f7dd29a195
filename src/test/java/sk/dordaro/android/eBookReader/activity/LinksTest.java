package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.util.ReferralReceiver;

/** How the app is reached from outside: a web link and the store's install referral. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/** A web link starts the app, handing its token on, and the app opens the library. */
	@Test
	public void webLinkStartsTheApp() throws Exception {
		Jobs.library();
		Activity web = Screens.show(new Intent(Intent.ACTION_VIEW, Uri.parse("ebookreader://start?ott=T0K3N"))
				.setClassName("sk.dordaro.android.eBookReader", WebStartActivity.class.getName()));
		Intent init = Screens.next(web);
		assertEquals("T0K3N", init.getStringExtra("OTT"));
		assertEquals(EBooksActivity.class.getName(), Screens.next(Screens.show(init)).getComponent().getClassName());
	}

	/** The shop named by the install referral is preselected at log-in and at registration. */
	@Test
	public void installReferralPreselectsItsShop() throws Exception {
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3D2%26utm_medium%3Dbanner");
		new ReferralReceiver().onReceive(RuntimeEnvironment.getApplication(), referral);
		Activity library = Jobs.library();

		library.findViewById(R.id.Button_eBooks_login).performClick();
		assertShop(Screens.show(Screens.next(library)), "CZ", "Stub Shop CZ");
		library.findViewById(R.id.Button_eBooks_registration).performClick();
		assertShop(Screens.show(Screens.next(library)), "CZ", "Stub Shop CZ");
	}

	private static void assertShop(Activity login, String region, String shop) throws Exception {
		LoginRegistrationActivity form = (LoginRegistrationActivity) login;
		for (int wait = 0; wait < 50 && form.eshopSpinner.getSelectedItem() == null; wait++) {
			Thread.sleep(100);
			Screens.idle(Duration.ofMillis(100));
		}
		Screens.idle(Duration.ofMillis(100));
		assertEquals(region, ((Spinner) form.regionSpinner).getSelectedItem());
		assertEquals(shop, ((Spinner) form.eshopSpinner).getSelectedItem());
	}
}

package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;

/** Shared steps of the job tests. */
final class Jobs {

	/** Starts the app from its launcher after the walkthrough was seen once, and returns the screen it opens. */
	static Activity library() throws Exception {
		prefs().edit().putBoolean("walkthrough_shown", true).commit();
		return Screens.show(Screens.next(Screens.show(Screens.launcher())));
	}

	/** The app's .BookList preferences. */
	static android.content.SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName() + ".BookList", Context.MODE_PRIVATE);
	}

	/** A new shop account (shop SK) logged in on this device through the login screen; returns its user id. */
	static int loggedIn(String nick) throws Exception {
		int userId = HostApplication.shop.addUser(1, nick, "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner region = login.findViewById(R.id.Spinner_login_region);
		await(() -> region.getAdapter() != null && region.getAdapter().getCount() > 1);
		for (int i = 0; i < region.getAdapter().getCount(); i++) {
			if ("SK".equals(region.getAdapter().getItem(i))) region.setSelection(i);
		}
		Screens.idle(Duration.ofMillis(100));
		((EditText) login.findViewById(R.id.EditText_login_username)).setText(nick);
		((EditText) login.findViewById(R.id.EditText_login_password)).setText("secret");
		login.findViewById(R.id.Button_login_submit).performClick();
		await(() -> login.isFinishing());
		org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
		return userId;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			Screens.idle(Duration.ofMillis(100));
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}

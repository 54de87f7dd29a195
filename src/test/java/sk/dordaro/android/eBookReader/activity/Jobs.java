package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.content.Context;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.HostApplication;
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
		LoginActivity login = Screens.submitLogin(nick, "secret");
		await(() -> login.isFinishing());
		org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
		return userId;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void await(BooleanSupplier done) throws Exception {
		Screens.await(done, 20);
	}
}

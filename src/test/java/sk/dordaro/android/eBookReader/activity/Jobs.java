package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import sk.dordaro.android.eBookReader.Screens;

/** Shared steps of the job tests. */
final class Jobs {

	/** Starts the app from its launcher after the walkthrough was seen once, and returns the screen it opens. */
	static Activity library() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName() + ".BookList", Context.MODE_PRIVATE).edit()
				.putBoolean("walkthrough_shown", true).commit();
		return Screens.show(Screens.next(Screens.show(Screens.launcher())));
	}
}

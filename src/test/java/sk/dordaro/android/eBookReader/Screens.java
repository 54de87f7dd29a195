package sk.dordaro.android.eBookReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;

import sk.dordaro.android.eBookReader.activity.InitActivity;

/** Drives screens as a user's device would: starts what the app asks to start, waiting for its background work. */
public final class Screens {

	/** The launcher's intent for the app. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("sk.dordaro.android.eBookReader", InitActivity.class.getName());
	}

	/** Creates, starts and resumes the activity that the intent names. */
	public static Activity show(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(Duration.ofMillis(100));
		return activity;
	}

	/** The next screen that the activity starts, waiting up to five seconds for timers and background tasks. */
	public static Intent next(Activity activity) throws InterruptedException {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		for (int wait = 0; intent == null && wait < 50; wait++) {
			Thread.sleep(100);
			idle(Duration.ofMillis(500));
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	public static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}

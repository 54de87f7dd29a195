package sk.dordaro.android.eBookReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.activity.WalkThroughActivity;

/**
 * Starts the app from its launcher as a user would (README: "Start the program"), follows each screen that the
 * app starts, saves a screenshot of it under target/screens and prints which activity shows.
 * On the walkthrough's last page it taps "continue".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		if (System.getProperty("log") != null) ShadowLog.stream = System.out;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("sk.dordaro.android.eBookReader", InitActivity.class.getName());
		for (int screen = 1; intent != null && screen <= 6; screen++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName());
			save(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
			if (activity instanceof WalkThroughActivity) {
				((WalkThroughActivity) activity).viewPager.setCurrentItem(9);
				shadowOf(Looper.getMainLooper()).idle();
				activity.findViewById(R.id.Button_walktthrough_continue_to_wooky).performClick();
			}
			intent = shadowOf(activity).getNextStartedActivity();
			// the app's background work (AsyncTask, timers) may take a moment before it starts the next screen
			for (int wait = 0; intent == null && wait < 50; wait++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

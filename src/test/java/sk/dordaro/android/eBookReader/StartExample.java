package sk.dordaro.android.eBookReader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		Intent intent = Screens.launcher();
		for (int screen = 1; intent != null && screen <= 6; screen++) {
			Activity activity = Screens.show(intent);
			Screens.idle(Duration.ofSeconds(3));
			System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName());
			save(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
			if (activity instanceof WalkThroughActivity) {
				((WalkThroughActivity) activity).viewPager.setCurrentItem(9);
				Screens.idle(Duration.ofMillis(100));
				activity.findViewById(R.id.Button_walktthrough_continue_to_wooky).performClick();
			}
			intent = Screens.next(activity);
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

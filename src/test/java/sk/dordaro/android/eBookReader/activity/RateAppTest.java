/*
 * Tests the rate-me prompt through the library screen. prompt rewinds the stored start of the
 * count in SharedPreferencesManager, reopens EBooksActivity and returns the fragment tagged
 * RATEME, or null. The single test runs the answers in order, because each answer changes the
 * stored state the next step starts from.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/** The rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	/** The first start only starts the count; ten days later the library asks; "later" counts again; "never" ends it. */
	@Test
	public void promptComesAfterTenDaysUntilNever() throws Exception {
		Activity init = Screens.show(Screens.launcher());
		Screens.next(init);
		// -1 leaves the stored time as it is. After this first opening it lies within the last
		// day, so no prompt appears.
		assertNull(prompt(init, -1));
		long first = SharedPreferencesManager.getLastTimeRateMeShowed(init);
		assertTrue(first > System.currentTimeMillis() - DAY);

		// Nine days back is short of the ten days needed; ten days back brings the prompt up.
		assertNull(prompt(init, first - 9 * DAY));
		DialogFragment prompt = prompt(init, System.currentTimeMillis() - 10 * DAY);
		prompt.getView().findViewById(R.id.rateme_txt_later).performClick();
		assertTrue(SharedPreferencesManager.getLastTimeRateMeShowed(init) > System.currentTimeMillis() - DAY);

		prompt = prompt(init, System.currentTimeMillis() - 11 * DAY);
		prompt.getView().findViewById(R.id.rateme_txt_not).performClick();
		// After "never", even a start 30 days back shows nothing until setShouldRateMeDialogShow
		// turns the prompt on again.
		assertNull(prompt(init, System.currentTimeMillis() - 30 * DAY));

		SharedPreferencesManager.setShouldRateMeDialogShow(init, true);
		prompt = prompt(init, System.currentTimeMillis() - 30 * DAY);
		prompt.getView().findViewById(R.id.rateme_txt_now).performClick();
		Intent market = org.robolectric.Shadows.shadowOf(init).getNextStartedActivity();
		assertEquals("market://details?id=sk.dordaro.android.eBookReader", market.getDataString());
	}

	/** Opens the library with the prompt's count started at the given time (-1: as it stands); returns the prompt shown, if any. */
	private static DialogFragment prompt(Activity from, long countStarted) throws Exception {
		// -1 is the marker for keeping the stored time.
		if (countStarted != -1) {
			SharedPreferencesManager.setLastTimeRateMeShowed(from, countStarted);
		}
		EBooksActivity library = (EBooksActivity) Screens.show(new Intent(from, EBooksActivity.class));
		Screens.idle(Duration.ofMillis(100));
		// Null when the library showed no prompt.
		return (DialogFragment) library.getSupportFragmentManager().findFragmentByTag("RATEME");
	}
}

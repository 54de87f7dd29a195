package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.Reader;

/** The start after an upgrade of the app, and the library's storage. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/** After an upgrade the start registers the new app id at the shop, moves the books into the library and restarts. */
	@Test
	public void upgradeRegistersTheAppAndMovesTheBooks() throws Exception {
		Activity first = Jobs.library();
		Jobs.loggedIn("j27@example.org");
		Jobs.prefs().edit().putInt("AppId", 1).commit();
		File phone = Reader.getPhoneDir(first);
		File library = new File(Jobs.prefs().getString("libraryLocation", ""));
		new File(phone, "5").mkdirs();
		Files.write(new File(phone, "5/book.epub").toPath(), new byte[100]);
		ShadowStatFs.registerStats(library, 10000, 10000, 10000);

		Intent restart = Screens.next(Screens.show(Screens.launcher()));
		assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(LoginActivity.getAppID(first.getResources()), Jobs.prefs().getInt("AppId", 0));
		assertTrue(new File(library, "5/book.epub").exists());
		assertFalse(new File(phone, "5/book.epub").exists());
		assertEquals(EBooksActivity.class.getName(), Screens.next(Screens.show(restart)).getComponent().getClassName());
	}

	/** A device the shop does not know cannot register the upgrade: the start stops with the shop's refusal. */
	@Test
	public void refusedUpgradeStopsTheStart() throws Exception {
		Activity first = Jobs.library();
		Reader.createNewReader("gone", null, 999, 999, null, null, null, null, null, null, first);
		Jobs.prefs().edit().putInt("AppId", 1).commit();

		Activity init = Screens.show(Screens.launcher());
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(first.getString(R.string.ERR_REFUSED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, Jobs.prefs().getInt("AppId", 0));
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	/** With the memory card gone, a screen offers to keep the library in phone storage; "yes" moves it there. */
	@Test
	public void missingCardMovesTheLibraryToThePhone() throws Exception {
		Activity first = Jobs.library();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/card"));
		Activity library = Screens.show(new Intent(first, EBooksActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.sd_card_not_exists), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(Duration.ofMillis(100));
		String phone = Reader.getPhoneDir(first).getAbsolutePath();
		assertEquals(phone, Jobs.prefs().getString("libraryLocation", ""));
		assertEquals(phone, Reader.getInstance().getDirName());
		assertFalse(library.isFinishing());
	}
}

/*
 * Drives the settings screen under Robolectric and checks the stored values that other screens
 * read afterwards. The first test opens settings from the library's menu button and clicks each
 * control through the click helper. It then reads the result back through
 * SharedPreferencesManager, the Reader singleton's settings, or the dialogs and intents the screen
 * leaves behind. The second test taps the free-space label twice. With no storage stats registered
 * for the phone directory the book stays put; once ShadowStatFs reports room, the book moves and
 * the reader's directory follows. Both taps are checked to start InitActivity.
 */
package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.content.Intent;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.dialog.WebViewDialog;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The settings screen, opened from the library's menu, changes what the app reads elsewhere. */
	@Test
	public void settingsChangeWhatTheAppReads() throws Exception {
		Activity library = Jobs.library();
		library.findViewById(R.id.Button_navigation_main_settings_settings).performClick();
		// Screens.next takes the intent the menu button started and Screens.show builds an
		// activity from it, so this cast fails if the button opens anything other than
		// SettingsActivity.
		SettingsActivity settings = (SettingsActivity) Screens.show(Screens.next(library));

		click(settings, R.id.ToggleButton_settings_autoDownloadContent);
		assertTrue(SharedPreferencesManager.autoDownloadContent(settings));
		// One click on auto-download leaves both flags on, so the Wi-Fi-only flag reads true
		// without a click of its own.
		assertTrue(SharedPreferencesManager.downloadWifiOnly(settings));
		click(settings, R.id.ToggleButton_settings_sound_pageturn);
		click(settings, R.id.ToggleButton_settings_volume_paging);
		// These two controls end up off after one click each, while auto-download ended up on
		// after one click.
		assertFalse(SharedPreferencesManager.soundPageTurn(settings));
		assertFalse(SharedPreferencesManager.volumePaging(settings));
		click(settings, R.id.RadioButton_settings_hw_hw);
		assertEquals(SharedPreferencesManager.Hw.HW, SharedPreferencesManager.getHwAcceleration(settings));
		click(settings, R.id.CheckBox_settings_lastPosition);
		assertEquals(EBooksActivity.ShowAfterStart.LAST_READING_POSITION, SharedPreferencesManager.getShowAfterStart(settings));

		// the language is kept in the reader's settings and a restart is offered
		((Spinner) settings.findViewById(R.id.Spinner_sett_language)).setSelection(1);
		// The spinner's selection reaches its listener through the looper, so the test idles
		// before reading the language; index 1 gives "sk" here.
		Screens.idle(Duration.ofMillis(100));
		assertEquals("sk", Reader.getInstance().getSettings().getLanguage());
		// The restart offer is found by its fragment tag "dialog".
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("dialog"));

		// about names the version; support writes an e-mail
		click(settings, R.id.Button_settings_aboutWooky);
		// WebViewDialog.sHtml is a static field that holds the last page shown, so each check
		// reads the page of the click just before it.
		assertTrue(WebViewDialog.sHtml.contains(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName));
		click(settings, R.id.Button_settings_useConditions);
		assertTrue(WebViewDialog.sHtml.length() > 0);
		click(settings, R.id.Button_settings_support);
		assertEquals(Intent.ACTION_SEND, shadowOf(settings).getNextStartedActivity().getAction());

		// the audiobook folder: "choose a folder" opens the browser, whose "select" keeps the folder
		shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((Spinner) settings.findViewById(R.id.ToggleButton_settings_audiobooksTargetDirectory)).setSelection(1);
		// Storage permissions were granted first; index 1 of the folder spinner opens the folder
		// browser as an AlertDialog.
		Screens.idle(Duration.ofMillis(100));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(Duration.ofMillis(100));
		// Confirming without navigating keeps the external storage root as the audiobook folder.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), SharedPreferencesManager.getAudiobooksStorageTargetDir(settings));
	}

	/** A tap on the library's free space moves its books to the other storage, when there is room, and restarts. */
	@Test
	public void libraryMovesToPhoneStorageOnlyWithRoom() throws Exception {
		Activity library = Jobs.library();
		// The book sits under the reader's current directory in folder "7" as a 100-byte file, so
		// a move shows up as the file changing directory.
		File from = new File(Reader.getInstance().getDirName());
		File phone = Reader.getPhoneDir(library);
		new File(from, "7").mkdirs();
		Files.write(new File(from, "7/book.epub").toPath(), new byte[100]);

		SettingsActivity settings = (SettingsActivity) Screens.show(new Intent(library, SettingsActivity.class));
		// No StatFs stats are registered for the phone directory yet, so this tap finds no room:
		// it still restarts into InitActivity, but the book stays where it was.
		settings.findViewById(R.id.TextView_sett_freeSpace).performClick();
		assertEquals(InitActivity.class.getName(), Screens.next(settings).getComponent().getClassName());
		assertTrue(new File(from, "7/book.epub").exists());

		// ShadowStatFs now reports 10000 total, free and available blocks for the phone directory,
		// which is room enough for the 100-byte book, so the same tap moves it and points the
		// reader there.
		ShadowStatFs.registerStats(phone, 10000, 10000, 10000);
		settings = (SettingsActivity) Screens.show(new Intent(library, SettingsActivity.class));
		settings.findViewById(R.id.TextView_sett_freeSpace).performClick();
		assertEquals(InitActivity.class.getName(), Screens.next(settings).getComponent().getClassName());
		assertTrue(new File(phone, "7/book.epub").exists());
		assertFalse(new File(from, "7/book.epub").exists());
		assertEquals(phone.getAbsolutePath(), Reader.getInstance().getDirName());
	}

	/**
	 * Clicks a view and idles 50 ms so that work the click posts to the looper finishes before the
	 * next assert.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Screens.idle(Duration.ofMillis(50));
	}
}

package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.Reader;

/** Log in and activate the device, the serial number, registration, log out; against the shop replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final AtomicInteger users = new AtomicInteger();

	/** The device is activated and its reader state written. */
	@Test
	public void loginActivatesTheDevice() throws Exception {
		String nick = "j17-" + users.incrementAndGet() + "@example.org";
		int userId = HostApplication.shop.addUser(1, nick, "secret");
		LoginActivity login = Screens.submitLogin(nick, "secret");
		Jobs.await(() -> login.isFinishing());
		assertEquals(InitActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		Reader reader = Reader.getInstance();
		assertEquals(userId, reader.getUserId());
		assertTrue(reader.getDeviceId() > 0);
		assertEquals("sk", reader.getSettings().getLanguage());
		// the encrypted reader state reads back, with the device's private key
		assertTrue(new File(Reader.readerDirName, ".reader").exists());
		Reader stored = new Reader();
		stored.loadState();
		assertEquals(userId, stored.getUserId());
		assertEquals(reader.getDeviceId(), stored.getDeviceId());
		assertEquals(reader.getPrivateKey(), stored.getPrivateKey());
	}

	/** A wrong password and the account's device limit are refused with their messages. */
	@Test
	public void wrongPasswordAndDeviceLimitAreRefused() throws Exception {
		String nick = "j17-" + users.incrementAndGet() + "@example.org";
		HostApplication.shop.addUser(1, nick, "secret");
		LoginActivity login = Screens.submitLogin(nick, "wrong");
		assertEquals(login.getString(R.string.ERR_WRONG_CREDENTIAL), awaitMessage());
		assertEquals(-1, Reader.getInstance().getUserId());

		HostApplication.shop.setMaxDevices(0);
		try {
			login = Screens.submitLogin(nick, "secret");
			assertEquals(MessageFormat.format(login.getString(R.string.ERR_MAX_DEVICES), "Stub Shop SK"), awaitMessage());
		} finally {
			HostApplication.shop.setMaxDevices(3);
		}
	}

	/**
	 * On a device that is not one of the bundled tablets the serial-number screen hands over to the login screen;
	 * a serial number handed on with it is refused by the shop, and the login screen says so.
	 */
	@Test
	public void serialNumberIsRefused() throws Exception {
		InsertSnActivity sn = Robolectric.buildActivity(InsertSnActivity.class).setup().get();
		Intent next = shadowOf(sn).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(sn.isFinishing());
		Robolectric.buildActivity(LoginActivity.class, next.putExtra("shortSN", "A7EB0001")).setup();
		assertEquals(sn.getString(R.string.ERR_REFUSED_INSERT_SN), awaitMessage());
	}

	/** A new account from the login screen's registration, then the automatic log-in. */
	@Test
	public void registrationLogsIn() throws Exception {
		String nick = "j19-" + users.incrementAndGet() + "@example.org";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Jobs.await(() -> !login.eshopUrls.isEmpty());
		login.findViewById(R.id.Button_login_startWithWooky).performClick();
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		Screens.pickRegion(registration.findViewById(R.id.Spinner_registration_region));
		((EditText) registration.findViewById(R.id.EditText_registration_username)).setText(nick);
		((EditText) registration.findViewById(R.id.EditText_registration_password)).setText("secret1");
		((EditText) registration.findViewById(R.id.EditText_registration_password_confirm)).setText("secret1");
		registration.findViewById(R.id.Button_registration_submit).performClick();
		assertEquals(registration.getString(R.string.registration_successful), awaitMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity auto = Robolectric.buildActivity(LoginActivity.class, shadowOf(registration).getNextStartedActivity()).setup().get();
		Jobs.await(() -> auto.isFinishing());
		assertEquals(nick, Reader.getInstance().getNickName());
		assertTrue(Reader.getInstance().getDeviceId() > 0);
	}

	/** The login screen's list of supported shops ("?") still shows the shops after the screen is rotated. */
	@Test
	public void supportedShopsSurviveRotation() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		Jobs.await(() -> !login.eshopUrls.isEmpty());
		login.findViewById(R.id.Button_login_eShopInfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
		GridView grid = dialog.getView().findViewById(R.id.DialogSupportedEshops_grid);
		assertEquals(1, grid.getAdapter().getCount());
	}

	/** Settings → log out → the credentials again; the device is deactivated and the local data wiped. */
	@Test
	public void logoutDeactivatesTheDevice() throws Exception {
		String nick = "j20-" + users.incrementAndGet() + "@example.org";
		HostApplication.shop.addUser(1, nick, "secret");
		LoginActivity login = Screens.submitLogin(nick, "secret");
		Jobs.await(() -> login.isFinishing());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.Button_settings_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirmLogout(settings, nick, "wrong");
		Jobs.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.ERR_WRONG_CREDENTIAL), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Reader.readerDirName, ".reader").exists());

		confirmLogout(settings, nick, "secret");
		Jobs.await(() -> settings.isFinishing());
		assertEquals(InitActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(Reader.readerDirName, ".reader").exists());
		// the device's slot is free again: with room for one device only, the account activates once more
		HostApplication.shop.setMaxDevices(1);
		try {
			LoginActivity again = Screens.submitLogin(nick, "secret");
			Jobs.await(() -> again.isFinishing());
		} finally {
			HostApplication.shop.setMaxDevices(3);
		}
	}

	private static void confirmLogout(SettingsActivity settings, String nick, String password) {
		View dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) dialog.findViewById(R.id.EditText_dialog_logout_username)).setText(nick);
		((EditText) dialog.findViewById(R.id.EditText_dialog_logout_password)).setText(password);
		dialog.findViewById(R.id.Button_dialog_right).performClick();
	}

	/** The message of the alert dialog shown after the screen's background work. */
	private static String awaitMessage() throws Exception {
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}

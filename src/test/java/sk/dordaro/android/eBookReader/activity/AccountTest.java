package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.eshopApi.DeactivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.EShopSamplePlayerService;

/** Re-authorizing a refused or long-offline account, the shop inside the app, linked accounts; against the shop replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** After 5000 days offline the next screen asks for the credentials; a wrong password only says so, "active" clears the state. */
	@Test
	public void longOfflineAccountIsAuthorizedAgain() throws Exception {
		String nick = Screens.logIn("j21-");
		Reader.getInstance().setLastPing(new Date(System.currentTimeMillis() - 5001L * 24 * 3600 * 1000));
		Reader.getInstance().saveState();
		Activity library = library();
		assertEquals("ERR_COULD_NOT_CONNECT", Reader.getInstance().getAccountStatus());

		authorize((AbstractActivity) library, nick, "wrong");
		Screens.await(library::isFinishing);
		assertEquals(library.getString(R.string.ERR_WRONG_CREDENTIAL), ShadowToast.getTextOfLatestToast());
		assertEquals("ERR_COULD_NOT_CONNECT", Reader.getInstance().getAccountStatus());

		Activity again = Screens.show(new Intent(library, EBooksActivity.class));
		authorize((AbstractActivity) again, nick, "secret");
		Screens.await(again::isFinishing);
		assertNull(Reader.getInstance().getAccountStatus());
		assertTrue(System.currentTimeMillis() - Reader.getInstance().getLastPing().getTime() < 60_000);
		assertEquals(InitActivity.class.getName(), Screens.next(again).getComponent().getClassName());
	}

	/** A device the shop refuses (deactivated elsewhere) is wiped when the user authorizes it again, and the app restarts. */
	@Test
	public void refusedDeviceIsWipedOnAuthorization() throws Exception {
		String nick = Screens.logIn("j21-");
		deactivateElsewhere(nick);
		Screens.addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		Screens.runWorker();
		assertEquals("ERR_REFUSED", Reader.getInstance().getAccountStatus());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		authorize(settings, nick, "secret");
		Screens.await(settings::isFinishing);
		assertFalse(new File(Reader.readerDirName, ".reader").exists());
		assertEquals(InitActivity.class.getName(), Screens.next(settings).getComponent().getClassName());
	}

	/** The shop opens signed in (LoginEshop's token on its address), re-signs in when the page says it is not, and plays samples. */
	@Test
	public void shopOpensSignedIn() throws Exception {
		Screens.logIn("j22-");
		Activity library = library();
		library.findViewById(R.id.Button_navigation_main_menu_eShop).performClick();
		EShopActivity shop = (EShopActivity) Screens.show(Screens.next(library));
		ShadowWebView web = shadowOf(shop.webView);
		String prefix = shop.getString(R.string.link_shop_sk) + "?sid=";
		Screens.await(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().startsWith(prefix));
		String first = web.getLastLoadedUrl();
		// the shop knows that session
		assertTrue(page("/shop/sk?" + first.substring(first.indexOf('?') + 1)).contains("name='signedin' content='1'"));

		// the page's script reports "not signed in": a new session is fetched and loaded
		shop.new MyJavascriptInterface().pageLoaded("0");
		Screens.await(() -> !first.equals(web.getLastLoadedUrl()));
		assertTrue(web.getLastLoadedUrl().startsWith(prefix));

		String sample = HostApplication.shopUrl + "/shop/index_mobile/sample?save_sample=7";
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(shop.webView, sample));
		Intent play;
		do {
			play = shadowOf(shop).getNextStartedService();
		} while (play != null && !EShopSamplePlayerService.class.getName().equals(play.getComponent().getClassName()));
		assertEquals(sample, play.getStringExtra(EShopSamplePlayerService.ARG_URL));
	}

	/** An anonymous reader gets the registration page; a device the shop refuses gets the shop page without a session. */
	@Test
	public void shopWithoutSession() throws Exception {
		Screens.show(Screens.launcher());
		EShopActivity anonymous = Robolectric.buildActivity(EShopActivity.class).setup().get();
		assertTrue(shadowOf(anonymous.webView).getLastLoadedUrl().contains("/shop/register/"));
		// Back on the first page leaves the shop
		anonymous.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(anonymous.isFinishing());

		deactivateElsewhere(Screens.logIn("j22-"));
		EShopActivity refused = Robolectric.buildActivity(EShopActivity.class).setup().get();
		Screens.await(() -> shadowOf(refused.webView).getLastLoadedUrl() != null);
		assertEquals(refused.getString(R.string.link_shop_sk), shadowOf(refused.webView).getLastLoadedUrl());
	}

	/** Settings → add account → an account of the other shop is linked and listed beside the own one → unlink it. */
	@Test
	public void linkListAndUnlinkAnotherShopsAccount() throws Exception {
		String nick = Screens.logIn("j25-");
		String other = otherShopsAccount();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Screens.await(() -> settings.linkedAccountsAdapter.getCount() == 1);
		settings.findViewById(R.id.Button_settings_addAccount).performClick();
		link(settings, "CZ", other, "secret");
		Screens.await(() -> settings.linkedAccountsAdapter.getCount() == 2);
		assertEquals(nick, settings.mergedAccounts.get(0).get("nickName"));
		assertEquals(other, settings.mergedAccounts.get(1).get("nickName"));

		ListView list = settings.findViewById(R.id.ListView_settings_accounts);
		list.getAdapter().getView(1, null, list).findViewById(R.id.Button_sett_linkedAccount_remove).performClick();
		Screens.await(() -> settings.linkedAccountsAdapter.getCount() == 1);
		assertEquals(nick, settings.mergedAccounts.get(0).get("nickName"));
	}

	/** A wrong password links nothing and says so; the own account again closes like a success; the own account can't be unlinked. */
	@Test
	public void linkingRules() throws Exception {
		String nick = Screens.logIn("j25-");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Screens.await(() -> settings.linkedAccountsAdapter.getCount() == 1);
		settings.findViewById(R.id.Button_settings_addAccount).performClick();
		SharedAccountsAddFragment add = link(settings, "SK", nick, "wrong");
		Screens.await(() -> message() != null);
		assertEquals(settings.getString(R.string.ERR_WRONG_CREDENTIAL), message());
		assertTrue(add.isAdded());

		add.passwordField.setText("secret");
		add.getView().findViewById(R.id.login_btn).performClick();
		Screens.await(() -> !add.isAdded());
		Screens.await(() -> settings.linkedAccountsAdapter.getCount() == 1);

		ListView list = settings.findViewById(R.id.ListView_settings_accounts);
		list.getAdapter().getView(0, null, list).findViewById(R.id.Button_sett_linkedAccount_remove).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog);
		// the shop refuses: its answer's dialog replaces the progress dialog, and the list is reloaded
		Screens.await(() -> !progress.isShowing() && ShadowAlertDialog.getLatestAlertDialog() != progress
				&& settings.accountListFlipper.getDisplayedChild() == 1);
		assertEquals(1, settings.linkedAccountsAdapter.getCount());
		assertEquals(nick, settings.mergedAccounts.get(0).get("nickName"));
	}

	/** The manage screen (Settings opens it when a branded reader is installed) adds a link, lists it and unlinks it after asking. */
	@Test
	public void manageScreenLinksAndUnlinks() throws Exception {
		String nick = Screens.logIn("j25-");
		String other = otherShopsAccount();
		SharedAccountsManageActivity manage = Robolectric.buildActivity(SharedAccountsManageActivity.class).setup().get();
		Screens.await(() -> manage.accountList.getAdapter() != null && manage.accountList.getAdapter().getCount() == 1);
		manage.findViewById(R.id.managesharedaccounts_add).performClick();
		link(manage, "CZ", other, "secret");
		Screens.await(() -> manage.accountList.getAdapter().getCount() == 2);
		assertEquals(nick, manage.sharedAccounts.get(0).get("nickName"));

		manage.accountList.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.await(() -> manage.accountList.getAdapter().getCount() == 1);
		assertEquals(nick, manage.sharedAccounts.get(0).get("nickName"));
	}

	/** A new account at the other shop (region CZ), password "secret". */
	private static String otherShopsAccount() throws Exception {
		String nick = "j25-cz-" + System.nanoTime() + "@example.org";
		HostApplication.shop.addUser(2, nick, "secret");
		return nick;
	}

	/** In the add-account dialog that the screen shows: picks the region (it has one shop), types the credentials, logs in. */
	private static SharedAccountsAddFragment link(FragmentActivity screen, String region, String nick, String password) throws Exception {
		Screens.idle(Duration.ofMillis(100));
		SharedAccountsAddFragment add = (SharedAccountsAddFragment) screen.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof SharedAccountsAddFragment).findFirst().get();
		Screens.await(() -> add.regionAdapter != null);
		for (int i = 0; i < add.regionAdapter.getCount(); i++) {
			if (region.equals(add.regionAdapter.getItem(i))) add.regionSpinner.setSelection(i);
		}
		Screens.idle(Duration.ofMillis(100));
		add.loginNameField.setText(nick);
		add.passwordField.setText(password);
		add.getView().findViewById(R.id.login_btn).performClick();
		return add;
	}

	/** The message of the alert dialog showing, if any. */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The app started from the launcher by a reader who has seen the walkthrough (after a move of the library, InitActivity starts once more): its library screen. */
	private static Activity library() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("sk.dordaro.android.eBookReader.BookList", Context.MODE_PRIVATE)
				.edit().putBoolean("walkthrough_shown", true).commit();
		Activity library = Screens.show(Screens.launcher());
		do {
			library = Screens.show(Screens.next(library));
		} while (library instanceof InitActivity);
		assertEquals(EBooksActivity.class, library.getClass());
		return library;
	}

	/** Types the credentials into the log-in dialog that the screen shows on resuming, and confirms. */
	private static void authorize(AbstractActivity screen, String nick, String password) {
		View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) dialog.findViewById(R.id.EditText_dialog_logout_username)).setText(nick);
		((EditText) dialog.findViewById(R.id.EditText_dialog_logout_password)).setText(password);
		dialog.findViewById(R.id.Button_dialog_right).performClick();
	}

	/** The account's owner deactivates this device from another client. */
	private static void deactivateElsewhere(String nick) throws Exception {
		new DeactivateReaderService(nick, "secret", Reader.getInstance().getDeviceId()).execute();
	}

	private static String page(String path) throws Exception {
		try (InputStream in = new URL(HostApplication.shopUrl + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import brandstub.BrandedReader;
import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.service.AuthenticationService;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;

/** The account import from another installed branded reader, and this app's tokens for such readers. */
@RunWith(RobolectricTestRunner.class)
public class ImportAccountTest {
	private static final String OTHER = "sk.dordaro.android.eBuxReader";

	/** A fresh start finds the other reader logged in and takes over its account by a token, its settings and its books, which are downloaded. */
	@Test
	public void freshStartImportsTheOtherReadersAccount() throws Exception {
		int userId = HostApplication.shop.addUser(1, "j26@example.org", "secret");
		Screens.freeBook("j26@example.org", 12);
		BrandedReader other = installed(OTHER);
		other.logIn(1, 1, "j26@example.org", "secret");
		other.settings.setLanguage("sk");
		ImportEbook book = new ImportEbook();
		book.setId("12");
		book.setTitle("Alpha Stories");
		book.setBookmarks(new ArrayList<>());
		other.ebooks.add(book);

		View screen = importScreen();
		assertEquals("j26@example.org", ((TextView) screen.findViewById(R.id.import_account_list_item_text)).getText().toString());
		takeOver(screen);
		Jobs.await(() -> shown(screen) == 7);
		assertEquals(userId, Reader.getInstance().getUserId());
		assertEquals("sk", Reader.getInstance().getSettings().getLanguage());
		assertEquals(-1, other.userId);
		// the book's download waits for the catalogue sync that brings it, and ends on the device
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("12") != null
				&& Reader.getInstance().getEBook("12").getType() == EBook.EBookTypes.LOCAL));
	}

	/** Logged in already, the app merges the other reader's account into its own from the linked accounts in the settings, and lets go of that reader when the screen is left. */
	@Test
	public void loggedInAppMergesTheOtherReadersAccount() throws Exception {
		HostApplication.shop.addUser(2, "j26m@example.org", "secret");
		BrandedReader other = installed(OTHER);
		other.logIn(1, 2, "j26m@example.org", "secret");
		int userId = Jobs.loggedIn("j26a@example.org");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Jobs.await(() -> settings.installedAccounts.size() == 1);
		settings.findViewById(R.id.Button_settings_addAccount).performClick();
		ActivityController<SharedAccountsManageActivity> shown = Robolectric.buildActivity(SharedAccountsManageActivity.class, Screens.next(settings)).setup();
		SharedAccountsManageActivity manage = shown.get();
		android.widget.ListView accounts = manage.findViewById(R.id.managesharedaccounts_list);
		// the linked accounts (here the user's own) come first, then the installed branded reader
		Jobs.await(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
		accounts.performItemClick(null, 1, 1);
		Screens.idle(java.time.Duration.ofMillis(100));
		ImportAccountFragment dialog = (ImportAccountFragment) manage.getSupportFragmentManager().getFragments().get(0);
		Jobs.await(() -> shown(dialog.rootView) == 3);
		takeOverFrom(dialog.rootView);
		Jobs.await(() -> shown(dialog.rootView) == 8);
		assertEquals(userId, Reader.getInstance().getUserId());
		assertEquals(-1, other.userId);
		shown.pause();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(dialog.selectedConnection));
	}

	/** A branded reader beside the app that never says whether it is logged in holds the splash only for a while; then the start goes on to the library. */
	@Test
	public void silentReaderDoesNotHoldTheSplash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install(app, OTHER);
		bind(app, OTHER, UpgradeServiceConnection.SERVICE_CLASS_NAME, new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		Jobs.prefs().edit().putBoolean("walkthrough_shown", true).commit();
		Activity init = Screens.show(Screens.launcher());
		Screens.idle(Duration.ofSeconds(11));
		assertEquals(EBooksActivity.class.getName(), Screens.next(init).getComponent().getClassName());
	}

	/** When the shop gives no token for the other reader (its device is gone there), this app stays anonymous and says so. */
	@Test
	public void refusedTokenLeavesTheAppAnonymous() throws Exception {
		BrandedReader other = installed(OTHER);
		other.nickname = "gone@example.org";
		other.userId = 999;
		other.deviceId = 999;

		takeOver(importScreen());
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_activate_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-1, Reader.getInstance().getUserId());
	}

	/** The other way round: logged in, this app hands another reader a token with which it logs in to the same account. */
	@Test
	public void authenticationServiceHandsOutTokens() throws Exception {
		int userId = Jobs.loggedIn("j26s@example.org");
		Messenger service = new Messenger(Robolectric.setupService(AuthenticationService.class).onBind(new Intent()));
		AtomicReference<Bundle> answer = new AtomicReference<>();
		Message ask = Message.obtain(null, AuthenticationService.MSG_REQUEST_GET_OTT);
		ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set(msg.getData());
			}
		});
		ask.getData().putInt(AuthenticationService.MSG_DATA_REMOTE_APP_ID, 7);
		service.send(ask);
		Jobs.await(() -> answer.get() != null);

		BrandedReader other = new BrandedReader(OTHER);
		other.logIn(7, answer.get().getString(AuthenticationService.MSG_DATA_OTT_TOKEN),
				answer.get().getInt(AuthenticationService.MSG_DATA_REMOTE_DEVICE_ID));
		assertEquals(userId, other.userId);
	}

	/** The other reader, installed beside this app, its services bound to the stand-in. */
	private static BrandedReader installed(String packageName) {
		Application app = RuntimeEnvironment.getApplication();
		install(app, packageName);
		BrandedReader reader = new BrandedReader(packageName);
		bind(app, packageName, UpgradeServiceConnection.SERVICE_CLASS_NAME, reader.upgradeService());
		bind(app, packageName, AuthenticationService.class.getName(), reader.authenticationService());
		return reader;
	}

	private static void install(Application app, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static void bind(Application app, String packageName, String className, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(packageName, className),
				new ComponentName(packageName, className), binder);
	}

	/** Starts the app as a user does; it opens the import screen, which shows the other reader's account. */
	private static View importScreen() throws Exception {
		ImportAccountActivity importing = (ImportAccountActivity) Jobs.library();
		View screen = importing.getSupportFragmentManager().findFragmentById(R.id.import_account_fragmentholder).getView();
		Jobs.await(() -> shown(screen) == 1);
		return screen;
	}

	/** Import the account, its settings and its books now. */
	private static void takeOver(View screen) throws Exception {
		screen.findViewById(R.id.import_account_performAccountImport).performClick();
		Jobs.await(() -> shown(screen) == 3);
		takeOverFrom(screen);
	}

	/** From the settings step on: import them, and the books now. */
	private static void takeOverFrom(View screen) throws Exception {
		screen.findViewById(R.id.import_account_performSettingsImport).performClick();
		Jobs.await(() -> ((android.widget.ListView) screen.findViewById(R.id.import_account_list_books)).getAdapter() != null);
		screen.findViewById(R.id.import_account_performBookImport).performClick();
		// with no books to choose the screen goes on by itself
		if (shown(screen) == 5) {
			screen.findViewById(R.id.import_account_booksChoice_now).performClick();
		}
	}

	private static int shown(View screen) {
		return ((ViewFlipper) screen.findViewById(R.id.import_account_flipper)).getDisplayedChild();
	}
}

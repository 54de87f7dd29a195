package sk.dordaro.android.eBookReader.service.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.activity.NotificationListActivity;
import sk.dordaro.android.eBookReader.activity.SettingsActivity;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/** Push sign-in, a push message, the inbox, and the notification settings kept at the shop. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/**
	 * The token Firebase hands over reaches the shop at the Worker's next start; a new-book message shows, refreshes
	 * the catalogue, downloads the book (auto-download on) and is kept in the inbox.
	 */
	@Test
	public void pushSignsInAndANewBookMessageShowsRefreshesDownloadsAndIsListedInTheInbox() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		String nick = Screens.logIn("j23-");
		PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();
		push.onNewToken("token-j23");
		Screens.addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		Screens.runWorker();
		assertEquals("token-j23", HostApplication.shop.pushToken(Reader.getInstance().getDeviceId()));
		assertTrue(Reader.getInstance().getSettings().isNotifications_synced());

		Screens.freeBook(nick, 2301);
		SharedPreferencesManager.saveAutoDownloadContent(push, true);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("google.message_id", "0:j23")
				.putExtra("type", "2").putExtra("message", "A new book for you").putExtra("contentid", "2301"));
		NotificationManager manager = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
		// the message shows, then asks the Worker for the book (both on Firebase's thread)
		Screens.await(() -> shadowOf(manager).getNotification(2301) != null && shadowOf((Application) push.getApplication())
				.getAllStartedServices().stream().anyMatch(i -> i.getSerializableExtra("sk.dordaro.android.eBookReader.Task") instanceof Task t
						&& t.type == Task.TaskTypes.DOWNLOAD_BOOK));
		assertEquals("A new book for you", shadowOf(shadowOf(manager).getNotification(2301)).getContentText());
		Screens.runWorker();
		assertTrue(Reader.getInstance().getEBook("2301").isLocal());

		NotificationListActivity inbox = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
		// newest first: the Worker's notice of the finished download, then the push message
		Screens.await(() -> inbox.listAdapter.getCount() == 2);
		assertEquals("A new book for you", inbox.listAdapter.getItem(1).getMessage());
	}

	/**
	 * Sends a push as Android delivers it, a broadcast to the manifest's receivers; the host binds the service that
	 * Firebase's receiver asks for (the one the manifest declares for messaging events) and starts it.
	 */
	private static void deliver(Intent push) throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		ServiceInfo declared = app.getPackageManager().resolveService(event, 0).serviceInfo;
		IBinder binder = Robolectric.buildService(Class.forName(declared.name).asSubclass(Service.class), event).create().get().onBind(event);
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(event,
				new ComponentName(declared.packageName, declared.name), binder);
		app.sendBroadcast(push.setPackage(app.getPackageName()));
	}

	/** Settings shows the shop's notification types; a type switched off there is off at the shop after the next sync. */
	@Test
	public void notificationSettingsAreReadFromAndWrittenToTheShop() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		Screens.logIn("j23s-");
		Robolectric.buildService(PushNotificationService.class).create().get().onNewToken("token-j23s");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		ViewGroup types = settings.get().findViewById(R.id.LinearLayout_notifications_list);
		Screens.await(() -> types.getChildCount() == 4);
		ToggleButton newBooks = types.getChildAt(1).findViewById(R.id.ToggleButton_notification_item_toggle);
		assertTrue(newBooks.isChecked());
		newBooks.performClick();
		settings.pause().stop().destroy();
		// the library shown again asks the Worker for the catalogue; the Worker's start syncs the settings
		Screens.addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		Screens.runWorker();

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ViewGroup read = again.findViewById(R.id.LinearLayout_notifications_list);
		Screens.await(() -> read.getChildCount() == 4);
		assertFalse(((ToggleButton) read.getChildAt(1).findViewById(R.id.ToggleButton_notification_item_toggle)).isChecked());
		assertTrue(((ToggleButton) read.getChildAt(0).findViewById(R.id.ToggleButton_notification_item_toggle)).isChecked());
	}

	/** The inbox keeps the 200 newest notifications: a new one pushes out the oldest. */
	@Test
	public void theInboxKeepsTheNewest200() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor stored = app.getSharedPreferences("notifList", 0).edit();
		for (int i = 0; i < 200; i++) {
			String name = String.format("2020.01.01.00.00.%02d.%03d", i / 100, i % 100);
			stored.putString("notifikace" + name, "{\"nazev\":\"notifikace" + name + "\",\"message\":\"old " + i + "\"}");
		}
		stored.commit();
		Robolectric.buildService(PushNotificationService.class).create().get()
				.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "1").addData("message", "newest").build());
		assertEquals(200, NotifUtil.getAll(app).size());
		assertEquals("newest", NotifUtil.getAll(app).get(0).getMessage());
		assertFalse(app.getSharedPreferences("notifList", 0).contains("notifikace2020.01.01.00.00.00.000"));
	}
}

package sk.dordaro.android.eBookReader;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import shopstub.Catalogue;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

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

	/** Runs the main looper until the condition holds (background threads post back to it), for at most 30 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		await(done, 30);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(Duration.ofMillis(100));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Opens the login screen, picks region SK, types the credentials and clicks log in. */
	public static LoginActivity submitLogin(String nick, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		pickRegion(login.findViewById(R.id.Spinner_login_region));
		((EditText) login.findViewById(R.id.EditText_login_username)).setText(nick);
		((EditText) login.findViewById(R.id.EditText_login_password)).setText(password);
		login.findViewById(R.id.Button_login_submit).performClick();
		return login;
	}

	/** Waits (at most 20 s) for the shop list and picks the region SK (it has one shop). */
	public static void pickRegion(Spinner region) throws InterruptedException {
		await(() -> region.getAdapter() != null && region.getAdapter().getCount() > 1, 20);
		for (int i = 0; i < region.getAdapter().getCount(); i++) {
			if ("SK".equals(region.getAdapter().getItem(i))) region.setSelection(i);
		}
		idle(Duration.ofMillis(100));
	}

	/** A new user at the shop, logged in on LoginActivity (region SK) as a reader does; returns its nickname. */
	public static String logIn(String prefix) throws Exception {
		String nick = prefix + System.nanoTime() + "@example.org";
		HostApplication.shop.addUser(1, nick, "secret");
		LoginActivity login = submitLogin(nick, "secret");
		await(login::isFinishing);
		runWorker();
		return nick;
	}

	/**
	 * Runs the Worker as Android would for the start requests the app made: created on the first, destroyed once
	 * it stopped itself, and waits each time until its threads have finished the queued work.
	 */
	public static void runWorker() throws InterruptedException {
		ServiceController<Worker> worker = null;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (!new ComponentName(RuntimeEnvironment.getApplication(), Worker.class).equals(intent.getComponent())) continue;
			if (worker != null && shadowOf(worker.get()).isStoppedBySelf()) worker.destroy();
			if (worker == null || shadowOf(worker.get()).isStoppedBySelf()) worker = Robolectric.buildService(Worker.class, intent).create();
			worker.get().onStartCommand(intent, 0, 1);
			await(() -> (Worker.executerThread == null || !Worker.executerThread.isAlive())
					&& (Worker.downloadThread == null || !Worker.downloadThread.isAlive()));
		}
		if (worker != null && shadowOf(worker.get()).isStoppedBySelf()) worker.destroy();
	}

	/** Asks the Worker for a task, as the screens do. */
	public static void addTask(Task task) {
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), Worker.class)
				.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask")
				.putExtra("sk.dordaro.android.eBookReader.Task", task));
	}

	/** A free one-chapter EPUB at the shop, taken into the user's library. */
	public static void freeBook(String nick, int id) throws Exception {
		File epub = ShopTests.epub(File.createTempFile("book", ".epub"), "Book " + id, "Chapter one of a short book. ".repeat(40));
		Catalogue.Item item = new Catalogue.Item();
		item.id = id;
		item.title = "Book " + id;
		item.file = epub.getPath();
		HostApplication.shop.catalogue().add(item);
		HostApplication.shop.getFree(nick, id, false);
	}

	/** A free book in the user's library, downloaded by the Worker as the library asks it to. */
	public static EBook downloadedBook(String nick, int id) throws Exception {
		freeBook(nick, id);
		addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		addTask(new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {String.valueOf(id)}));
		runWorker();
		return Reader.getInstance().getEBook(String.valueOf(id));
	}
}

package sk.dordaro.android.eBookReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.Screens;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.EAudioBookNoteEditFragment;
import sk.dordaro.android.eBookReader.service.AudiobooksNotificationControlReceiver;
import sk.dordaro.android.eBookReader.service.AudiobooksRemoteMediaReceiver;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksServiceController;
import sk.dordaro.android.eBookReader.service.AudiobooksTask;
import sk.dordaro.android.eBookReader.util.FileProvider;

/** An audiobook in the library is played through the player screen and AudiobooksService. */
@RunWith(RobolectricTestRunner.class)
public class AudiobookPlayerTest {

	/** One MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: 417 bytes, 1152 samples. */
	private static final int FRAME = 417;

	private AudioBook book;
	private ServiceController<AudiobooksService> service;
	private ActivityController<EAudiobooksReaderActivity> screen;
	private int startId;

	@Before
	public void libraryWithAudiobook() throws Exception {
		Screens.next(Screens.show(Screens.launcher()));
		Reader.getInstance().saveLibrary(); // the library files exist, as after the first catalogue sync
		book = new AudioBook();
		book.setId("3001");
		book.setTitle("Night Tales");
		book.setAuthors(Arrays.asList("Ann Writer"));
		book.setBookType(AbstractBook.AbstractBookType.AUDIOBOOK);
		book.setIsSample("no");
		book.setType(AudioBook.AudioBookTypes.DOWNLOADING);
		for (int order = 1; order <= 2; order++) {
			AudioBook.Chapter chapter = book.new Chapter(order);
			chapter.setName("Part " + order);
			chapter.setOrder(order);
			chapter.setDuration(6000);
			chapter.setIsVisible(true);
			book.getChapters().add(chapter);
		}
		// as the Worker's download leaves it: state file, chapter MP3s, book LOCAL
		Reader.getInstance().addAudioBookIntoLibrary(book);
		AudioBook.createAudioBook(book);
		book.startRemainingTimeProcessor(2);
		for (AudioBook.Chapter chapter : book.getChapters()) {
			byte[] mp3 = mp3(230);
			AudioBook.Chapter file = AudioBook.createAudioBookFile(RuntimeEnvironment.getApplication(), null, chapter.getName(),
					chapter.getId(), new ByteArrayInputStream(mp3), false, mp3.length, book, chapter, mp3.length);
			chapter.copyPath(file.getPath());
			chapter.setState(file.getState());
		}
		book.setType(AudioBook.AudioBookTypes.LOCAL);
		book.saveBookState();
		Reader.getInstance().saveLibrary();
		// the host's media player reads each chapter through the app's file provider
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (AudioBook.Chapter chapter : book.getChapters()) {
				Uri uri = Uri.parse("content://" + FileProvider.URI_AUDIOBOOK + "/" + book.getId() + "/" + chapter.getId());
				if (DataSource.toDataSource(uri.toString()).equals(source)) {
					try (ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r")) {
						return new ShadowMediaPlayer.MediaInfo((int) (fd.getStatSize() / FRAME * 1152 * 1000 / 44100), 10);
					} catch (Exception e) {
						return null;
					}
				}
			}
			return null;
		});
	}

	/** Play, sleep timer, next/previous chapter, the chapter list, seek, volume, a bookmark with a note, pause from the notification and the headset key; the position is kept. */
	@Test
	public void listenFromTheScreenNotificationAndHeadsetThenResumeAfterARestart() throws Exception {
		EAudiobooksReaderActivity player = open().get();
		assertTrue(playing());
		assertTrue(player.is_playing);

		player.countdownButton.performClick();
		Screens.idle(Duration.ofMillis(100));
		ListView times = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(times).performItemClick(0);
		Screens.await(() -> {
			askForState();
			return service.get().sleepTimeTimerTask != null && screen.get().isSleepSet;
		});

		player.mPlayerFragment.btn_next.performClick();
		runServices();
		assertEquals(2, service.get().currentChapter.getOrder());
		assertTrue(playing());
		assertTrue(player.txt_chapterName.getText().toString().endsWith("Part 2"));
		player.mPlayerFragment.btn_prev.performClick();
		runServices();
		assertEquals(1, service.get().currentChapter.getOrder());
		player.findViewById(R.id.Button_navigation_reading_content).performClick();
		Intent chapters = Screens.next(player);
		Activity content = Screens.show(chapters);
		shadowOf((ListView) content.findViewById(R.id.ListView_eBookContent)).performItemClick(1);
		shadowOf(player).receiveResult(chapters, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
		runServices();
		assertEquals(2, service.get().currentChapter.getOrder());

		SeekBar bar = player.seekBarPosition;
		// within the wait's bound playback alone would not get to the mark: it is reached by the seek
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		Screens.await(() -> {
			askForState();
			return screen.get().current_pos_msec >= 3000;
		}, 1);
		SeekBar volume = player.mPlayerFragment.seekBarVolume;
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		runServices();
		assertEquals(3, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// a bookmark here; a tap on its popup opens the note editor
		player.findViewById(R.id.ImageView_audiobook_bookmark).performClick();
		View popup = player.bookmarkPopup.getContentView().getRootView();
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Screens.idle(Duration.ofMillis(100));
		EAudioBookNoteEditFragment note = (EAudioBookNoteEditFragment) player.getSupportFragmentManager().getFragments().get(1);
		note.textNote.setText("the storm");
		note.rootView.findViewById(R.id.Button_reading_nav_highl_confirm).performClick();
		assertEquals("the storm", book.getBookmarkByPosition(2, player.current_pos_msec).getNote());

		// away from the screen, the notification's button and the headset key pause and play
		screen.pause().stop();
		runServices();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, AudiobooksNotificationControlReceiver.class)
				.putExtra(AudiobooksService.AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY)));
		runServices();
		assertFalse(playing());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, AudiobooksRemoteMediaReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		runServices();
		assertTrue(playing());
		screen.start().resume();

		player.mPlayerFragment.btn_play.performClick();
		runServices();
		assertFalse(playing());
		assertFalse(player.is_playing);
		int left = player.current_pos_msec;

		// leaving the paused player stops the service; after a restart of the app the player resumes there
		player.onBackPressed();
		screen.pause().stop().destroy();
		runServices();
		assertNull(service);
		RuntimeEnvironment.getApplication().onCreate();
		player = open().get();
		assertEquals(2, service.get().currentChapter.getOrder());
		assertTrue(playing());
		assertTrue(service.get().mMediaPlayer.getCurrentPosition() >= left);
		assertTrue(player.txt_chapterName.getText().toString().endsWith("Part 2"));
	}

	/** When the sleep time runs out, the service pauses the player. */
	@Test
	public void sleepTimerStopsPlayback() throws Exception {
		EAudiobooksReaderActivity player = open().get();
		assertTrue(playing());
		player.audiobooksController.setSleepTime(200);
		Screens.await(() -> {
			runServices();
			return !playing() && service.get().sleepTimeTimerTask == null;
		});
	}

	/** At the end of a chapter the next one plays from its start; at the end of the last one playback stops there. */
	@Test
	public void chapterEndGoesOnToTheNextChapterAndTheBookEndStops() throws Exception {
		open();
		Screens.idle(Duration.ofMillis(6100));
		assertEquals(2, service.get().currentChapter.getOrder());
		assertTrue(playing());
		assertTrue(service.get().mMediaPlayer.getCurrentPosition() < 1000);
		Screens.idle(Duration.ofMillis(6100));
		assertEquals(2, service.get().currentChapter.getOrder());
		assertFalse(playing());
	}

	/** A chapter whose file is gone cannot be opened: the service stops playing, the player says so and closes. */
	@Test
	public void missingChapterFileEndsPlaybackWithAMessage() throws Exception {
		assertTrue(new File(book.getChapterByOrder(2).getPath()).delete());
		EAudiobooksReaderActivity player = open().get();
		player.mPlayerFragment.btn_next.performClick();
		runServices();
		assertFalse(playing());
		assertEquals(player.getString(R.string.open_audiobook_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.idle(Duration.ofMillis(100));
		assertTrue(player.isFinishing());
	}

	/** Opens the audiobook from the audiobook library as a user taps it, and lets the service start playing. */
	private ActivityController<EAudiobooksReaderActivity> open() throws Exception {
		Activity library = Screens.show(new Intent(RuntimeEnvironment.getApplication(), EAudiobooksActivity.class));
		shadowOf((ListView) library.findViewById(R.id.ListView_AudioBooks)).performItemClick(0);
		screen = Robolectric.buildActivity(EAudiobooksReaderActivity.class, Screens.next(library)).setup();
		runServices();
		Screens.idle(Duration.ofMillis(100));
		return screen;
	}

	@After
	public void stopAskingTheService() {
		screen.get().audiobooksController.stopDataReceiveTimerTask();
	}

	private boolean playing() {
		return service != null && service.get().mMediaPlayer != null && service.get().mMediaPlayer.isPlaying();
	}

	/**
	 * Asks the service for its state as the screen's poll does, then runs the services. The poll
	 * comes every second of real time while the player moves on the looper's clock, which the wait
	 * advances; asking at once keeps the wait short on the player's clock.
	 */
	private void askForState() {
		AudiobooksServiceController.requestCurrentData(screen.get().audiobooksController);
		runServices();
	}

	/** Runs what the app asked of AudiobooksService as the system would: one instance takes every start until it stops. */
	private void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Screens.idle(Duration.ofMillis(50)); // broadcasts reach their receivers
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (!AudiobooksService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (service == null)
				service = Robolectric.buildService(AudiobooksService.class).create();
			service.withIntent(intent).startCommand(0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			Screens.idle(Duration.ofMillis(50));
		}
	}

	private static byte[] mp3(int frames) {
		byte[] data = new byte[frames * FRAME]; // frame headers with empty (silent) frame bodies
		for (int i = 0; i < data.length; i += FRAME) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = (byte) 0xC4;
		}
		return data;
	}
}

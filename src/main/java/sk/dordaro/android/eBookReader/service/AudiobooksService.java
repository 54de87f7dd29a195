/*
 * Plays an audiobook chapter by chapter through one MediaPlayer, driven only by intents that each
 * carry a parcelable AudiobooksTask. onStartCommand dispatches each task. initAudiobook picks
 * currentChapter and currentPos from the saved bookmark. initMediaPlayer then prepares that
 * chapter asynchronously, and onPrepared and onSeekComplete restore the position and start
 * playback when the play_after_* flags ask for it. A foreground notification and a
 * RemoteControlClient mirror the play/pause state. Callers get position bundles back through a
 * ResultReceiver, and stopService releases everything and clears the shared book state.
 */
package sk.dordaro.android.eBookReader.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EAudiobooksReaderActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.AudioBookBookmark;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;

import unnamed.TextHelper;

/**
 * Registers itself as the audio focus, completion, prepared and seek-complete listener, so every
 * player callback reads and writes the same instance fields as the task handlers.
 */
@SuppressWarnings("deprecation")
public class AudiobooksService extends Service implements AudioManager.OnAudioFocusChangeListener,
												  MediaPlayer.OnCompletionListener,
												  MediaPlayer.OnPreparedListener,
                                                  MediaPlayer.OnSeekCompleteListener{

    public static final String TAG = TextHelper.appendSimpleName(AudiobooksService.class,
			TextHelper.startBuilder("eBookReader - "));
    
    /**
     * Extra keys read by the PLAY, SEEK_TO_POS, STOP_SERVICE and JUMP_TO_CHAPTER handlers; a
     * missing order or position extra reads as 0 through Bundle.getInt.
     */
    public static final String INTENT_ARG_AUDIOBOOK_ID = "arg_audiobook_id";
    public static final String INTENT_ARG_CHAPTER_ORDER = "arg_chapter_order";
    public static final String INTENT_ARG_CHAPTER_POSITION = "arg_chapter_position";

    /**
     * Extra under which a caller passes the ResultReceiver that sendResults and initMediaPlayer
     * report to.
     */
    public static final String INTENT_ARG_RESULT_RECEIVER = "arg_result_receiver";
    /**
     * Result code of every bundle sendResults sends; sendResults ignores any other task type it is
     * given.
     */
    public static final int RESULT_AUDIOBOOK_POSITION = 5;
    /**
     * Sent with an empty bundle when initMediaPlayer cannot set the data source, after the service
     * has already been stopped.
     */
    public static final int RESULT_AUDIOBOOK_FATAL_ERROR = -1;

    public static final String AUDIOBOOKS_TYPE = "audiobooks_task_type";
    /**
     * Every intent handled by onStartCommand must carry its AudiobooksTask under this key; intents
     * without it are logged and ignored.
     */
    public static final String AUDIOBOOKS_TASK = "audiobooks_task";

    /**
     * Delay in milliseconds handed to Timer.schedule; a value of zero or less cancels the pending
     * sleep task instead.
     */
    public static final String INTENT_ARG_SLEEP_TIME = "arg_sleep_time";
    /**
     * Both force flags are read only by the PLAY task, which otherwise acts as a play/pause
     * toggle.
     */
    public static final String INTENT_ARG_FORCE_PLAY = "arg_force_play";
    public static final String INTENT_ARG_FORCE_STOP = "arg_force_stop";

    /**
     * Action ids for updateNotificationControls and updateRemoteControls; updateRemoteControls
     * matches the literals 11 and 13, so these values and those cases must change together.
     */
    public static final int FLAG_PAUSED = 11;
    public static final int FLAG_STARTED = 13;

    /**
     * Channel id and notification id shared by startForeground, notify and cancel, so all of them
     * address the same single notification.
     */
    public static final String CHANNEL = "audio";
    public static final int NOTIFICATION_ID = 10;
    /**
     * Result bundle keys; sendResults writes the position, duration, chapter id, playing, volume,
     * sleep and reset-timer entries.
     */
    public static final String BUNDLE_CURRENT_CHAPTER_ID = "bundle_current_chapter_id";
    public static final String BUNDLE_VOLUME_LEVEL = "bundle_volume_level";
    public static final String BUNDLE_MAX_VOLUME = "bundle_max_volume_level";
    public static final String BUNDLE_CURRENT_VOLUME = "bundle_current_volume_level";
    public static final String BUNDLE_DURATION = "bundle_duration";
    public static final String BUNDLE_CURRENT_POSITION = "bundle_current";
    public static final String BUNDLE_SEEK_TO = "bundle_seek_to";
    public static final String BUNDLE_RESET_TIMER_TASK = "bundle_reset_timer_task";
    public static final String BUNDLE_IS_PLAYING = "bundle_is_playing";
    public static final String BUNDLE_CURRENT_CHAPTER_ORDER = "bundle_current_chapter_order";
    public static final String BUNDLE_CURRENT_CHAPTER_NAME = "bundle_current_chapter_name";
    public static final String BUNDLE_UPDATE_REMOTE_CONTROLS = "bundle_update_remote";
    public static final String BUNDLE_IS_SLEEP_SET = "bundle_is_sleep_set";

	/**
	 * Null means no player exists; focus loss, the PLAY pause branch and stopService release it
	 * and set it back to null. It is also the monitor for the synchronized blocks, and reassigning
	 * it changes which object later blocks lock on.
	 */
	public MediaPlayer mMediaPlayer = null;
	/**
	 * Obtained in onCreate; sendResults reads the volume levels from it and SET_VOLUME writes
	 * through it.
	 */
	public AudioManager mAudioManager;
	/**
	 * Replaced with a new instance on each initMediaPlayer call.
	 */
	public AudioFocusHelper mAudioFocusHelper = null;

	/**
	 * Chapter orders run from 1 to the chapter count: order equal to the size marks the last
	 * chapter, and order 1 marks the first.
	 */
	public AudioBook book;
	public AudioBook.Chapter currentChapter;
	/**
	 * Playback offset in milliseconds within currentChapter; it outlives a released player, so the
	 * next onPrepared can seek back to it.
	 */
	public int currentPos;

	/**
	 * Set by startForeground and by each re-post, and cleared by unregisterNotificationControl; it
	 * gates every notification update.
	 */
	public boolean is_notification_control_active = false;
	/**
	 * Read by onPrepared and then cleared. Focus loss also uses it to remember whether the player
	 * was playing, so a later focus gain can resume.
	 */
	public boolean play_after_prepared = false;
    /**
     * Tells onSeekComplete whether to start playback once the seek that onPrepared issued has
     * finished.
     */
    public boolean play_after_seeked = false;
	/**
	 * True from initMediaPlayer until onPrepared; while it is set, getCurrentPosition is not read
	 * from the player.
	 */
	public boolean mMediaPlayer_isPreparing = false;

	/**
	 * Built once by initNotificationControl; updateNotificationControls edits its content views in
	 * place and re-posts it.
	 */
	public Notification mNotification;
	public RemoteViews mRemoteView;
	public RemoteViews mRemoteViewBig;
	public NotificationManager mNotificationManager;

	/**
	 * Both are set by registerRemoteControls and passed back to AudioManager for unregistering.
	 */
	public ComponentName mRemoteControlReceiver;
	public RemoteControlClient mRemoteControlClient;

	/**
	 * Created lazily by the first positive sleep request and kept for later requests; onDestroy
	 * cancels it.
	 */
	public Timer timer;
	/**
	 * Non-null exactly while a sleep request is pending, which sendResults reports as
	 * BUNDLE_IS_SLEEP_SET.
	 */
	public TimerTask sleepTimeTimerTask;

    /**
     * True after initRemoteView and false after unregisterRemoteControls; it gates bookmark saving
     * and cloud sync in onStartCommand.
     */
    public boolean isInRemoteState;

	/**
	 * Loads the book through the Reader singleton, stamps the access date, and saves the library
	 * and the book state before choosing a chapter. If loading throws, book keeps whatever value
	 * it had before, and the null check below stops the service only when there was none.
	 */
	private void initAudiobook(final String audiobookId) {

        Reader mReader = Reader.getInstance();
        AudioBookBookmark lastPosition = null;
		try {

            book = mReader.loadAudioBook(audiobookId);
            if (book != null) {
                book.setLastAccessDate(new Date(System.currentTimeMillis()));
                lastPosition = book.getLastPositionAudioBook();
                Reader.getInstance().saveLibrary();
                book.saveBookState();
            } else {
                Log.e(TAG, "Could not get audiobook with id " + audiobookId);
                // A null result from the loader stops the service at once; the IOException path
                // reaches the same stop through the check below.
                stopSelf();
                return;
            }

		} catch (IOException e1) {
			Toast.makeText(this, R.string.audiobook_open_io_exception, Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		} catch (EPubParseException e) {
			e.printStackTrace();
		}

        if (book == null) {
            stopSelf();
            return;
        }

        if (lastPosition != null) {
            // A bookmark chapter id of 0 selects the first chapter.
            if (lastPosition.getChapterId() == 0) {
                currentChapter = book.getChapters().get(0);
            } else {
                currentChapter = book.getChapterById(lastPosition.getChapterId());
                // A bookmark that points to a chapter no longer in the book falls back to the
                // first chapter at offset 0, rather than leaving currentChapter null.
                if (currentChapter == null) {
                    Log.w(TAG, "chapter with given ID from lastPosition not found! setting position on start");
                    currentChapter = book.getChapters().get(0);
                    currentPos = 0;
                } else {
                    currentPos = lastPosition.getChapterPosition();
                }
            }
        } else {
            Log.d(TAG, "Book last position is null, init first chapter !");
            currentChapter = book.getChapters().get(0);
            currentPos = 0;
        }
    }

	/**
	 * Prepares currentChapter for playback. An existing player is reset to the Idle state, because
	 * setDataSource is only accepted there; otherwise a new player is configured once. The data
	 * source is a content URI of the form audiobook/<bookId>/<chapterId> under the app's own
	 * authority, not the chapter's path. prepareAsync returns immediately, and onPrepared carries
	 * on, using play_after_prepared and currentPos.
	 */
	private void initMediaPlayer(final ResultReceiver resultReceiver, final boolean play_after_prepared) {

		// Proceeds only when the chapter has a path or is in the LOCAL state; otherwise nothing is
		// prepared and the old player, if any, is left untouched.
		if (currentChapter.getPath() != null || currentChapter.getState() == AudioBook.AudioBookFileState.LOCAL) {
			
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				// A partial wake lock keeps the CPU running during playback with the screen off.
				mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setLooping(false);
			} else {
				mMediaPlayer.reset();
			}
			
			// Stored for onPrepared. Callers that already reset the field before calling, as focus
			// gain does, still get their value back here.
			this.play_after_prepared = play_after_prepared;

			//Create the AudioFocusHelper object
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
			// Raised before setDataSource so that sendResults and the task handlers stop reading
			// the position of a player that is not yet prepared.
			mMediaPlayer_isPreparing = true;
			
			//Set the data source.
			try { 

                String filePath = "content://sk.dordaro.android.eBookReader/audiobook/"+
                        book.getId()+"/"+currentChapter.getId();
                Uri rUri = Uri.parse(filePath);
                mMediaPlayer.setDataSource(getApplicationContext(), rUri);

			} catch (Exception e) {
				e.printStackTrace();
				// A failed data source tears down the whole service, including the book state,
				// before the receiver is told about the fatal error.
				stopService();
				if (resultReceiver != null) {
					resultReceiver.send(RESULT_AUDIOBOOK_FATAL_ERROR, new Bundle());
				}
				return;
			}

			mMediaPlayer.setOnPreparedListener(this);

			try {
				//Throws an IllegalStateException if the mediaPlayer is not in a preparable state
				mMediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		} else {
			Log.wtf(TAG, "currentChapter with no path or is not LOCAL in initMediaPlayer");
		}
	}

	private void initNotificationControl() {

		// Tapping the notification opens the audiobook reader activity.
		Intent notificationIntent = new Intent(getApplicationContext(), EAudiobooksReaderActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From API 26 a notification needs an existing channel; creating one again with the same
		// id leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL, getString(R.string.audio_channel), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        mNotification = null;

        // Must run before the builder below, because setContent takes mRemoteView, which
        // initRemoteView creates.
        initRemoteView();

        mNotification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.icon_notif)
                .setContentIntent(contentIntent)
                .setContent(mRemoteView)
                .setOngoing(true)
                .build();

        // The expanded layout is assigned through the public bigContentView field by reflection.
        // Any failure is only printed, and the notification is then posted without its big layout.
        try {
            Field field = mNotification.getClass().getField("bigContentView");
            try {
                field.set(mNotification, mRemoteViewBig);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

		if (mNotification != null) {

			// Promotes the service to the foreground with this notification and marks the
			// notification controls as active.
			startNotificationService(mNotification);
		}
	}

	/**
	 * Fills both notification layouts from the book. Authors are joined with ", ", so ["A", "B",
	 * "C"] becomes "A, B, C". The author list must hold at least one entry, since get(0) is read
	 * without a check. Speakers are optional: with none, the speaker field keeps its layout
	 * default. Both layouts start with pause visible and play hidden.
	 */
	private void initRemoteView() {

        if (book != null) {

            mRemoteViewBig = new RemoteViews(getPackageName(), R.layout.n_audiobooks_notif_big);
            mRemoteViewBig.setTextViewText(R.id.audiobooks_notifbig_txt_title, book.getTitle());

            List<String> audiobook_author_list;
            audiobook_author_list = book.getAuthors();
            String audiobook_authors = audiobook_author_list.get(0);

            for(int i = 1; i < audiobook_author_list.size(); i++){
                audiobook_authors = audiobook_authors.concat(TextHelper.startBuilder(", ").append(audiobook_author_list.get(i)).toString());
            }

            List<String> audiobook_speaker_list;
            audiobook_speaker_list = book.getSpeakers();
            String audiobook_speakers = null;
            // An empty or null speaker list leaves audiobook_speakers null, which skips the
            // speaker text below.
            if (audiobook_speaker_list != null && audiobook_speaker_list.size() > 0) {
                audiobook_speakers = audiobook_speaker_list.get(0);
                for(int i = 1; i < audiobook_speaker_list.size(); i++){
                    audiobook_speakers = audiobook_speakers.concat(TextHelper.startBuilder(", ").append(audiobook_speaker_list.get(i)).toString());
                }
            }

            mRemoteViewBig.setTextViewText(R.id.audiobooks_notifbig_txt_author, audiobook_authors);
            if (audiobook_speakers != null) {
                mRemoteViewBig.setTextViewText(R.id.audiobooks_notifbig_txt_speaker, audiobook_speakers);
            }

            mRemoteViewBig.setImageViewBitmap(R.id.audiobooks_notifbig_cover_image, book.getCoverImageBitmapHQ());

            mRemoteView = new RemoteViews(getPackageName(), R.layout.n_audiobooks_notif);
            mRemoteView.setTextViewText(R.id.audiobooks_notif_txt_title, book.getTitle());
            mRemoteView.setTextViewText(R.id.audiobooks_notif_txt_author, audiobook_authors);
            mRemoteView.setImageViewBitmap(R.id.audiobooks_notif_cover_image, book.getCoverImageBitmapHQ());

            mRemoteView.setViewVisibility(R.id.audiobooks_notif_btn_play, View.GONE);
            mRemoteView.setViewVisibility(R.id.audiobooks_notif_btn_pause, View.VISIBLE);
            mRemoteViewBig.setViewVisibility(R.id.audiobooks_notifbig_btn_play, View.GONE);
            mRemoteViewBig.setViewVisibility(R.id.audiobooks_notifbig_btn_pause, View.VISIBLE);

        }

		// Buttons are wired, and the remote state raised, even when no book is loaded.
		initRemoteViewButtons();
		isInRemoteState = true;
    }

    /**
     * Wires the play, pause, previous, next and close buttons in both layouts to broadcasts for
     * AudiobooksNotificationControlReceiver. Each broadcast carries an AudiobooksTask.
     */
    private void initRemoteViewButtons() {

        //Play
        Intent intentPlay = new Intent(this, AudiobooksNotificationControlReceiver.class);
        // Play and pause share the PLAY task, which onStartCommand treats as a toggle.
        intentPlay.putExtra(AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY));
        // Each button uses a different request code. PendingIntent matching ignores extras, so
        // intents that differ only by their task would otherwise collapse into one PendingIntent
        // that keeps the first task.
        PendingIntent pendingIntentPlay = PendingIntent. getBroadcast(this, 234324243, intentPlay , 0);

        mRemoteView.setOnClickPendingIntent(R.id.audiobooks_notif_btn_play, pendingIntentPlay);
        mRemoteViewBig.setOnClickPendingIntent(R.id.audiobooks_notifbig_btn_play, pendingIntentPlay);

        mRemoteView.setOnClickPendingIntent(R.id.audiobooks_notif_btn_pause, pendingIntentPlay);
        mRemoteViewBig.setOnClickPendingIntent(R.id.audiobooks_notifbig_btn_pause, pendingIntentPlay);

        //Prev
        Intent intentPrev = new Intent(this, AudiobooksNotificationControlReceiver.class);
        intentPrev.putExtra(AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PREV));
        PendingIntent pendingIntentPrev = PendingIntent. getBroadcast(this, 234324244, intentPrev , 0);

        mRemoteView.setOnClickPendingIntent(R.id.audiobooks_notif_btn_prev_track, pendingIntentPrev);
        mRemoteViewBig.setOnClickPendingIntent(R.id.audiobooks_notifbig_btn_prev_track, pendingIntentPrev);

        //Next
        Intent intentNext = new Intent(this, AudiobooksNotificationControlReceiver.class);
        intentNext.putExtra(AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_NEXT));
        PendingIntent pendingIntentNext = PendingIntent. getBroadcast(this, 234324245, intentNext , 0);

        mRemoteView.setOnClickPendingIntent(R.id.audiobooks_notif_btn_next_track, pendingIntentNext);
        mRemoteViewBig.setOnClickPendingIntent(R.id.audiobooks_notifbig_btn_next_track, pendingIntentNext);

        //Close
        Intent intentClose = new Intent(this, AudiobooksNotificationControlReceiver.class);
        intentClose.putExtra(AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE));
        PendingIntent pendingIntentClose = PendingIntent. getBroadcast(this, 234324246, intentClose , 0);

        mRemoteView.setOnClickPendingIntent(R.id.audiobooks_notif_btn_close, pendingIntentClose);
        mRemoteViewBig.setOnClickPendingIntent(R.id.audiobooks_notifbig_btn_close, pendingIntentClose);
    }

	/**
	 * Requests music-stream audio focus with this service as the listener, then registers a
	 * media-button receiver and a RemoteControlClient for lock-screen and headset controls. The
	 * client gets the title and cover art, a playback state that matches the player, and previous,
	 * play/pause and next transport flags.
	 */
	@SuppressLint("NewApi")
	private void registerRemoteControls() {
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mRemoteControlReceiver = new ComponentName(getPackageName(), AudiobooksRemoteMediaReceiver.class.getName());
		
		audioManager.registerMediaButtonEventReceiver(mRemoteControlReceiver);
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mRemoteControlReceiver);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
		
		mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
		if (book != null) {
			// Passing false keeps any metadata already on the client and only overwrites the keys
			// set here.
			RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(false);
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, book.getTitle());
			metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, book.getCoverImageBitmapHQ());
			metadataEditor.apply();
		}
		
		// With no player, the client is registered without setting any playback state.
		if (mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying()) {
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			} else {
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
		
		//Flags
		mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
													  | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
													  | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

		audioManager.registerRemoteControlClient(mRemoteControlClient);
	}

	/**
	 * Marks the book as not synced and queues a SYNC_AUDIOBOOK_TO_CLOUD task with the book id on
	 * the Worker service.
	 */
	private void scheduleBookSync(final AbstractBook bookToSync) {

		bookToSync.setSynced_to_cloud(false);
		final Intent i = new Intent(this, Worker.class);
		i.putExtra("sk.dordaro.android.eBookReader.ServiceType","sk.dordaro.android.eBookReader.AddTask");
		i.putExtra("sk.dordaro.android.eBookReader.Task",new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD,new String[] {bookToSync.getId()}));
		startService(i);

	}

	/**
	 * Builds the position bundle in one of three ways. With no player it reports the cached state
	 * and playing=false. With a prepared player it reads the live position and duration. While
	 * preparing it reports playing=true and the stored duration. The reset-timer flag is set when
	 * the position has reached the duration on a chapter that is not the last: position 61000 in a
	 * 60000 ms chapter 2 of 5 sets it, while the same values on chapter 5 of 5 leave it unset.
	 */
	private void sendResults(final int taskType, final ResultReceiver resultReceiver) {
		
		if (taskType == RESULT_AUDIOBOOK_POSITION) {
			final Bundle result = new Bundle();

			if (mMediaPlayer == null) {
				// A zero position is left out, so receivers see the key missing at the start of a
				// chapter.
				if (currentPos > 0) { result.putInt(BUNDLE_CURRENT_POSITION, currentPos); }
				if (currentChapter != null) {
					result.putInt(BUNDLE_DURATION, currentChapter.getDuration());
					result.putInt(BUNDLE_CURRENT_CHAPTER_ID, currentChapter.getId());
					Log.w(TAG, TextHelper.startBuilder("TEST sendResults player is null -> is playing is false; should play after prepared = ").append(play_after_prepared).toString());
					if (currentPos >= currentChapter.getDuration()) {
						Log.wtf(TAG,TextHelper.startBuilder("currentFilePos > duration!!! -> resetTT!!! ").append(currentPos).append(" ").append(currentChapter.getDuration()).toString());
						// The comparison relies on chapter orders running from 1 to the chapter
						// count, so order equal to size marks the last chapter.
						if (currentChapter.getOrder() != book.getChapters().size()) {
							result.putBoolean(BUNDLE_RESET_TIMER_TASK, true);
						}
					}
				} else {
					Log.d(TAG, "TEST sendResults, MP is null, currChapter is null...");
				}
				result.putBoolean(BUNDLE_IS_PLAYING, false);

			} else {
				synchronized (this.mMediaPlayer) {
                    if (!mMediaPlayer_isPreparing) {

                        // Refreshes the shared currentPos from the player as a side effect, so
                        // later bookmark saves use this value.
                        currentPos = mMediaPlayer.getCurrentPosition();
                        if (currentPos >= currentChapter.getDuration()) {
                            Log.wtf(TAG, "currentFilePos > duration!!! -> resetTT!!! " + currentPos + " " + currentChapter.getDuration());
                            if (currentChapter.getOrder() != book.getChapters().size()) {
                                result.putBoolean(BUNDLE_RESET_TIMER_TASK, true);
                            }
                        }

                        // When the stored duration differs from the player's, the player's value
                        // replaces it and the book re-checks its durations.
                        if (mMediaPlayer.getDuration() != currentChapter.getDuration()) {
                            Log.wtf(TAG, "chapterDuration != mediaPlayerFileDuration!!! setting new duration... " + mMediaPlayer.getDuration() + " " + currentChapter.getDuration());
                            currentChapter.setDuration(mMediaPlayer.getDuration());
                            book.checkDuration(this);
                        }

                        result.putInt(BUNDLE_CURRENT_POSITION, currentPos);
                        result.putInt(BUNDLE_DURATION, mMediaPlayer.getDuration());
                        result.putInt(BUNDLE_CURRENT_CHAPTER_ID, currentChapter.getId());
                        Log.w(TAG, TextHelper.startBuilder("TEST sendResults player not null -> is playing = ").append(mMediaPlayer.isPlaying()).toString());
                        result.putBoolean(BUNDLE_IS_PLAYING, mMediaPlayer.isPlaying());

                    } else {
                        Log.d(TAG, "TEST sendResults MP is preparing...");
                        // A player that is still preparing is reported as playing, so the UI does
                        // not flip to paused during preparation.
                        result.putBoolean(BUNDLE_IS_PLAYING, true);
                        if (currentChapter != null) {
                            result.putInt(BUNDLE_DURATION, currentChapter.getDuration());
                            result.putInt(BUNDLE_CURRENT_CHAPTER_ID, currentChapter.getId());
                        }
                    }
				}
			}

            // Volume values come from the music stream and are attached in every branch, including
            // the no-player case.
            result.putInt(BUNDLE_MAX_VOLUME, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            result.putInt(BUNDLE_CURRENT_VOLUME, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            // The sleep flag reflects only whether a timer task is pending, not how much time
            // remains.
            result.putBoolean(BUNDLE_IS_SLEEP_SET, sleepTimeTimerTask != null ? true : false);
            if (resultReceiver != null) { resultReceiver.send(RESULT_AUDIOBOOK_POSITION, result); }
		}
	}

	@SuppressLint("NewApi")
	private void startNotificationService(final Notification notification) {

		// The flag is set before startForeground; later state changes re-post the same
		// notification id.
		is_notification_control_active = true;
		startForeground(NOTIFICATION_ID, notification);
	}

    @SuppressLint("NewApi")
	private void stopForegroundNotification() {

		// Passing true also removes the foreground notification.
		stopForeground(true);
	}

	@SuppressLint("NewApi")
	private void unregisterRemoteControls() {

        // Cleared first, so onStartCommand stops saving bookmarks and syncing once the controls
        // are gone.
        isInRemoteState = false;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		audioManager.unregisterMediaButtonEventReceiver(mRemoteControlReceiver);
		audioManager.unregisterRemoteControlClient(mRemoteControlClient);
	}

    /**
     * Switches play and pause visibility on the notification's own content views, then re-posts it
     * under NOTIFICATION_ID so the visible notification is replaced rather than duplicated. Action
     * ids other than the two flags still re-post without changes. It needs both remote views and
     * mNotification, which initNotificationControl creates together.
     */
    @SuppressLint("NewApi")
    private void updateNotificationControls(final int actionId) {

        if ((mRemoteView != null) &&
                (mRemoteViewBig != null)) {

            switch (actionId) {

                case FLAG_PAUSED:

                    mNotification.contentView.setViewVisibility(R.id.audiobooks_notif_btn_play, View.VISIBLE);
                    mNotification.contentView.setViewVisibility(R.id.audiobooks_notif_btn_pause, View.GONE);
                    mNotification.bigContentView.setViewVisibility(R.id.audiobooks_notifbig_btn_play, View.VISIBLE);
                    mNotification.bigContentView.setViewVisibility(R.id.audiobooks_notifbig_btn_pause, View.GONE);
                    break;

                case FLAG_STARTED:

                    mNotification.contentView.setViewVisibility(R.id.audiobooks_notif_btn_play, View.GONE);
                    mNotification.contentView.setViewVisibility(R.id.audiobooks_notif_btn_pause, View.VISIBLE);
                    mNotification.bigContentView.setViewVisibility(R.id.audiobooks_notifbig_btn_play, View.GONE);
                    mNotification.bigContentView.setViewVisibility(R.id.audiobooks_notifbig_btn_pause, View.VISIBLE);
                    break;
            }

            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Re-posting keeps the notification visible, and the flag below marks it active again
            // even after an earlier unregister.
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            is_notification_control_active = true;
        }
	}

	/**
	 * Maps the pause and start action ids onto the RemoteControlClient playback state; other ids
	 * and a missing client do nothing.
	 */
	@SuppressLint("NewApi")
	private void updateRemoteControls(final int actionId) {

		if (mRemoteControlClient != null) {
			switch (actionId) {

				case 11: //pause
					mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
					break;

				case 13: //start
					mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					break;
			}
		}
	}
	
	/**
	 * Invokes the given method reflectively on this service; invocation failures are logged and
	 * swallowed, so the caller continues as if the call succeeded.
	 */
	public void invokeMethod(Method methodName, Object[] methodArgs) {

		try {
			methodName.invoke(this, methodArgs);
		} catch (InvocationTargetException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	} 

	/**
	 * Focus loss ends in one of three outcomes. A permanent loss releases the player but keeps the
	 * position, a short loss pauses the existing player, and ducking lowers the volume. A later
	 * gain rebuilds a released player and restores full volume.
	 */
	@Override
	public void onAudioFocusChange(final int focusChange) {

		switch (focusChange) {

			case AudioManager.AUDIOFOCUS_GAIN:

				// A position of 0 is treated as nothing to resume, so focus gain at the very start
				// of a chapter does not recreate the player.
				if ((currentChapter != null && currentPos != 0) &&
                        book != null) {

					//Resume playback
					if (mMediaPlayer == null) {
                        // The remembered flag is copied and cleared before initMediaPlayer, which
                        // stores the copy back into play_after_prepared for onPrepared.
                        boolean resume_playback = play_after_prepared;
                        play_after_prepared = false;
                        initMediaPlayer(null, resume_playback);

						if (is_notification_control_active){
						    updateNotificationControls(FLAG_STARTED);
                        }
						if (mRemoteControlClient != null){
						    updateRemoteControls(FLAG_STARTED);
                        }

					}
					
					// Restores full volume after a ducking loss lowered it to 0.1.
					if (mMediaPlayer != null) { mMediaPlayer.setVolume(1.0f, 1.0f); }
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:

				//Lost focus for an unbounded amount of time: stop
				if (mMediaPlayer != null) {

					synchronized (this.mMediaPlayer) {
						
						// While preparing, the loss is ignored and the preparing player is kept.
						if (!mMediaPlayer_isPreparing) {
							currentPos = mMediaPlayer.getCurrentPosition();
							if (mMediaPlayer.isPlaying()) {

								// Remembers that playback was running, so the next focus gain
								// passes true to initMediaPlayer and onPrepared restarts playback
								// at the saved position.
								play_after_prepared = true;
								mMediaPlayer.stop();
								if (is_notification_control_active){

								    updateNotificationControls(FLAG_PAUSED);

                                }
								if (mRemoteControlClient != null){
								    updateRemoteControls(FLAG_PAUSED);
                                }

							} else {
								play_after_prepared = false;
							}

							// The player is released and nulled, so every other path sees no
							// player until focus gain or a task recreates it.
							mMediaPlayer.reset();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
					}
				}
				
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

				//Lost focus for a short time: pause playback but keep the media player
				if (mMediaPlayer != null) {

					synchronized (this.mMediaPlayer) {
						if(mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						}
						
						// The notification and client are set to paused even when the player was
						// not playing.
						if (is_notification_control_active){
						    updateNotificationControls(FLAG_PAUSED);

                        }
						if (mRemoteControlClient != null){
						    updateRemoteControls(FLAG_PAUSED);
                        }
					}
				}
				
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

				//Lost focus for a short time, but it's ok to keep playing
				//at an attenuated level
				if (mMediaPlayer != null) {

					synchronized (this.mMediaPlayer) {
						if(mMediaPlayer.isPlaying()) {
							// A player that is already paused keeps its volume; focus gain resets
							// the volume to 1.0 in either case.
							mMediaPlayer.setVolume(0.1f, 0.1f);
						}
					}
				}
				
				break;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void onGainedAudioFocus() {

		onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
	}
	
	@SuppressLint("InlinedApi")
	public void onLostAudioFocus(final boolean canDuck) {
		if (canDuck) {
			onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		} else {
			onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		}
	}
	
	/**
	 * When the last chapter finishes, it seeks to the end and shows the paused state. Otherwise it
	 * moves to order + 1 and prepares that chapter from 0 with autoplay. Example: chapter 3 of 5
	 * completes, chapter 4 is LOCAL, so it plays from 0. If chapter 4 were DOWNLOADING or
	 * REQUESTED, a toast would appear and order 3 would be selected again.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		//Invoked when playback of a media source has completed

		if (mMediaPlayer != null && 
			currentChapter != null &&
			book != null) {

			if (currentChapter.getOrder() == book.getChapters().size()) {
				
				// Seeking to the full duration leaves the position at the end, so sendResults
				// later sees position >= duration on the last chapter and sets no reset flag.
				mMediaPlayer.seekTo(mMediaPlayer.getDuration());
				if (is_notification_control_active){
                    updateNotificationControls(FLAG_PAUSED);

                }
				if (mRemoteControlClient != null){
                    updateRemoteControls(FLAG_PAUSED);

                }

			} else {

				currentChapter = book.getChapterByOrder(currentChapter.getOrder() + 1);
				
				if (currentChapter.getState() == AudioBook.AudioBookFileState.DOWNLOADING || currentChapter.getState() == AudioBook.AudioBookFileState.REQUESTED) {
					
					Toast.makeText(this, getString(R.string.audiobooks_next_chapter_not_avilable), Toast.LENGTH_LONG).show();
					// Stepping back by order restores the chapter that just finished, so
					// currentChapter never points at an unavailable chapter.
					currentChapter = book.getChapterByOrder(currentChapter.getOrder() - 1);
					
				} else {
					
					// initMediaPlayer resets the existing player, so it is reused for the next
					// chapter rather than recreated.
					currentPos = 0;
                    initMediaPlayer(null, true);
				}
			}
		}
	} 

	@Override
	public void onCreate() {

		// Audio manager is fetched once here; sendResults and SET_VOLUME rely on it existing.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		
		// The player is released without being nulled, because the instance is being destroyed.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
		
		// Unregistering needs both the receiver and the client, which registerRemoteControls sets
		// together.
		if (mRemoteControlClient != null &&
			mRemoteControlReceiver != null) {
			
			unregisterRemoteControls();
		}

		if (timer != null) {
			// Cancelling the timer ends its background thread and drops any pending sleep task.
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Chooses what happens once preparation ends. With autoplay and a saved position, it seeks
	 * first and onSeekComplete starts playback. With autoplay at 0, it starts at once. Without
	 * autoplay, it only seeks. Example: currentPos 90000 with autoplay calls seekTo(90000), and
	 * playback begins in onSeekComplete. Both flags are cleared afterwards, so a later preparation
	 * must set them again.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		//Invoked when the media source is ready for playback

		if (play_after_prepared) {

			if (currentPos > 0) {

                play_after_seeked = true;
                // The seek listener is attached here because a player created by initMediaPlayer
                // does not get one.
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.seekTo(currentPos);

            } else {

			    mMediaPlayer.start();
            }

		} else {

		    if (currentPos > 0) {

                play_after_seeked = false;
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.seekTo(currentPos);
            }
        }
		
		// Clearing the preparing flag lets sendResults and the task handlers read the live
		// position again.
		play_after_prepared = false;
		mMediaPlayer_isPreparing = false;
	}

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

        // Starts only for a seek that onPrepared flagged; seeks requested by SEEK_TO_POS leave the
        // flag false and do not start a paused player.
        if (play_after_seeked && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {

            mMediaPlayer.start();
        }
        // Always cleared, so only the first seek after preparation can trigger playback.
        play_after_seeked = false;
    }

	@Override
	public IBinder onBind(final Intent intent) {

		// The service cannot be bound; clients talk to it only through startService intents and
		// ResultReceiver replies.
		return null;
	}

	/**
	 * Dispatches one AudiobooksTask per intent, then saves the bookmark and queues a cloud sync
	 * while a book is loaded and the remote state is on. Every path returns
	 * START_STICKY_COMPATIBILITY. A null intent, which a sticky restart can deliver, does nothing.
	 * Unreadable task or receiver extras are logged to Crashlytics and treated as absent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			
			AudiobooksTask task = null;
			try { task = intent.getParcelableExtra(AUDIOBOOKS_TASK); }
			catch (IllegalArgumentException e) { Crashlytics.logException(e); task = null; }
			catch (ClassCastException e) { Crashlytics.logException(e); task = null; }
			
			if (task == null) {

                Log.e(TAG, "audiobooks service started with null task");
                return START_STICKY_COMPATIBILITY;
            }
			
			ResultReceiver resultReceiver = null;
			// A missing receiver is allowed; the handlers then skip sendResults.
			try { resultReceiver = intent.getExtras() == null ? null : intent.getExtras().getParcelable(INTENT_ARG_RESULT_RECEIVER); }
			catch (IllegalArgumentException e) { Crashlytics.logException(e); resultReceiver = null; }
			catch (ClassCastException e) { Crashlytics.logException(e); resultReceiver = null; }

			switch (task.getType()) {

				case AUDIOBOOKS_REGISTER_REMOTE_CONTROLS:
					
					// Remote and notification controls are set up only when a player exists.
					if (this.mMediaPlayer != null) {
						
						registerRemoteControls();
						initNotificationControl();
					}
					break;

				case AUDIOBOOKS_UNREGISTER_REMOTE_CONTROLS:
					
					if (this.mMediaPlayer != null &&
						mRemoteControlReceiver != null &&
						mRemoteControlClient != null) {
						
						unregisterRemoteControls();
						unregisterNotificationControl();
					}
					break;

				// PLAY works as a toggle. A new book id reloads the book first. A player that is
				// playing is then released to pause it, a paused or preparing player is started,
				// and with no player the current chapter is prepared with autoplay. isNewAudiobook
				// is set only when replacing a different book, not when loading into an empty
				// service.
				case AUDIOBOOKS_PLAY: {
                    boolean is_forcing_play = false;
                    boolean is_forcing_stop = false;
                    boolean isNewAudiobook = false;

                    String audiobookId;
                    if (intent.getExtras() != null) {

                        is_forcing_play  = intent.getExtras().getBoolean(INTENT_ARG_FORCE_PLAY);
                        is_forcing_stop  = intent.getExtras().getBoolean(INTENT_ARG_FORCE_STOP);
                        audiobookId = intent.getExtras().getString(INTENT_ARG_AUDIOBOOK_ID);

                        if (audiobookId == null) {

                            Log.w(TAG, "audiobook ID not received");

                        } else if (book != null) {
							if (!book.getId().equals(audiobookId)) {

                                Log.e(TAG, "audiobook is not null, but has different ID -> initializing");
                                initAudiobook(audiobookId);
                                isNewAudiobook = true;
                            }
						} else {

                            Log.e(TAG, "audiobook is null -> initializing");
                            initAudiobook(audiobookId);
                        }
                    }

                    if (mMediaPlayer != null) { //Get the current elapsed music time
                        synchronized (this.mMediaPlayer) {

                            // Pausing releases the player entirely and keeps only currentPos, so
                            // the next PLAY rebuilds it and onPrepared seeks back. The sleep timer
                            // reaches this branch through force-stop.
                            if (mMediaPlayer.isPlaying() && !is_forcing_play) {
                                Log.e(TAG, "mediaPlayer is not null + not force_play");
                                currentPos = mMediaPlayer.getCurrentPosition();
                                mMediaPlayer.stop();
                                mMediaPlayer.reset();
                                mMediaPlayer.release();
                                mMediaPlayer = null;

                                if (is_notification_control_active){

                                    updateNotificationControls(FLAG_PAUSED);

                                }
                                if (mRemoteControlClient != null){

                                    updateRemoteControls(FLAG_PAUSED);
                                }

                            } else if (is_forcing_play && isNewAudiobook) {
                                Log.e(TAG, "mediaPlayer is not null + force_play + newAudiobook");
                                mMediaPlayer.stop();
                                mMediaPlayer.reset();
                                mMediaPlayer.release();
                                mMediaPlayer = null;

                                initMediaPlayer(resultReceiver, true);

                            } else if (!mMediaPlayer.isPlaying() && is_forcing_stop) {
                                Log.e(TAG, "mediaPlayer is not playing + force_stop");
                                return START_STICKY_COMPATIBILITY;

                            } else {

                                Log.e(TAG, "mediaPlayer is not null and is not playing");
                                // The position is read only when the player is prepared; during
                                // preparation the stored position is kept.
                                if (!mMediaPlayer_isPreparing) { currentPos = mMediaPlayer.getCurrentPosition(); }
                                mMediaPlayer.start();

                                if (is_notification_control_active){

                                    updateNotificationControls(FLAG_STARTED);

                                }
                                if (mRemoteControlClient != null){

                                    updateRemoteControls(FLAG_STARTED);
                                }

                            }
                        }
                    } else { //aka mediaplayer is null

                        // With no player, a forced stop has nothing to pause.
                        if (is_forcing_stop) {
                            return START_STICKY_COMPATIBILITY;
                        }

                        if (currentChapter != null) {

                            // A chapter that is not LOCAL resets the selection to order 1. The
                            // break leaves the switch without preparing or sending results, but
                            // the bookmark save below still runs.
                            if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

                                Toast.makeText(this, getString(R.string.audiobooks_chosen_chapter_not_avilable), Toast.LENGTH_LONG).show();
                                currentChapter = book.getChapterByOrder(1);
                                break;
                            }

                            Log.e(TAG, "mediaPlayer is null -> init");
                            initMediaPlayer(resultReceiver, true);

                        } else {
                            Log.e(TAG, "mediaPlayer is null and currentChapter is null too -> incompatible state!!!");
                        }

                        // The controls switch to the started state at once, before preparation has
                        // finished.
                        if (mRemoteControlClient != null){

                            updateRemoteControls(FLAG_STARTED);
                        }
                        if (is_notification_control_active){

                            updateNotificationControls(FLAG_STARTED);

                        }
                    }
					
					if (resultReceiver != null) {

						sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver);

					}
					
					break;
				}

				// The first int parameter is the target in milliseconds. The bookmark is saved
				// immediately. A live player seeks now, and without one the value waits in
				// currentPos for the next onPrepared. The seek itself never starts playback.
				case AUDIOBOOKS_SEEK_TO_POS:

					currentPos = task.getIntParams()[0];

					// A book id extra lets a seek arrive before any PLAY has loaded the book.
					if (book == null) {
						if (intent.getExtras() != null) {

							String audiobookId = intent.getExtras().getString(INTENT_ARG_AUDIOBOOK_ID);
							if (audiobookId != null) {

								initAudiobook(audiobookId);

							}
						}
					}

					if (book != null &&
							currentChapter != null) {

						book.setLastPosition(currentChapter.getId(), currentPos);
					}

					if (mMediaPlayer != null) {
						mMediaPlayer.setOnSeekCompleteListener(this);
						mMediaPlayer.seekTo(currentPos);
					}
					
					if (intent.getExtras() != null) {

						if (resultReceiver != null) { sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver); }
					}
					break;

				// NEXT moves to order + 1 unless the current chapter is the last, in which case
				// nothing happens and no results are sent. A missing or non-LOCAL next chapter
				// shows a toast and restores the original chapter. With a live player, the new
				// chapter keeps the old playing state; without one, it is prepared paused.
				case AUDIOBOOKS_NEXT:

					if (currentChapter != null &&
						book != null) {
					
						if (currentChapter.getOrder() != book.getChapters().size()) {
                            
							if (mMediaPlayer != null) {
								
								synchronized (this.mMediaPlayer) {

									int originalOrder = currentChapter.getOrder();
									currentChapter  = book.getChapterByOrder(originalOrder + 1);

									if (currentChapter == null) {

										Toast.makeText(this, getString(R.string.audiobooks_next_chapter_null), Toast.LENGTH_LONG).show();
										currentChapter = book.getChapterByOrder(originalOrder);
										break;
									}

										if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

											Toast.makeText(this, getString(R.string.audiobooks_next_chapter_not_avilable), Toast.LENGTH_LONG).show();
											// The unavailable chapter's order minus one equals the
											// original order, so this restores the chapter
											// selected before the step.
											currentChapter = book.getChapterByOrder(currentChapter.getOrder() - 1);
											break;
										}

										currentPos = 0;

										if (mRemoteControlClient != null) {
											if (mMediaPlayer.isPlaying()) {

												updateRemoteControls(FLAG_STARTED);

											} else {

												updateRemoteControls(FLAG_PAUSED);

											}
										}

										// isPlaying() is evaluated before initMediaPlayer resets
										// the player, so it carries the pre-switch state into
										// play_after_prepared.
										initMediaPlayer(resultReceiver, mMediaPlayer.isPlaying());
									
									}
								} else { //mMediaPlayer == null

									int originalOrder = currentChapter.getOrder();
									currentChapter  = book.getChapterByOrder(originalOrder + 1);
									
										if (currentChapter == null) {

											Toast.makeText(this, getString(R.string.audiobooks_next_chapter_null), Toast.LENGTH_LONG).show();
											currentChapter = book.getChapterByOrder(originalOrder);
											break;
										}

									if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

										Toast.makeText(this, getString(R.string.audiobooks_next_chapter_not_avilable), Toast.LENGTH_LONG).show();
										currentChapter = book.getChapterByOrder(currentChapter.getOrder() - 1);
										break;
									}
									
									currentPos = 0;
									// With no player there is no playing state to carry over, so
									// the next chapter is prepared paused at 0.
									initMediaPlayer(resultReceiver, false);
								}
								
								if (resultReceiver != null) {
									Log.d(TAG, "TEST resultReceiver = " + resultReceiver);
									sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver);
								}

							}

					} else {

						Log.w(TAG, "action next chapter called with null currentChapter or null book");
					}
					break;

				// PREV mirrors NEXT in the opposite direction; order 1 is the first chapter, so a
				// request there does nothing and sends no results.
				case AUDIOBOOKS_PREV:

					if (currentChapter != null &&
						book != null) {
					
						if (currentChapter.getOrder() != 1) {
							
							if (mMediaPlayer != null) {
								
								synchronized (this.mMediaPlayer) {
								
									int originalOrder = currentChapter.getOrder();
									currentChapter = book.getChapterByOrder(originalOrder - 1);

									if (currentChapter == null) {

										Toast.makeText(this, getString(R.string.audiobooks_prev_chapter_null), Toast.LENGTH_LONG).show();
										currentChapter = book.getChapterByOrder(originalOrder);
										break;
									}

									if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

										Toast.makeText(this, getString(R.string.audiobooks_prev_chapter_not_avilable), Toast.LENGTH_LONG).show();
										currentChapter = book.getChapterByOrder(currentChapter.getOrder() + 1);
										break;
									}
									
									currentPos = 0;
									// updateRemoteControls checks the client for null itself, so
									// no guard is needed here.
									updateRemoteControls(mMediaPlayer.isPlaying() ? FLAG_STARTED : FLAG_PAUSED);
									initMediaPlayer(resultReceiver, mMediaPlayer.isPlaying());
									
								}
							} else { //mMediaPlayer == null

								int originalOrder = currentChapter.getOrder();
								currentChapter  = book.getChapterByOrder(originalOrder - 1);

								if (currentChapter == null) {

									Toast.makeText(this, getString(R.string.audiobooks_prev_chapter_null), Toast.LENGTH_LONG).show();
									currentChapter = book.getChapterByOrder(originalOrder);
									break;
								}

								if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

									Toast.makeText(this, getString(R.string.audiobooks_prev_chapter_not_avilable), Toast.LENGTH_LONG).show();
									currentChapter = book.getChapterByOrder(currentChapter.getOrder() + 1);
									break;
								}
								
								currentPos = 0;
								initMediaPlayer(resultReceiver, false);
								
							}

							if (resultReceiver != null) {
								
								sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver);
							}
						}
					} else {
						
						Log.w(TAG, "action next chapter called with null currentChapter or null book");
					}
					break;
					
				// Jumps to a chapter by order at a given offset. A non-LOCAL target shows a toast
				// and restores the previous chapter by its id. A live player keeps its playing
				// state, and without one the chapter is prepared paused. A missing extras bundle
				// or book returns early, skipping the bookmark save.
				case AUDIOBOOKS_JUMP_TO_CHAPTER:
					
					if (intent.getExtras() != null && book != null) {
					
						int chapterOrder = intent.getExtras().getInt(INTENT_ARG_CHAPTER_ORDER);
						int chapterPos = intent.getExtras().getInt(INTENT_ARG_CHAPTER_POSITION);
						
						if (mMediaPlayer != null) {
							
							synchronized (mMediaPlayer) {
								
								// The original chapter is saved by id rather than order, so it can
								// be restored after the lookup by order replaces currentChapter.
								int originalId = currentChapter.getId();

								currentChapter = book.getChapterByOrder(chapterOrder);
								
								if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

									Toast.makeText(this, getString(R.string.audiobooks_chosen_chapter_not_avilable), Toast.LENGTH_LONG).show();
									currentChapter = book.getChapterById(originalId);
									break;
								}
								
								currentPos = chapterPos;
								updateRemoteControls(FLAG_STARTED);
								initMediaPlayer(resultReceiver, mMediaPlayer.isPlaying());
							}
							
						} else {

							//mMediaPlayer == null

							int originalId = currentChapter.getId();

							currentChapter = book.getChapterByOrder(chapterOrder);

							if (currentChapter.getState() != AudioBook.AudioBookFileState.LOCAL) {

								Toast.makeText(this, getString(R.string.audiobooks_chosen_chapter_not_avilable), Toast.LENGTH_LONG).show();
								currentChapter = book.getChapterById(originalId);
								break;
							}
							
							currentPos = chapterPos;
							initMediaPlayer(resultReceiver, false);
						}
						
						if (intent.getExtras() != null) {
							
							if (resultReceiver != null) { sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver); }
						}
						
					} else {
						
						return START_STICKY_COMPATIBILITY;
					}
					break;

				case AUDIOBOOKS_GET_CURRENT_DATA:
					
					if (intent.getExtras() != null) {
						
						if (resultReceiver != null) { sendResults(RESULT_AUDIOBOOK_POSITION, resultReceiver); }
					}
					break;

				case AUDIOBOOKS_SET_VOLUME:

					// The first int parameter is an absolute music-stream index. Negative values
					// are ignored, and flags 0 change the volume without showing the system volume
					// UI.
					int volumeValue = task.getIntParams()[0];

					if (volumeValue >= 0) {

						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
													  volumeValue,
													  0);
					}

					break;

			// A stop request for a different book id than the loaded one is ignored, so closing
			// one book cannot stop another. The bookmark is saved and synced here because
			// stopService clears book.
			case AUDIOBOOKS_STOP_SERVICE:

				if (intent.getExtras() != null) {

					String audiobookId = intent.getExtras().getString(INTENT_ARG_AUDIOBOOK_ID);

					if (audiobookId != null) {
						if (book != null) {
							if (!audiobookId.equals(book.getId())) {
								return START_STICKY_COMPATIBILITY;
							}
						}
					}
				}

				if (book != null &&
					currentChapter != null &&
					isInRemoteState) {

					// The live position is read only from a prepared player; otherwise the stored
					// currentPos is saved.
					if (mMediaPlayer != null && !mMediaPlayer_isPreparing) { currentPos = mMediaPlayer.getCurrentPosition(); }
					book.setLastPosition(currentChapter.getId(), currentPos);
					scheduleBookSync(book);
				}

				stopService();
				break;

			// A positive delay replaces any pending sleep task with one that sends PLAY with
			// force-stop to this service, which pauses only if playback is running. A delay of
			// zero or less just cancels the pending task. Example: 1800000 pauses playback after
			// 30 minutes.
			case AUDIOBOOKS_SET_SLEEP_TIME:

				if (intent.getExtras() != null) {

					long sleepTime = intent.getExtras().getLong(INTENT_ARG_SLEEP_TIME);

					if (sleepTime > 0) {

						if (sleepTimeTimerTask != null) {

							sleepTimeTimerTask.cancel();
							sleepTimeTimerTask = null;
						}

						sleepTimeTimerTask = new TimerTask() {
							@Override
							public void run() {

								// The task runs on the Timer thread, but the pause is delivered as
								// a new intent, so onStartCommand handles it on the main thread
								// like any other task.
								Intent i = new Intent(AudiobooksService.this, AudiobooksService.class);
								i.putExtra(AUDIOBOOKS_TASK, new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY));
								i.putExtra(INTENT_ARG_FORCE_STOP, true);
								startService(i);
								if (sleepTimeTimerTask != null) {

									sleepTimeTimerTask.cancel();
									sleepTimeTimerTask = null;
								}

								// purge drops cancelled tasks from the shared timer's queue
								// without stopping the timer thread.
								if (timer != null) { timer.purge(); }
							}
						};

						if (timer == null) {

							timer = new Timer();
						}

						// One Timer is reused across requests; only the task object is replaced.
						timer.schedule(sleepTimeTimerTask, sleepTime);

					} else {

						if (sleepTimeTimerTask != null) {

							sleepTimeTimerTask.cancel();
							sleepTimeTimerTask = null;
						}

						if (timer != null) { timer.purge(); }
					}
				}

				break;
			}

			//Store the last position and schedule a cloud sync
            if (book != null &&
				currentChapter != null &&
				isInRemoteState) {

				// Every task that reaches this point with a loaded book in remote state rewrites
				// the bookmark and queues a cloud sync, including frequent queries such as
				// GET_CURRENT_DATA.
				book.setLastPosition(currentChapter.getId(), currentPos);

                scheduleBookSync(book);

                // stopService above has already nulled book, so this is not reached for a stop
                // request; that case saves the position itself before book is cleared.
                if (task.getType() == AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE){
					stopService();
				}
            }
		}
		
		// Asks the system to restart the service if it is killed; a restarted service then
		// receives a null intent.
		return START_STICKY_COMPATIBILITY;

	}

	/**
	 * Tears down in a fixed order. It releases the player, clears the book, chapter and position,
	 * leaves the foreground, unregisters the remote controls and the notification, cancels the
	 * notification, and stops the service. Every caller that needs the bookmark must save it
	 * before calling, because the book reference is gone afterwards.
	 */
	private void stopService() {

		if (mMediaPlayer != null) {

			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		currentChapter = null;
		book = null;
		currentPos = 0;
		stopForegroundNotification();
		unregisterRemoteControls();
		unregisterNotificationControl();
		//Cancel notification
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

		// Stopping by intent and then stopSelf both end this same service instance.
		stopService(new Intent(AudiobooksService.this, AudiobooksService.class));
		stopSelf();
	}

	/**
	 * Clears the notification flag, then leaves the foreground state through reflection.
	 * stopForeground(boolean) is called with true when it can be found, and the older
	 * setForeground(false) is the fallback. If neither method exists, an IllegalStateException is
	 * thrown.
	 */
	private void unregisterNotificationControl() {

		is_notification_control_active = false;
		Method unregisterMethod = null;
		try {
			// getMethod finds public methods that the Service class inherits, so stopForeground is
			// looked up on this class.
			unregisterMethod = getClass().getMethod("stopForeground", new Class[] { boolean.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		Object[] stopForegroundArgs = new Object[1];
		if (unregisterMethod != null) {

			stopForegroundArgs[0] = Boolean.TRUE; //true
			invokeMethod(unregisterMethod, stopForegroundArgs);
		} else {

			//Fallback using only deprecated API
			mNotificationManager.cancel(NOTIFICATION_ID);
			stopForegroundArgs[0] = Boolean.FALSE;//false

			Method setForegroundMethod = null;
			try {
				setForegroundMethod = getClass().getMethod("setForeground", new Class[] { boolean.class });
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			}

			invokeMethod(setForegroundMethod, stopForegroundArgs);
		}
	}
}

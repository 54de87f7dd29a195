/*
 * Client-side front for the audiobook service: each command builds an intent to AudiobooksService
 * with an AudiobooksTask under "audiobooks_task", adds its arguments as extras and calls
 * startService. Commands that expect answers also attach the result receiver given to setReceiver,
 * so setReceiver should come first. Playing starts a Timer that polls the service for current data
 * every second through that receiver. stopDataReceiveTimerTask must be called to end that polling,
 * because the Timer's thread keeps running otherwise.
 */
package sk.dordaro.android.eBookReader.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;

import unnamed.TextHelper;

public class AudiobooksServiceController { 
    /**
     * Sent with most commands as "arg_result_receiver"; while it is null those commands still go
     * out, carrying a null receiver.
     */
    public DetachableResultReceiver resultReceiver;
	public Context mCtx;
	public Intent mServiceIntent;
	public Intent mServiceDataIntent;
	public Timer timer;
	public TimerTask task;
	/**
	 * Sent only with the play commands, as "arg_audiobook_id".
	 */
	public String audiobookId;
	
	public AudiobooksServiceController(Context ctx, String audiobookId) {
		this.mCtx = ctx;
		this.audiobookId = audiobookId;
	}
	
	/**
	 * Static entry point so the anonymous TimerTask can reach the private getCurrentData; it runs
	 * on the Timer's thread, not the caller's.
	 */
	public static void requestCurrentData(AudiobooksServiceController ref) {
		ref.getCurrentData();
	}
	private void getCurrentData() {
		mServiceDataIntent = new Intent(mCtx, AudiobooksService.class);
		mServiceDataIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_GET_CURRENT_DATA));
		mServiceDataIntent.putExtra("arg_result_receiver", resultReceiver);
		mCtx.startService(mServiceDataIntent);
	}
	
	/**
	 * Same as playPause plus the "arg_force_play" flag, and it likewise starts polling if no timer
	 * is running.
	 */
	public void forcePlay() {
		if (!isDataReceiveTimerTaskSet())
			initDataReceiveTimerTask();
		mServiceIntent = new Intent(mCtx, AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY));
		mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
		mServiceIntent.putExtra("arg_audiobook_id", audiobookId);
		mServiceIntent.putExtra("arg_force_play", true);
		mCtx.startService(mServiceIntent);
	}
	
	/**
	 * Replaces any running timer, then polls first after 500 ms and every 1000 ms after that. Each
	 * tick sends AUDIOBOOKS_GET_CURRENT_DATA with whatever result receiver is current at that
	 * moment.
	 */
	public void initDataReceiveTimerTask() {
		if (isDataReceiveTimerTaskSet())
			stopDataReceiveTimerTask();
		task = new TimerTask() {
			
			@Override
			public void run() {
				requestCurrentData(AudiobooksServiceController.this);
			}
		};
		timer = new Timer();
		if (task.scheduledExecutionTime() == 0)
			timer.schedule(task, 500, 1000);
	}
	
	/**
	 * True only while both the timer and its task exist; stopDataReceiveTimerTask clears the two
	 * together.
	 */
	public boolean isDataReceiveTimerTaskSet() {
		return (timer!=null && task!=null);
	}
	
	/**
	 * Sends the chapter order and the position in the book as separate int extras; any exception
	 * while building or starting the intent is logged and swallowed.
	 */
	public void jumpToChapter(int chapterOrder, int bookPosition) {
		try{
				mServiceIntent = new Intent(mCtx, AudiobooksService.class);
				mServiceIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_JUMP_TO_CHAPTER));
				mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
				mServiceIntent.putExtra("arg_chapter_order", chapterOrder);
				mServiceIntent.putExtra("arg_chapter_position", bookPosition);  
				mCtx.startService(mServiceIntent);
		}catch(Exception ex){
			Log.e("service", TextHelper.startBuilder("jumpToChapter error : ").append(ex.getLocalizedMessage()).toString());
		}
	}
	
	public void nextChapter() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_NEXT));
		mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
		mCtx.startService(mServiceIntent);
	}
	
	public void playPause() {
		if (!isDataReceiveTimerTaskSet())
			initDataReceiveTimerTask();
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY));
		mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
		mServiceIntent.putExtra("arg_audiobook_id", audiobookId);
		mCtx.startService(mServiceIntent);
	}
	
	public void prevChapter() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PREV));
		mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
		mCtx.startService(mServiceIntent);	
	}

	public void registerRemoteControls() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_REGISTER_REMOTE_CONTROLS));
		mCtx.startService(mServiceIntent);
	}

	/**
	 * The position in milliseconds travels inside the task's int parameters, not as an extra; for
	 * example, seekToPosition(90000) sends intParams {90000}.
	 */
	public void seekToPosition(int msec) {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_SEEK_TO_POS,msec));
		mServiceIntent.putExtra("arg_result_receiver", resultReceiver);
		mCtx.startService(mServiceIntent);
	}
	
	public void setReceiver(DetachableResultReceiver receiver) {
		this.resultReceiver = receiver;
	}
	
	/**
	 * The delay goes out as the long extra "arg_sleep_time".
	 */
	public void setSleepTime(long sleepTimeInMilis) {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_SET_SLEEP_TIME));
		mServiceIntent.putExtra("arg_sleep_time", sleepTimeInMilis);
		mCtx.startService(mServiceIntent);	
	}
	
	/**
	 * Sends the same task type as setSleepTime but without the "arg_sleep_time" extra.
	 */
	public void setSleepTimeOff() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_SET_SLEEP_TIME));
		mCtx.startService(mServiceIntent);	
	}
	
	/**
	 * As with seeking, the volume travels in the task's int parameters, and no result receiver is
	 * attached.
	 */
	public void setVolume(int volume) {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_SET_VOLUME,volume));
		mCtx.startService(mServiceIntent);	
	}
	
	/**
	 * Cancels and nulls both the task and the timer, so a later play call starts a new timer; with
	 * nothing running it does nothing.
	 */
	public void stopDataReceiveTimerTask() {
		if (task!=null) {
			task.cancel();
			task = null;
		}
		if (timer !=null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	public void stopService() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE));
		mCtx.startService(mServiceIntent);	
	}

	public void unregisterRemoteControls() {
		mServiceIntent = new Intent(mCtx,AudiobooksService.class);
		mServiceIntent.putExtra("audiobooks_task",new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_UNREGISTER_REMOTE_CONTROLS));
		mCtx.startService(mServiceIntent);	
	}
	
}

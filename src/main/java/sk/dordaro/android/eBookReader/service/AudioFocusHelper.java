/*
 * Bridges system audio focus to the audiobook service. requestFocus and abandonFocus register or
 * drop this object as the listener for music-stream focus. The system then calls
 * onAudioFocusChange, which turns each focus change into a gain or loss callback on the service.
 */
package sk.dordaro.android.eBookReader.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	public AudioManager mAudioManager;
	public AudiobooksService audiobooksService;
	/**
	 * Looks up the audio manager once; the service reference may be null, and in that case focus
	 * changes are ignored.
	 */
	public AudioFocusHelper(Context ctx, AudiobooksService listener) {
		mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audiobooksService = listener;
	}
	
    @SuppressLint("NewApi")
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    @SuppressLint("NewApi")
    public boolean requestFocus() {
        // Asks for long-term focus (AUDIOFOCUS_GAIN) on the music stream; any result other than
        // granted counts as false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (audiobooksService == null) {
            // This is not initialized, rather than risking a crash, just ignore the event.
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            	audiobooksService.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            	audiobooksService.onLostAudioFocus(false);
                break;
            // A transient loss is reported like a permanent one, without ducking; only the
            // can-duck loss passes true.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            	audiobooksService.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	audiobooksService.onLostAudioFocus(true);
                break;
            // Transient gains are not forwarded to the service.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                break;
        }
	}

}

/*
 * Hosts the audiobook player controls and forwards them to an AudiobooksServiceController.
 * onCreateView inflates the layout and wires play/pause, previous chapter, next chapter and a
 * volume seek bar, and the seek bar starts from the music stream's maximum and current volume. The
 * controller is supplied from outside through setAudiobookController. The setters for the play
 * image and the volume bar use views found in onCreateView, so they only work after the view
 * exists.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.service.AudiobooksServiceController;

public class AudiobooksPlayerFragment extends Fragment {

    public static final String BUNDLE_ARG_AUDIOBOOK_ID = "bundle_arg_audiobook_id";
    public View mFragmentView;

    public Button btn_play;

    public Button btn_prev;
    public Button btn_next;

    public AudiobooksServiceController audiobookController;

    /**
     * The button listeners call the controller without a null check, so it must be set before the
     * user can tap them.
     */
    private void initPlayerControls(Context context) {
        btn_play = (Button)mFragmentView.findViewById(R.id.audiobooks_btn_play);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audiobookController.playPause();
            }
        });

        btn_prev = (Button)mFragmentView.findViewById(R.id.audiobooks_btn_prev_track);
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audiobookController.prevChapter();
            }
        });

        btn_next = (Button)mFragmentView.findViewById(R.id.audiobooks_btn_next_track);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audiobookController.nextChapter();
            }
        });

        seekBarVolume = (SeekBar)mFragmentView.findViewById(R.id.audiobooks_seekbar_volume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags (fromUser true) reach the controller, so setProgress calls from
                // setSeekbarVolumeAttributes do not feed back into the volume.
                if(audiobookController != null && b)
                    audiobookController.setVolume(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Seeds the bar from STREAM_MUSIC. If the audio service is unavailable, the bar keeps its
        // layout defaults.
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setSeekbarVolumeAttributes(maxVolume, currentVolume);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.n_audiobooks_player, container, false);
        initPlayerControls(inflater.getContext());

        return mFragmentView;
    }

    public void setAudiobookController(AudiobooksServiceController audiobookController) {
        this.audiobookController = audiobookController;
    }

    /**
     * Shows the pause image while playing and the play image otherwise; btn_play must already have
     * been set by onCreateView.
     */
    public void setIsPlayingButtonDrawable(boolean isPlaying) {
        if(isPlaying)
            btn_play.setBackgroundResource(R.drawable.audiobooks_img_pause);
        else
            btn_play.setBackgroundResource(R.drawable.audiobooks_img_play);
    }


    public SeekBar seekBarVolume;

    /**
     * Max is set before progress because SeekBar clamps progress to the current maximum.
     */
    public void setSeekbarVolumeAttributes(int maxVolume, int currentVolume) {
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);
    }

}

package sk.dordaro.android.eBookReader.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * <p>This simple class provides a method {@link #app_launched(Context, FragmentManager, RateMeDialog)} to 
 * quickly prompt a user to rate an app after a certain number of days.  </p>
 *
 */
public class AppRater {

	/**
	 * Number of days between the first recorded launch, or the last "later", and the prompt.
	 */
	public static final int	DAYS_UNTIL_PROMPT	= 10;	// 10 days

	public static void app_launched(final Context mContext, final FragmentManager fm, final RateMeDialog nDialog) {
		// A stored value of 0 means no time has been recorded yet.
		final long dateStart = SharedPreferencesManager.getLastTimeRateMeShowed(mContext);

		// If it is the first launch, save the date in shared preference.
		if (dateStart == 0) {
			// The first launch only starts the countdown, so the dialog can first appear
			// DAYS_UNTIL_PROMPT days later.
			SharedPreferencesManager.setLastTimeRateMeShowed(mContext, System.currentTimeMillis());
			return;
		}

		// Wait at least n days before opening
		if (System.currentTimeMillis() >= dateStart + 86400000L * DAYS_UNTIL_PROMPT ) {
			Fragment prev = fm.findFragmentByTag("RATEME");
			// The "RATEME" tag check keeps a second copy from being shown while one is already
			// attached.
			if (prev == null) {
				nDialog.show(fm, "RATEME");
			}
		}
	}

	public static class RateMeDialog extends DialogFragment {

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			// Must run before the dialog's content is set, which happens after onCreateView
			// returns. Requesting the feature later throws.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			// Inflated with the container but without the attach flag, as the DialogFragment
			// attaches the view itself.
			View v = inflater.inflate(R.layout.n_dialog_rate_me, container);
			TextView Button_now = (TextView)v.findViewById(R.id.rateme_txt_now);
			TextView Button_later = (TextView)v.findViewById(R.id.rateme_txt_later);
			TextView Button_not = (TextView)v.findViewById(R.id.rateme_txt_not);

			Button_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Opens the store page through the market: scheme for this app's own package
					// name.
					try {
						// Try to open Google Play app
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ getActivity().getPackageName())));
					} catch (ActivityNotFoundException anfe) {
						// If no market app is installed, show an error message.
						Toast.makeText(getActivity(), getString(R.string.n_rateme_no_market_app_error), Toast.LENGTH_LONG).show();
					}
					getDialog().dismiss();
					// Both "now" and "not" turn the prompt off for good. Only "later" restarts the
					// countdown.
					SharedPreferencesManager.setShouldRateMeDialogShow(getActivity(), false);
				}
			});
			Button_later.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					getDialog().dismiss();
					// Resetting the timestamp delays the next prompt by another DAYS_UNTIL_PROMPT
					// days.
					SharedPreferencesManager.setLastTimeRateMeShowed(getActivity(), System.currentTimeMillis());
				}
			});
			Button_not.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					getDialog().dismiss();
					SharedPreferencesManager.setShouldRateMeDialogShow(getActivity(), false);
				}
			});

			return v;
		}
	}
}

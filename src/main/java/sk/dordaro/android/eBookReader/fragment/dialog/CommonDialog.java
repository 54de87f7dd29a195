package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;

/**
 * <p>
 * This class provides to create and show the most common Dialogs (CommonDialog) that are used in this application.
 * The dialogs can have one button or two buttons.
 * </p>
 * 
 */
public class CommonDialog extends AbstractDialog {

	/**
	 * Bundle keys under which the dialog texts and type survive recreation.
	 */
	public final String			BUNDLE_HEADING			= "BUNDLE_HEADING";
	public final String			BUNDLE_MESSAGE			= "BUNDLE_MESSAGE";
	public final String			BUNDLE_POSITIVE_BUTTON	= "BUNDLE_POSITIVE_BUTTON";
	public final String			BUNDLE_NEGATIVE_BUTTON	= "BUNDLE_NEGATIVE_BUTTON";
	public final String			BUNDLE_NEUTRAL_BUTTON	= "BUNDLE_NEUTRAL_BUTTON";
	public final String			BUNDLE_COMMON_TYPE		= "BUNDLE_COMMON_TYPE";

	/**
	 * @param nType type of the dialog, decides which buttons are shown
	 * @return new instance of this dialog
	 */
	public static DialogFragment newInstance(final CommonType nType) {
		// sType is static; each new instance copies it into its own type when constructed.
		sType = nType;
		return new CommonDialog();
	}

	public enum CommonType {
		/**
		 * INFO shows only the center button, which uses the neutral text.
		 */
		INFO, // one button OK
		QUESTION, // two buttons
		ALERT,
		// two buttons Yes
		// No
		// For example about delete something.
	}

	/** Type used for the next created dialog */
	public static CommonType	sType					= CommonType.INFO;

	/** Type of this dialog instance */
	private CommonType			mType					= sType;

	/**
	 * Listener used when no suitable listener was set
	 */
	public IDialogListener	mDefaultListener		= new IDialogListener() {

														@Override
														public void onNegativeButtonClicked(final DialogType type,
																final IAbstractDialog dialog) {
															// no implementation needed. Just fulfill the default
															// listener
														}

														@Override
														public void onPositiveButtonClicked(final DialogType type,
																final IAbstractDialog dialog) {
															// no implementation needed. Just fulfill the default
															// listener
														}
													};

	public CommonDialog() {
	}

	/**
	 * Shows only the center button, which acts as the positive one.
	 * 
	 * @param view the inflated dialog layout
	 */
	private void initOnlyOneButton(final View view) {
		// Hides the two-button row and shows the one-button row. Both rows come from
		// n_dialog_common.
		view.findViewById(R.id.LinearLayout_dialog_buttons_2).setVisibility(View.GONE);
		view.findViewById(R.id.LinearLayout_dialog_buttons_1).setVisibility(View.VISIBLE);

		Button okButton = (Button)view.findViewById(R.id.Button_dialog_center);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The single button reports a positive click and does not dismiss; the listener
				// closes the dialog.
				getListener().onPositiveButtonClicked(IDialogListener.DialogType.COMMON, CommonDialog.this);
			}
		});
		okButton.setText(getData().getNeutralButtonText());
	}

	/**
	 * Sets up the buttons according to the dialog type.
	 * 
	 * @param view the inflated dialog layout
	 */
	private void resolveButtons(final View view) {
		// The switch covers every current enum value. The default branch leaves the buttons
		// unconfigured.
		switch (mType) {
			case INFO:
				initOnlyOneButton(view);
				break;

			case QUESTION:
			case ALERT:
				// Calls super explicitly so the base two-button setup runs with the texts from
				// DialogData.
				super.setupButtons(view);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebuilds DialogData from the saved texts, so the dialog can be recreated without the
		// caller setting data again.
		if (savedInstanceState != null) {
			String heading = savedInstanceState.getString(BUNDLE_HEADING);
			String message = savedInstanceState.getString(BUNDLE_MESSAGE);
			String positiveButton = savedInstanceState.getString(BUNDLE_POSITIVE_BUTTON);
			String negativeButton = savedInstanceState.getString(BUNDLE_NEGATIVE_BUTTON);
			String neutralButton = savedInstanceState.getString(BUNDLE_NEUTRAL_BUTTON);
			// getInt returns 0, which is INFO, when the key is absent.
			int ordinal = savedInstanceState.getInt(BUNDLE_COMMON_TYPE);

			DialogData mData = new DialogData(heading, message, positiveButton, negativeButton);
			// The four-argument constructor does not take the neutral text, so it is set
			// separately.
			mData.setNeutralButtonText(neutralButton);
			setData(mData);
			// The ordinal must stay in range of CommonType. Reordering or removing enum constants
			// changes how saved states map back to types.
			mType = CommonType.values()[ordinal];
		}
		// Set after the data restore, but still in onCreate, so it applies before the dialog is
		// built.
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.n_dialog_common, container, false);

		// in case the activity which calls the AbstractDialog doesn't set a listener to it,
		// the AbstractDialog will set a default one. Without doing this, it would raise exceptions.
		if (getListener() == null || !(getListener() instanceof IDialogListener)) {
			Log.e(TAG, WRONG_LISTENER_INSTANCE);
			setOnDialogListener(mDefaultListener);
		}

		if (view == null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		TextView heading = (TextView)view.findViewById(R.id.TextView_dialog_heading);
		// getData() must be non-null here. It comes either from setData() or from the restore in
		// onCreate.
		heading.setText(getData().getHeadingText());

		TextView message = (TextView)view.findViewById(R.id.TextView_dialog_message);
		message.setText(getData().getMessageText());

		resolveButtons(view);
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// getData() must be non-null when the state is saved. Otherwise these calls throw.
		outState.putString(BUNDLE_HEADING, getData().getHeadingText());
		outState.putString(BUNDLE_MESSAGE, getData().getMessageText());
		outState.putString(BUNDLE_POSITIVE_BUTTON, getData().getPositiveButtonText());
		outState.putString(BUNDLE_NEGATIVE_BUTTON, getData().getNegativeButtonText());
		outState.putString(BUNDLE_NEUTRAL_BUTTON, getData().getNeutralButtonText());
		// The type is stored as its ordinal; onCreate maps it back through CommonType.values().
		outState.putInt(BUNDLE_COMMON_TYPE, mType.ordinal());
	}
}

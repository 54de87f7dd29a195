package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;

import unnamed.TextHelper;

/**
 * <b>Description</b>: <br>
 * This class represents a Dialog
 * The dialog is a UI which asks user to confirm or deny something.
 * There are two buttons in the dialog - Negative and Positive. In the concrete classes
 * these buttons can be hidden or we can set one or both buttons.
 *
 */
public abstract class AbstractDialog extends DialogFragment implements IAbstractDialog {

	/**
	 * TAG to mark log messages
	 */
	public final String					TAG							= TextHelper.appendSimpleName(
																				AbstractDialog.class, TextHelper.startBuilder(
																						"WookySuperReader"));
	/**
	 * Logged when the listener is missing or of the wrong type.
	 */
	public final String					WRONG_LISTENER_INSTANCE		= "Wrong listener instance or listener is NULL!. Setting default one.";

	/**
	 * The implementation of the default listener
	 */
	public IDialogListener			//
			iDefaultListener		= new IDialogListener() {

										@Override
										public void onNegativeButtonClicked(final DialogType type,
												final IAbstractDialog dialog) {
											// no implementation needed. Just fulfill the default listener
										}

										@Override
										public void onPositiveButtonClicked(final DialogType type,
												final IAbstractDialog dialog) {
											// no implementation needed. Just fulfill the default listener
										}
									};

	/**
	 * Contains all properties used in the dialog
	 */
	public DialogData				mDialogData;

	/**
	 * The implementation of the listener controlling a dialog
	 */
	public IDialogListener			iListener;

	public AbstractDialog() {
	}

	/**
	 * @return new instance of this Dialog
	 */
	public static DialogFragment newInstance() {
		// Returns a plain DialogFragment, not an AbstractDialog, so nothing set up in this class
		// applies to the returned fragment.
		return new DialogFragment();
	}

	/**
	 * setup both buttons with right texts and actions
	 * 
	 * @param view the inflated dialog layout
	 */
	public void setupButtons(final View view) {
		// The layout must contain Button_dialog_left and Button_dialog_right. Otherwise
		// findViewById returns null and the calls below throw.
		Button negativeButton = (Button)view.findViewById(R.id.Button_dialog_left);
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The listener is notified before dismiss(), so it still sees a live dialog.
				// iListener must be non-null here; onCreateView makes sure of that before it calls
				// this method.
				iListener.onNegativeButtonClicked(IDialogListener.DialogType.COMMON, AbstractDialog.this);
				dismiss();
			}
		});
		// mDialogData must be set through setData() before the view is created, or this line
		// throws a NullPointerException.
		negativeButton.setText(mDialogData.getNegativeButtonText());

		Button positiveButton = (Button)view.findViewById(R.id.Button_dialog_right);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Unlike the negative button, this one does not dismiss the dialog. The listener
				// has to close it, for example by calling dismiss on the dialog it receives.
				iListener.onPositiveButtonClicked(IDialogListener.DialogType.COMMON, AbstractDialog.this);
			}
		});
		positiveButton.setText(mDialogData.getPositiveButtonText());
	}

	/**
	 * @return all data used in dialog
	 */
	public DialogData getData() {
		return mDialogData;
	}

	/**
	 * @return the listener of this dialog
	 */
	public IDialogListener getListener() {
		return iListener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frameless style lets the custom layout draw the whole dialog surface, using the look
		// defined in R.style.DialogTheme.
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.n_dialog_common, container, false);

		// in case the activity which calls the AbstractDialog doesn't set a listener to it,
		// the AbstractDialog will set a default one. Without doing this, it would raise exceptions.
		if (iListener == null) {
			// The default listener ignores both clicks. This keeps the button handlers free of
			// null checks.
			iListener = iDefaultListener;
		}

		if (view == null) {
			// Falls back to the base class view when inflation gives nothing. In that case no
			// texts or buttons are set up.
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			TextView heading = (TextView)view.findViewById(R.id.TextView_dialog_heading);
			// Heading and message come from mDialogData, so setData() is a precondition of showing
			// this dialog.
			heading.setText(mDialogData.getHeadingText());

			TextView message = (TextView)view.findViewById(R.id.TextView_dialog_message);
			message.setText(mDialogData.getMessageText());

			setupButtons(view);
			return view;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * @param nDialogData the data shown in the dialog
	 */
	public void setData(final DialogData nDialogData) {
		mDialogData = nDialogData;
	}

	/**
	 * @param nListener the listener notified about button clicks
	 */
	public void setOnDialogListener(final IDialogListener nListener) {
		iListener = nListener;
	}
}

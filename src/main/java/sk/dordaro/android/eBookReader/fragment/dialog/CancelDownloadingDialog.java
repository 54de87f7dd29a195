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
 * CancelDownloadingDialog is used when download of files is in progress.
 * </p>
 * 
 */
public class CancelDownloadingDialog extends AbstractDialog {

	/**
	 * @return new instance of this dialog
	 */
	public static DialogFragment newInstance() {
		// Unlike the base newInstance, this returns the real subclass, so its own layout and
		// buttons are used.
		return new CancelDownloadingDialog();
	}

	/**
	 * The implementation of the listener controlling a dialog
	 */
	public IDialogCancelDownloadingListener	//
			iDefaultListener	= new IDialogCancelDownloadingListener() {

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

										@Override
										public void onCancelAllDownloadsButtonClicked() {
											// no implementation needed. Just fulfill the default listener
										}
									};

	public CancelDownloadingDialog() {
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * OnClickListener here controls clicks on PositiveButton and NegativeButton
	 * and create appropriate actions.
	 * </p>
	 */
	@Override
	public void setupButtons(final View view) {
		Button negativeButton = (Button)view.findViewById(R.id.Button_dialog_left);
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The dialog type CANCEL_DOWNLOADING lets a shared listener tell this dialog apart
				// from common ones.
				getListener().onNegativeButtonClicked(IDialogListener.DialogType.CANCEL_DOWNLOADING, CancelDownloadingDialog.this);
				dismiss();
			}
		});
		// Button texts come from resources, not from DialogData. setData() is therefore not needed
		// for this dialog.
		negativeButton.setText(getResources().getString(R.string.dialog_Button_cancel));

		Button positiveButton = (Button)view.findViewById(R.id.Button_dialog_right);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// As in the base class, the positive button leaves dismissal to the listener.
				getListener().onPositiveButtonClicked(IDialogListener.DialogType.CANCEL_DOWNLOADING, CancelDownloadingDialog.this);
			}
		});
		positiveButton.setText(getResources().getString(R.string.dialog_Button_ok));

		// This button exists only in n_dialog_cancel_downloading. The base layout has no such id.
		Button cancelDownloadingAllButton = (Button)view.findViewById(R.id.Button_dialog_cancelDownloading_all);
		cancelDownloadingAllButton.setText(getResources().getString(R.string.dialog_cancelDownloading_buttonAll));
		cancelDownloadingAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				((IDialogCancelDownloadingListener)getListener()).onCancelAllDownloadsButtonClicked();
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.n_dialog_cancel_downloading, container, false);

		// in case the activity which calls the AbstractDialog doesn't set a listener to it,
		// the AbstractDialog will set a default one. Without doing this, it would raise exceptions.
		if (getListener() == null || !(getListener() instanceof IDialogCancelDownloadingListener)) {
			Log.e(TAG, WRONG_LISTENER_INSTANCE);
			setOnDialogListener(iDefaultListener);
		}

		if (view == null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			TextView heading = (TextView)view.findViewById(R.id.TextView_dialog_heading);
			heading.setText(getResources().getString(R.string.dialog_cancelDownloading_heading));

			// This layout uses its own message id, not the TextView_dialog_message id of the
			// common layout.
			TextView message = (TextView)view.findViewById(R.id.TextView_dialog_cancelDownloading_message);
			message.setText(getResources().getString(R.string.dialog_cancelDownloading_message));

			setupButtons(view);
			return view;
		}
	}
}

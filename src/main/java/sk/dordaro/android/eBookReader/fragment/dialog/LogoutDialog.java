/*
 * Asks for a user name and password, with the name pre-filled from the Reader singleton.
 * newInstance stores a reset flag in the arguments. onCreateView copies that flag into a field
 * before setupButtons runs, which decides the message visibility and the OK label. OK sends the
 * positive event, then the credentials, then removes all notifications. Cancel notifies and
 * dismisses.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.util.NotifUtil;

public class LogoutDialog extends AbstractDialog {

    /**
     * Bundle key for the reset flag; written by newInstance and read back in onCreateView.
     */
    public static final String ARG_IS_RESET_DIALOG = "arg_is_reset_dialog";

    /**
     * No-op listener used only when no listener is set. A listener set from outside must implement
     * IDialogLogoutListener, because the OK handler casts to it.
     */
    public IDialogLogoutListener iDefaultListener = new IDialogLogoutListener() {
        @Override
        public void onUserConfirmData(String name, String password) { }

        @Override
        public void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog) {

        }


        @Override
        public void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog) { }
    };

    /**
     * These views are filled in onCreateView and stay null before it runs.
     */
    public EditText mUsername;
    public EditText mPassword;
    public TextView mMessage;

    /**
     * Set only from the arguments in onCreateView; setupButtons reads it to pick the OK label.
     */
    public boolean isResetDialog = false;


    /**
     * A factory constructor to create an object of this class.
     */
    public static DialogFragment newInstance(boolean isResetDialog)
    {
        LogoutDialog instance = new LogoutDialog();

        // Supply messages arguments.
        Bundle args = new Bundle();
        // Passing the flag through arguments lets it come back when Android recreates the
        // fragment.
        args.putBoolean(ARG_IS_RESET_DIALOG, isResetDialog);
        instance.setArguments(args);

        return instance;
    }


    @Override
    public void setupButtons(final View contentView)
    {
        Button cancelBtn = (Button) contentView.findViewById(R.id.Button_dialog_left);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The listener is notified before the dialog closes.
                getListener().onNegativeButtonClicked(IDialogListener.DialogType.LOGOUT, LogoutDialog.this);
                dismiss();
            }
        });
        cancelBtn.setText(getResources().getString(R.string.import_account_button_cancel));

        Button okBtn = (Button) contentView.findViewById(R.id.Button_dialog_right);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Order on OK: positive event, then the typed credentials, then all notifications
                // are cleared. The dialog is not dismissed here.
                getListener().onPositiveButtonClicked(IDialogListener.DialogType.LOGOUT, LogoutDialog.this);
                ((IDialogLogoutListener) getListener()).onUserConfirmData(mUsername.getText().toString(), mPassword.getText().toString());

                //Also remove all notifications
                NotifUtil.removeAll(getContext());
            }
        });

        // Depends on onCreateView having set isResetDialog before it calls setupButtons.
        if (isResetDialog)
        {
            okBtn.setText(getResources().getString(R.string.account_activate_btn_ok));
        } else
        {
            okBtn.setText(getResources().getString(R.string.sett_button_logout));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View contentView = inflater.inflate(R.layout.n_dialog_logout, container, false);

        // Only a null listener is replaced here; the listener's type is not checked.
        if (getListener() == null) {
            setOnDialogListener(iDefaultListener);
        }


        if (contentView == null) return super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) contentView.findViewById(R.id.TextView_dialog_heading)).setText(getResources().getString(R.string.dialog_logout_heading));

        mUsername = (EditText) contentView.findViewById(R.id.EditText_dialog_logout_username);
        mPassword = (EditText) contentView.findViewById(R.id.EditText_dialog_logout_password);

        mMessage = (TextView) contentView.findViewById(R.id.TextView_dialog_logout_message);


        // Requires an arguments bundle, which newInstance always sets.
        boolean isResetDialog = getArguments().getBoolean(ARG_IS_RESET_DIALOG);

        if (isResetDialog)
        {
            this.isResetDialog = true;
            // The message is shown only in reset mode; otherwise it keeps the visibility set in
            // the layout.
            mMessage.setVisibility(View.VISIBLE);
        }


        // Only the name is pre-filled; the password field starts empty.
        mUsername.setText(Reader.getInstance().getNickName());


        // Called after the flag is stored so the OK button gets the correct label.
        setupButtons(contentView);

        return contentView;
    }
}

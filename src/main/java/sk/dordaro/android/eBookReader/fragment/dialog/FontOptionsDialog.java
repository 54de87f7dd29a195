/*
 * Shows a dialog with Cancel and OK buttons and six option buttons, each reporting one font change
 * to the dialog's listener. Each option button sends a FontOptionType and whether to increase it.
 * onCreateView makes sure the listener is an IDialogFontOptionsListener before any button is
 * wired, so the casts in the click handlers hold. Cancel notifies the listener and closes the
 * dialog. OK only notifies, so the dialog stays open until something calls dismiss on the
 * IAbstractDialog passed with the event.
 */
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

public class FontOptionsDialog extends AbstractDialog {

    /**
     * No-op listener installed when none, or one of the wrong type, is set, so clicks have
     * somewhere to go without failing.
     */
    public IDialogFontOptionsListener iDefaultListener = new IDialogFontOptionsListener() {
        @Override
        public void onChangeFontOption(FontOptionType type, boolean increaseFlag) { }

        @Override
        public void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog) { }

        @Override
        public void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog) { }
    };

    /**
     * Android rebuilds fragments through a public no-argument constructor, so this one must stay.
     */
    public FontOptionsDialog()
    {
        super();
    }

    /**
     * A factory constructor to create an object of this class.
     *
     * @return
     */
    public static DialogFragment newInstance()
    {
        // Unlike LogoutDialog, this dialog takes no arguments bundle, so there is nothing for it
        // to restore on recreation.
        return new FontOptionsDialog();
    }

    @Override
    public void setupButtons(View contentView)
    {
        Button cancelBtn = (Button) contentView.findViewById(R.id.Button_dialog_left);
        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The listener is told first, then the dialog closes, so the listener still gets a
                // dialog that has not been dismissed yet.
                getListener().onNegativeButtonClicked(IDialogListener.DialogType.FONT_OPTIONS, FontOptionsDialog.this);
                dismiss();
            }
        });
        cancelBtn.setText(getResources().getString(R.string.dialog_Button_cancel));

        Button okBtn = (Button) contentView.findViewById(R.id.Button_dialog_right);
        okBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // No dismiss follows here; closing after OK is left to whoever handles the
                // positive event.
                getListener().onPositiveButtonClicked(IDialogListener.DialogType.FONT_OPTIONS, FontOptionsDialog.this);
            }
        });
        okBtn.setText(getResources().getString(R.string.dialog_Button_ok));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.n_dialog_font_options, container, false);

        // Replaces a null listener, or one that is not an IDialogFontOptionsListener, with the
        // no-op default; without this the casts in initializeOptionButtons would throw
        // ClassCastException on the first click.
        if (getListener() == null || (getListener() != null && !(getListener() instanceof IDialogFontOptionsListener))) {
            Log.e(TAG, "Wrong listener instance or listener is NULL!. Setting default one.");
            setOnDialogListener(iDefaultListener);
        }


        // When no view is inflated, the parent's view is returned and the heading and buttons are
        // not wired.
        if (contentView == null) return super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) contentView.findViewById(R.id.TextView_dialog_heading)).setText(getResources().getString(R.string.dialog_fontOptions_TextView_heading));

        // Runs after the listener check so every handler wired here reads a listener of the right
        // type.
        setupButtons(contentView);

        initializeOptionButtons(contentView);

        return contentView;
    }

    /**
     * Wires three option pairs, each calling onChangeFontOption with true for increase and false
     * for decrease. The listener is fetched on each click, not captured here, so a listener set
     * after the view is created still gets the events.
     */
    private void initializeOptionButtons(View contentView)
    {
        // Font size pair: FONT_SIZE with true here and false on the next button.
        contentView.findViewById(R.id.Button_dialog_fontOptions_increaseFontSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.FONT_SIZE, true);
            }
        });
        contentView.findViewById(R.id.Button_dialog_fontOptions_decreaseFontSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.FONT_SIZE, false);
            }
        });

        // Row height pair uses ROW_HEIGHT.
        contentView.findViewById(R.id.Button_dialog_fontOptions_increaseRowHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.ROW_HEIGHT, true);
            }
        });
        contentView.findViewById(R.id.Button_dialog_fontOptions_decreaseRowHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.ROW_HEIGHT, false);
            }
        });

        // Margin pair uses MARGIN_SIZE.
        contentView.findViewById(R.id.Button_dialog_fontOptions_increaseMargin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.MARGIN_SIZE, true);
            }
        });
        contentView.findViewById(R.id.Button_dialog_fontOptions_decreaseMargin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((IDialogFontOptionsListener) getListener()).onChangeFontOption(IDialogFontOptionsListener.FontOptionType.MARGIN_SIZE, false);
            }
        });
    }
}

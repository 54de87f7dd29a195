package sk.dordaro.android.eBookReader.fragment.dialog;

/**
 * Interface declaring base methods for all dialog types in this application.
 *
 */
public interface IDialogListener {

    /**
     * Passed with every button callback so one listener can tell dialogs apart.
     */
    public enum DialogType {COMMON, ALERT, CANCEL_DOWNLOADING, FONT_OPTIONS, VIEW_METHOD, LOGOUT, WEB_VIEW, TOPNEWS }

    /**
     * Fires when user click on the positive button in a dialog.
     *
     * @param type Dialog type
     * @param dialog Dialog that listener listens on
     */
    void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog);

    /**
     * Fires when user click on a negative button in a dialog.
     *
     * @param type Dialog type
     * @param dialog Dialog that listener listens on
     */
    void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog);

}

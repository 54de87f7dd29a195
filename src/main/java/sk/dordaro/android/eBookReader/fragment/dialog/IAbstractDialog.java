package sk.dordaro.android.eBookReader.fragment.dialog;

/**
 * Abstract interface defining methods that user of IDialogListeners.
 *
 */
public interface IAbstractDialog {

    /**
     * Lets a listener close the dialog it got a button callback from.
     */
    public void dismiss();
}

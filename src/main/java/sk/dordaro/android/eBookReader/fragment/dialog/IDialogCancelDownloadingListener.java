/*
 * Dialog listener that adds a callback for cancelling every download.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

public interface IDialogCancelDownloadingListener extends IDialogListener {

    public void onCancelAllDownloadsButtonClicked();
}

/*
 * Dialog listener that also receives the user name and password entered.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

public interface IDialogLogoutListener extends IDialogListener {

    public void onUserConfirmData(String name, String password);
}

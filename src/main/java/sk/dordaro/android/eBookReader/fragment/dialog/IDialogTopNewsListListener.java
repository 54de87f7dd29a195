/*
 * Dialog listener that also receives the title of the chosen top news item.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

public interface IDialogTopNewsListListener extends IDialogListener {

    public void onTopNewsItemSelected(String title);
}

/*
 * Dialog listener told which font setting to change and whether to increase or decrease it.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

public interface IDialogFontOptionsListener extends IDialogListener {

    public enum FontOptionType { FONT_SIZE, ROW_HEIGHT, MARGIN_SIZE }

    public void onChangeFontOption(FontOptionType type, boolean increaseFlag);
}

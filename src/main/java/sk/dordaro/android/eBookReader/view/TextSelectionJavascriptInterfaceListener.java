/*
 * Callbacks raised by the JavaScript text-selection bridge, covering selection mode starting and
 * ending, selection changes, content width, script errors, serialized highlights, and taps on
 * existing highlights or notes.
 */
package sk.dordaro.android.eBookReader.view;

public interface TextSelectionJavascriptInterfaceListener {
    void tsjiEndSelectionMode();
    /**
     * The selection details arrive as strings, including the isReversed and isCollapsed flags.
     */
    void tsjiSelectionChanged(String handleKind, String textContents, String isReversed, String isCollapsed);
    void tsjiSelectionTriedWithNul();
    void tsjiSetContentWidth(float width);
    void tsjiJSError(String error);

    void tsjiSerialized_highlights(String highlights);

    /**
     * A highlight or note is identified by its idStart and idEnd pair together with its color.
     */
    void tsjiOnHighlightSelected(int idStart, int idEnd, String color);

    void tsjiOnNoteSelected(int idStart, int idEnd, String color, String note);

    void tsjiStartSelectionMode();

    void log(String message);
}

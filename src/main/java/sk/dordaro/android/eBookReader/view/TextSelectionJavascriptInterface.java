package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Bridge the page script (functions.js) reaches as window.TextSelection; each call is handed to
 * the listener, on the WebView's JavaScript thread.
 */
public class TextSelectionJavascriptInterface {

    public static final String INTERFACE_NAME = "TextSelection";

    public final TextSelectionJavascriptInterfaceListener listener;

    public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
        this.listener = listener;
    }

    /**
     * Name under which the bridge is added to the WebView.
     */
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void jsError(String error) {
        listener.tsjiJSError(error);
    }

    @JavascriptInterface
    public void log(String message) {
        listener.log(message);
    }

    @JavascriptInterface
    public void startSelectionMode() {
        listener.tsjiStartSelectionMode();
    }

    @JavascriptInterface
    public void endSelectionMode() {
        listener.tsjiEndSelectionMode();
    }

    /**
     * Sent with the serialized range, the selected text and the selection and bounding rectangles
     * as JSON objects with left, top, right and bottom.
     */
    @JavascriptInterface
    public void selectionChanged(String range, String text, String handleBounds, String menuBounds) {
        listener.tsjiSelectionChanged(range, text, handleBounds, menuBounds);
    }

    @JavascriptInterface
    public void selectionTriedWithNull() {
        listener.tsjiSelectionTriedWithNul();
    }

    @JavascriptInterface
    public void setContentWidth(float width) {
        listener.tsjiSetContentWidth(width);
    }

    /**
     * The chapter's highlights in EBookHighlight's javascript array format.
     */
    @JavascriptInterface
    public void serializedHighlights(String highlights) {
        listener.tsjiSerialized_highlights(highlights);
    }

    @JavascriptInterface
    public void highlightSelected(int charStart, int charEnd, String classApplier) {
        listener.tsjiOnHighlightSelected(charStart, charEnd, classApplier);
    }

    @JavascriptInterface
    public void noteSelected(int charStart, int charEnd, String classApplier, String note) {
        listener.tsjiOnNoteSelected(charStart, charEnd, classApplier, note);
    }
}

/*
 * Gives the reader screens one type for driving any of the page views: loading chapter content
 * with its page list, moving by position or element id, text zoom and size, colours, and
 * highlights and notes.
 */
package sk.dordaro.android.eBookReader.view;

import android.view.View;
import android.webkit.WebSettings;

import java.util.List;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.sub.Interval;

/**
 * What the reader activities ask of a book page view, whichever of ReaderWebViewCSS,
 * ReaderScrollWebView or ReaderWebViewLayout the layout holds.
 */
public interface ReaderWebViewInterface {

    void cleanup();

    void setReaderListener(ReaderViewListener readerViewListener);

    void volumeScroll(int direction);

    /**
     * Position as a fraction of the chapter, 0 at the start and 1 at the end.
     */
    void scrollToPosition(double toPosition);

    void runJavaScript(String command);

    void setStartHighlightOnSingleTouch(boolean startHighlight);

    void applyHighlights(String highlights);

    void changeColorScheme(int textColor, int backgroundColor);

    void setColorScheme(int textColor, int backgroundColor);

    void cancelCurrentHighlight();

    void addNewHighlight();

    /**
     * Highlights and notes are addressed by a pair of start and end ids along with a colour
     * string.
     */
    void updateHighlight(int idStart, int idEnd, String newColor);

    void removeHighlight(int idStart, int idEnd, String newColor);

    void addNewNote();

    void updateNote(int idStart, int idEnd, String newColor, String newNote);

    void removeNote(int idStart, int idEnd, String newColor);

    /**
     * A zoom percent, such as the values in TextSize.VALUES.
     */
    void setTextZoom(int textSize);

    /**
     * TextSize.initTextSize picks the nearest size step from this value.
     */
    int getTextZoom();

    /**
     * The enum form of the text size, which is the other way to set it next to the zoom percent.
     */
    void setTextSize(WebSettings.TextSize textSize);

    WebSettings.TextSize getTextSize();

    int getReaderWidth();

    int getReaderHeight();

    int getWholeContentheight();

    Interval getCurrentInterval(AbstractBook currentBook);

    /**
     * Has the same signature as WebView.getSettings, so a WebView subclass already provides it.
     */
    WebSettings getSettings();

    /**
     * Takes the five arguments of WebView.loadDataWithBaseURL, plus the chapter's page ranges.
     */
    void loadDataWithBaseURL(String baseUrl, String content, String mimeType, String encoding, String historyUrl, List<ReaderWebView.Page> pages);

    void scrollToElementId(String elementId);

    void resetPageBreaks();

    /**
     * Has the same signature as View's own method, so any View that implements this interface
     * already provides it.
     */
    void setOnLongClickListener(View.OnLongClickListener listener);
}

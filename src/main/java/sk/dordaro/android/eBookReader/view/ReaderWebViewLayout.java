/*
 * Builds a stacked reader view from three children: a half-width padded container holding a
 * ReaderWebView, a plain white view, and a full-size ReaderWebViewDouble. They are added in that
 * order, so the double view draws on top. The double view is handed both the inner web view and
 * the white view, and nearly every ReaderWebViewInterface call is passed straight to it, so the
 * reading state lives there rather than here. The padding values are read from dimension resources
 * before the container is padded, so that order matters.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.sub.Interval;

/**
 * Only the two-argument constructor exists, so this view is meant to be inflated from XML or built
 * with an explicit AttributeSet.
 */
public class ReaderWebViewLayout extends RelativeLayout implements ReaderWebViewInterface {

    // define padding for page view when in landscape mode
    public int EDGE_LEFT = 0;
    public int EDGE_RIGHT = 0;
    public int EDGE_TOP = 0;
    public int EDGE_BOTTOM = 0;

    // view for holding page content
    public RelativeLayout pageContainer;

    // view that displays web content
    public ReaderWebView readerWebView;

    // view that displays 2-in-1 (left and right side) web content
    public ReaderWebViewDouble doublePageView;


    public ReaderWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get values for landscape paddings
        EDGE_LEFT = getResources().getDimensionPixelSize(R.dimen.reader_landscape_edge_left);
        EDGE_RIGHT = getResources().getDimensionPixelSize(R.dimen.reader_landscape_edge_right);
        EDGE_TOP = getResources().getDimensionPixelSize(R.dimen.reader_landscape_edge_top);
        EDGE_BOTTOM = getResources().getDimensionPixelSize(R.dimen.reader_landscape_edge_bottom);

        // create container for page view, half the width of this layout
        pageContainer = new RelativeLayout(context, null){
            // super.onMeasure runs first so the children still get measured, then the container's
            // own size is replaced. For example, if the outer layout reports 1200x800, the
            // container becomes 600x800 whatever the spec was.
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(ReaderWebViewLayout.this.getMeasuredWidth()/2,
                        ReaderWebViewLayout.this.getMeasuredHeight());
            }
        };
        // MATCH_PARENT here only feeds the parent's layout pass; the container's measured width
        // still comes from the half-width override above.
        LayoutParams contentGroupLayoutParams =
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pageContainer.setLayoutParams(contentGroupLayoutParams);

        // create page view
        readerWebView = new ReaderWebView(context, null);
        LayoutParams webViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        readerWebView.setLayoutParams(webViewParams);
        // The vertical scroll bar is hidden because paging is driven through the double view
        // rather than by the user dragging this view.
        readerWebView.setVerticalScrollBarEnabled(false);
        readerWebView.setIsPageMaster(false);
        pageContainer.addView(readerWebView);

        // set paddings on page container (this is used when 2 page on landscape)
        pageContainer.setPadding(EDGE_LEFT, EDGE_TOP, EDGE_RIGHT, EDGE_BOTTOM);

        // create view that will be visible when there is no content to be shown on right view (eg if book is odd pages)
        View backgroundEmptyView = new View(context);
        backgroundEmptyView.setBackgroundColor(Color.WHITE);

        // create double view (it is a full sized view that will contain only 1 page on portrait and 2 pages on landscape orientation)
        doublePageView = new ReaderWebViewDouble(context, null);
        // The double view keeps references to the web view and the white view and drives both,
        // even though both are children of this layout and not of the double view.
        doublePageView.setReaderWebView(readerWebView);
        doublePageView.setBackgroundEmptyView(backgroundEmptyView);


        // RelativeLayout draws children in the order they are added, so the container sits at the
        // bottom, the white view covers it, and the double view is drawn over both.
        addView(pageContainer);
        addView(backgroundEmptyView);
        addView(doublePageView);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This only defers to RelativeLayout; the half-width sizing belongs to the container's own
        // override.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    ///////// implementing ReaderWebViewInterface /////////

    @Override
    public void cleanup() {
        // Cleanup goes only to the double view, which owns the web view's lifecycle through the
        // reference given in the constructor.
        doublePageView.cleanup();
    }

    @Override
    public void setReaderListener(ReaderViewListener readerViewListener) {
        doublePageView.setReaderListener(readerViewListener);
    }

    @Override
    public void volumeScroll(int direction) {
    }

    @Override
    public void scrollToPosition(double toPosition) {
        doublePageView.scrollToPosition(toPosition);
    }

    @Override
    public void runJavaScript(String command) {
        doublePageView.runJavaScript(command);
    }

    @Override
    public void setStartHighlightOnSingleTouch(boolean startHighlight) {
        doublePageView.setStartHighlightOnSingleTouch(startHighlight);
    }

    @Override
    public void applyHighlights(String highlights) {
        doublePageView.applyHighlights(highlights);
    }

    @Override
    public void changeColorScheme(int textColor, int backgroundColor) {
        doublePageView.changeColorScheme(textColor, backgroundColor);
    }

    @Override
    public void setColorScheme(int textColor, int backgroundColor) {
        doublePageView.setColorScheme(textColor, backgroundColor);
    }

    @Override
    public void cancelCurrentHighlight() {
        doublePageView.cancelCurrentHighlight();
    }

    @Override
    public void addNewHighlight() {
        doublePageView.addNewHighlight();
    }

    @Override
    public void updateHighlight(int idStart, int idEnd, String newColor) {
        doublePageView.updateHighlight(idStart, idEnd, newColor);
    }

    @Override
    public void removeHighlight(int idStart, int idEnd, String newColor) {
        doublePageView.removeHighlight(idStart, idEnd, newColor);
    }

    @Override
    public void addNewNote() {
        doublePageView.addNewNote();
    }

    @Override
    public void updateNote(int idStart, int idEnd, String newColor, String newNote) {
        doublePageView.updateNote(idStart, idEnd, newColor, newNote);
    }

    @Override
    public void removeNote(int idStart, int idEnd, String newColor) {
        doublePageView.removeNote(idStart, idEnd, newColor);
    }

    @Override
    public void setTextZoom(int textSize) {
        doublePageView.setTextZoom(textSize);
    }

    @Override
    public int getTextZoom() {
        return doublePageView.getTextZoom();
    }

    @Override
    public void setTextSize(WebSettings.TextSize textSize) {
        doublePageView.setTextSize(textSize);
    }

    @Override
    public WebSettings.TextSize getTextSize() {
        return doublePageView.getTextSize();
    }

    @Override
    public int getReaderWidth() {
        return doublePageView.getReaderWidth();
    }

    @Override
    public int getReaderHeight() {
        return doublePageView.getReaderHeight();
    }

    @Override
    public int getWholeContentheight() {
        return doublePageView.getWholeContentheight();
    }

    @Override
    public Interval getCurrentInterval(AbstractBook currentBook) {
        return null;
    }

    @Override
    public WebSettings getSettings() {
        return doublePageView.getSettings();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String content, String encoding, String historyUrl, String type, List<ReaderWebView.Page> pages) {
        doublePageView.loadDataWithBaseURL(baseUrl, content, encoding, historyUrl, type, pages);
    }

    @Override
    public void scrollToElementId(String elementId) {
        doublePageView.scrollToElementId(elementId);
    }

    @Override
    public void resetPageBreaks() {
        doublePageView.resetPageBreaks();
    }

    /**
     * This and the following scroll-control methods are not part of ReaderWebViewInterface, so
     * callers need the concrete type; each one just forwards to the double view.
     */
    public void setScrollSpeed(int pixels){
        doublePageView.setScrollSpeed(pixels);
    }

    public void startScroll(){
        doublePageView.startScroll();
    }

    public void stopScroll(){
        doublePageView.stopScroll();
    }

    public boolean isScrolling(){
        return doublePageView.isScrolling();
    }
}

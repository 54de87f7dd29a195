package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Full-size page view of ReaderWebViewLayout: one page in portrait, two pages side by side (two
 * CSS columns per screen) in landscape. It is the page master; the half-width page view and the
 * empty background view handed to it stay under it.
 */
public class ReaderWebViewDouble extends ReaderWebView {

    public ReaderWebView readerWebView;
    public View backgroundEmptyView;

    public int scrollSpeed = 10;
    public boolean isScroll = false;

    public ReaderWebViewDouble(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsPageMaster(true);
    }

    public void setReaderWebView(ReaderWebView readerWebView) {
        this.readerWebView = readerWebView;
    }

    public void setBackgroundEmptyView(View backgroundEmptyView) {
        this.backgroundEmptyView = backgroundEmptyView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Wider than high shows two pages; the next chapter load lays the columns out.
        numberColumns = (w > h) ? 2 : 1;
    }

    @Override
    public void cleanup() {
        stopScroll();
        super.cleanup();
    }

    /**
     * Pixels moved on each auto-scroll step.
     */
    public void setScrollSpeed(int pixels) {
        scrollSpeed = pixels;
    }

    public void startScroll() {
        if (isScroll) return;
        isScroll = true;
        handler.post(autoScrollTask);
    }

    public void stopScroll() {
        isScroll = false;
        handler.removeCallbacks(autoScrollTask);
    }

    public boolean isScrolling() {
        return isScroll;
    }

    /**
     * Moves the content sideways by scrollSpeed pixels every 50 ms until the chapter's end.
     */
    public final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (!isScroll) return;
            if (isPageFinish) {
                if (getScrollX() + getWidth() >= contentWidth) {
                    stopScroll();
                    return;
                }
                scrollBy(scrollSpeed, 0);
            }
            handler.postDelayed(this, 50);
        }
    };
}

package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.Serializable;

/**
 * Page view of ReaderWebViewLayout: a ReaderWebViewCSS whose touches are its own only while it
 * is the page master; otherwise the view over it (ReaderWebViewDouble) turns its pages.
 */
public class ReaderWebView extends ReaderWebViewCSS {

    public boolean isPageMaster = true;

    public ReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsPageMaster(boolean isPageMaster) {
        this.isPageMaster = isPageMaster;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPageMaster) return false;
        return super.onTouchEvent(ev);
    }

    /**
     * One page of a chapter, as a range of the chapter's width; the books keep lists of them per
     * chapter and orientation.
     */
    public static class Page implements Serializable {
        private static final long serialVersionUID = 1L;

        public double start;
        public double end;
    }
}

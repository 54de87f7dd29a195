/*
 * Draws the dots for the pager's adapter pages. setViewPager must come first, because without a
 * pager the count is zero and nothing is drawn. A page listener updates currentPage and redraws,
 * and the measured size follows the page count and the radius.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager, one per page, the current page's dot filled in.
 */
public class CirclePageIndicator extends View {

    public ViewPager viewPager;
    public int currentPage = 0;
    public final float radius;
    public final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A radius of 4 dp in pixels; at density 2.0 it is 8 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(0xFFBDBDBD);
        currentPaint.setColor(0xFF1E88E5);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Takes the pager's current page now, because the listener only reports later changes.
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // The page count may have changed, so the size is measured again.
        requestLayout();
        invalidate();
    }

    public int getPageCount() {
        // A missing pager or a missing adapter counts as zero pages.
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 pages with an 8 px radius give a row of (3*4 - 2) * 8 = 80 px, plus padding.
        int count = getPageCount();
        // Dots are one diameter apart: count diameters plus count - 1 gaps.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + (count * 4 - 2) * radius);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        // resolveSize keeps the wanted size unless the parent's spec caps it or fixes it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // With no pages there is nothing to draw.
        if (count == 0) return;
        float rowWidth = (count * 4 - 2) * radius;
        // Centres the row inside the padding; x is the centre of the first dot, one radius in from
        // the row's left edge.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Dot centres are four radii apart; with an 8 px radius they sit at x, x+32 and x+64.
            canvas.drawCircle(x + i * 4 * radius, y, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }
}

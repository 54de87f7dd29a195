/*
 * Fills the padded area with the grey track, then paints the read part in blue from the left edge,
 * scaled by progress.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar under a shelf cover showing how much of the issue has been read, 0 to 100 percent.
 */
public class ReadedPercentView extends View {

    public int progress = 0;
    public final Paint trackPaint = new Paint();
    public final Paint readPaint = new Paint();

    public ReadedPercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFBDBDBD);
        readPaint.setColor(0xFF1E88E5);
    }

    public void setProgress(int percent) {
        // Clamping keeps the bar within its ends: 130 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // Multiplying before dividing keeps integer precision: a 200 px bar at 37 percent fills
        // 200*37/100 = 74 px, while dividing first would give 0.
        canvas.drawRect(left, top, left + (right - left) * progress / 100, bottom, readPaint);
    }
}

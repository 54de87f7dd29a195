/*
 * Shows a grid that paints a shelf bitmap behind each row, tiled from the first visible child's
 * top, so the shelves move with the items while scrolling. Every constructor decodes the default
 * shelf image through init. setBackgroundResource swaps in another image after recycling the old
 * one.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import sk.dordaro.android.eBookReader.R;

public class ShelvesView extends GridView {
    public Bitmap shelfBackground;

    public ShelvesView(Context context) {
        super(context);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        shelfBackground = BitmapFactory.decodeResource(getResources(), R.drawable.book_shelf_background);
    }

    /**
     * Override the background drawing method to keep the same background image
     * while list is scrolling.
     *
     * @param canvas The current canvas
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        final int count = getChildCount();
        // top can be negative when the first row is partly scrolled off, so the first tile starts
        // above the visible area.
        final int top = count > 0 ? getChildAt(0).getTop() : 0;
        final int width = getWidth();
        final int height = getHeight();
        final Bitmap shelfBackground = this.shelfBackground;

        if (count != 0) {
            // Every tile is drawn at the first child's height, so the rows are treated as uniform.
            final int rowHeight = getChildAt(0).getHeight();
            // A positive top leaves a gap above the first row, which is filled by one extra tile
            // ending at top. For example, top 40 and rowHeight 200 give a tile from -160 to 40.
            if (top > 0) {
                canvas.drawBitmap(shelfBackground,
                    new Rect(0, 0, shelfBackground.getWidth(), shelfBackground.getHeight()),
                    new Rect(0, top - rowHeight, width, top),
                    null);
            }
            // With height 800, top -50 and rowHeight 200, tiles start at -50, 150, 350, 550 and
            // 750, which is five tiles.
            for (int y = top; y < height; y += rowHeight) {
                canvas.drawBitmap(shelfBackground,
                    new Rect(0, 0, shelfBackground.getWidth(), shelfBackground.getHeight()),
                    new Rect(0, y, width, y + rowHeight),
                    null);
            }
        }

        // The children are drawn after the shelves so the items appear on top of them.
        super.dispatchDraw(canvas);
    }

    /**
     * super is not called, so no standard background is set; the resource only replaces the bitmap
     * used in dispatchDraw.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if(shelfBackground != null && !shelfBackground.isRecycled()){
            shelfBackground.recycle();
        }
        shelfBackground = BitmapFactory.decodeResource(getResources(), resid);
    }
}

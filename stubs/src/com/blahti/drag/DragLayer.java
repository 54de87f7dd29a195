// Replacement for the drag layer of the com.blahti.drag drag-and-drop code (not served by any registry): an
// absolute layout whose touches go to its DragController while a drag runs, and a drop target for the views
// dragged in it.
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DragLayer extends MyAbsoluteLayout implements DragSource {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    /** Puts view with its top left at x, y of this layer, taking it over from the layer it was in. */
    void placeView(View view, int x, int y) {
        if (view.getParent() != this) {
            ((ViewGroup) view.getParent()).removeView(view);
            addView(view);
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.x = x;
        lp.y = y;
        view.setLayoutParams(lp);
    }
}

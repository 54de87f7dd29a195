// Replacement for the controller of the com.blahti.drag drag-and-drop code (not served by any registry): once
// startDrag is called, the dragged view (a child of a DragLayer) follows the finger; on release it is dropped
// on the drop target under the finger, or goes back where it was if there is none. The listener hears of the
// start, of every move and of the end.
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DragController {

    /** The dragged view itself moves to where it is dropped. */
    public static final int DRAG_ACTION_MOVE = 0;

    private final List<DragLayer> mDropTargets = new ArrayList<DragLayer>();
    private DragListener mListener;

    private boolean mDragging;
    private View mDragView;
    private DragLayer mOriginLayer;
    private int mOriginX;
    private int mOriginY;
    private float mDownRawX;
    private float mDownRawY;
    // finger position inside the dragged view
    private int mOffsetX;
    private int mOffsetY;

    public DragController(Context context) {
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void addDropTarget(DragLayer target) {
        mDropTargets.add(target);
    }

    /** Starts dragging v, which the finger that went down last holds. */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        mOffsetX = (int) mDownRawX - loc[0];
        mOffsetY = (int) mDownRawY - loc[1];
        mDragView = v;
        mOriginLayer = (DragLayer) v.getParent();
        MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
        mOriginX = lp.x;
        mOriginY = lp.y;
        mDragging = true;
        if (mListener != null) mListener.onDragStart(source, dragInfo, dragAction);
    }

    /**
     * Called by a DragLayer before its children see an event: notes where a finger goes down, and takes over the
     * events of a running drag (the one passed here is handled at once, as the layer gets only the later ones).
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean dragging = mDragging;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownRawX = ev.getRawX();
            mDownRawY = ev.getRawY();
        } else if (dragging) {
            onTouchEvent(ev);
        }
        return dragging;
    }

    /** Moves the dragged view with the finger, and drops it when the finger is lifted. */
    boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                DragLayer layer = (DragLayer) mDragView.getParent();
                int[] p = pointIn(layer, ev);
                layer.placeView(mDragView, p[0] - mOffsetX, p[1] - mOffsetY);
                if (mListener != null) mListener.onDragMove(p[0], p[1]);
                break;
            }
            case MotionEvent.ACTION_UP: {
                DragLayer target = findDropTarget(ev);
                if (target != null) {
                    int[] p = pointIn(target, ev);
                    target.placeView(mDragView, p[0] - mOffsetX, p[1] - mOffsetY);
                } else {
                    mOriginLayer.placeView(mDragView, mOriginX, mOriginY);
                }
                endDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mOriginLayer.placeView(mDragView, mOriginX, mOriginY);
                endDrag();
                break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        mDragView = null;
        mOriginLayer = null;
        if (mListener != null) mListener.onDragEnd();
    }

    /** The shown drop target under the finger, or null. */
    private DragLayer findDropTarget(MotionEvent ev) {
        for (DragLayer target : mDropTargets) {
            if (!target.isShown()) continue;
            int[] p = pointIn(target, ev);
            if (p[0] >= 0 && p[1] >= 0 && p[0] < target.getWidth() && p[1] < target.getHeight()) return target;
        }
        return null;
    }

    /** The finger's position in the coordinates of layer. */
    private static int[] pointIn(View layer, MotionEvent ev) {
        int[] loc = new int[2];
        layer.getLocationOnScreen(loc);
        return new int[] { (int) ev.getRawX() - loc[0], (int) ev.getRawY() - loc[1] };
    }
}

// Replacement for the listener of the com.blahti.drag drag-and-drop code (not served by any registry):
// DragController tells it when a drag starts, where the finger moves and when the drag ends.
package com.blahti.drag;

public interface DragListener {

    /** A drag of info from source has started. */
    void onDragStart(DragSource source, Object info, int dragAction);

    /** The finger is at x, y in the drag layer that holds the dragged view. */
    void onDragMove(int x, int y);

    /** The dragged view was dropped or the drag was cancelled. */
    void onDragEnd();
}

// Replacement for the drag source type of the com.blahti.drag drag-and-drop code (not served by any registry):
// what a drag starts from; DragController hands it to DragListener.onDragStart.
package com.blahti.drag;

public interface DragSource {
}

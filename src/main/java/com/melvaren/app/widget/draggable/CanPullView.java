/*
 * A scrolling child implements this to report that its content is at the top, so a drag-down may
 * begin.
 */
package com.melvaren.app.widget.draggable;

public interface CanPullView {
    boolean canPull();
}

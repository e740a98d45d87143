/*
 * Listener for the start, movement and end of dragging a view within its parent.
 */
package com.melvaren.app.callback2;

import android.view.View;

public interface KeyboardActionListener {
    void onDragStart(View v, View parent);
    void onDragMove(View v, View parent);
    void onDragEnd(View v,View parent);
}

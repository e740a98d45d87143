/* Stand-in for the barcodescanner library (me.dm7.barcodescanner.core): the frame drawn over the camera preview. */
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

public interface IViewFinder {

    void setupViewFinder();

    Rect getFramingRect();
}

package com.melvaren.app.widget.wheelview;

/**
 * Told when the user starts and ends moving a {@link WheelView}.
 */
public interface OnWheelChangedListener {

    void onScrollStarted(WheelView view);

    void onScrollFinished(WheelView view);
}

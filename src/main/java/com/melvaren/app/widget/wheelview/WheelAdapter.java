package com.melvaren.app.widget.wheelview;

/**
 * The items a {@link WheelView} shows.
 */
public interface WheelAdapter {

    int getItemsCount();

    String getItem(int index);

    int getMaximumLength();
}

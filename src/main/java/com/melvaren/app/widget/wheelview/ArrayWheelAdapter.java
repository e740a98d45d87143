package com.melvaren.app.widget.wheelview;

/**
 * Wheel items from an array; each item shows as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private final T[] items;
    private final int length;

    /**
     * @param items     the items
     * @param maxLength the longest text an item shows
     */
    public ArrayWheelAdapter(T[] items, int maxLength) {
        this.items = items;
        this.length = maxLength;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < items.length) {
            return items[index].toString();
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}

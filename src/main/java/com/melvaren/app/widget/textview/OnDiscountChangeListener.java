package com.melvaren.app.widget.textview;

/**
 * 折扣变化监听器
 */
public interface OnDiscountChangeListener {

    void onDiscountChanged(double discount);
}

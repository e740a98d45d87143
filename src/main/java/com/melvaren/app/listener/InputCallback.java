package com.melvaren.app.listener;

/**
 * Receives the keys of a numeric keyboard (NumericKeyboardView) as they are pressed.
 */
public interface InputCallback {

    void onDigit(int digit);

    void onDelete();

    void onDecimal();
}

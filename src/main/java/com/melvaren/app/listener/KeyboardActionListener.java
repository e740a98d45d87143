package com.melvaren.app.listener;

import android.view.View;

/**
 * Receives the function keys of a numeric keyboard (NumericKeyboardView): any key press, the
 * clear key and the confirm key, each with the keyboard's header view and its anchor.
 */
public interface KeyboardActionListener {

    void onFunction(View headerView, View anchorView);

    void onClear(View headerView, View anchorView);

    void onConfirm(View headerView, View anchorView);
}

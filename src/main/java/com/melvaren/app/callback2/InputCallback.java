/*
 * Listener told when an input starts, stops and advances by a step.
 */
package com.melvaren.app.callback2;

public interface InputCallback {
    void onStart();
    void onStop();
    void onStep(int step);
}

/*
 * Callback that hands a single untyped result back to its caller.
 */
package com.melvaren.app.callback2;

public interface ResultCallback {
    void onResult(Object result);
}

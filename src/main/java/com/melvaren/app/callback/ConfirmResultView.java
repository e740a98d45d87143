/*
 * A single callback that passes a success flag and a message to confirm an outcome.
 */
package com.melvaren.app.callback;

/**
 * 结果确认接口调用
 */

public interface ConfirmResultView extends BaseView {
    void showResult(boolean result, String message);
}

/*
 * A single callback that notifies a success flag with an accompanying message.
 */
package com.melvaren.app.callback;

/**
 * 结果通知接口调用
 */

public interface ResultNotifyView extends BaseView {
    void showResult(boolean result, String message);
}

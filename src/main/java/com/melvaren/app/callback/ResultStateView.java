/*
 * A single callback that reports a success flag and a message.
 */
package com.melvaren.app.callback;

/**
 * 更新时间接口调用
 */

public interface ResultStateView extends BaseView {
    void showResult(boolean result, String message);
}

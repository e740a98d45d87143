/*
 * A single callback that reports whether a data action succeeded, with a message.
 */
package com.melvaren.app.callback;

/**
 * 数据操作接口调用
 */

public interface ActionResultView extends BaseView {
    void showActionResult(boolean result, String message);
}

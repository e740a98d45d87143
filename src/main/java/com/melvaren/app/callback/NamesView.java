package com.melvaren.app.callback;

/**
 * 名字接口调用
 */

public interface NamesView extends BaseView {
    /**
     * Shows the given names.
     */
    void showNames(String[] downNames);
    /**
     * 显示结果
     *
     * @param result  true表示成功，false表示失败
     * @param message 附加内容
     */
    void showResult(boolean result, String message);
}

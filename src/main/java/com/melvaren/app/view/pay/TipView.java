package com.melvaren.app.view.pay;

import com.melvaren.app.callback.BaseView;

/**
 * Base for the pay views, so each of them can also show a tip.
 */
public interface TipView extends BaseView {
    /**
     * 显示提示信息
     * @param message message
     */
    void showTip(String message);
}

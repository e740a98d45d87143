package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 账本信息接口调用
 */

public interface BookInfoResultView extends BaseView {
    /**
     * Reports the result of saving the shop mode.
     */
    void showShopModeResult(boolean result, String message);
    void showBookInfo(BookInfo bookInfo);
}

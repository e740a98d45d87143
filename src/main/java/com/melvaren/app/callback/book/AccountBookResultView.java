/*
 * Single callback that reports a save outcome as a success flag plus message text.
 */
package com.melvaren.app.callback.book;

import com.melvaren.app.callback.BaseView;

public interface AccountBookResultView extends BaseView {

    /**
     * 保存回调
     */
    void onSaveResult(boolean success, String message);
}

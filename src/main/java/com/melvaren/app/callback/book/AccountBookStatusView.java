/*
 * Single callback that reports a status outcome as a success flag with accompanying message text.
 */
package com.melvaren.app.callback.book;

import com.melvaren.app.callback.BaseView;

/**
 * 账本状态回调
 */
public interface AccountBookStatusView extends BaseView {

    void onStatusResult(boolean success, String message);
}

/*
 * Callbacks for one book member screen. The member may be null and comes with a permit string; the
 * other methods cover empty, retry, progress, message, error and warning states.
 */
package com.melvaren.app.callback;

import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.BookMember;

/**
 * 账本成员接口调用
 */

public interface BookMemberView extends BaseView {
    void showMember(@Nullable BookMember member, String permit);
    void showEmpty();
    void showError(String error);
    void showRetry();
    void showMessage(String message);
    void showProgress();
    void hideProgress();
    void showWarning(String warning);
}

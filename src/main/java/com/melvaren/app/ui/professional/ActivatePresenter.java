/*
 * Records boss activation locally: it stores main page type 0 in AppPreferences for the current
 * account book and user, then finishes the view it was built with.
 */
package com.melvaren.app.ui.professional;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;

public final class ActivatePresenter extends AbsPresenter {

    private final BaseView view;

    public ActivatePresenter(BaseView view) {
        super(view);
        this.view = view;
    }

    public final void active() {

        // Falls back to an empty string when there is no current book or it has no id, so
        // saveMainPageType still gets a non-null book key.
        String book = "";
        AccountBooksInfo curBookInfo = getCurBookInfo();
        if (null != curBookInfo && null != curBookInfo.accountBooksId) {
            book = curBookInfo.accountBooksId;
        }

        UserInfo userInfo = getUserInfo();
        String userId = "";
        // A null user id falls back to an empty string, the same way the book id does above.
        if (null != userInfo.getUserId()) {
            userId = userInfo.getUserId();
        }

        AppPreferences.saveMainPageType(book, userId, 0);

        // When the view is ActivateBossRoleActivity, finishing it runs that activity's onDestroy
        // broadcast.
        view.finish();
    }

}

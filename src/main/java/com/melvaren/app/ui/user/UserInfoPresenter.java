/*
 * Presenter behind the profile screen: it reads the current user and account book, saves the
 * avatar, nickname and home-page mode, and pushes results to a UserInfoView. Updates and logout
 * start through UserService and finish asynchronously. Their outcomes arrive as local broadcasts
 * in onLocalReceive, which refreshes the view through init, closes it, or passes on an error.
 * onDestroyView clears the view, and every call on it is null-checked, so late broadcasts do
 * nothing once the screen is gone.
 */
package com.melvaren.app.ui.user;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;

public final class UserInfoPresenter extends AbsPresenter {

    private UserInfoView view;

    public UserInfoPresenter(UserInfoView view) {
        super(view);
        this.view = view!=null?view:null;
    }

    public final String getAvatarUrl() {
        UserInfo userInfo = getUserInfo();

        return userInfo.getAvatarUrl();
    }

    public final String getNickname() {
        UserInfo userInfo = getUserInfo();

        return userInfo.getNickname();
    }

    public final void init() {
        UserInfo userInfo = getUserInfo();

        AccountBooksInfo bookInfo = getCurBookInfo();
        String bookId = bookInfo.accountBooksId;
        // The page type is stored per account book and user. Type 0 is shown as the first label,
        // and any other value as the second.
        if(AppPreferences.getMainPageType(bookId, userInfo.getUserId()) == 0) {
            if (view != null) {
                view.showUserInfo(userInfo, "老板模式");
            }
        }else {
            if (view != null) {
                view.showUserInfo(userInfo, "店长模式");
            }
        }
    }

    public final void setAvatarUrl(String value) {
        UserInfo userInfo = getUserInfo();
        userInfo.setAvatarUrl(value);

        // The edited user object is handed to UserService, and the outcome returns as
        // action.updateUserInfo.
        UserService.startUpdateUserInfo(mContext, userInfo);
    }

    public final void setNickname(String value) {
        UserInfo userInfo = getUserInfo();
        userInfo.setNickname(value);

        UserService.startUpdateUserInfo(mContext, userInfo);
    }

    public final void changeMainType(String mainType) {
        AccountBooksInfo bookInfo = getCurBookInfo();
        String bookId = bookInfo.accountBooksId;
        UserInfo userInfo = getUserInfo();
        String userId = userInfo.getUserId();

        // Only the two known labels are saved, as 0 or 1. Any other string saves nothing, yet the
        // switch broadcast is still sent and the view is still finished.
        if("老板模式".equals(mainType)) {
            AppPreferences.saveMainPageType(bookId, userId, 0);
        }else if("店长模式".equals(mainType)) {
            AppPreferences.saveMainPageType(bookId, userId, 1);
        }

        Intent intent = new Intent("action.switchMainPageType");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        if(view!=null) {
            view.finish();
        }
    }

    public interface UserInfoView extends BaseView {

        void showUserInfo(UserInfo userInfo, String mainType);

        void showError(String message);
    }

    @Override
    public void onDestroyView() {
        view = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        // These must match the two actions that onLocalReceive handles.
        return new String[]{"action.logout", "action.updateUserInfo"};
    }

    /**
     * A missing result extra counts as failure. On update, a failure reaches the view as an error;
     * a success shows the saved info again.
     */
    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        boolean result = intent.getBooleanExtra("extra.result", false);
        String resultDesc = intent.getStringExtra("extra.resultDescription");
        if ("action.logout".equals(action)) {
            if (result) {
                if (view != null) {
                    view.finish();
                }
            } else {
                if (TextUtils.isEmpty(resultDesc)) {
                    resultDesc = "退出登录失败";
                }
                if (view != null) {
                    view.showError(resultDesc);
                }
            }
        } else if ("action.updateUserInfo".equals(action)) {
            if (result) {
                // init re-reads the user and calls showUserInfo, which also closes the screen's
                // loading dialog.
                init();
            } else {
                if (TextUtils.isEmpty(resultDesc)) {
                    resultDesc = "更新失败";
                }
                if (view != null) {
                    view.showError(resultDesc);
                }
            }
        }
    }
}

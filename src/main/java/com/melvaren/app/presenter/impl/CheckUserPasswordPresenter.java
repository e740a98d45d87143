/*
 * Checks the signed-in user's password. It hands the current user's phone number and the typed
 * password to the user service. The outcome comes back as a local broadcast, and its success flag
 * and description are passed to the view.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.SimpleResultView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICheckUserPasswordPresenter;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.UserManager;

public class CheckUserPasswordPresenter extends AbsPresenter implements ICheckUserPasswordPresenter {

    @NonNull
    private SimpleResultView mView;

    public CheckUserPasswordPresenter(@NonNull SimpleResultView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void checkUserPassword(String password) {
        UserManager manager = UserManager.getInstance(mContext);
        UserInfo userInfo = manager.getCurrentUserInfo();
        // With no current user nothing is started, so the view never receives a result for this
        // call.
        if (userInfo != null) {
            UserService.startValidateUser(mContext, userInfo.getPhone(), password);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.validateUser"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // The view is cleared in onDestroyView, so a validation broadcast arriving after teardown
        // is dropped.
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        if ("action.validateUser".equals(action)) {
            // A missing result extra reads as failure, and a missing description is passed on as
            // null.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = intent.getStringExtra("extra.resultDescription");
            mView.showResult(result, resultDesc);
        }
    }
}

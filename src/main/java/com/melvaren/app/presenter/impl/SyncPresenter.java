/*
 * Runs a manual or daily account-book sync and reports its progress to a StatusResultView.
 * startSync checks, in order, the network, the current session and its token, then saves the sync
 * time and starts the refresh service. The outcome comes back as local broadcasts: onLocalReceive
 * turns each one into a status code or a success/failure call on the view. syncPerDay calls
 * startSync only when 24 hours have passed since the saved time. mView is set only when the
 * constructor's view is a StatusResultView; otherwise every entry point returns early.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.StatusResultView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

/**
 * 同步逻辑Presenter
 */
public class SyncPresenter extends AbsPresenter implements ISyncPresenter {

    /**
     * Null when the bound view is not a StatusResultView, or after onDestroyView; every method
     * checks it before doing anything.
     */
    @Nullable
    private StatusResultView mView = null;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public SyncPresenter(@NonNull BaseView view) {
        super(view);
        // Any other BaseView is still passed to the base class, but this presenter then never
        // reports to it.
        if (view instanceof StatusResultView) {
            this.mView = (StatusResultView) view;
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown, so any broadcast or call that arrives afterwards
        // returns at its null check.
        this.mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        if (mView == null || mContext == null) {
            return;
        }
        String action = intent.getAction();
        // A missing result extra counts as false, so a broadcast without it is handled as a
        // failure.
        boolean result = intent.getBooleanExtra("extra.result", false);
        String resultMsg = "";
        if (!result) {
            resultMsg = intent.getStringExtra("extra.resultDescription");
            // The fallback text is used when the description is null or empty. For example, a
            // failed refresh with no description shows refresh_failed_server_updating.
            if (TextUtils.isEmpty(resultMsg)) {
                resultMsg = mContext.getString(R.string.refresh_failed_server_updating);
            }
        }
        // A successful refresh sends code 3 with an empty message. A failed one sends code 2 with
        // the message resolved above.
        if ("action.refreshAccountBook".equals(action)) {
            if (result) {
                mView.showErrorCode(3, "");
            } else {
                mView.showErrorCode(2, resultMsg);
            }

            // User info is requested after every refresh result, success or failure, except on
            // cash-register and cloud-POS device types.
            if (!DeviceTypeChecker.isCashRegister() && !DeviceTypeChecker.isCloudPos()) {
                //获取用户信息
                UserService.startRequestUserInfo(mContext);
            }
        } else if ("action.backgroundSyncingResume".equals(action)) {
            mView.showSuccess();
        } else if ("action.backgroundSyncingPause".equals(action)
                || "action.syncBackground".equals(action)) {
            mView.showFailure();
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // Lists exactly the four actions that onLocalReceive tests for; an action added here needs
        // a matching branch there.
        String[] actions = new String[]{
                "action.refreshAccountBook",
                "action.backgroundSyncingResume",
                "action.backgroundSyncingPause",
                "action.syncBackground"
        };
        return actions;
    }

    @Override
    public void startSync() {
        if (mView == null) {
            return;
        }
        // Codes sent before returning: 1 when there is no network, 0 when there is no session or
        // the session lacks a token. Nothing is saved or started in those cases.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            mView.showErrorCode(1, "");
            return;
        }
        UserManager userManager = UserManager.getInstance(mContext);
        AccountBookAgent agent = userManager.getCurrentSession();

        if (agent == null) {
            mView.showErrorCode(0, "");
            return;
        }

        UserInfo userInfo = agent.getUserInfo();
        if (userInfo == null || TextUtils.isEmpty(userInfo.getToken())) {
            mView.showErrorCode(0, "");
            return;
        }

        //保存本次同步时间
        AppPreferences.saveLastSyncTime();
        // The time is saved before the refresh starts, so it marks the attempt. syncPerDay counts
        // from it even if the refresh later fails.
        MMRDataService.startRefreshAccountBook(mContext);
    }

    @Override
    public void syncPerDay() {
        if (mView == null) {
            return;
        }
        // The window is 1000*60*60*24 = 86,400,000 ms, which fits in an int. With a last sync at
        // t, a call at t+86,400,000 syncs, while a call at t+86,399,999 only reports code 3.
        long now = System.currentTimeMillis();
        long lastSyncTime = AppPreferences.getLastSyncTime();
        //距上次同步已满24小时则重新同步
        if ((now - lastSyncTime) >= 1000 * 60 * 60 * 24) {
            startSync();
        } else {
            // Inside the window the view gets the same code 3 as a successful refresh.
            mView.showErrorCode(3, "");
        }
    }
}

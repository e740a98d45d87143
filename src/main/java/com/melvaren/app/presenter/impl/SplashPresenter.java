/*
 * Drives the splash screen: it either starts automatic registration or, for an existing user,
 * waits for the account book's read lock before choosing what the splash view shows. autoRegister
 * records the start time that waitSyncing uses to keep the splash up for at least 400 ms. enterApp
 * then picks the loading, retry or empty state from the stored user's phone, token and safe-center
 * password. Broadcasts with the auto-register action show the loading state.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.LoadStateView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ISplashPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 启动页Presenter
 */

public class SplashPresenter extends AbsPresenter implements ISplashPresenter {

    /**
     * Start time in milliseconds set by autoRegister; it is 0 until then, which makes the minimum
     * wait end at once.
     */
    private long mBeginTime = 0;

    @Nullable
    private LoadStateView mSplashView;

    public SplashPresenter(@NonNull LoadStateView view) {
        super(view);
        mSplashView = view;
    }

    @Override
    public void onDestroyView() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(101);
        }
        mSplashView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.autoRegister"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if ("action.autoRegister".equals(intent.getAction())) {
            if (mSplashView != null) {
                mSplashView.showLoading();
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void autoRegister() {
        mBeginTime = System.currentTimeMillis();
        if (mSplashView != null) {
            UserManager userManager = UserManager.getInstance(mContext);
            UserInfo userInfo = userManager.getCurrentUserInfo();
            // Without a user, registration starts only when the network is available; offline the
            // view just shows its loading state.
            if (userInfo == null) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    UserService.startAutoRegister(mContext);
                } else {
                    mSplashView.showLoading();
                }
            } else {
                waitSyncing();
            }
        }
    }

    @Override
    public void enterApp() {
        if (mSplashView != null) {
            UserManager userManager = UserManager.getInstance(mContext);
            UserInfo userInfo = userManager.getCurrentUserInfo();
            String phoneNum = (userInfo == null) ? "" : userInfo.getPhone();
            String token = (userInfo == null) ? "" : userInfo.getToken();
            // A user without a phone number or a token is handled the same way as no user.
            if (userInfo == null || TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(token)) {
                mSplashView.showLoading();
            } else {
                // The user id is attached to crash reports once a complete user is known.
                CrashReport.setUserId(userInfo.getUserId());
                String password = AppPreferences.getSafeCenterPassword(phoneNum);
                // A saved safe-center password leads to showRetry, otherwise showEmpty.
                if (!TextUtils.isEmpty(password)) {
                    mSplashView.showRetry();
                } else {
                    mSplashView.showEmpty();
                }
            }
        }
    }

    @Override
    public void waitSyncing() {
        // The handler on the main looper carries the view calls back from the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserManager userManager = UserManager.getInstance(mContext);
                AccountBookAgent session = userManager.getCurrentSession();
                // If the read lock is busy, the loading indicator is hidden on the main thread and
                // the worker blocks in lockRead until it can take the lock. Either way one read
                // lock is held and released right after, so this only waits until reading is
                // possible.
                if (!session.tryReadLock()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSplashView != null) {
                                mSplashView.hideLoading();
                            }
                        }
                    });
                    session.lockRead();
                }
                session.unlockRead();
                // 最少keep 400ms.
                long keep = 400L - (System.currentTimeMillis() - mBeginTime);
                keep = (keep <= 0) ? 0 : keep;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // enterApp runs on the main thread once the delay has passed.
                        enterApp();
                    }
                }, keep);
            }
        }).start();
    }

}

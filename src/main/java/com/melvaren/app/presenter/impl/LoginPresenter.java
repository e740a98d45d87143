package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.MessageView;
import com.melvaren.app.helper.WakeLockHelper;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ILoginPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.result.LoginResult;

public class LoginPresenter extends AbsPresenter implements ILoginPresenter {

    private MessageView mLoginView;
    private WakeLockHelper mWakeLockHelper = new WakeLockHelper();

    public LoginPresenter(@NonNull MessageView loginView) {
        super(loginView);
        this.mLoginView = loginView;
    }

    /**
     * Null or empty input is treated as invalid.
     */
    private boolean checkPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            return PhoneValidator.isValid(phone);
        }
        return false;
    }

    @Override
    public void init() {
        if (mLoginView != null) {
            UserInfo userInfo = UserManager.getInstance(mContext).getCurrentUserInfo();
            String phone = userInfo != null ? userInfo.getPhone() : "";
            mLoginView.showWarning(phone);
        }
    }

    @Override
    public void login(String account, String password) {
        if (mLoginView != null) {
            // Only all-digit accounts have to be valid phone numbers. Accounts with other
            // characters go straight to login.
            if (TextUtils.isDigitsOnly(account) && !checkPhone(account)) {
                String message = mContext.getString(R.string.input_right_mobile);
                mLoginView.showMessage(message);
            } else if (!NetworkUtils.isNetworkAvailable(mContext)) {
                mLoginView.showMessage("请打开网络");
            } else {
                // The wake lock is held from here until the "action.login" result arrives or the
                // view is destroyed.
                mWakeLockHelper.acquireWakeLock(mContext.getApplicationContext(), LoginPresenter.class.getSimpleName
                        ());
                UserService.startLogin(mContext, account, password);
            }
        }
    }

    @Override
    public void onDestroyView() {
        mLoginView = null;
        // The lock is released here as well, because the login result may never reach this
        // presenter.
        mWakeLockHelper.releaseWakeLock();
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mLoginView != null) {
            if ("action.login".equals(intent.getAction())) {
                // The lock is released before the result is read. The parcelable extra must be
                // present, since result is dereferenced.
                mWakeLockHelper.releaseWakeLock();
                LoginResult result = intent.getParcelableExtra("extra.loginResult");
                if (result.isSuccess()) {
                    // An empty message marks a successful login to the view.
                    mLoginView.showMessage("");
                } else {
                    mLoginView.showMessage(result.getDescription());
                }
            } else {
                super.onLocalReceive(intent);
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.login"};
    }

    @Override
    public void tokenLogin(String userId, String accessToken, String refreshToken) {
        if (mLoginView != null) {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                mLoginView.showMessage("请打开网络");
            } else {
                mWakeLockHelper.acquireWakeLock(mContext.getApplicationContext(), LoginPresenter.class.getSimpleName
                        ());
                UserService.startLoginWithToken(mContext, userId, accessToken, refreshToken);
            }
        }
    }
}

package com.melvaren.app.presenter.impl.register;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.view.member.TextDisplayView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.register.IRegisterPresenter;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.result.RegisterResult;

/**
 * The view field stays null when the base view is not a TextDisplayView, so every view call is
 * skipped in that case.
 */
public class RegisterPresenter extends AbsPresenter implements IRegisterPresenter {
    private TextDisplayView mRegisterView;

    public RegisterPresenter(@NonNull BaseView baseView) {
        super(baseView);
        if (baseView instanceof TextDisplayView) {
            mRegisterView = (TextDisplayView) baseView;
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown so late broadcasts or calls after destruction do
        // nothing.
        mRegisterView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // getAction is dereferenced directly here, so a broadcast without an action would throw.
        if (action.equals("action.userRegister")) {
            if (mRegisterView != null) {
                RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
                // An empty string signals success to the view; a failure shows the server's
                // description instead.
                if (result.isSuccess()) {
                    // 注册成功后获取用户信息, 如同登录后主页所做
                    UserService.startRequestUserInfo(mContext);
                    mRegisterView.showText("");
                } else {
                    mRegisterView.showText(result.getDescription());
                }
            }
        } else if ("action.requestRegistCode".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (mRegisterView != null) {
                String userName = intent.getStringExtra("extra.userName");
                // The view receives the user name together with the success flag; a missing result
                // extra means false.
                mRegisterView.showTextAndFlag(userName, result);
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.userRegister", "action.requestRegistCode"};
    }

    @Override
    public void register(String flag, String securityCode, String shareCode) {
        if (mRegisterView != null) {
            // Without a network the request is never started and the view gets the
            // unavailable-network text at once.
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                UserService.startUserRegister(mContext, flag, securityCode, shareCode);
            } else {
                mRegisterView.showText("网络不可用");
            }
        }
    }

    @Override
    public void requestRegistCode(String phone, boolean isVoice) {
        if (mRegisterView != null) {
            // Empty numbers are rejected before the validator runs, and only a valid number starts
            // the request.
            boolean result = !TextUtils.isEmpty(phone) && PhoneValidator.isValid(phone);
            if (!result) {
                mRegisterView.showText("电话号码不可用");
            } else {
                UserService.startRequestRegistCode(mContext, phone, isVoice);
            }
        }
    }
}

package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.ActionResultView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IJoinAccountBySmsPresenter;
import com.melvaren.lib.modservice.service.UserService;

/**
 * 通过短信加入帐套
 */
public class JoinAccountBySmsPresenter extends AbsPresenter implements IJoinAccountBySmsPresenter{

    private ActionResultView mView;

    public JoinAccountBySmsPresenter(@NonNull ActionResultView actionResultView) {
        super(actionResultView);
        mView = actionResultView;
    }

    @Override
    public void joinStoreBySms(String message) {
        // The join runs in UserService. Its outcome comes back as the "action.joinAccountBook"
        // broadcast handled below.
        if (mContext != null) {
            UserService.startJoinAccountBookBySms(mContext, message);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The result extra defaults to false, and the message may be null when it is absent.
        if ("action.joinAccountBook".equalsIgnoreCase(intent.getAction())) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String message = intent.getStringExtra("extra.resultDescription");
            if (mView != null) {
                mView.showActionResult(result, message);
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // This must match the action compared in onLocalReceive.
        return new String[]{"action.joinAccountBook"};
    }
    
}

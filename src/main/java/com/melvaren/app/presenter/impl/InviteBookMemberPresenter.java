package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.ResultStateView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IInviteBookMemberPresenter;
import com.melvaren.lib.modservice.service.UserService;

/**
 * 邀请用户加入帐套
 */
public class InviteBookMemberPresenter extends AbsPresenter implements IInviteBookMemberPresenter {

    private ResultStateView mView;

    public InviteBookMemberPresenter(@NonNull ResultStateView resultStateView) {
        super(resultStateView);
        mView = resultStateView;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The local broadcast carries the invite outcome. The result defaults to false when the
        // extra is missing.
        if ("action.invite".equalsIgnoreCase(intent.getAction())) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String message = intent.getStringExtra("extra.resultDescription");
            if (mView != null) {
                mView.showResult(result, message);
            }
        } else {
            // Other actions go to the base class. Only "action.invite" is registered below.
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // This must list the action checked in onLocalReceive, or the result is never delivered.
        return new String[]{"action.invite"};
    }

    @Override
    public void sendInviteMessageCode(String data) {
        UserService.startInvite(mContext, data);
    }
}

/*
 * Starts a logout through UserService and passes its outcome to the view: logout() launches the
 * service, and the result returns later as a local broadcast with action "action.logout" whose
 * boolean extra goes to showEditable. Other actions fall through to the base class, and
 * onDestroyView drops the view reference so a late broadcast is ignored.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.EditableView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ILogoutPresenter;
import com.melvaren.lib.modservice.service.UserService;

public class LogoutPresenter extends AbsPresenter implements ILogoutPresenter {

    private EditableView mLogoutView;

    public LogoutPresenter(@NonNull EditableView logoutView) {
        super(logoutView);
        mLogoutView = logoutView;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.logout"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.logout".equalsIgnoreCase(action)) {
            // A missing extra defaults to false, so an incomplete broadcast is shown as a failed
            // logout.
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (mLogoutView != null) {
                mLogoutView.showEditable(result);
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void logout() {
        UserService.startLogout(mContext);
    }

    @Override
    public void onDestroyView() {
        mLogoutView = null;
        super.onDestroyView();
    }
}

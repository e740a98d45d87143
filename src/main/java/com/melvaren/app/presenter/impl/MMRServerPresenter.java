/*
 * Controls the MMRWebService and reports its state to a member-edit view. Starting or stopping the
 * service is followed at once by a silent status check, and the status arrives later as an
 * "action.checkStatus" local broadcast whose extras are unpacked and handed to showMemberEdit in a
 * single call.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.MemberEditView;
import com.melvaren.app.device.IMMRServerPresenter;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.webserver.MMRWebService;

import java.util.ArrayList;

/**
 * 描述:服务器连接
 */
public class MMRServerPresenter extends AbsPresenter implements IMMRServerPresenter {

    @Nullable
    private MemberEditView mView;

    public MMRServerPresenter(@NonNull MemberEditView view) {
        super(view);
        mView = view;
    }

    @Override
    public void checkStatus() {
        // The check runs only while a view is attached, and its answer comes back through
        // onLocalReceive rather than as a return value.
        if (mView != null) {
            MMRWebService.checkStatusSilently(mContext);
        }
    }

    @Override
    public void startService() {
        MMRWebService.launch(mContext);
        checkStatus();
    }

    @Override
    public void stopService() {
        MMRWebService.stop(mContext);
        checkStatus();
    }


    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.checkStatus"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Unlike LogoutPresenter, the base class sees every intent first, whatever the action and
        // whether or not a view is attached.
        super.onLocalReceive(intent);

        if (mView == null) {
            return;
        }

        String action = intent.getAction();
        if ("action.checkStatus".equals(action)) {
            // Missing extras arrive as null, or as false for isMainCR, and are passed through to
            // the view unchanged.
            BookMember mainCR = intent.getParcelableExtra("extra.mainCR");

            String host = intent.getStringExtra("extra.host");

            boolean isMainCR = intent.getBooleanExtra("extra.isMainCR", false);

            ArrayList<BookMember> assistantCRList = intent.getParcelableArrayListExtra("extra.assistantCRList");

            String description = intent.getStringExtra("extra.desc");

            mView.showMemberEdit(mainCR, host, isMainCR, assistantCRList, description);
        }
    }
}

package com.melvaren.app.presenter.impl.register;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.lib.modservice.service.MMRDataControlService;
import com.melvaren.useragent.bean.MMRMemberConfig;

/**
 * Presenter that asks the data service for the member configuration and hands the broadcast reply
 * to the view.
 */
public class MemberConfigPresenter extends AbsPresenter implements IMemberConfigPresenter {
    MemberConfigView mView;

    public MemberConfigPresenter(@NonNull MemberConfigView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        // Only the member-config reply is handled; a missing result extra counts as failure, and
        // the config may be null.
        if ("action.getMMRMemberConfig".equals(action)){
            boolean result = intent.getBooleanExtra("extra.result", false);
            MMRMemberConfig memberConfig = intent.getParcelableExtra("extra.memberconfig");
            mView.showMemberConfig(result, memberConfig);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.getMMRMemberConfig"};
    }

    @Override
    public void startGetMemberConfig() {
        startGetMemberConfig(false);
    }

    @Override
    public void startGetMemberConfig(boolean forceUpdate) {
        // The reply arrives asynchronously through the local broadcast registered above, not as a
        // return value.
        MMRDataControlService.requestMemberConfig(mContext, forceUpdate);
    }
}

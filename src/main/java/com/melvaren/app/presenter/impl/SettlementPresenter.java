/*
 * Checks that a settlement has a valid counterparty before paying on credit, using a
 * ManifestOperateService that init must supply before payCredit is called. When the check fails it
 * shows a prompt that depends on the operation type and returns false; otherwise it asks the view
 * to refresh and returns true.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.RefreshView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ISettlementPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 结算界面Presenter
 */

public class SettlementPresenter extends AbsPresenter implements ISettlementPresenter {

    private RefreshView mView;
    private ManifestOperateService mManifestOpService;

    public SettlementPresenter(@NonNull RefreshView view) {
        super(view);
        mView = view;
    }

    @Override
    public void init(ManifestOperateService manifestOperateService) {
        mManifestOpService = manifestOperateService;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public boolean payCredit() {
        // The manifest title is used as the counterparty id; an empty value or either of two fixed
        // ids is rejected.
        String contactsId = mManifestOpService.getManifestTitle();
        if (TextUtils.isEmpty(contactsId) || "BB3ED07C-23AC-4BC1-BE8D-5F9844005417".equals(contactsId)
                || "B7417C3A-2560-4592-B774-86167B8AEFF7".equals(contactsId)) {
            // Operation type 0 prompts for a supplier; any other type prompts for a member.
            if (mManifestOpService.getOperationType() == 0) {
                ToastUtils.showShortToast(mContext, "请选择供应商");
            } else {
                ToastUtils.showShortToast(mContext, "请选择会员");
            }
            return false;
        } else {
            mView.refresh();
            return true;
        }
    }

}

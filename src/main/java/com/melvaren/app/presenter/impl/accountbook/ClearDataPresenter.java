/*
 * Starts database clearing or the forced deletion of a product through ClearDatabaseService, and
 * hands the broadcast results to the switch view. An "action.clearDatabase" result turns sync on
 * or off on the view. An "action.forceDeleteProduct" result goes to setDefaultBook.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.book.AccountBookSwitchView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.accountbook.IClearDataPresenter;
import com.melvaren.lib.modservice.service.ClearDatabaseService;

/**
 * 说明：清除数据Presenter
 */

public class ClearDataPresenter extends AbsPresenter implements IClearDataPresenter {

    private AccountBookSwitchView mView;

    public ClearDataPresenter(@NonNull AccountBookSwitchView view) {
        super(view);
        mView = view;
    }

    @Override
    public void clearData() {
        ClearDatabaseService.clearDatabase(mContext);
    }

    @Override
    public void forceDeleteProduct(String productId) {
        ClearDatabaseService.forceDeleteProduct(mContext, productId);
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The base handler runs even after the view is cleared; only the view updates below are
        // skipped.
        super.onLocalReceive(intent);
        if (mView == null) {
            return;
        }

        String curAction = intent.getAction();
        if ("action.clearDatabase".equals(curAction)) {
            // A missing extra reads as false, so sync is disabled.
            boolean result = intent.getBooleanExtra("extra.result", false);
            mView.setSyncEnabled(result);
        }else if ("action.forceDeleteProduct".equals(curAction)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            mView.setDefaultBook(result);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.clearDatabase","action.forceDeleteProduct"};
    }

}

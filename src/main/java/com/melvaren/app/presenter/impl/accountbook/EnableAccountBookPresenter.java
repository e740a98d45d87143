/*
 * Starts enabling the current account book or a given one through the data service. The
 * "action.enableAccountBook" result and its description go to the result view's onSaveResult.
 * Requests and view updates are made only while mView is non-null.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.lib.modservice.service.MMRDataService;

/**
 * 说明：启用帐簿
 */

public class EnableAccountBookPresenter extends AbsPresenter implements IEnableAccountBookPresenter
{

    /**
     * Set only in the constructor; the null checks below guard every use.
     */
    @Nullable
    private AccountBookResultView mView;

    public EnableAccountBookPresenter(@NonNull AccountBookResultView view)
    {
        super(view);
        mView = view;
    }

    @Override
    public void createNewAccountBook()
    {
        if (mView != null) {
            // createNewAccountBook enables the current account book through the data service and
            // passes no id.
            MMRDataService.startEnableCurrentAccountBook(mContext);
        }
    }

    @Override
    public void enableAccountBook(String accountBookId)
    {
        if (mView != null) {
            MMRDataService.startEnableAccountBook(mContext, accountBookId);
        }
    }

    @Override
    public void onLocalReceive(Intent intent)
    {
        // The base handler runs first for every action, even when the view is null.
        super.onLocalReceive(intent);
        if (mView == null) {
            return;
        }

        String action = intent.getAction();
        if ("action.enableAccountBook".equals(action)) {
            // A missing result extra counts as a failure; the description may be null.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String msg = intent.getStringExtra("extra.resultDescription");
            mView.onSaveResult(result, msg);
        }
    }

    @Override
    public String[] registerLocalReceivers()
    {
        return new String[] {"action.enableAccountBook"};
    }

}

/*
 * Transfers an amount between two accounts with one content-provider update on the transfer URI,
 * run on a background ParallelAsyncTask. mTask marks a transfer in progress, and a second call
 * while it is set is silently ignored. The view is told the result through showMessage: an empty
 * string on success, a failure text otherwise.
 */
package com.melvaren.app.presenter.impl.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.account.PaymentMessageView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.account.IAccountPresenter;
import com.melvaren.app.task.ParallelAsyncTask;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 收支项目
 */
public class AccountPresenter extends AbsPresenter implements IAccountPresenter {

    /**
     * Non-null only while a transfer runs; it is reset in onPostExecute.
     */
    private ParallelAsyncTask mTask = null;

    @Nullable
    private PaymentMessageView mView = null;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public AccountPresenter(@NonNull PaymentMessageView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void transfer(final String fromAccountUUID, final String toAccountUUID,
                         final double amount, final String remark) {
        // Returns without starting anything when the view is gone or a transfer is already in
        // progress.
        if (mView == null || mTask != null) {
            return;
        }
        mTask = new ParallelAsyncTask() {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Reset before the view check, so the next transfer can start even if the view was
                // released meanwhile.
                mTask = null;
                if (mView != null) {
                    if (aBoolean) {
                        mView.showMessage("");
                    } else {
                        mView.showMessage("保存失败");
                    }
                }
            }

            @Override
            public boolean runInThread() {
                // Runs on the worker thread. The transfer parameters travel as ContentValues keys,
                // and the URI carries no id.
                ContentResolver resolver = mContext.getContentResolver();

                Uri uri = ProviderContracts.Accounts.getTransferAccountUri(mContext.getPackageName());

                ContentValues values = new ContentValues();
                values.put("fromAccountUUID", fromAccountUUID);
                values.put("toAccountUUID", toAccountUUID);
                values.put("transferAmount", amount);
                values.put("remark", remark);

                int updated = resolver.update(uri, values, null, null);
                // Only exactly one updated row counts as success; 0 or more than 1 is reported as
                // a failure.
                return updated == 1;
            }
        };
        mTask.execute();
    }

}

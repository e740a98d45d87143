/*
 * Presenter that loads account balances through AccountBookProvider and hands them to its view.
 * The view reference is cleared in onDestroyView, so both result callbacks check it before use; on
 * failure a toast is shown and the view receives an empty list.
 */
package com.melvaren.app.ui.main;

import android.support.annotation.NonNull;

import io.reactivex.functions.Consumer;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modservice.provider.AccountBookProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 记一笔Presenter
 */

public class AccountBookPresenter extends AbsPresenter {

    /**
     * Set in the constructor and set to null when the view is destroyed.
     */
    private AccountBookView mView;

    public AccountBookPresenter(@NonNull AccountBookView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown so a query result that arrives late reaches no
        // destroyed view.
        mView = null;
        super.onDestroyView();
    }

    /**
     * 查询账户余额
     */
    public void queryAccountBalance() {
        // A new provider is built for each query from the context held by AbsPresenter.
        AccountBookProvider provider = new AccountBookProvider(mContext);
        provider.getAccountBalances().subscribe((Consumer<List<AccountBalance>>) list -> {
            if (mView != null) {
                mView.showAccountBalances(list);
            }
        }, (Consumer<Throwable>) e -> {
            ToastUtils.showShortToast(mContext, "查询失败");
            if (mView != null) {
                // The view is still called on failure, with an empty list, so it shows the same
                // state as having no accounts.
                mView.showAccountBalances(new ArrayList<>());
            }
        });
    }

    /**
     * 记一笔View
     */
    interface AccountBookView extends BaseView {

        /**
         * 展示所有的账户余额
         *
         * @param balances 账户余额列表
         */
        void showAccountBalances(List<AccountBalance> balances);
    }
}

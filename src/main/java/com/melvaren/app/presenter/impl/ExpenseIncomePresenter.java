package com.melvaren.app.presenter.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.AccountListView;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IExpenseIncomePresenter;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * 其它收入支出: 收支类别的帐目列表, 保存(新增或修改)收支流水. 收入为21, 支出为22.
 */
public class ExpenseIncomePresenter extends AbsPresenter implements IExpenseIncomePresenter {

    private AccountListView mView;

    public ExpenseIncomePresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof AccountListView) {
            mView = (AccountListView) view;
        }
    }

    @Override
    public void queryExpenseType() {
        queryAccounts(ProviderContracts.Accounts.getExtraExpenseUri(mContext.getPackageName()));
    }

    @Override
    public void queryIncomeType() {
        queryAccounts(ProviderContracts.Accounts.getExtraIncomeUri(mContext.getPackageName()));
    }

    private void queryAccounts(final Uri uri) {
        Observable.fromCallable(() -> {
            List<Account> accounts = new ArrayList<>();
            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    accounts = CursorModelParser.parseAccounts(cursor);
                } finally {
                    cursor.close();
                }
            }
            return accounts;
        }).compose(applySchedulers()).compose(bindToPresenter()).subscribe(accounts -> {
            if (mView != null) {
                mView.showAccounts(accounts);
            }
        }, throwable -> {
            if (mView != null) {
                mView.showAccounts(new ArrayList<Account>());
            }
        });
    }

    /**
     * @param manifestId 修改时为原流水的单号
     * @param memo       备注
     */
    @Override
    public void saveExpenseIncome(String manifestId, boolean isExpense, double amount, long date, Account account, String memo, boolean isEdit) {
        final ContentValues values = new ContentValues();
        values.put("type", isExpense ? 22 : 21);
        values.put("toAccountUUID", account.uuid);
        values.put("fromAccountUUID", account.uuid);
        values.put("operateTime", date);
        values.put("amount", amount);
        values.put("remark", memo);
        final Uri uri = ProviderContracts.Manifests.getExtraIncomeExpenseUri(mContext.getPackageName());
        if (isEdit) {
            values.put("id", manifestId);
        }
        Observable.fromCallable(() -> isEdit
                ? mContext.getContentResolver().update(uri, values, null, null) > 0
                : mContext.getContentResolver().insert(uri, values) != null)
                .compose(applySchedulers()).compose(bindToPresenter()).subscribe(success -> {
            if (mView != null) {
                mView.setSaveEnabled(success);
            }
        }, throwable -> {
            if (mView != null) {
                mView.setSaveEnabled(false);
            }
        });
    }

    @Override
    public void saveExpenseIncome(boolean isExpense, double amount, long date, Account account, String memo) {
        saveExpenseIncome("", isExpense, amount, date, account, memo, false);
    }
}

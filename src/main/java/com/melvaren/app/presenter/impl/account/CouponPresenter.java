/*
 * Manages coupon accounts through the content provider. The list loads through loader 702 on the
 * coupon URI and is shown as Account objects. Add and update each run in their own AsyncTask and
 * report a message where an empty string means success. Delete runs on the calling thread and
 * returns its message directly. Loader ids other than 702 are passed to AbsPresenter's loader
 * callbacks.
 */
package com.melvaren.app.presenter.impl.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.callback.account.AccountListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.account.ICouponPresenter;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

/**
 * 项目管理
 */
public class CouponPresenter extends AbsPresenter implements ICouponPresenter {

    /**
     * Null after the presenter is detached; each method checks it first.
     */
    @Nullable
    private AccountListView mView = null;

    /**
     * Constructor
     *
     * @param listView 实现AccountListView的View
     */
    public CouponPresenter(@NonNull AccountListView listView) {
        super(listView);
        this.mView = listView;
    }

    @Override
    public void loadCoupon() {
        if (mView != null) {
            // There is no destroy before initLoader, so a repeated call reuses the existing loader
            // 702 and its last result instead of querying again.
            mLoaderManager.initLoader(702, null, this);
        }
    }

    @Override
    public void addCoupon(final String name) {
        if (mView == null) {
            return;
        }
        // Each call starts its own task, so several adds can run at once.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ContentResolver resolver = mContext.getContentResolver();

                Uri uri = ProviderContracts.Accounts.getCouponUri(mContext.getPackageName());

                ContentValues values = new ContentValues();
                // Only the AccountName column is supplied; the rest of the row is left to the
                // coupon URI's insert.
                values.put("AccountName", name);
                Uri accountUri = resolver.insert(uri, values);

                // A null insert URI means failure. For example, a successful insert returns "",
                // and the view shows an empty message.
                String result = (accountUri == null) ? "保存失败" : "";
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The view is checked again because it may have been released while the insert
                // ran.
                if (mView != null) {
                    mView.showMessage(s);
                }
            }
        };
        task.execute();
    }

    @Override
    public void updateCoupon(final Account coupon) {
        if (mView == null) {
            return;
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = ProviderContracts.Accounts.getAccountUri(mContext.getPackageName());

                ContentValues values = new ContentValues();
                // The whole Account is serialized with fastjson under the key Account. The URI
                // carries no uuid and no selection is passed, so the JSON is the only data that
                // identifies the coupon.
                values.put("Account", JSON.toJSONString(coupon));
                int updated = resolver.update(uri, values, null, null);

                // Any count other than exactly 1 produces the update-failure text.
                String result = (updated != 1) ? "更新失败" : "";
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (mView != null) {
                    mView.showMessage(s);
                }
            }
        };
        task.execute();
    }

    @Override
    public String deleteCoupon(String accountUUID) {
        // With no view it returns "" without deleting, the same string a successful delete
        // returns.
        if (mView == null) {
            return "";
        }
        // Unlike add and update, the delete runs on the calling thread and blocks until the
        // provider returns.
        ContentResolver resolver = mContext.getContentResolver();
        Uri baseUri = ProviderContracts.Accounts.getAccountUuidUri(mContext.getPackageName());
        // The uuid is appended as a path segment, so the URI is the account-uuid base followed by
        // that uuid.
        Uri couponUri = Uri.withAppendedPath(baseUri, accountUUID);

        int deleted = resolver.delete(couponUri, null, null);
        // Exactly one deleted row is success; 0 or more than 1 returns the delete-failure text.
        String result = (deleted != 1) ? "删除失败" : "";
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        if (id == 702) {
            Uri uri = ProviderContracts.Accounts.getCouponUri(mContext.getPackageName());
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else {
            // Other ids use the base class's loader, so loaders that AbsPresenter itself starts
            // still work here.
            loader = super.onCreateLoader(id, args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When the view is null, no result is handled, including those of loaders handed to the
        // base class.
        if (mView != null) {
            if (loader.getId() == 702) {
                List<Account> accounts = CursorModelParser.parseAccounts(data);
                mView.showAccountList(accounts);
            } else {
                super.onLoadFinished(loader, data);
            }
        }
    }
}

/*
 * Shows an account's transaction history in pages read from a content provider, and fills in
 * settlement descriptions and deletes manifests on AsyncTasks. The first page goes through
 * LoaderManager loader 118, which also supplies the in and out totals. Later pages run
 * AccountQueryTask with the current list size as offset and append to the same list.
 * ManifestARAPTask rewrites descriptions of the given transactions in place and remembers each
 * manifest id it has checked. Loading another account needs resetAccountDetail first, since
 * loadMoreAccountDetail only takes the loader path while the shared list is empty.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.AccountTransactionView;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAccountDetailPresenter;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.lib.modservice.bean.AccountTransactionBean;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description：账户明细
 */

public class AccountDetailPresenter extends AbsPresenter implements LoaderManager
        .LoaderCallbacks<Cursor>, IAccountDetailPresenter {
    /**
     * Bundle keys that carry the page offset and account uuid from loadMoreAccountDetail to
     * onCreateLoader.
     */
    private static final String EXTRA_OFFSET = "extra.Offset";
    private static final String EXTRA_ACCOUNT_UUID = "accountUUid";

    /**
     * Rows shown so far; its size is the offset of the next page, so it must hold exactly the rows
     * already fetched.
     */
    private List<AccountTransaction> mAccountTransactionList;

    /**
     * Running or last page query; after a page comes back empty it keeps pointing at that finished
     * task, which stops further paging until resetAccountDetail clears it.
     */
    private AccountQueryTask mAccountQueryTask;
    private ManifestARAPTask mARAPQueryTask;
    private DeleteExpenseIncomeTask mDeleteExpenseIncomeTask;

    /**
     * Manifest ids ManifestARAPTask has already checked; created lazily as a synchronized list
     * because the background task adds to it while the main thread may clear it.
     */
    private List<String> mARAPLoadRecord;

    /**
     * Set to null in onDestroyView, so every callback checks it before use.
     */
    @Nullable
    private AccountTransactionView mView;

    /**
     * Totals from the first page only; pages appended later are shown with these same values.
     */
    private Double mInAmount;
    private Double mOutAmount;


    public AccountDetailPresenter(@NonNull BaseView view) {
        super(view);
        // The cast means the view must be an AccountTransactionView, or construction throws
        // ClassCastException.
        mView = (AccountTransactionView) view;
        mAccountTransactionList = new ArrayList<>();
    }

    /**
     * @return true 删除
     */
    private boolean deleteOtherCash(String manifestId, int manifestType) {
        // Deletes through the manifests provider URI with the manifest id and type as selection
        // arguments; it runs on the delete task's background thread.
        int rowCount = mContext.getContentResolver().delete(ProviderContracts.Manifests.getManifestsUri(mContext
                .getPackageName()), "id=?,type=?", new String[]{manifestId, String.valueOf
                (manifestType)});
        // Reports success only when exactly one row was removed; zero or several rows both give
        // false.
        return rowCount == 1 ? true : false;
    }

    @Override
    public void deleteExpenseIncome(String manifestId, int manifestType) {
        // A second request while a delete is running is dropped, not queued; a pending or finished
        // task is replaced by a new one.
        if (mDeleteExpenseIncomeTask == null || mDeleteExpenseIncomeTask.getStatus()
                != AsyncTask.Status.RUNNING) {
            mDeleteExpenseIncomeTask = new DeleteExpenseIncomeTask(manifestId, manifestType);
            mDeleteExpenseIncomeTask.execute();
        }
    }

    @Override
    public boolean loadMoreAccountDetail(String accountUuid) {
        boolean result = false;
        // An empty list means the first page: restarting loader 118 with offset 0 discards any
        // earlier cursor, and onLoadFinished then replaces the list and the totals.
        if (mAccountTransactionList.isEmpty()) {
            Bundle arg = new Bundle();
            arg.putInt(EXTRA_OFFSET, 0);
            arg.putString(EXTRA_ACCOUNT_UUID, accountUuid);
            mLoaderManager.restartLoader(118, arg, this);
            result = true;
        } else if (mAccountQueryTask == null) {
            mAccountQueryTask = new AccountQueryTask(mAccountTransactionList.size(), accountUuid);
            mAccountQueryTask.execute();
            result = true;
        } else if (mAccountQueryTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mView != null) {
                mView.showProgress();
            }
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;

        // Only loader 118 is handled; any other id gets null.
        if (118 == id) {
            int offset = args.getInt(EXTRA_OFFSET); // 偏移量
            String accountUuid = args.getString(EXTRA_ACCOUNT_UUID); //账户uuid
            Uri uri = ProviderContracts.Manifests.getAccountTransactionUri(mContext.getPackageName());
            // Offset and account uuid go as a selection built from these two keys, with their
            // values in selectionArgs; AccountQueryTask builds the same query.
            String selection = SqlArgs.buildAssignmentList(new String[]{"offset", "accountUUID"});
            String[] selectionArgs = {String.valueOf(offset), accountUuid};

            result = new CursorLoader(mContext, uri, null, selection, selectionArgs, null);
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        // Each unfinished task is cancelled and dropped before the view is cleared; a cancelled
        // AsyncTask gets onCancelled instead of onPostExecute.
        if (mAccountQueryTask != null && mAccountQueryTask.getStatus() != AsyncTask.Status
                .FINISHED) {
            mAccountQueryTask.cancel(true);
            mAccountQueryTask = null;
        }

        if (mARAPQueryTask != null && mARAPQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
            mARAPQueryTask.cancel(true);
            mARAPQueryTask = null;
        }

        if (mDeleteExpenseIncomeTask != null && mDeleteExpenseIncomeTask.getStatus() != AsyncTask
                .Status.FINISHED) {
            mDeleteExpenseIncomeTask.cancel(true);
            mDeleteExpenseIncomeTask = null;
        }

        mView = null;

        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (118 == loader.getId()) {
            // The loader result replaces the list rather than appending, since it always starts at
            // offset 0.
            mAccountTransactionList.clear();
            AccountTransactionBean bean = CursorModelParser.parseAccountTransactionBean(data);
            mInAmount = bean.inAmount;
            mOutAmount = bean.outAmount;
            mAccountTransactionList.addAll(bean.accountTransactionList);
            if (mView != null) {
                mView.showSummary(mInAmount, mOutAmount, mAccountTransactionList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void queryManifestARAPInfo(List<AccountTransaction> queryList) {
        // An unfinished earlier lookup is cancelled and stops at its next isCancelled check, so
        // the new task takes over the descriptions.
        if (mARAPQueryTask != null && mARAPQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
            mARAPQueryTask.cancel(true);
            mARAPQueryTask = null;
        }

        mARAPQueryTask = new ManifestARAPTask(queryList);
        mARAPQueryTask.execute();
    }

    @Override
    public void resetAccountDetail() {
        // Cancels and forgets both query tasks so the next loadMoreAccountDetail starts again from
        // the loader; the delete task and the in and out totals are left as they are.
        if (mAccountQueryTask != null && mAccountQueryTask.getStatus() != AsyncTask.Status
                .FINISHED) {
            mAccountQueryTask.cancel(true);
        }
        mAccountQueryTask = null;

        if (mARAPQueryTask != null && mARAPQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
            mARAPQueryTask.cancel(true);
        }
        mARAPQueryTask = null;

        mAccountTransactionList.clear();
        // Clearing the record lets the next ManifestARAPTask check every manifest again.
        if (mARAPLoadRecord != null) {
            mARAPLoadRecord.clear();
        }
    }


    /**
     * 异步加载往来单据删除
     */
    private class DeleteExpenseIncomeTask extends AsyncTask<Void, Void, Boolean> {
        private String manifestId;
        private int manifestType;

        DeleteExpenseIncomeTask(String manifestId, int manifestType) {
            this.manifestId = manifestId;
            this.manifestType = manifestType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no context there is nothing to delete through, so the result is false.
            return mContext == null ? false : deleteOtherCash(manifestId, manifestType);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mView != null) {
                // The delete result decides whether the view's save control is enabled.
                mView.setSaveEnabled(aBoolean);
            }
        }
    }


    /**
     * 异步加载，查询给的账单单据信息
     */
    class AccountQueryTask extends AsyncTask<Void, Void, AccountTransactionBean> {
        private String accountUUID;
        private int offset;
        private List<AccountTransaction> transactionList;

        public AccountQueryTask(int offset, String accountUUID) {
            this.accountUUID = accountUUID;
            this.offset = offset;

            if (transactionList == null) {
                transactionList = new ArrayList<>();
            }
        }

        @Override
        protected AccountTransactionBean doInBackground(Void... params) {
            // Same query as loader 118 but run directly on the background thread; the cursor is
            // closed in finally even if parsing throws.
            Uri uri = ProviderContracts.Manifests.getAccountTransactionUri(mContext.getPackageName());
            String selection = SqlArgs.buildAssignmentList(new String[]{"offset", "accountUUID"});
            String[] selectionArgs = {String.valueOf(offset), accountUUID};
            Cursor cursor = mContext.getContentResolver().query(uri, null, selection,
                    selectionArgs, null);
            try {
                return CursorModelParser.parseAccountTransactionBean(cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(AccountTransactionBean bean) {
            super.onPostExecute(bean);

            List<AccountTransaction> list = bean.accountTransactionList;
            // Rows are appended after the existing ones, and the task reference is cleared so the
            // next call may start another page.
            if (list != null && !list.isEmpty()) {
                mAccountTransactionList.addAll(list);
                if (mView != null) {
                    mView.showSummary(mInAmount, mOutAmount, mAccountTransactionList);
                }
                mAccountQueryTask = null;
            } else {
                if (mView != null) {
                    mView.showProgress();
                }
                // An empty page keeps this finished task as the current one, so
                // loadMoreAccountDetail afterwards only shows progress: paging stops at the end of
                // the data.
                mAccountQueryTask = this;
            }
        }


    }

    /**
     * 异步加载，查询账单中进、销、退款单信息
     */
    class ManifestARAPTask extends AsyncTask<Void, Void, Void> {
        private List<AccountTransaction> queryList;

        public ManifestARAPTask(List<AccountTransaction> queryList) {
            this.queryList = queryList;
            // Created in the constructor, on the caller's thread, before doInBackground can read
            // it.
            if (mARAPLoadRecord == null) {
                mARAPLoadRecord = Collections.synchronizedList(new ArrayList<String>());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a current session no transaction is checked, and onPostExecute still hides
            // progress.
            AccountBookAgent currentSession = UserManager.getInstance
                    (mContext).getCurrentSession();

            //判空
            if (currentSession == null) return null;

            ServiceManager serviceManager = currentSession.getCurrentServiceManager();

            // Descriptions are written into the caller's AccountTransaction objects on the
            // background thread; no new list is built and nothing is passed back.
            for (AccountTransaction transaction : queryList) {

                // Cancellation is checked once per transaction, so a cancelled task stops before
                // its next lookup.
                if (isCancelled()) return null;

                // The record is keyed by manifest id alone, so two transactions with the same id
                // but different types get only one lookup.
                if (!mARAPLoadRecord.contains(transaction.manifestId)) {

                    //反查库的往来单据
                    boolean isPayment = serviceManager.getManifestService().isManifestAlreadyARAP2
                            (transaction.manifestId, transaction.manifestType);

                    // The description is replaced only when the service reports the manifest as
                    // already settled; types 0 to 3 each get their own text, and any other type is
                    // left unchanged.
                    if (transaction.manifestType == 0) {
                        //进货
                        if (isPayment) {
                            transaction.description = "赊购付款";
                        }
                    } else if (1 == transaction.manifestType) {
                        //销售
                        if (isPayment) {
                            transaction.description = "赊销收款";
                        }
                    } else if (2 == transaction.manifestType) {
                        //退货
                        if (isPayment) {
                            transaction.description = "赊购退款";
                        }
                    } else if (3 == transaction.manifestType) {
                        if (isPayment) {
                            transaction.description = "赊销退款";
                        }
                    }
                    // The id is recorded whether or not the description changed, so each id is
                    // looked up at most once until resetAccountDetail.
                    mARAPLoadRecord.add(transaction.manifestId);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mView != null) {
                // Only hides progress; the changed descriptions live in the queryList objects
                // themselves.
                mView.hideProgress();
            }

        }
    }

}

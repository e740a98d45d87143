/*
 * Manages stored-value card discount tiers. A cursor loader reads the tiers, caches them and shows
 * them, and the cached list drives the recharge amount check and the discount lookup. Add, update
 * and delete each run on their own AsyncTask that holds a weak reference to the context; a second
 * request of the same kind while one is running only sends a busy message. Each task that succeeds
 * sets its completion flag, and once all three flags are set a blank message is sent and the flags
 * reset. Destroying the view cancels the tasks, stops the loader and drops the view.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.storagecard.ICardDiscountPresenter;
import com.melvaren.app.view.card.CardDiscountView;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.List;

public class CardDiscountPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, ICardDiscountPresenter {

    /**
     * Loader id matched in onCreateLoader and onLoadFinished.
     */
    private static final int QUERY_CARD_DISCOUNT_COMPLETE = 300;

    private CardDiscountView mView;
    private AddCardDiscountTask mAddCardDiscountTask;
    private UpdateCardDiscountTask mUpdateCardDiscountTask;
    private DeleteCardDiscountTask mDeleteCardDiscountTask;
    /**
     * Each flag is set by its task's onPostExecute on success, and all three are cleared together
     * by checkAllComplete.
     */
    private boolean mInsertComplete;
    private boolean mDeleteComplete;
    private boolean mUpdateComplete;

    public CardDiscountPresenter(@NonNull CardDiscountView view) {
        super(view);
        this.mView = view;
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(QUERY_CARD_DISCOUNT_COMPLETE);
    }

    @Override
    public void queryCardDiscount() {
        // Destroying first makes initLoader build a new loader and query again, rather than return
        // the cached one.
        destroyLoader();
        mLoaderManager.initLoader(QUERY_CARD_DISCOUNT_COMPLETE, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (QUERY_CARD_DISCOUNT_COMPLETE == id) {
            // Cached for checkMinRechargeDiscountIsLegal and calculateDiscount, which read it
            // until the next load replaces it.
            mCardDiscountList = CursorModelParser.parseCardDiscounts(data);
            if (mView != null) {
                mView.showDiscounts(mCardDiscountList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (QUERY_CARD_DISCOUNT_COMPLETE == id) {
            Uri cardUri = ProviderContracts.CardDiscounts.getUri(mContext.getPackageName());
            return new CursorLoader(mContext, cardUri, null, null, null, null);
        }

        return null;
    }

    /**
     * Every status text, including the busy, failure and blank completion messages, reaches the
     * view through showCardNo.
     */
    private void sendMessage(String message) {
        if (mView != null) {
            mView.showCardNo(message);
        }
    }

    /**
     * Cancelled AsyncTasks skip onPostExecute, so after this none of these tasks sets a flag or
     * sends a message.
     */
    private void cancelTask() {
        if (mUpdateCardDiscountTask != null) {
            mUpdateCardDiscountTask.cancel(true);
            mUpdateCardDiscountTask = null;
        }

        if (mAddCardDiscountTask != null) {
            mAddCardDiscountTask.cancel(true);
            mAddCardDiscountTask = null;
        }

        if (mDeleteCardDiscountTask != null) {
            mDeleteCardDiscountTask.cancel(true);
            mDeleteCardDiscountTask = null;
        }
    }

    /**
     * 设置储值卡折扣。
     *
     * @param cardDiscounts 折扣列表
     */
    @Override
    public void addCardDiscount(List<CardDiscount> cardDiscounts) {
        // Only a running add blocks a new one; a finished or cancelled task is simply replaced.
        if (mAddCardDiscountTask != null && mAddCardDiscountTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendMessage("正在添加中");
        } else {
            mAddCardDiscountTask = new AddCardDiscountTask(mContext, cardDiscounts);
            mAddCardDiscountTask.execute();
        }
    }

    /**
     * 更新储值卡折扣。
     *
     * @param newDiscounts 新数据
     */
    @Override
    public void updateCardDiscount(List<CardDiscount> newDiscounts) {
        // Same guard as for adding, applied to updates.
        if (mUpdateCardDiscountTask != null && mUpdateCardDiscountTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendMessage("正在保存中");
        } else {
            mUpdateCardDiscountTask = new UpdateCardDiscountTask(mContext, newDiscounts);
            mUpdateCardDiscountTask.execute();
        }
    }

    private void checkAllComplete() {
        // All three tasks must have succeeded since the last reset, so a save that runs add,
        // update and delete signals once. Empty lists still count, because their tasks report
        // success without touching the provider.
        if (mInsertComplete && mDeleteComplete && mUpdateComplete) {
            mInsertComplete = false;
            mDeleteComplete = false;
            mUpdateComplete = false;
            sendMessage("");
        }
    }

    @Override
    public void checkMinRechargeDiscountIsLegal(double amount) {
        double minLimit = 1;

        // The first cached tier's lower bound is taken as the minimum. With no cached tiers an
        // error is shown and no further check runs.
        if (mCardDiscountList != null && !mCardDiscountList.isEmpty()) {
            CardDiscount cardDiscount = mCardDiscountList.get(0);
            minLimit = cardDiscount.amountLower;
        } else {
            if (mView != null) {
                mView.showCardError("没有折扣数据,查询失败");
            }
            return;
        }

        // Example: if the first tier's lower bound is 100.0, an amount of 50 shows an error naming
        // 100.0.
        if (minLimit > amount) {
            if (mView != null) {
                mView.showCardError("充值金额需大于或等于" + minLimit);
            }
            return;
        }

        double maxLimit = 10000000;

        // The upper limit is fixed at 10,000,000 and does not depend on the tiers.
        if (amount > maxLimit) {
            if (mView != null) {
                mView.showCardError("充值金额需要小于或等于" + maxLimit);
            }
            return;
        }

        // Only an amount within both limits gets here and clears the input.
        if (mView != null) {
            mView.clearInput();
        }
    }

    private List<CardDiscount> mCardDiscountList;

    /**
     * 储值卡充值金额折扣计算。只允许范围内折扣计算用。范围外不计算折扣
     */
    @Override
    public void calculateDiscount(double amount) {
        // 1.0 stands for no discount. It is shown when the list is missing or empty, or when no
        // tier covers the amount.
        double discount = 1.0d;

        if (mCardDiscountList != null && !mCardDiscountList.isEmpty()) {

            for (CardDiscount cardDiscount : mCardDiscountList) {
                double lower = cardDiscount.amountLower;
                double high = cardDiscount.amountUpper;

                // Both bounds are inclusive and the first matching tier in list order wins. For
                // example, tiers [100, 500] at 0.9 and [500, 1000] at 0.8 give 0.9 for 500, while
                // 1200 gets 1.0.
                if (amount >= lower && amount <= high) {
                    discount = cardDiscount.discount;
                    break;
                }
            }

        }

        if (mView != null) {
            mView.showAmount(discount);
        }
    }

    /**
     * 删除储值卡折扣
     *
     * @param removeData 移除的数据
     */
    @Override
    public void deleteCardDiscount(List<CardDiscount> removeData) {
        // Same guard as for adding, applied to deletions.
        if (mDeleteCardDiscountTask != null && mDeleteCardDiscountTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendMessage("正在删除中");
        } else {
            mDeleteCardDiscountTask = new DeleteCardDiscountTask(mContext, removeData);
            mDeleteCardDiscountTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Tasks are cancelled and the loader destroyed before the view is dropped.
        cancelTask();
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    /**
     * Inserts the whole list as one ContentValues built by ModelValues. The result is the URI
     * returned by the insert, or null if the context has been collected or the provider returns
     * null.
     */
    class AddCardDiscountTask extends AsyncTask<Void, Void, Uri> {

        WeakReference<Context> mContextWeakReference;
        List<CardDiscount> mCardDiscountList;

        public AddCardDiscountTask(Context context, List<CardDiscount> cardDiscountList) {
            mContextWeakReference = new WeakReference<>(context);
            this.mCardDiscountList = cardDiscountList;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Context context = mContextWeakReference.get();
            Uri uri = null;
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                uri = ProviderContracts.CardDiscounts.getUri(context.getPackageName());
                // An empty list skips the insert but still returns the base URI, which
                // onPostExecute treats as success.
                if (!mCardDiscountList.isEmpty()) {
                    ContentValues contentValues = ModelValues.toCardDiscountValues(mCardDiscountList);
                    uri = contentResolver.insert(uri, contentValues);
                }
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);

            // A null URI is reported as a failure and leaves the insert flag unset.
            if (uri == null) {
                sendMessage("添加失败");
            } else {
                mInsertComplete = true;
                checkAllComplete();
            }
        }
    }

    /**
     * Updates the discount table with the whole new list as one ContentValues and no selection, so
     * which rows change is decided by the provider.
     */
    class UpdateCardDiscountTask extends AsyncTask<Void, Void, Integer> {
        List<CardDiscount> mCardDiscountList;
        WeakReference<Context> mContextWeakReference;

        public UpdateCardDiscountTask(Context context, List<CardDiscount> newDiscounts) {
            mContextWeakReference = new WeakReference<>(context);
            mCardDiscountList = newDiscounts;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int update = 0;

            boolean isEmpty = mCardDiscountList.isEmpty();
            if (isEmpty) {
                // 集合为空，不去更新。
                return 0;
            }

            // If the context has been collected, -1 is returned and onPostExecute reports a
            // failure.
            Context context = mContextWeakReference.get();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = ProviderContracts.CardDiscounts.getUri(context.getPackageName());
                ContentValues contentValues = ModelValues.toCardDiscountValues(mCardDiscountList);
                update = contentResolver.update(uri, contentValues, null, null);
            } else {
                // -1为错误
                return -1;
            }

            return update;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Only -1 counts as failure, so an update that changed 0 rows still sets the flag.
            if (integer == -1) {
                sendMessage("更新失败");
            } else {
                mUpdateComplete = true;
                checkAllComplete();
            }
        }
    }

    /**
     * Deletes by passing the whole removal list, serialized to one JSON string with fastjson, as
     * the only argument of the selection.
     */
    class DeleteCardDiscountTask extends AsyncTask<Void, Void, Integer> {

        WeakReference<Context> mContextWeakReference;
        List<CardDiscount> mCardDiscountList;

        public DeleteCardDiscountTask(Context context, List<CardDiscount> removeData) {
            mContextWeakReference = new WeakReference<>(context);
            this.mCardDiscountList = removeData;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int delete = 0;

            if (mCardDiscountList.isEmpty()) {
                // 集合为空，不去删除。
                return 0;
            }

            // If the context has been collected, -1 is returned and onPostExecute reports a
            // failure.
            Context context = mContextWeakReference.get();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = ProviderContracts.CardDiscounts.getUri(mContext.getPackageName());
                String selection = "CardDiscount = ?";
                String json = JSONObject.toJSONString(mCardDiscountList);
                String[] selectionArgs = {json};
                delete = contentResolver.delete(uri, selection, selectionArgs);
            } else {
                // -1为错误
                return -1;
            }

            return delete;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // As with updates, a count of 0 deleted rows still sets the flag.
            if (integer == -1) {
                sendMessage("删除失败");
            } else {
                mDeleteComplete = true;
                checkAllComplete();
            }
        }
    }
}

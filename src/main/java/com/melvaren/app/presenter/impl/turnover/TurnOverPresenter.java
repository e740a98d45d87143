/*
 * Presents the shift handover report, today's summary and cash-box clearing to a TurnOverView. The
 * report comes from a CursorLoader with id 2200 on the reports content provider, and
 * onLoadFinished parses its JSON columns into a ShiftReport and a BookMember. Today's summary is
 * fetched through an RxJava Observable that runs a local service call. Clearing cash runs an
 * AsyncTask that posts a transfer to the accounts provider. onDestroyView sets mView to null, and
 * every result path checks it first, so results that arrive after destruction are dropped.
 */
package com.melvaren.app.presenter.impl.turnover;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.turnover.ITurnOverPresenter;
import com.melvaren.app.view.turnover.TurnOverView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.ShiftReport;
import com.melvaren.lib.modcore.model.TodaySummary;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 交班报表 view操作presenter
 */

public class TurnOverPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        ITurnOverPresenter {

    /**
     * Nullable because onDestroyView clears it, so every callback must check it before use.
     */
    @Nullable
    private TurnOverView mView;

    /**
     * Kept so clearCashBox can refuse a new task while this one is RUNNING, and so onDestroyView
     * can cancel it.
     */
    private ClearCashBoxTask mClearCashBoxTask;


    public TurnOverPresenter(@NonNull TurnOverView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void queryTurnOverInfo() {
        if (mView == null) {
            return;
        }

        // Destroying the loader first forces a fresh query, because initLoader alone would reuse
        // an existing loader 2200 and redeliver its cached cursor.
        mLoaderManager.destroyLoader(2200);
        mLoaderManager.initLoader(2200, null, this);
    }

    @Override
    public void onDestroyView() {
        // The loader and the task are stopped before the view reference is dropped.
        destroyLoader();

        if (mClearCashBoxTask != null) {
            mClearCashBoxTask.cancel(true);
            mClearCashBoxTask = null;
        }

        mView = null;
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Only id 2200 is handled; any other id yields a null loader.
        if (2200 == id) {
            // The path is appended as plain text to the provider's reports URI string before it is
            // parsed.
            Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName())
                    + "calculate/turnOverReport");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView == null) {
            return;
        }
        
        if (2200 == loader.getId()) {
            int bookMemberColumnIndex = 0;
            int operatorIndex = 0;
            int workBeginTimeIndex = 0;

            ShiftReport shiftReport = new ShiftReport();
            BookMember operator = new BookMember();
            int workBeginTime = 0;

            // If the cursor is null or empty, the view still gets a call, with an empty
            // ShiftReport, an empty BookMember and a start time of 0.
            if (data != null && data.moveToFirst()) {
                bookMemberColumnIndex = data.getColumnIndex("bookMemberReport");
                operatorIndex = data.getColumnIndex("operator");
                workBeginTimeIndex = data.getColumnIndex("workBeginTime");

                // Only the first row is read; the report and the operator are stored as JSON text
                // in their columns.
                String jsonReport = data.getString(bookMemberColumnIndex);
                shiftReport = JSONObject.parseObject(jsonReport, ShiftReport.class);

                String jsonOperator = data.getString(operatorIndex);
                operator = JSONObject.parseObject(jsonOperator, BookMember.class);

                workBeginTime = data.getInt(workBeginTimeIndex);
            }
            mView.showShiftReport(shiftReport, operator, workBeginTime);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(2200);
    }

    @Override
    public void queryTodaySummary() {
        // The summary is computed inside ProductLocalSaver.runLocal and handed to the subscriber
        // through onNext.
        Observable.create((ObservableOnSubscribe<TodaySummary>) emitter -> {
            new ProductLocalSaver<>(mContext).runLocal(manager -> {
                TodaySummary summary = manager.getReportService().getTodaySummary();
                emitter.onNext(summary);
                return summary;
            });
        }).compose(applySchedulers()).subscribe((Consumer<TodaySummary>) summary -> {
            if (mView != null) {
                mView.showTodaySummary(summary);
            }
        }, (Consumer<Throwable>) throwable -> {
            if (mView != null) {
                mView.showTodaySummary(null);
            }
        });
    }

    @Override
    public void clearCashBox(double clearCash, String remark) {
        // Re-entry guard: a call made while a clearing task is still running is ignored.
        if (mClearCashBoxTask != null && mClearCashBoxTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        mClearCashBoxTask = new ClearCashBoxTask(clearCash, remark);
        mClearCashBoxTask.execute();
    }

    /**
     * A non-static inner class, so it reads the presenter's mContext and mView when it runs.
     */
    private class ClearCashBoxTask extends AsyncTask<Void, Void, Boolean> {
        /** 需要清空的现金 */
        private double clearCash;
        /** 清空现金备注 */
        private String remark;

        ClearCashBoxTask(double clearCash, String remark) {
            this.clearCash = clearCash;
            this.remark = remark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no context it returns false without touching the provider, and the view is told
            // the clearing failed.
            if (mContext == null) {
                return false;
            }

            // fromAccountUUID 要清空资金的来源账户ID
            final String fromAccountUUID = "0EA03B3C-0889-11E7-9041-F5787E85AE31";

            // toAccountUUID 清空资金的去向账户ID
            final String toAccountUUID = "27F795B4-3BC2-40F8-990A-5A34497AF08B";
            // Funds move between the two fixed account ids above through a single update call on
            // the transfer URI.
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = ProviderContracts.Accounts.getTransferAccountUri(mContext.getPackageName());

            ContentValues values = ModelValues.toTransferValues(
                    fromAccountUUID,
                    toAccountUUID,
                    clearCash,
                    remark
            );

            int updateCount = resolver.update(uri, values, null, null);
            // Success means exactly one row was updated; a count of 0 or 2 both count as failure.
            return updateCount == 1;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mView != null) {
                // The view gets both the outcome and the amount it asked to clear.
                mView.setCashTotal(result, clearCash);
            }
        }
    }
}

/*
 * Loads the single book-info record from the content provider through a CursorLoader, keeps it in
 * mBookInfo, and later writes a chosen book type back to the provider on a background AsyncTask,
 * reporting loading, success and failure to the view. loadBookInfoData must have delivered a
 * parsed record before updateBookInfo can succeed; otherwise the update is rejected with an error
 * message. onDestroyView cancels any running update and destroys the loader.
 */
package com.melvaren.app.presenter.impl.guidepage;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.location.LocationSearchView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.guidepage.IChooseTypePresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.netease.nim.uikit.R;

/**
 * 选择店铺类型界面的Presenter.
 */

public class ChooseTypePresenter extends AbsPresenter implements
        LoaderManager.LoaderCallbacks<Cursor>, IChooseTypePresenter {

    /**
     * Loader ID.
     */
    private static final int LOAD_ID_BOOK_INFO = 0x00;


    /**
     * Kept so onDestroyView can destroy the loader; it is set only inside loadBookInfoData.
     */
    private LoaderManager mSupportLoaderManager;
    /**
     * Stays null until a load finishes with a cursor that parses; updateBookInfo changes it in
     * memory and the task writes it back.
     */
    private BookInfo mBookInfo;
    /**
     * Lets updateBookInfo avoid starting a second task while one is still running.
     */
    private BookInfoUpdateTask mBookInfoUpdateTask;
    /**
     * Null when the view is not a LocationSearchView, which is why every view call is guarded.
     */
    private LocationSearchView mChooseTypeView;

    public ChooseTypePresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof LocationSearchView) {
            this.mChooseTypeView = (LocationSearchView) view;
        }
    }

    @Override
    public void loadBookInfoData() {

        // Fetched again on each call; if it is null, no loading text is shown and no query starts.
        mSupportLoaderManager = mActivity.getSupportLoaderManager();

        if (mSupportLoaderManager != null) {

            if (mChooseTypeView != null) {
                mChooseTypeView.showAddress(mContext.getString(R.string.loading));
            }

            // initLoader reuses an existing loader with this ID, so repeated calls do not start a
            // second query.
            mSupportLoaderManager.initLoader(LOAD_ID_BOOK_INFO, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        CursorLoader cursorLoader = null;

        if (id == LOAD_ID_BOOK_INFO) {
            Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
            // Null projection, selection and sort order query every column and row at the
            // book-info URI; parseBookInfo then reduces the cursor to one record.
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        // Any other ID yields null.
        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mBookInfoUpdateTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the view is not touched after it is
            // destroyed.
            mBookInfoUpdateTask.cancel(true);
            mBookInfoUpdateTask = null;
        }

        if (mSupportLoaderManager != null) {
            mSupportLoaderManager.destroyLoader(LOAD_ID_BOOK_INFO);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mChooseTypeView != null) {
            // 清除显示内容.
            mChooseTypeView.clearResults();
        }

        // A null cursor keeps the previously parsed record.
        if (loader.getId() == LOAD_ID_BOOK_INFO && data != null) {
            mBookInfo = CursorModelParser.parseBookInfo(data);
        }

        if (mChooseTypeView != null) {
            // Passes true only when a record is available for updating.
            mChooseTypeView.setSearching(mBookInfo != null);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void updateBookInfo(String bookType) {
        if (mChooseTypeView != null) {
            if (!TextUtils.isEmpty(bookType)) {
                // Reached when an update is requested before loading has produced a record.
                if (mBookInfo == null) {
                    mChooseTypeView.clearResults();
                    mChooseTypeView.showSearchError("更新失败");
                    return;
                }
                // The task reads mBookInfo in the background, so the type must be set before it
                // starts.
                mBookInfo.setBookType(bookType);
                // While a task is running, the new type is still stored on mBookInfo, but no
                // second task starts.
                if (mBookInfoUpdateTask == null || mBookInfoUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mBookInfoUpdateTask = new BookInfoUpdateTask();
                    mBookInfoUpdateTask.execute();
                }
            } else {
                mChooseTypeView.clearResults();
                mChooseTypeView.showSearchError("请选择店铺类型");
            }
        }
    }

    class BookInfoUpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // 更新账本信息.
            ContentValues contentValues = ModelValues.toBookInfoValues(mBookInfo);

            Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
            int result = mContext.getContentResolver().update(uri, contentValues, null, null);
            // Success means exactly one row changed; zero rows or several rows both count as
            // failure.
            return (result == 1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mChooseTypeView != null) {
                mChooseTypeView.clearResults();
            }

            if (result) {
                if (mChooseTypeView != null) {
                    mChooseTypeView.showNoResult();
                }
            } else {
                if (mChooseTypeView != null) {
                    mChooseTypeView.showSearchError("更新失败");
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mChooseTypeView != null) {
                mChooseTypeView.showAddress("正在更新");
            }
        }

    }
}

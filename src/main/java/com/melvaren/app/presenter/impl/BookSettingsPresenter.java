/*
 * Reads and writes book settings through the content provider: the auto-handle-order flag on a
 * settings path, and the negative-inventory flag inside the full book-info record. The three
 * AsyncTask methods share one slot, mTask, so a call made while a task is running is dropped.
 * updateNegativeInventorySetting needs mBookInfo, which is filled only when loader 104, started by
 * loadInventorySettings, finishes. Results go to the view only when it implements
 * BookInfoEditView, and the view is cleared in onDestroyView.
 */
package com.melvaren.app.presenter.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.BookInfoEditView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IBookSettingsPresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class BookSettingsPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IBookSettingsPresenter {

    private BookInfoEditView mSettingsView;

    /**
     * Shared task slot; a new task is created only when the previous one is not running, so at
     * most one of these tasks runs at a time.
     */
    private AsyncTask<Void, Void, String> mTask;

    /**
     * Last book info parsed by loader 104; null until that load finishes.
     */
    private BookInfo mBookInfo;

    public BookSettingsPresenter(@NonNull BaseView baseView) {
        super(baseView);
        if (baseView instanceof BookInfoEditView) {
            mSettingsView = (BookInfoEditView) baseView;
        }
    }

    @Override
    public void queryAutoHandleOrderSettings() {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new AsyncTask<Void, Void, String>() {
                // Set on the worker thread in doInBackground and read in onPostExecute; stays
                // false when the cursor is null.
                boolean status = false;

                @Override
                protected String doInBackground(Void... params) {
                    Uri uri = ProviderContracts.BookInfo.getBookInfoPathUri(mContext.getPackageName(), "settings/autoHandleOrder");
                    String errorMsg = null;
                    Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null) {
                        errorMsg = "获取自动接单状态失败";
                    } else {
                        cursor.moveToFirst();
                        // The first column of the first row holds the flag as text; parseBoolean
                        // gives true only for "true" in any letter case, so "1" or null gives
                        // false.
                        status = Boolean.parseBoolean(cursor.getString(0));
                        cursor.close();
                    }
                    return errorMsg;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (mSettingsView != null) {
                        // The returned error text is not used here; only status reaches the view.
                        mSettingsView.setEditable(status);
                    }
                }
            };
            mTask.execute();
        }
    }

    @Override
    public void updateAutoHandleOrderSettings(final boolean enable) {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    ContentValues contentValues = new ContentValues();
                    // The boolean is stored under the settings_auto_handle_order column key.
                    contentValues.put("settings_auto_handle_order", enable);
                    Uri uri = ProviderContracts.BookInfo.getBookInfoPathUri(mContext.getPackageName(), "settings/autoHandleOrder");
                    String errorMsg = null;
                    int updateCount = mContext.getContentResolver().update(uri, contentValues, null, null);

                    // Only a negative count is treated as failure; 0 rows updated still counts as
                    // success.
                    if (updateCount < 0) {
                        errorMsg = "更新自动接单状态失败";
                    }
                    return errorMsg;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (mSettingsView != null) {
                        // showError gets null on success, so the view receives the call either
                        // way.
                        mSettingsView.showError(s);
                    }
                }
            };
            mTask.execute();
        }
    }

    @Override
    public void loadInventorySettings() {
        // No destroy first, so a repeated call reuses the existing loader.
        mLoaderManager.initLoader(104, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        destroyLoader();
        mSettingsView = null;
        super.onDestroyView();
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(104);
    }

    @Override
    public void updateNegativeInventorySetting(final boolean enableNegativeInventory) {
        // Returns without feedback when no book info has loaded yet or another settings task is
        // running.
        if (mBookInfo == null || (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        mTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The cached mBookInfo is changed on the worker thread before the whole record is
                // written back, so the cache holds the requested value even if the update fails.
                mBookInfo.enableNegativeInventory = enableNegativeInventory;
                ContentValues contentValues = ModelValues.toBookInfoValues(mBookInfo);
                Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
                int updateCount = mContext.getContentResolver().update(uri, contentValues, null, null);

                return updateCount < 0 ? "设置负库存状态失败" : null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (mSettingsView != null) {
                    mSettingsView.showError(s);
                }
            }
        };
        mTask.execute();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (104 == id) {
            // Caches the parsed record for updateNegativeInventorySetting before showing it.
            mBookInfo = CursorModelParser.parseBookInfo(data);
            if (mSettingsView != null) {
                mSettingsView.showBookInfo(mBookInfo);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is ignored; every loader created here reads the book-info URI.
        Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
        return new CursorLoader(mContext, uri, null, null, null, null);
    }

}

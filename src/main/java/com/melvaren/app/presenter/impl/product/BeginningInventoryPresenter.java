/*
 * Loads the beginning inventory rows of one product on a background thread and hands the parsed
 * list to the attached view. loadBeginningInventory cancels any earlier task and starts a
 * LoadBeginningInventoryTask. That task queries the content provider with the product UUID
 * appended to the beginning-inventory URI, parses the cursor and posts the list back. The nullable
 * view is shared state: onDestroyView clears it, and both the background step and onPostExecute
 * check it, so nothing is delivered once the view is detached.
 */
package com.melvaren.app.presenter.impl.product;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.warehouse.BeginningInventoryView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.IBeginningInventoryPresenter;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

public class BeginningInventoryPresenter extends AbsPresenter implements IBeginningInventoryPresenter {

    /**
     * Null after onDestroyView, and every use checks for null first.
     */
    @Nullable
    private BeginningInventoryView mView;
    private LoadBeginningInventoryTask mTask;

    public BeginningInventoryPresenter(@NonNull BeginningInventoryView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadBeginningInventory(String uuid) {
        if (mView != null) {
            // Cancelling the previous task means only the latest request reaches the view when
            // calls overlap, because a cancelled AsyncTask runs onCancelled instead of
            // onPostExecute.
            if (mTask != null) {
                mTask.cancel(true);
            }
            mTask = new LoadBeginningInventoryTask(uuid);
            mTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    private class LoadBeginningInventoryTask extends AsyncTask<Void, Void, List<BeginningInventoryInfo>> {

        private String productUUID;

        public LoadBeginningInventoryTask(String uuid) {
            productUUID = uuid;
        }

        @Override
        protected List<BeginningInventoryInfo> doInBackground(Void... params) {
            List<BeginningInventoryInfo> beginningInventoryInfoList = null;
            // If the view is gone or the task was cancelled before it started, the task marks
            // itself cancelled and returns null, which never reaches onPostExecute.
            if (mView == null || isCancelled()) {
                cancel(false);
            } else {
                Uri uri = ProviderContracts.Products.getBeginningInventoryUri(mContext.getPackageName());
                // For a UUID "abc" the query URI is the beginning-inventory URI with the path
                // segment "abc" appended.
                Uri productUri = Uri.withAppendedPath(uri, productUUID);

                Cursor cursor = mContext.getContentResolver().query(productUri, null, null, null, null);

                // Starting from an empty list means a null cursor or a cancellation during the
                // query still yields an empty list rather than null.
                beginningInventoryInfoList = new ArrayList<>();
                if (!isCancelled() && cursor != null && cursor.getCount() >= 0) {
                    beginningInventoryInfoList = CursorModelParser.parseBeginningInventoryInfos(cursor);
                }

                // The cursor is closed right after parsing in every branch, so the returned list
                // must not depend on the cursor staying open.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return beginningInventoryInfoList;
        }

        @Override
        protected void onPostExecute(List<BeginningInventoryInfo> result) {
            super.onPostExecute(result);

            // The view may have been detached between the background step and this callback.
            if (mView != null) {
                mView.showBeginningInventory(result);
            }
        }
    }
}

/*
 * Shows table usages and starts table lock, release and change operations. Usage lists come from
 * two CursorLoaders, loader 903 for all usages and loader 904 for the usages of one manifest ID,
 * and each finished load is parsed and handed to the view. Operations are started on
 * TableUsageOpService, choosing its remote or local variant from the host cash register
 * preference, and their outcomes are not returned by these calls. The three registered local
 * actions carry operation results, which onLocalReceive routes to the matching view method.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.TableUsageOpService;

import java.util.List;

public class TableUsagePresenter extends AbsPresenter implements ITableUsagePresenter, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key carrying the manifest ID from queryTableUsage to onCreateLoader for loader 904.
     */
    private static final String EXTRA_KEY_MANIFEST_ID = "extra.manifestID";

    @Nullable
    private TableUsageView mView;

    public TableUsagePresenter(@NonNull TableUsageView view) {

        super(view);
        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.tryLockTable",
                "action.releaseTable",
                "action.changeTable"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {

        // Broadcasts arriving after onDestroyView are ignored because the view is then null.
        if (mView != null) {
            String action = intent.getAction();
            if ("action.tryLockTable".equals(action)) {
                // A missing result extra reads as false, i.e. as failure.
                boolean result = intent.getBooleanExtra("extra.result", false);
                String resultDesc = intent.getStringExtra("extra.result.desc");
                TableUsage tableUsage = (TableUsage) intent.getParcelableExtra("extra.tableUsage");
                mView.showUsage(result, resultDesc, tableUsage);
            } else if ("action.releaseTable".equals(action)) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String resultDesc = intent.getStringExtra("extra.result.desc");
                TableUsage tableUsage = (TableUsage) intent.getParcelableExtra("extra.tableUsage");
                mView.showUsageDetail(result, resultDesc, tableUsage);
            } else if ("action.changeTable".equals(action)) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String resultDesc = intent.getStringExtra("extra.result.desc");
                // A change result carries no TableUsage, only the flag and description.
                mView.showUsageError(result, resultDesc);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        if (id == 903) {
            Uri uri = ProviderContracts.TableUsage.getTableUsageUri(mContext.getPackageName());
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (id == 904) {
            // Loader 904 always gets a Bundle from queryTableUsage; an empty or missing manifest
            // ID leaves the loader null.
            String manifestID = args.getString(EXTRA_KEY_MANIFEST_ID);
            if (!TextUtils.isEmpty(manifestID)) {
                Uri baseUri = ProviderContracts.TableUsage.getTableUsageByIdUri
                        (mContext.getPackageName(), manifestID);
                loader = new CursorLoader(mContext, baseUri, null, null, null, null);
            }
        }
        return loader;
    }

    @Override
    public void onDestroyView() {

        // Both loaders are destroyed before the view is dropped so no load result is delivered to
        // a view being torn down.
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(903);
            mLoaderManager.destroyLoader(904);
        }
        this.mView = null;
        super.onDestroyView();

    }

    @Override
    public void queryCurrentTableUsage() {
        // initLoader reuses an existing loader 903 if there is one, so repeated calls do not start
        // a new query.
        mLoaderManager.initLoader(903, null, this);
    }

    @Override
    public void queryTableUsage(String manifestID) {
        // initLoader would reuse an existing loader 904 and ignore the new Bundle, so it is
        // destroyed first to make the new manifest ID take effect.
        mLoaderManager.destroyLoader(904);
        Bundle extra = new Bundle();
        extra.putString(EXTRA_KEY_MANIFEST_ID, manifestID);
        mLoaderManager.initLoader(904, extra, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();
        // Both loaders return the same row shape, so one parser serves both, and the view cannot
        // tell which loader produced the list.
        if (id == 903 || id == 904) {
            List<TableUsage> list = CursorModelParser.parseTableUsages(data);
            if (mView != null) {
                mView.showUsages(list);
            }
        }
    }

    @Override
    public void tryOpenTable(TableUsage tableUsage) {

        // The preference picks the remote variant of the service call; otherwise the local one
        // runs.
        if (AppPreferences.isHostCashRegisterEnabled()) {
            TableUsageOpService.startTryLockTableRemote(mContext, tableUsage);
        } else {
            TableUsageOpService.startTryLockTable(mContext, tableUsage);
        }
    }

    @Override
    public void releaseTable(long tableID, @Nullable Manifest manifest) {

        if (AppPreferences.isHostCashRegisterEnabled()) {
            TableUsageOpService.startReleaseTableRemote(mContext, tableID, manifest);
        } else {
            TableUsageOpService.startReleaseTable(mContext, tableID, manifest);
        }
    }

    @Override
    public void tryChangeTable(long originTableID, long targetTableID, String manifestID) {

        if (AppPreferences.isHostCashRegisterEnabled()) {
            // The flag is true only when the device is none of the three types checked here.
            boolean isHost = (!DeviceTypeChecker.isCashRegister()) && (!DeviceTypeChecker.isCloudPos()) && (!DeviceTypeChecker
                    .isAny());
            TableUsageOpService.startChangeTableRemote(mContext, originTableID, targetTableID
                    , manifestID, isHost);
        } else {
            // The local change path does not use the manifest ID.
            TableUsageOpService.startChangeTable(mContext, originTableID, targetTableID);
        }
    }

    /**
     * This presenter keeps no reference to the cursor, so there is nothing to clear on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}

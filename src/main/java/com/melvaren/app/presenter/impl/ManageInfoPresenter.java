/*
 * Loads business analysis data for the current account book through a cursor loader and shows it
 * in the view. loadAnalysisInfo reads the current book id and passes it in the loader arguments,
 * onCreateLoader turns it into a provider query, and onLoadFinished parses the cursor into a
 * ManageInfo for the view.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.view.IManageInfoView;
import com.melvaren.app.presenter.IManagerInfoPresenter;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.lib.modcore.model.ManageInfo;
import com.melvaren.lib.modservice.parser.CursorParser;
import com.melvaren.lib.modservice.provider.ProviderContract;
import com.melvaren.useragent.BookUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

/**
 * 经营情况的presenter
 *
 */

public class ManageInfoPresenter extends BasePresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IManagerInfoPresenter {

    private static final int LOADER_ID_MANAGE_INFO = 2008;
    @Nullable
    private IManageInfoView mView;

    public ManageInfoPresenter(@NonNull IManageInfoView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadAnalysisInfo() {
        if (mView == null) return;
        // Destroying the loader first makes initLoader call onCreateLoader again with the new
        // bundle; otherwise an existing loader with this id would keep its old arguments and
        // cached result.
        mLoaderManager.destroyLoader(LOADER_ID_MANAGE_INFO);

        // 补充经营情况查询参数
        String bookId = getCurrentBookId();
        Bundle bundle = new Bundle();
        bundle.putString("bookId", bookId);

        mLoaderManager.initLoader(LOADER_ID_MANAGE_INFO, bundle, this);
    }

    private String getCurrentBookId() {
        // The id stays empty when the current agent is not a BookUserAgent, and that empty id is
        // still sent with the query.
        String currentBookId = "";
        UserAgent userBook = UserAgentManager.getInstance(mContext).getCurrentAgent();
        if (userBook instanceof BookUserAgent) {
            currentBookId = ((BookUserAgent) userBook).getBookId();
        }
        return currentBookId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_ID_MANAGE_INFO:
                String[] selectArgs = new String[]{args.getString("bookId")};
                Uri uriManageInfo = ProviderContract.AccountBook.getManageInfoUri(mActivity.getPackageName());
                // The selection is the plain string "bookId" with the id as its only argument; how
                // they are applied is up to the content provider. Unknown loader ids yield null.
                loader = new CursorLoader(mActivity, uriManageInfo, null, "bookId", selectArgs, null);
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mView == null) return;
        if (loader.getId() == LOADER_ID_MANAGE_INFO) {
            ManageInfo manageInfo = CursorParser.parseManageInfo(cursor);
            mView.showManageInfo(manageInfo);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        // The view is cleared before the loader is destroyed, and onLoadFinished checks it, so a
        // late result never reaches a destroyed view.
        mView = null;
        mLoaderManager.destroyLoader(LOADER_ID_MANAGE_INFO);
        super.onDestroyView();
    }
}

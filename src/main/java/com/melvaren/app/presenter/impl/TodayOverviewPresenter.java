/*
 * Loads today's business overview from the reports content URI through a CursorLoader with id
 * 2008, parses the cursor into a BizOverview and passes it to the OverviewView. getTodayOverview
 * destroys and re-creates the loader, so each call runs a fresh query. onDestroyView destroys the
 * loader and drops the view.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.OverviewView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ITodayOverviewPresenter;
import com.melvaren.lib.modcore.model.BizOverview;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class TodayOverviewPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, ITodayOverviewPresenter {
    private OverviewView mView = null;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public TodayOverviewPresenter(@NonNull OverviewView view) {
        super(view);
        this.mView = view;
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(2008);
    }

    @Override
    public void getTodayOverview() {
        if (mView != null) {
            //先销毁旧的加载器，再重新加载
            mLoaderManager.destroyLoader(2008);
            mLoaderManager.initLoader(2008, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        // Any other id returns null, so this presenter only creates loader 2008.
        if (2008 == id) {
            // The path is appended to the reports URI as a plain string, giving the reports base
            // followed by calculate/todayOverview.
            Uri uri = Uri.parse(
                    ProviderContracts.Reports.getUri(mContext.getPackageName()) + "calculate/todayOverview");
            result = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return result;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView != null) {
            // Results are shown only while the view is bound and only for loader 2008.
            if (2008 == loader.getId()) {
                BizOverview bizOverview = CursorModelParser.parseBizOverview(data);
                mView.showOverview(bizOverview);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed before the view is dropped, so no result is delivered to a
        // released view.
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }
}

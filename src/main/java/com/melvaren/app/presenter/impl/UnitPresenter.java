/*
 * Loads every unit through a CursorLoader with id 116 on the provider's units URI and shows the
 * parsed list on a UnitListView. loadAllUnit destroys and re-creates the loader so each call
 * queries again. onDestroyView destroys the loader and clears the view.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.UnitListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IUnitPresenter;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class UnitPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, IUnitPresenter {
    private UnitListView mView;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public UnitPresenter(@NonNull UnitListView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void loadAllUnit() {
        //开启单位加载器
        mLoaderManager.destroyLoader(116);
        // initLoader alone would reuse an existing loader 116 and its cached cursor. The destroy
        // beforehand makes each call reload.
        mLoaderManager.initLoader(116, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        // Only id 116 gets a loader; the query uses no projection, selection or sort order.
        if (116 == id) {
            //单位 URI
            Uri unitsUri = ProviderContracts.Units.getUnitsUri(mContext.getPackageName());
            result = new CursorLoader(mContext, unitsUri,
                    null, null, null, null);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is parsed as soon as loader 116 finishes, even when the view is gone; the
        // list is then dropped.
        if (116 == loader.getId()) {
            //转换数据
            List<Unit> units = CursorModelParser.parseUnits(data);
            //显示结果
            if (mView != null) {
                mView.showUnits(units);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed before the view is cleared, the same order
        // TodayOverviewPresenter uses.
        mLoaderManager.destroyLoader(116);
        mView = null;
        super.onDestroyView();
    }
}

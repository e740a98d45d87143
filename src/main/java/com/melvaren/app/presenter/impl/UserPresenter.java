/*
 * Loads the stored user info through a CursorLoader with id 100 and passes it to a UserInfoView.
 * loadUserInfo destroys any running loader 100 and starts a new one, so each call re-queries.
 * onLoadFinished either only ends the loading state or shows the parsed info, depending on which
 * of the token and display name are present.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.UserInfoView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IUserPresenter;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class UserPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, IUserPresenter {

    private UserInfoView mView = null;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public UserPresenter(@NonNull UserInfoView view) {
        super(view);
        mView = view;
    }

    /**
     * Each call destroys loader 100 first, so a pending load is dropped and replaced by a new
     * query.
     */
    @Override
    public void loadUserInfo() {
        //1、销毁所有可能没完成的loader
        this.destroyLoader();
        //2、重新启动一个新的loader
        mLoaderManager.initLoader(100, null, this);
    }

    @Override
    public void destroyLoader() {
        // This method is null-checked here, while loadUserInfo calls initLoader directly after it.
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(100);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Ids other than 100 return null.
        if (id == 100) {
            Uri infoUri = ProviderContracts.UserInfo
                    .getUserInfoUri(mContext.getPackageName());
            cursorLoader = new CursorLoader(
                    mContext, infoUri, null, null, null, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView != null) {
            // With an empty token and a non-empty display name, only dismissLoading is called. In
            // every other case showUserInfo gets the parsed info, including when both the token
            // and the name are empty.
            UserInfo userInfo = CursorModelParser.parseUserInfo(data);

            //没有token但有显示名称时，只关闭加载状态
            if (TextUtils.isEmpty(userInfo.getToken()) && !TextUtils.isEmpty(userInfo.getDisplayName())) {
                mView.dismissLoading();
            } else {
                mView.showUserInfo(userInfo);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        // The view is cleared before the loader is destroyed, so a delivery during teardown finds
        // a null view.
        mView = null;
        destroyLoader();
        super.onDestroyView();
    }
}

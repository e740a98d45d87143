/*
 * Loads the list of service windows from ServiceWindowProvider and pushes it to the view. The load
 * is an asynchronous stream tied to this presenter's lifetime through bindToPresenter. Success
 * shows the list with an empty message, and failure shows an error message with an empty list.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.ServerWindowView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IMMRSrvWindowPresenter;
import com.melvaren.lib.modservice.provider.ServiceWindowProvider;

import java.util.ArrayList;

/**
 * 描述:服务窗口列表
 */

public class MMRSrvWindowPresenter extends AbsPresenter implements IMMRSrvWindowPresenter {

    @Nullable
    ServerWindowView mView;

    private ServiceWindowProvider mProvider;

    public MMRSrvWindowPresenter(@NonNull ServerWindowView view) {
        super(view);
        mView = view;

        // The provider is built once from the base class's context and reused for every
        // listServiceWindow call.
        mProvider = new ServiceWindowProvider(mContext);
    }

    @Override
    public void listServiceWindow() {
        mProvider.loadServiceWindows()
                .compose(bindToPresenter())
                .subscribe(windowList -> {
                    if (mView != null) {
                        mView.showServerWindows(true, "", windowList);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.showServerWindows(false,
                                msgOrError(throwable, "获取数据失败"),
                                new ArrayList<>());
                    }
                });
    }
}

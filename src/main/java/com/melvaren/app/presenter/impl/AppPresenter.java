/*
 * Reports a fixed version name "5.4.6", version code 94 and a debug flag of false as constants,
 * with nothing read at runtime.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAppPresenter;

/**
 * 默认实现
 *
 */
public class AppPresenter extends AbsPresenter implements IAppPresenter {

    public AppPresenter(@NonNull BaseView view) {
        super(view);
    }

    @Override
    public String getAppVerName() {
        return "5.4.6";
    }

    @Override
    public int getAppVersionCode() {
        return 94;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}

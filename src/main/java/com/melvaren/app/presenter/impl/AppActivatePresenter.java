/*
 * Sends an activation code or a trial application through AppProvider and reports the Boolean
 * outcome to the ResultNotifyView. Each request is tied to the presenter lifecycle with
 * bindToPresenter. The success path passes the provider's result together with a fixed failure
 * text. The error path always passes false and a message that msgOrError builds from the throwable
 * and that same text.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.functions.Consumer;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.ResultNotifyView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAppActivatePresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.provider.AppProvider;
import com.melvaren.useragent.bean.AddressBean;

/**
 * 应用激活的Presenter
 *
 */
public class AppActivatePresenter extends AbsPresenter implements IAppActivatePresenter {

    private ResultNotifyView mView;

    private AppProvider mProvider;

    public AppActivatePresenter(@NonNull ResultNotifyView view) {
        super(view);
        mView = view;

        // mContext is set by AbsPresenter, so the provider can only be built after super(view) has
        // run.
        mProvider = new AppProvider(mContext);
    }

    @Override
    public void activateApp(String activateCode) {
        // The device id from NetworkUtils is sent alongside the user's code.
        mProvider.activate(NetworkUtils.getDeviceId(mContext), activateCode)
                .compose(bindToPresenter())
                .subscribe((Consumer<Boolean>) result -> {
                    if (mView != null) {
                        mView.showResult(result, "\u6fc0\u6d3b\u5931\u8d25");
                    }
                }, (Consumer<Throwable>) error -> {
                    if (mView != null) {
                        mView.showResult(false, msgOrError(error, "\u6fc0\u6d3b\u5931\u8d25"));
                    }
                });
    }

    @Override
    public void trialApp(String name, String phoneNo, AddressBean province, AddressBean city, AddressBean district) {
        // The three address levels are passed through unchanged to the provider.
        mProvider.applyTrial(name, phoneNo, province, city, district)
                .compose(bindToPresenter())
                .subscribe((Consumer<Boolean>) result -> {
                    if (mView != null) {
                        mView.showResult(result, "\u7533\u8bf7\u8bd5\u7528\u5931\u8d25");
                    }
                }, (Consumer<Throwable>) error -> {
                    if (mView != null) {
                        mView.showResult(false, msgOrError(error, "\u7533\u8bf7\u8bd5\u7528\u5931\u8d25"));
                    }
                });
    }
}

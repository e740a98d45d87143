/*
 * Searches for addresses matching a query through AddressProvider and passes the results to the
 * view together with the caller's requestId, so the view can match them to the query that asked.
 * Failures reach the view as a message. Every search subscription is collected in a
 * CompositeDisposable that is cleared when the view is destroyed.
 */
package com.melvaren.app.ui.guidepage;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modservice.provider.AddressProvider;
import com.melvaren.useragent.bean.AddressBean;

import java.util.List;

/**
 * 根据输入内容搜索地址, 然后显示在相应的列表中
 */

public class AddressPresenter extends AbsPresenter {

    interface AddressView extends BaseView {

        /**
         * 显示搜索到的地址
         *
         * @param requestId 搜索内容的id
         * @param data      搜索回来的项
         */
        void showAddresses(int requestId, List<AddressBean> data);

        /**
         * 显示错误信息
         * @param error 错误信息
         */
        void showError(String error);
    }

    private AddressView mView;

    /**
     * Disposable容器
     */
    private io.reactivex.disposables.CompositeDisposable mDisposable;

    private AddressProvider mProvider;

    public AddressPresenter(@NonNull AddressView addressView) {
        super(addressView);
        mView = addressView;
        mDisposable = new io.reactivex.disposables.CompositeDisposable();
        // The provider is built from the context set up by the AbsPresenter constructor.
        mProvider = new AddressProvider(mContext);
    }

    /**
     * 根据搜索的内容来查找地址
     *
     * @param requestId 查找内容的id
     * @param query     查找内容
     */
    void getAddressInfo(final int requestId, String query) {
        // Each call adds a new subscription without cancelling earlier ones, so results for
        // several requestIds can arrive. Errors are passed to msgOrError along with a default
        // text.
        mDisposable.add(mProvider.searchAddress(query).subscribe((io.reactivex.functions.Consumer<List<AddressBean>>) addresses -> mView.showAddresses(requestId, addresses), (io.reactivex.functions.Consumer<Throwable>) throwable -> {
            mView.showError(msgOrError(throwable, "获取数据失败"));
        }));
    }

    @Override
    public void onDestroyView() {
        // clear() disposes every pending search so that no result reaches a destroyed view, and it
        // leaves the container able to take new subscriptions.
        mDisposable.clear();
        super.onDestroyView();
    }
}

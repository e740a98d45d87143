/*
 * Presenter contract for fetching the store's member configuration.
 */
package com.melvaren.app.presenter.register;

import com.melvaren.app.presenter.IPresenter;

/**
 * 会员信息配置的Presenter
 */
public interface IMemberConfigPresenter extends IPresenter {

    /**
     * 开始获取店铺下的会员配置信息
     */
    void startGetMemberConfig();

    /**
     * Overload that takes an isRefresh flag, unlike the no-argument form.
     */
    void startGetMemberConfig(boolean isRefresh);
}

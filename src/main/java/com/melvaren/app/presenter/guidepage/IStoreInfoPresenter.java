/*
 * Declares loading and updating store information and getting the device location, with an
 * overload whose flag turns location lookup on or off, plus a location-permission request.
 */
package com.melvaren.app.presenter.guidepage;

import com.melvaren.app.presenter.IPresenter;

public interface IStoreInfoPresenter extends IPresenter {

    /**
     * 加载店铺信息
     */
    void loadBookData();

    /**
     * 更新指定店铺的信息
     */
    void updateBookInfo();

    /**
     * 获取本地位置
     */
    void tryToGetLocation();

    /**
     * 获取本地位置
     * @param isTryGetLocation 是否启用获取位置的功能
     */
    void tryToGetLocation(boolean isTryGetLocation);

    /**
     * 请求获取位置的权限
     */
    void requestLocationPermission();

}

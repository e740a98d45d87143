/*
 * Presenter contract for takeout booking: register a store with a provider, switch the online
 * state, and read or set an auto flag.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

public interface IBookPresenter extends IPresenter {

    void register(String storeConfigId, String provider, String storeId, String storeName);

    void operate(boolean isOnline);

    void queryAuto();

    void setAuto(boolean isAuto);

}

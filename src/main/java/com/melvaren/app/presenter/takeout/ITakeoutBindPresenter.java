/*
 * Presenter contract to query bind info, bind or unbind a platform by int id, and sync data after
 * binding using a source store id.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:外卖平台绑定接口
 */

public interface ITakeoutBindPresenter extends IPresenter {

    void queryTakeoutBindInfo();

    void bindTakeoutPlatform(int takeoutId);

    void unbindTakeoutPlatform(int takeoutId);

    void syncDataAfterBind(String sourceStoreId);

}

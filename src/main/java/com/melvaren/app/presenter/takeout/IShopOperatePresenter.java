/*
 * Presenter contract to query the takeout shop's operating state and to set a time given as a
 * string.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:外卖营业状态设置接口
 */

public interface IShopOperatePresenter extends IPresenter {
    void queryOperateState();
    void setTime(String time);
}

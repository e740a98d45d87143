package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.BookMember;

/**
 * 收银设备相关数据接口
 */
public interface ICashRegisterPresenter extends IPresenter {
    /**
     * 加载收银设备
     */
    void loadCashRegister();

    /**
     * 解绑收银设备
     */
    void unbindCashRegister(BookMember registerMember);
}

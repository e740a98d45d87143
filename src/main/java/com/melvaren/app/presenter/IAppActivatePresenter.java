package com.melvaren.app.presenter;

import com.melvaren.useragent.bean.AddressBean;

/**
 * 定义APP激活数据操作.
 */
public interface IAppActivatePresenter extends IPresenter {

    /**
     * 激活APP.
     *
     * @param activationCode 激活码.
     */
    void activateApp(String activationCode);

    /**
     * 申请试用.
     */
    void trialApp(String name, String mobile, AddressBean province, AddressBean city, AddressBean district);

}

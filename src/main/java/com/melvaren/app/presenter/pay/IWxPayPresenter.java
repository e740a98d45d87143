package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:微信支付 presenter
 * PackageName:com.melvaren.app.presenter.pay
 */
public interface IWxPayPresenter extends IPresenter {

    /**
     * 初始化微信支付
     */
    void init();

    /**
     * 微信支付
     * @param payParams 支付参数
     */
    void payWx(String payParams);

}

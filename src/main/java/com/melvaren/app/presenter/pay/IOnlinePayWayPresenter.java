/*
 * Presenter contract for the online payment setup screen: it loads binding info and builds the
 * binding URL for a chosen level.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;

/**
 * 在线支付界面 基Presenter
 */
public interface IOnlinePayWayPresenter extends IPresenter {

    /**
     * Valid urlLevel values for getBindUrl: merchant is 1, WeChat QR is 2 and Alipay QR is 3.
     */
    int URL_BIND_MS_MERCHANT = 1;

    int URL_BIND_MS_WECHAT_PAY = 2;

    int URL_BIND_MS_ALI_PAY = 3;

    int STATUS_CREATE = 0;

    int STATUS_MODIFY = 1;


    /**
     *  获取绑定信息
     */
    void getMsBindInfo();


    /**
     * 获取Url
     *
     * @param urlLevel 1表示商家，2表示微信二维码，3表示支付宝二维码
     */
    String getBindUrl(int urlLevel, String storeSn, int type);

}

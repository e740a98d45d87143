package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 收钱吧 基Presenter
 */

public interface IMsPayPresenter extends IPresenter {

    /**
     *  微信交易类型
     */
    int TRADE_TYPE_WECHAT = 1;


    /**
     *  支付宝交易类型
     */
    int TRADE_TYPE_ALI = 2;



    /**
     * 初始化 订单处理服务
     *
     * @param resultService 订单处理服务
     */
    void init(BroadcastResultService resultService);


    /**
     * 根据交易类型请求二维码信息
     * @param tradeType 交易类型 1:微信 2:支付宝
     */
    void qrCodePay(int tradeType);


    /**
     * 根据交易类型扫描二维码结果
     *
     * @param tradeType 交易类型 1:微信 2:支付宝
     * @param authCode 交易码
     */
    void scanCodePay(int tradeType, String authCode);


    /**
     *  使用已有微信或支付宝二维码 直接支付
     *
     * @param tradeType 交易类型 1:微信 2:支付宝
     */
    void payAlready(int tradeType);

    /**
     * 支付返回
     */
    void payReturn();


    /**
     * 停止支付结果查询
     * @param stop
     */
    void stopQueryPayResult(boolean stop);

}

package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 预付款 基Presenter
 */
public interface IPayAdvancePresenter extends IPresenter {


    /**
     * 初始化 订单处理服务
     *
     * @param resultService 订单处理服务
     */
    void init(BroadcastResultService resultService);


    /**
     * 支付订单
     */
    void payAmount(double money);



}

package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 现金支付 基类 Presenter
 */

public interface IPayCashPresenter extends IPresenter {

    /**
     * 计算找零钱
     *
     * @param amount 实收金额
     */
    void calculateChange(double amount);


    /**
     * 要收款
     *
     * @param amount 实收金额
     */
    void setPayAmount(double amount);


    /**
     * 订单处理
     */
    void payCash();


    /**
     * 初始化 订单处理服务
     *
     * @param resultService 订单处理服务
     */
    void init(BroadcastResultService resultService);

}

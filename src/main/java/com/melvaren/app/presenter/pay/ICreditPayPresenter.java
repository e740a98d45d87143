package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 赊账支付 基Presenter
 */

public interface ICreditPayPresenter extends IPresenter {


    /**
     * 初始化 订单处理服务
     *
     * @param resultService 订单处理服务
     */
    void init(BroadcastResultService resultService);


    /**
     * 支付订单
     */
    void payCredit();


    /**
     *  搜索相关联系人
     *
     * @param keyword 关键字
     * @param contactType 联系人类型
     */
    void searchContacts(String keyword, String contactType);

}

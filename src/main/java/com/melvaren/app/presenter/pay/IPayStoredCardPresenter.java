/*
 * Presenter contract for stored-card payment: setting up the result service, switching the
 * discount, paying by card and paying online.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 付款界面 基类 Presenter
 */

public interface IPayStoredCardPresenter extends IPresenter {


    void initService(BroadcastResultService resultService);


    void changeDiscount();


    void recoverDiscount();


    /**
     * The paid amount and the coupon amount are passed as two separate values.
     */
    void payStoredCard(double money, double couponAmount);


    void payOnline(Contacts mContact);


}

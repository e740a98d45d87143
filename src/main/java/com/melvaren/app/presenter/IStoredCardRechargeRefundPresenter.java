/*
 * Declares recharging a contact's stored card with an amount plus gift money, and refunding an
 * amount. A ManifestOperateService is supplied through init.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public interface IStoredCardRechargeRefundPresenter extends IPresenter {

    void init(ManifestOperateService service);

    void startRecharge(Contacts netContacts, double recharge, double giftMoney);

    void refundStorageCard(Contacts netContacts, double recharge);

}

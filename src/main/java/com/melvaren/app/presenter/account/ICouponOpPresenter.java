/*
 * Declares applying a coupon Account with a usable amount, and cancelling one coupon or all of
 * them. A ManifestOperateService is given through init.
 */
package com.melvaren.app.presenter.account;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public interface ICouponOpPresenter extends IPresenter {

    void init(ManifestOperateService manifestOperateService);

    void useCoupon(Account couponAccount, double useableAmount);

    void cancelCoupon(Account couponAccount);

    void cancelAllCoupon();
}

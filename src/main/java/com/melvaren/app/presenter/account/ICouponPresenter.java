/*
 * Declares loading, adding by code, updating and deleting coupons. deleteCoupon takes a bar code
 * and returns a string.
 */
package com.melvaren.app.presenter.account;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Account;

public interface ICouponPresenter extends IPresenter {

    void loadCoupon();

    void addCoupon(String couponCode);

    String deleteCoupon(String couponBarCode);

    void updateCoupon(Account coupon);
}

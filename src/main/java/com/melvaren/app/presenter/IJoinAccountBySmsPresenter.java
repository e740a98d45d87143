/*
 * Contract for joining a store with an SMS verification code.
 */
package com.melvaren.app.presenter;

public interface IJoinAccountBySmsPresenter extends IPresenter {

    /**
     * 使用验证码加入店铺
     */
    void joinStoreBySms(String smsCode);
}

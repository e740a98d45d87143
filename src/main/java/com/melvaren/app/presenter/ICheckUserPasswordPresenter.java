package com.melvaren.app.presenter;

/**
 * Verifies the logged-in user's password before sensitive operations.
 */
public interface ICheckUserPasswordPresenter extends IPresenter {
    /**
     * 校验当前登录用户密码是否正确
     * @param password 登录密码
     */
    void checkUserPassword(String password);

}

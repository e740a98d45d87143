package com.melvaren.app.presenter;

/**
 * Login operations.
 */
public interface ILoginPresenter extends IPresenter {

    /**
     * Called before any login method.
     */
    void init();

    /**
     * 自己的账号登录
     * @param loginAccount 账号
     * @param loginPwd 密码
     */
    void login(String loginAccount, String loginPwd);

    /**
     * 微信登录.通过token将服务器账号关联起来，以后可以微信登录
     * @param loginAccount 账号
     * @param token token
     * @param status 状态
     */
    void tokenLogin(String loginAccount, String token, String status);
}

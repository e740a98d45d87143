package com.melvaren.app.presenter;

/**
 * 定义授权操作.
 */
public interface IAuthorizePresenter extends IPresenter {

    /**
     * 初始化授权.
     */
    void initAuthorize();

    /**
     * 停止授权服务
     */
    void stopService();

    /**
     * 刷新二维码
     */
    void refreshQrCode();

    /**
     * 通过账号密码登录
     * @param account 账号
     * @param password 密码
     */
    void loginByAccount(String account, String password);
}

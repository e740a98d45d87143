/*
 * Contract with a single logout operation for the current user.
 */
package com.melvaren.app.presenter;

public interface ILogoutPresenter extends IPresenter {
    /**
     * 退出登录
     */
    void logout();
}

/*
 * Declares loading user info and destroying a loader.
 */
package com.melvaren.app.presenter;

public interface IUserPresenter extends IPresenter {

    void loadUserInfo();

    void destroyLoader();
}

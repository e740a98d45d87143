/*
 * Declares startup steps: automatic registration, waiting for sync and entering the app.
 */
package com.melvaren.app.presenter;

public interface ISplashPresenter extends IPresenter {

    void autoRegister();

    void waitSyncing();

    void enterApp();
}

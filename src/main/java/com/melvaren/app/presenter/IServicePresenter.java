/*
 * Declares service binding, either generally or by integer type, and starting or stopping a
 * background service.
 */
package com.melvaren.app.presenter;

public interface IServicePresenter extends IPresenter {

    void bindManifestOpService();

    void bindService(int serviceType);

    void startBackgroundService();

    void stopBackgroundService();

}

/*
 * Loads main info for an action code and destroys its loader.
 */
package com.melvaren.app.presenter;

/**
 * 业务接口
 */
public interface IMainInfoPresenter extends IPresenter {

    void loadMainInfo(int action);

    void destroyLoader();

}

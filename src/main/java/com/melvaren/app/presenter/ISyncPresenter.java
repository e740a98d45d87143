/*
 * Declares starting a sync and a daily sync, plus four int result type codes numbered 0 to 3.
 */
package com.melvaren.app.presenter;

public interface ISyncPresenter extends IPresenter {

    int RESULT_TYPE_NO_USER_INFO = 0;

    int RESULT_TYPE_NO_INTERNET = 1;

    int RESULT_TYPE_SYNC_FAILED = 2;

    int RESULT_TYPE_SYNC_SUCCESS = 3;

    void startSync();

    void syncPerDay();
}

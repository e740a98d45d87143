/*
 * Declares querying return reasons and adding or updating them from a string array.
 */
package com.melvaren.app.presenter;

public interface IReturnReasonPresenter extends IPresenter {

    void queryReturnReason();

    void addOrUpdateReason(String[] reason);
}

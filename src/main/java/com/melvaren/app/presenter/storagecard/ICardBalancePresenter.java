/*
 * Presenter contract for balance lookups, either for one contact, whose argument is @NonNull so
 * callers must not pass null, or for all cards.
 */
package com.melvaren.app.presenter.storagecard;

import android.support.annotation.NonNull;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Contacts;

/**
 * Description:查询储值卡余额
 */

public interface ICardBalancePresenter extends IPresenter {
    void queryCardBalance(@NonNull Contacts contacts);

    void queryAllCardBalance();
}

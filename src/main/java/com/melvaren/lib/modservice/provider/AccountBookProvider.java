package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modcore.model.AccountBalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;

/**
 * 账户余额
 */
public class AccountBookProvider extends BaseProvider {

    public AccountBookProvider(Context context) {
        super(context);
    }

    public Observable<List<AccountBalance>> getAccountBalances() {
        return Observable.fromCallable(() -> read(manager -> {
            AccountBalance[] balances = manager.getFinanceCalculateService().getAccountBalances();
            return balances == null ? new ArrayList<AccountBalance>() : new ArrayList<>(Arrays.asList(balances));
        })).compose(applySchedulers());
    }
}

/*
 * Loads account balances through a cursor loader and totals stored-value card balances, passing
 * both results to the view. queryAccountBalance restarts the loader, the content provider answers
 * its query, and onLoadFinished parses the cursor and hands the list to the view. Card totals are
 * computed directly from a list the caller supplies. onDestroyView drops the view reference, and
 * each view callback checks it first, so results arriving after that are discarded.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.view.IAccountListView;
import com.melvaren.app.presenter.IAccountListPresenter;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modservice.parser.CursorParser;
import com.melvaren.lib.modservice.provider.ProviderContract;

import java.util.List;

/**
 * 帐户余额的presenter
 *
 */
public class AccountListPresenter extends BasePresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IAccountListPresenter {

    private static final int LOADER_ID_ACCOUNT_BALANCE = 1;
    private IAccountListView mView;

    public AccountListPresenter(@NonNull IAccountListView view) {
        super(view);
        mView = view;
    }

    public void queryAccountBalance() {
        // Destroying first makes initLoader build a new loader and query again; if the old loader
        // were kept, initLoader would redeliver its cached cursor instead.
        mLoaderManager.destroyLoader(LOADER_ID_ACCOUNT_BALANCE);
        mLoaderManager.initLoader(LOADER_ID_ACCOUNT_BALANCE, null, this);
    }

    public void initStoredCardBalanceList(List<StoredValueCardBalance> cardList) {
        double totalBalance = 0;
        if (!cardList.isEmpty()) {
            for (StoredValueCardBalance card : cardList) {
                // Each card adds income minus outcome: cards (100, 30) and (50, 0) give 70 + 50 =
                // 120. An empty list still shows a total of 0.
                totalBalance = card.incomeBalance - card.outcomeBalance + totalBalance;
            }
        }
        if (mView != null) {
            mView.showCardBalances(cardList, totalBalance);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_ACCOUNT_BALANCE:
                // The package name serves as the provider scheme for the account URI, and the
                // balance-calculation path is appended to it; any other loader id yields null.
                String scheme = mContext.getPackageName();
                Uri accountBookAccountUri = ProviderContract.AccountBook.getAccountUri(scheme);
                Uri uri = Uri.withAppendedPath(accountBookAccountUri,
                        "calculate/accountBalance");
                loader = new CursorLoader(mContext, uri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ID_ACCOUNT_BALANCE) {
            List<AccountBalance> accountBalances = CursorParser.parseAccountBalances(cursor);
            if (mView != null) {
                mView.showAccountBalances(accountBalances);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(LOADER_ID_ACCOUNT_BALANCE);
    }
}

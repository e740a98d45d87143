/*
 * Queries stored-value card balances for the view in two ways. A single contact's total comes
 * through ContactsProvider. The full list of card balances comes through a cursor loader on the
 * card-balance URI and is parsed into models before it reaches the view. The loader is destroyed
 * before each query and when the view goes away, and the view reference is cleared then, so
 * results arriving later are dropped.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.storagecard.ICardBalancePresenter;
import com.melvaren.app.view.card.CardTotalView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class CardBalancePresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, ICardBalancePresenter {

    /**
     * Loader id that onCreateLoader and onLoadFinished check to recognise the all-balances query.
     */
    private static final int QUERY_ALL_CARD_BALANCE_COMPLETE = 303;

    private CardTotalView mView;

    public CardBalancePresenter(@NonNull CardTotalView view) {
        super(view);
        this.mView = view;
    }

    private void destroyBalanceLoader() {
        mLoaderManager.destroyLoader(QUERY_ALL_CARD_BALANCE_COMPLETE);
    }

    @Override
    public void queryCardBalance(@NonNull Contacts contacts) {
        // On success the returned total is shown. On failure a ServiceException's own message is
        // toasted, and any other error a fixed text; the view is then shown a total of 0.0 so it
        // still receives a value.
        new ContactsProvider(mContext).getContactBalance(contacts).subscribe(
                value -> {
                    if (mView != null) {
                        mView.showTotal(value);
                    }
                },
                throwable -> {
                    String message = "查询余额失败";
                    if (throwable instanceof ServiceException) {
                        message = throwable.getMessage();
                    }

                    ToastUtils.showShortToast(mContext, message);

                    if (mView != null) {
                        mView.showTotal(0.0);
                    }
                }
        );
    }

    @Override
    public void queryAllCardBalance() {
        // initLoader reuses an existing loader with the same id and its cached cursor, so
        // destroying it first forces a fresh query on each call.
        destroyBalanceLoader();
        mLoaderManager.initLoader(QUERY_ALL_CARD_BALANCE_COMPLETE, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri queryUri = ProviderContracts.Manifests.getCardBalanceUri(mContext.getPackageName());

        // Any other id gets no loader.
        if (QUERY_ALL_CARD_BALANCE_COMPLETE == id) {
            return new CursorLoader(mContext, queryUri, null, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        switch (id) {
            case QUERY_ALL_CARD_BALANCE_COMPLETE: {
                // The cursor is turned into balance models here, so the view only deals with the
                // parsed list.
                List<StoredValueCardBalance> balanceList = CursorModelParser.parseStoredValueCardBalances(data);
                if (mView != null) {
                    mView.showCardBalances(balanceList);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        // The loader is stopped before the view is dropped.
        destroyBalanceLoader();
        mView = null;
        super.onDestroyView();
    }
}

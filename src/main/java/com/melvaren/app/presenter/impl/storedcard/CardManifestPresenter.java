/*
 * Loads card manifests for the view through two cursor loaders: one reads every manifest, the
 * other reads a single contact's manifests by appending that contact's UUID to the manifest URI.
 * Both results are parsed the same way and shown through showCards. Each query destroys its own
 * loader first so it runs again, and destroying the view stops both loaders and drops the view.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.storagecard.ICardManifestPresenter;
import com.melvaren.app.view.card.CardManifestView;
import com.melvaren.lib.modcore.model.CardManifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class CardManifestPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,ICardManifestPresenter {

    /**
     * Bundle key that carries the contact UUID from queryCardManifest to onCreateLoader.
     */
    private static final String CARD_MANIFEST = "cardManifest";
    /**
     * Two separate ids let onCreateLoader and onLoadFinished tell the two queries apart.
     */
    private static final int QUERY_ALL_CARD_MANIFEST_COMPLETE = 301;
    private static final int QUERY_CARD_MANIFEST_COMPLETE = 302;

    private CardManifestView mView;

    public CardManifestPresenter(@NonNull CardManifestView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void queryAllCardManifest() {
        destroyAllCardManifestLoader();
        mLoaderManager.initLoader(QUERY_ALL_CARD_MANIFEST_COMPLETE, null, this);
    }

    @Override
    public void queryCardManifest(String contacts) {
        // Without this, initLoader would reuse the old loader with its earlier arguments, so a
        // newly chosen contact would get the previous contact's cards.
        destroyCardManifestLoader();

        Bundle args = new Bundle();
        args.putString(CARD_MANIFEST, contacts);

        mLoaderManager.initLoader(QUERY_CARD_MANIFEST_COMPLETE, args, this);
    }

    private void destroyAllCardManifestLoader() {
        mLoaderManager.destroyLoader(QUERY_ALL_CARD_MANIFEST_COMPLETE);
    }

    private void destroyCardManifestLoader() {
        mLoaderManager.destroyLoader(QUERY_CARD_MANIFEST_COMPLETE);
    }

    private void destroyAllLoader() {
        destroyAllCardManifestLoader();
        destroyCardManifestLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both queries start from the all-manifests URI; the single-contact query appends the UUID
        // to it.
        Uri queryUri = ProviderContracts.Manifests.getAllCardManifestUri(mContext.getPackageName());

        if (QUERY_ALL_CARD_MANIFEST_COMPLETE == id) {
            return new CursorLoader(mContext, queryUri, null, null, null, null);
        }

        if (QUERY_CARD_MANIFEST_COMPLETE == id) {
            // A missing bundle or an empty UUID creates no loader, so nothing is loaded or shown.
            if (args == null) {
                return null;
            }

            String contactsUuid = args.getString(CARD_MANIFEST);

            if (!TextUtils.isEmpty(contactsUuid)) {
                Uri cardManifestUri = Uri.withAppendedPath(queryUri, contactsUuid);
                return new CursorLoader(mContext, cardManifestUri, null, null, null, null);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            // Both ids share the same parse-and-show path.
            case QUERY_ALL_CARD_MANIFEST_COMPLETE:
                // fallthrough 直接向下走
            case QUERY_CARD_MANIFEST_COMPLETE: {
                List<CardManifest> result = CursorModelParser.parseCardManifests(data);
                if (mView != null) {
                    mView.showCards(result);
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
        // Both loaders are stopped before the view reference is cleared.
        destroyAllLoader();
        mView = null;
        super.onDestroyView();
    }
}

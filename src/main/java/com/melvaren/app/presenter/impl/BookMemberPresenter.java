/*
 * Loads book members from the content provider and shows them on the view as an array. Loader 112
 * queries all members, and loader 114 queries one member by appending a user id to the by-user
 * URI; both results end in showMembers. upgradeToBoss starts a data-service request, and an
 * action.becomeBoss local intent sets whether saving is enabled. onDestroyView destroys both
 * loaders and clears the view.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.MMRDataService;

public class BookMemberPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IBookMemberPresenter {

    private BookMemberArrayView mView;

    /**
     * Bundle key carrying the user id from loadOneBookMember to onCreateLoader.
     */
    private static final String KEY_USER_ID = "key.UserId";

    public BookMemberPresenter(@NonNull BookMemberArrayView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void loadAllBookMember() {
        // Destroying first forces a fresh loader; initLoader on a live id would reuse it and, for
        // 114, ignore the new user id.
        mLoaderManager.destroyLoader(112);
        mLoaderManager.initLoader(112, null, this);
    }

    @Override
    public void loadOneBookMember(String userId) {
        mLoaderManager.destroyLoader(114);
        Bundle params = new Bundle();
        params.putString(KEY_USER_ID, userId);
        mLoaderManager.initLoader(114, params, this);
    }

    @Override
    public void upgradeToBoss() {
        MMRDataService.startBecomeBoss(mActivity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (112 == id) {
            Uri membersUri = ProviderContracts.BookMembers.getBookMembersUri(mContext.getPackageName());
            loader = new CursorLoader(mContext, membersUri, null, null, null, null);
        } else if (114 == id && args != null) {
            String userId = args.getString(KEY_USER_ID);
            Uri baseUri = ProviderContracts.BookMembers.getBookMemberByUserUri(mContext.getPackageName());
            // The user id becomes the last path segment of the by-user URI.
            Uri bookObserverUri = Uri.withAppendedPath(baseUri, userId);
            loader = new CursorLoader(mContext, bookObserverUri, null, null, null, null);
        }

        // Null for any other id, or for 114 without args.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView == null) {
            return;
        }

        int loaderId = loader.getId();
        if (112 == loaderId) {
            BookMember[] bookMembers = CursorModelParser.parseBookMembers(data);
            mView.showMembers(bookMembers);
        } else if (114 == loaderId) {
            BookMember bookMember = CursorModelParser.parseBookMember(data);
            if (bookMember != null) {
                mView.showMembers(new BookMember[]{bookMember});
            } else {
                // A missing member still reaches the view as an empty array rather than null.
                mView.showMembers(new BookMember[0]);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }

        String action = intent.getAction();
        if ("action.becomeBoss".equals(action)) {
            // extra.result defaults to false, so a missing extra disables saving.
            boolean result = intent.getBooleanExtra("extra.result", false);
            mView.setSaveEnabled(result);
        } else {
            // Every other action goes to the base handling.
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // Only action.becomeBoss is listed, which is the action onLocalReceive reacts to.
        return new String[]{"action.becomeBoss"};
    }

    @Override
    public void onDestroyView() {
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(112);
        mLoaderManager.destroyLoader(114);
    }

}

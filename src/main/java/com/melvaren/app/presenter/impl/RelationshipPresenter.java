/*
 * Pages a contact list for one relationship category and search text into a ContactsListView,
 * gated by role permissions. The first page comes from a CursorLoader (id 111) whose bundle
 * carries offset 0, the text and the relationship. Later pages are appended through
 * ContactsProvider.searchContacts, starting at the current list size. mContactsList is the
 * accumulated list that both paths fill, and onLoadFinished rebuilds it whenever the loader
 * delivers again. onDestroyView destroys the loader, drops pending queries and nulls the view,
 * which the callbacks check before using it.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.ContactsListView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IRelationshipPresenter;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.RolePermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人presenter
 */

public class RelationshipPresenter extends AbsPresenter implements IRelationshipPresenter {

    private static final String EXTRA_OFFSET = "extra.offset";
    private static final String EXTRA_SEARCH_TEXT = "extra.searchText";
    private static final String EXTRA_RELATIONSHIP = "extra.relationship";
    /**
     * Rows per page; a first page shorter than this means the end of the data was reached.
     */
    private static final int PAGE_SIZE = 20;

    private ContactsListView mView;

    /**
     * Contacts shown so far, in page order; its size is the offset for the next page.
     */
    private List<Contacts> mContactsList = new ArrayList<>();
    /**
     * Last search text and relationship, compared on each call to decide whether the pages already
     * loaded still apply.
     */
    private String mSearchText = "";
    private String mRelationship = "";
    /**
     * Holds the in-flight page query so it can be dropped on a new query or on destroy.
     */
    private CompositeDisposable mDisposableManager = new CompositeDisposable();

    public RelationshipPresenter(@NonNull ContactsListView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(111);
        mDisposableManager.clear();
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void loadMoreContacts(String searchText, String relationship) {
        if (mView == null) {
            return;
        }
        // Without permission the list is emptied and shown empty, so no rows from a previous
        // category stay visible.
        if (!checkPermission(relationship)) {
            mContactsList.clear();
            mView.showContacts(mContactsList);
            return;
        }
        // Changing either the text or the relationship empties the list, so the branch below
        // restarts from the first page through the loader.
        if (!mSearchText.equals(searchText) || !mRelationship.equals(relationship)) {
            mContactsList.clear();
        }
        mSearchText = searchText;
        mRelationship = relationship;
        if (mContactsList.isEmpty()) {
            // initLoader reuses a loader that already has this id and ignores the new bundle, so
            // the old one is destroyed first to make the new filters take effect.
            mLoaderManager.destroyLoader(111);
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_OFFSET, 0);
            bundle.putString(EXTRA_SEARCH_TEXT, searchText);
            bundle.putString(EXTRA_RELATIONSHIP, relationship);
            mLoaderManager.initLoader(111, bundle, this);
        } else {
            // Later pages skip the loader and are fetched from the provider at offset
            // mContactsList.size(), e.g. offset 40 after two full pages.
            mView.showProgress();
            queryContacts(mContactsList.size(), PAGE_SIZE);
        }
    }

    /**
     * 检查权限
     */
    private boolean checkPermission(String relationship) {
        // Customer access is always granted on a cash-register device; otherwise each of the three
        // recognized relationships needs its own permission code, and any other value is denied.
        if ("客户".equals(relationship)) {
            if (DeviceTypeChecker.isCashRegister()) {
                return true;
            } else {
                return RolePermissions.hasPermission(22);
            }
        } else if ("供应商".equals(relationship)) {
            return RolePermissions.hasPermission(23);
        } else if ("同事".equals(relationship)) {
            return RolePermissions.hasPermission(24);
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 111 && mView != null) {
            List<Contacts> list = CursorModelParser.parseContacts(data);
            // count is the number of rows loaded before minus the number the loader returned now;
            // on a first load the old list is empty, so count is zero or negative.
            int count = mContactsList.size() - list.size();
            mContactsList.clear();
            if (list.size() > 0) {
                mContactsList.addAll(list);
                // A positive count means the loader delivered again while more pages were loaded.
                // With 40 loaded and a full 20-row page back, count is 20 and queryContacts(20,
                // 20) refetches the missing rows; a page under 20 rows already ends the data, so
                // it is just shown.
                if (count > 0) {
                    if (mContactsList.size() >= PAGE_SIZE) {
                        queryContacts(mContactsList.size(), count);
                    } else {
                        mView.showContacts(mContactsList);
                    }
                } else {
                    mView.showContacts(mContactsList);
                    //若第一页不满20项，说明已经到底
                    if (mContactsList.size() < PAGE_SIZE) {
                        mView.hideProgress();
                    }
                }
            } else {
                // An empty customer search falls back to ContactsProvider.findContact with the
                // text; a found contact is shown as a one-item list, and on error the empty list
                // is shown.
                if (StringUtils.isNotEmpty(mSearchText) &&"客户".equals(mRelationship)) {
                    final ContactsProvider contactsProvider = new ContactsProvider(mContext);
                    contactsProvider.findContact(mSearchText).subscribe(new Consumer<Contacts>() {
                        @Override
                        public void accept(Contacts contacts) {
                            contactsProvider.close();
                            if (mView == null) {
                                return;
                            }
                            list.add(contacts);
                            mView.showContacts(list);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (mView == null) {
                                return;
                            }
                            mView.showContacts(list);
                        }
                    });
                } else {
                    mView.showContacts(list);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Only id 111 is built; any other id returns null.
        if (id == 111) {
            int offset = args.getInt(EXTRA_OFFSET, 0);
            String searchText = args.getString(EXTRA_SEARCH_TEXT, "");
            String relationship = args.getString(EXTRA_RELATIONSHIP, "");
            // The names here and selectionArgs below are in the same order, so each value lines up
            // with its name.
            String selection = SqlArgs
                    .buildAssignmentList(new String[]{"offset", "pageSize", "searchText", "relationship"});
            String[] selectionArgs = {String.valueOf(offset), String.valueOf(PAGE_SIZE),
                    searchText, relationship};

            Uri uri = ProviderContracts.Contacts.getContactsUri(mContext.getPackageName());
            cursorLoader = new CursorLoader(mContext, uri, null, selection, selectionArgs, null);
        }
        return cursorLoader;
    }

    /**
     * 查询联系人列表，并进行显示
     *
     * @param pageIndex 起始偏移，即已加载的数量
     * @param pageSize  页长度
     */
    private void queryContacts(int pageIndex, int pageSize) {
        // Clearing first disposes any earlier page query, so only the latest one can append to the
        // list.
        mDisposableManager.clear();
        ContactsProvider provider = new ContactsProvider(mContext);
        Disposable disposable = provider.searchContacts(pageIndex, pageSize, mSearchText, mRelationship)
                .subscribe(new Consumer<List<Contacts>>() {
                    @Override
                    public void accept(List<Contacts> list) {
                        if (mView == null) {
                            return;
                        }
                        // An empty page means there is nothing more, so the progress indicator is
                        // hidden instead of re-rendering.
                        if (list.size() > 0) {
                            mContactsList.addAll(list);
                            mView.showContacts(mContactsList);
                        } else {
                            mView.hideProgress();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the error is reported and the progress hidden; the pages
                        // already loaded stay in the list.
                        ErrorReporter.reportMessage("查询联系人异常!");
                        if (mView != null) {
                            mView.hideProgress();
                        }
                    }
                });
        mDisposableManager.add(disposable);
    }

}

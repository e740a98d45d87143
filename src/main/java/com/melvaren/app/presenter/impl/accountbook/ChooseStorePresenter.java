/*
 * Lists account books for choosing a store. The books are read from the same provider URI through
 * a cursor loader, books of one fixed book type are removed, and the rest go to the manage view.
 * Choosing a book starts a switch in the data service. The view is kept only when the
 * constructor's BaseView is an AccountBookManageView. Otherwise loadStoreData does nothing and the
 * loader and broadcast callbacks return early. Switch results arrive as "action.switchAccountBook"
 * broadcasts: a failure shows its description as an error, and a success shows loading.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.book.AccountBookManageView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.accountbook.IChooseStorePresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.MMRDataService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 说明：帐簿管理的Presenter
 */
public class ChooseStorePresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IChooseStorePresenter
{
    //帐簿信息的Loader ID
    private static final int LOAD_ID_ACCOUNT_BOOK_INFO = 0;
    //帐簿管理视图
    private @Nullable AccountBookManageView mChooseStoreView;

    //帐簿列表
    private List<AccountBooksInfo> mAccountBooksInfoList = new ArrayList<>();


    //构造函数
    public ChooseStorePresenter(@NonNull BaseView baseView) {
        super(baseView);
        // For any other view type, mChooseStoreView stays null and this presenter does nothing
        // visible.
        if (baseView instanceof AccountBookManageView) {
            mChooseStoreView = ((AccountBookManageView) baseView);
        }
    }

    @Override
    public void chooseStore(String accountBooksId) {
        // A null or empty id is ignored, so no switch starts.
        if(!TextUtils.isEmpty(accountBooksId)){
            MMRDataService.startSwitchAccountBook(mActivity, accountBooksId);
        }
    }

    @Override
    public void loadStoreData() {
        if(mChooseStoreView !=null){
            // No loader is destroyed first, so a second call with a live loader for id 0 gets the
            // last cursor back rather than a new query.
            mLoaderManager.initLoader(LOAD_ID_ACCOUNT_BOOK_INFO, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        // Only id 0 gets a loader; other ids return null.
        if(LOAD_ID_ACCOUNT_BOOK_INFO == id){
            final String packageName = mActivity.getPackageName();
            final Uri uri = ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(packageName);
            cursorLoader = new CursorLoader(mActivity, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        if(mLoaderManager !=null){
            mLoaderManager.destroyLoader(LOAD_ID_ACCOUNT_BOOK_INFO);
        }
        mChooseStoreView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(mChooseStoreView ==null){
            return;
        }

        // Each load replaces the list. removeSpecialType then filters that same list in place, so
        // the view receives the filtered list.
        mAccountBooksInfoList = CursorModelParser.parseAccountBooksInfos(data);
        removeSpecialType();

        mChooseStoreView.showAccountBooks(mAccountBooksInfoList);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    //去除特殊类型的帐簿
    private void removeSpecialType(){
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove would raise inside a for-each loop.
        Iterator<AccountBooksInfo> iterator = mAccountBooksInfoList.iterator();
        while (iterator.hasNext()){
            AccountBooksInfo accountBooksInfo = iterator.next();

            BookInfo book = accountBooksInfo.getBookInfo();
            // Books without BookInfo are kept. The type is compared with a fixed string, ignoring
            // case.
            if(book!=null
                    && "\u7cfb\u7edf\u6ce8\u518c\u521d\u59cb\u5316001".equalsIgnoreCase(book.getBookType())){
                iterator.remove();
            }
        }

    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mChooseStoreView == null)
        {
            return;
        }

        // The base handler runs for every action before the switch check, unlike
        // AccountBookPresenter, which only passes on the actions it does not match.
        super.onLocalReceive(intent);

        String action = intent.getAction();

        // 切换结果
        if ("action.switchAccountBook".equalsIgnoreCase(action))
        {
            // A missing extra counts as a failure.
            boolean result = intent.getBooleanExtra("extra.result", false);

            if (!result)
            {
                String msg = intent.getStringExtra("extra.resultDescription");
                mChooseStoreView.showError(msg);
            }
            else
            {
                mChooseStoreView.showLoading();
            }
        }
    }

    @Override
    public String[] registerLocalReceivers()
    {
        return new String[] { "action.switchAccountBook"};
    }
}

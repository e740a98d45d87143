/*
 * Loads the account book list from the content provider through a cursor loader and shows it on
 * the list view, with real entries only when the current session carries a non-empty token. Each
 * load destroys and re-creates the loader. A load can be triggered directly, by
 * pullAccountBookList when offline, or by each received "action.connect" broadcast, the one action
 * registered here. When the loaded list shows the current book as disabled, the presenter asks the
 * data service to switch to the first connected book. mView is cleared in onDestroyView, and
 * loader and broadcast callbacks return early after that.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.book.AccountBookListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.accountbook.IAccountBookPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：已启用帐簿或所有的帐簿列表
 */
public class AccountBookPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IAccountBookPresenter
{
    //帐簿列表的Loader ID
    private static final int LOAD_ID_ACCOUNT_BOOK_LIST = 101;

    //视图
    private AccountBookListView mView;

    public AccountBookPresenter(@NonNull AccountBookListView view)
    {
        super(view);
        this.mView = view;
    }

    //判断是否是同步的用户信息
    private boolean isSyncUserAgent()
    {
        // Returns true only when a session exists and its user info has a non-empty token; a null
        // session gives false.
        UserManager userManager = UserManager.getInstance(mActivity);
        AccountBookAgent userAgent = userManager.getCurrentSession();
        // 未登录 || 未同步
        return userAgent != null && !TextUtils.isEmpty(userAgent.getUserInfo().getToken());
    }

    @Override
    public void destroyLoader()
    {
        if (mLoaderManager != null)
        {
            mLoaderManager.destroyLoader(LOAD_ID_ACCOUNT_BOOK_LIST);
        }
    }

    @Override
    public void loadAccountBookList()
    {
        // When not synced, the view is shown an empty current id and an empty list. The loader
        // still runs, but onLoadFinished ignores its result unless the session is synced.
        if (!isSyncUserAgent() && (null != mView)) {
            mView.showAccountBookList("", new ArrayList<AccountBooksInfo>());
        }
        // Destroying first makes initLoader build a new loader that queries again, instead of
        // handing back the last cursor kept for the same id.
        destroyLoader();

        mLoaderManager.destroyLoader(LOAD_ID_ACCOUNT_BOOK_LIST);
        mLoaderManager.initLoader(LOAD_ID_ACCOUNT_BOOK_LIST, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        // Only id 101 gets a loader; any other id returns null.
        if (LOAD_ID_ACCOUNT_BOOK_LIST == id) {
            final String packageName = mActivity.getPackageName();
            final Uri uri = ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(packageName);
            // A null projection, selection and sort order select every column and row behind the
            // account book URI.
            cursorLoader = new CursorLoader(mActivity, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView()
    {
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The view is null after onDestroyView, so a late cursor is dropped.
        if (null == mView) {
            return;
        }

        int loaderId = loader.getId();
        if (LOAD_ID_ACCOUNT_BOOK_LIST == loaderId && isSyncUserAgent()) {
            List<AccountBooksInfo> accountBooksInfoList = CursorModelParser.parseAccountBooksInfos(data);

            UserManager userManager = UserManager.getInstance(mContext);
            AccountBookAgent userAgent = userManager.getCurrentSession();
            String currentBookId = userAgent.getCurrentBookId();

            AccountBooksInfo cur = null;
            for (AccountBooksInfo info : accountBooksInfoList)
            {
                // 如果帐簿名为空，设置帐簿名称与帐簿Id相同
                if (TextUtils.isEmpty(info.getAccountBookName()))
                {
                    // A blank name shows the book id instead. For example, a book with id "B7" and
                    // an empty name is listed as "B7".
                    info.setAccountBookName(info.getAccountBooksId());
                }

                // If several rows share the current id, the last one becomes cur.
                if (currentBookId.equals(info.getAccountBooksId()))
                {
                    cur = info;
                }
            }
            mView.showAccountBookList(currentBookId, accountBooksInfoList);

            // 帐簿不可用
            if (cur != null && cur.getStatus() == AccountBooksInfo.STATUS_DISABLE)
            {
                // This runs only when the current book is in the list and disabled, after the list
                // has already been shown. It switches to the first connected book in list order.
                // For example, with [A current and disabled, B disabled, C connected], it switches
                // to C.
                for (AccountBooksInfo info : accountBooksInfoList)
                {
                    // 如果有已连接，切换
                    if (AccountBooksInfo.STATUS_CONNECTED == info.getStatus())
                    {
                        switchAccountBook(info.getAccountBooksId());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    @Override
    public void onLocalReceive(Intent intent)
    {
        if (mView == null)
        {
            return;
        }
        String action = intent.getAction();

        // Any other action is passed to the base class.
        if ("action.connect".equals(action))
        {
            loadAccountBookList();
        }
        else
        {
            super.onLocalReceive(intent);
        }


    }

    @Override
    public void pullAccountBookList()
    {
        // When online, the connect service is started, and the list reloads on its
        // "action.connect" broadcast. When offline, the list reloads at once from the local
        // provider.
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        if (isNetworkAvailable) {
            MMRDataService.startConnect(mContext);
        } else {
            loadAccountBookList();
        }
    }

    @Override
    public String[] registerLocalReceivers()
    {
        return new String[] { "action.connect"};
    }

    @Override
    public void switchAccountBook(String accountBooksId)
    {
        MMRDataService.startSwitchAccountBook(mActivity, accountBooksId);
    }


}

/*
 * Loads the cash registers bound to the current book from a content provider on a background task
 * and shows them. When a network is available, it also asks UserService for their remote status.
 * Service results come back as local broadcasts: a status reply is merged with the last loaded
 * local list, and a removal reply either reloads the list or shows the error text. The view, the
 * single running task and the local list are shared across these steps, and onDestroyView cancels
 * the task and drops the view so later callbacks do nothing.
 */
package com.melvaren.app.presenter.impl.pos;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.BookMemberSelectView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICashRegisterPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述: 管理绑定收银员的 Presenter
 */

public class CashRegisterPresenter extends AbsPresenter implements ICashRegisterPresenter {

    /**
     * Set to null in onDestroyView; every callback checks it before touching the view.
     */
    private BookMemberSelectView mView;
    /**
     * Non-null while a load is in flight, so repeat calls to loadCashRegister are ignored until
     * onPostExecute clears it.
     */
    private AsyncTask<Void, Void, List<BookMember>> mTask = null;
    /**
     * The last list loaded from the provider, kept as the base that the remote status reply is
     * matched against.
     */
    private List<BookMember> mLocalCashRegisterList = new ArrayList<>();

    public CashRegisterPresenter(@NonNull BookMemberSelectView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadCashRegister() {
        if (mView == null || mTask != null) {
            return;
        }

        mTask = new AsyncTask<Void, Void, List<BookMember>>() {
            @Override
            protected List<BookMember> doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                Uri uri = ProviderContracts.BookMembers.getCashRegistersUri(mContext.getPackageName());
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                BookMember[] bookMembers = CursorModelParser.parseBookMembers(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                // A null parse result is passed on as null; otherwise the array is copied into a
                // mutable list.
                if (bookMembers == null) {
                    return null;
                } else {
                    List<BookMember> members = new ArrayList<>();
                    Collections.addAll(members, bookMembers);
                    return members;
                }
            }

            @Override
            protected void onPostExecute(List<BookMember> bookMembers) {
                super.onPostExecute(bookMembers);
                if (mView != null) {
                    // The local snapshot and the status query happen only with a network; offline,
                    // the view just gets the provider list.
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        // Stored before the status query starts, so the later broadcast is matched
                        // against this load.
                        mLocalCashRegisterList = new ArrayList<>(bookMembers);
                        UserService.startQueryCashRegisterStatus(mContext);
                    }
                    mView.showMembers(bookMembers);
                }
                // Cleared last so a new load can start once this one has delivered its result.
                mTask = null;

            }
        };
        mTask.execute();
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void unbindCashRegister(BookMember bookMember) {
        // The outcome is not returned here; it arrives later as the "action.removeBookMember"
        // broadcast handled in onLocalReceive.
        UserService.startRemoveBookMember(mContext, bookMember.getUserId());
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.removeBookMember".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            // On success the list is reloaded from the provider; on failure the service's
            // description is shown.
            if (result) {
                loadCashRegister();
            } else {
                String resultDescription = intent.getStringExtra("extra.resultDescription");
                if (mView != null) {
                    mView.showError(resultDescription);
                }
            }
        } else if ("action.queryCashRegisterStatus".equals(action)) {

            //查询绑定了收银员信息, 更新收银员状态.
            if (mView != null) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                if (result) {
                    List<BookMember> remoteList = intent.getParcelableArrayListExtra("extra.bookMemberList");
                    List<BookMember> results = new ArrayList<>();
                    // Keeps each local entry whose user id also appears remotely, in local order,
                    // and removes the matched remote entry so it is not added twice. For example,
                    // local [A, B] and remote [B, C] give [B from the local list, C from the
                    // remote list].
                    for (BookMember localCashRegister : mLocalCashRegisterList) {
                        boolean contains = false;
                        for (BookMember remoteCashRegister : remoteList) {
                            if (remoteCashRegister.getUserId().equals(localCashRegister.getUserId())) {
                                contains = true;
                                // The removal is followed at once by break, so iteration over
                                // remoteList never continues after the change.
                                remoteList.remove(remoteCashRegister);
                                break;
                            }
                        }
                        if (contains) {
                            results.add(localCashRegister);
                        }
                    }
                    // Remote entries left unmatched are appended after the kept local ones.
                    results.addAll(remoteList);
                    mView.showMembers(results);
                }
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // Lists the actions handled in onLocalReceive; any other action received goes to the
        // superclass.
        return new String[]{"action.queryCashRegisterStatus", "action.removeBookMember"};
    }
}

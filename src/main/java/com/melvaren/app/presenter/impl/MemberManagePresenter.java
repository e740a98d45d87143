/*
 * Manages the book member list through a service and local broadcasts. loadManageData asks
 * UserService to query member status, and the queryBookMemberStatus broadcast fills
 * mBookMemberList and the view. Status changes travel the same way and are applied to the cached
 * list in place, while a removal broadcast triggers a new query. Deleting a member runs a
 * one-at-a-time AsyncTask against the book-member content provider, which onDestroyView cancels
 * before dropping the view.
 */
package com.melvaren.app.presenter.impl;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.BookMemberListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IMemberManagePresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.UserService;

import java.util.ArrayList;

/**
 * 描述:店铺成员管理，表现层
 */

public class MemberManagePresenter extends AbsPresenter implements IMemberManagePresenter {

    /**
     * Filled only by a successful queryBookMemberStatus broadcast; the change-status handler
     * updates these objects in place, so it relies on an earlier successful query.
     */
    private ArrayList<BookMember> mBookMemberList;
    private BookMemberListView mView;
    /**
     * Latest delete task; a new one starts only when this is null or no longer RUNNING.
     */
    private DeleteBookMemberTask mDeleteBookMemberTask;


    public MemberManagePresenter(@NonNull BookMemberListView view) {
        super(view);
        mView = view;
    }

    /**
     * 加载管理数据
     */
    @Override
    public void loadManageData() {
        if (mView != null) {
            // With a network the status query starts and its outcome is handled by the
            // queryBookMemberStatus broadcast; without one, only showProgress is called and no
            // query runs.
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                UserService.startQueryBookMemberStatus(mContext);
            } else {
                mView.showProgress();
            }
        }
    }

    /**
     * 改变店铺成员状态
     *
     * @param userId  用户ID
     * @param disable 是否禁用
     */
    @Override
    public void changeBookMemberStatus(String userId, boolean disable) {
        // A null or empty id gets a message and no service call.
        if (TextUtils.isEmpty(userId)) {
            if (mView != null) {
                mView.showMessage("请选择要更改的店铺成员");
            }
        } else {
            UserService.startChangeBookMemberStatus(mContext, userId, disable);
        }
    }

    @Override
    public void deleteBookMember(String userId) {
        // A call while a delete is running is dropped with no feedback, so that second user id is
        // not deleted.
        if (mDeleteBookMemberTask == null || mDeleteBookMemberTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteBookMemberTask = new DeleteBookMemberTask(userId);
            mDeleteBookMemberTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps onPostExecute from running, and nulling mView stops the broadcast
        // handlers from touching the view.
        if (null != mDeleteBookMemberTask) {
            mDeleteBookMemberTask.cancel(true);
            mDeleteBookMemberTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.queryBookMemberStatus",
                "action.changeBookMemberStatus",
                "action.removeBookMember"
        };
    }

    @Override
    public void onLocalReceive(Intent data) {
        String action = data.getAction();
        // Read for every action, and a missing extra counts as false.
        boolean result = data.getBooleanExtra("extra.result", false);
        if ("action.queryBookMemberStatus".equals(action)) {
            if (mView != null) {
                if (result) {
                    mBookMemberList = data.getParcelableArrayListExtra("extra.bookMemberList");
                    mView.showMembers(mBookMemberList);
                } else {
                    String message = data.getStringExtra("extra.resultDescription");
                    mView.showError(message);
                }
            }
        } else if ("action.changeBookMemberStatus".equals(action)) {
            if (mView != null) {
                if (result) {
                    String userId = data.getStringExtra("extra.userId");
                    boolean isDisable = data.getBooleanExtra("extra.disableBookMember", false);
                    // 遍历成员列表，以改变相应数据
                    for (BookMember member : mBookMemberList) {
                        if (userId.equals(member.getUserId())) {
                            member.setDisable(isDisable);
                        }
                    }
                    mView.showMembers(mBookMemberList);       // 把新的数据更新到界面
                } else {
                    String message = data.getStringExtra("extra.resultDescription");
                    mView.showMessage(message);
                }
            }
        } else if ("action.removeBookMember".equals(action)) {
            // A removal triggers a full requery, which goes through the same network check as
            // loadManageData.
            loadManageData();
        } else {
            super.onLocalReceive(data);
        }
    }

    private class DeleteBookMemberTask extends AsyncTask<Void, Void, Boolean> {
        private String mUserId;

        DeleteBookMemberTask(String userId) {
            mUserId = userId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a context nothing is deleted and the task reports false.
            if (mContext == null) {
                return false;
            }
            boolean success = false;
            Uri uri = ProviderContracts.BookMembers.getBookMemberByUserUri(mContext.getPackageName());
            uri = Uri.withAppendedPath(uri, mUserId);
            ContentResolver contentResolver = mContext.getContentResolver();
            int rows = 0;
            if (uri != null) {
                rows = contentResolver.delete(uri, null, null);
            }
            // Only exactly one deleted row counts as success; 0 or several rows report false.
            if (rows == 1) {
                success = true;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mView != null) {
                // The task's boolean goes straight to setSubmitEnabled.
                mView.setSubmitEnabled(result);
            }
        }
    }
}

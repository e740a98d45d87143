/*
 * Loads one account-book member and its role in a background task and shows them with three
 * editability flags worked out from the signed-in user. Each field edit is written back through
 * the content provider on an RxJava io thread. The loaded member is shared state: the update
 * methods and removeThisBookMember dereference it, so they need a finished load. Removal is only
 * requested here; its outcome returns as the action.removeBookMember broadcast. onDestroyView
 * disposes pending writes, cancels the load and clears the view, and the result callbacks check
 * the view before using it.
 */
package com.melvaren.app.presenter.impl.bookmember;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.bookmember.IBookMemberDetailPresenter;
import com.melvaren.app.callback.member.MemberEditView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

public class BookMemberDetailPresenter extends AbsPresenter implements IBookMemberDetailPresenter {

    private MemberEditView mView;

    private LoadBookMemberDetailTask mTask;
    private io.reactivex.disposables.CompositeDisposable mDisposable;

    /**
     * Written by the load task on its background thread, then read on the main thread by
     * onPostExecute and the update methods.
     */
    private BookMember mBookMember;
    private Role mRole;

    public BookMemberDetailPresenter(@NonNull MemberEditView view) {
        super(view);

        mView = view;
        mDisposable = new io.reactivex.disposables.CompositeDisposable();
    }

    @Override
    public void loadBookMember(String userId) {
        // The task is created once and never reset, so a later call, even with another user id, is
        // ignored.
        if (mTask == null) {
            mTask = new LoadBookMemberDetailTask(userId);
            mTask.execute();
        }
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.removeBookMember".equals(action)) {
            if (mView != null) {
                // A missing extra reads as false, so it is reported as a failure.
                boolean result = intent.getBooleanExtra("extra.result", false);
                if (result) {
                    mView.showSaveResult(true, "删除成功");
                } else {
                    // 删除失败
                    String errorMsg = intent.getStringExtra("extra.resultDescription");
                    // Falls back to a fixed message when the broadcast carries no description.
                    errorMsg = TextUtils.isEmpty(errorMsg) ? "删除失败,只有店长可以删除成员" : errorMsg;
                    mView.showSaveResult(false, errorMsg);
                }
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.removeBookMember"
        };
    }

    @Override
    public void onDestroyView() {
        mDisposable.dispose();

        mView = null;
        if (mTask != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
            // onPostExecute, so nothing reaches the cleared view.
            mTask.cancel(false);
        }
        super.onDestroyView();
    }

    @Override
    public void updateRole(String roleUUID) {
        // Each update method changes one field of the loaded member and then writes the whole
        // member back, so the load must have finished first.
        mBookMember.setRoleUUID(roleUUID);
        updateBookMember();
    }

    @Override
    public void updateRemark(String remark) {
        mBookMember.setRemarks(remark);
        updateBookMember();
    }

    @Override
    public void updatePhone(String phone) {
        mBookMember.setPhone(phone);
        updateBookMember();
    }

    @Override
    public void updateSalary(double salary) {
        mBookMember.salary = salary;
        updateBookMember();
    }

    @Override
    public void updateCommission(int commissionRate) {
        mBookMember.commissionRate = commissionRate;
        updateBookMember();
    }

    @Override
    public void removeThisBookMember() {
        // 请求删除此成员
        UserService.startRemoveBookMember(mContext, mBookMember.getUserId());
    }

    /**
     * 更新账本成员
     */
    private void updateBookMember() {
        // The provider update runs on the scheduler passed to subscribeOn and the result is delivered
        // on the one passed to observeOn; the subscription is kept so onDestroyView can dispose it.
        mDisposable.add(
                Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
                    // The values are built inside the emitter, so they reflect the member as it is
                    // when the io thread runs, not when the update was requested.
                    ContentValues values = ModelValues.toBookMemberValues(mBookMember);
                    Uri uri = ProviderContracts.BookMembers.getBookMembersUri(mContext.getPackageName());
                    int rows = mContext.getContentResolver().update(uri, values, null, null);
                    emitter.onNext(rows);
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Consumer<Integer>) integer -> {
                            if (mView != null) {
                                // Editing stays enabled only when exactly one row was updated;
                                // zero or several rows, or an error, disable the view.
                                mView.setEnabled(integer == 1);
                            }
                        }, (Consumer<Throwable>) throwable -> {
                            if (mView != null) {
                                mView.setEnabled(false);
                            }
                        })
        );
    }

    private class LoadBookMemberDetailTask extends AsyncTask<Void, Void, Void> {

        private String userId;

        public LoadBookMemberDetailTask(String userId) {
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String packageName = mContext.getPackageName();
            Uri uri = ProviderContracts.BookMembers.getBookMemberByUserUri(packageName);
            uri = Uri.withAppendedPath(uri, userId);

            ContentResolver resolver = mContext.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);

            mBookMember = CursorModelParser.parseBookMember(cursor);

            // The cursor is closed only after parsing, since the parser reads from it.
            if (cursor != null) {
                cursor.close();
            }

            // If the parsed member has no user id, the requested one is kept, so the self check in
            // onPostExecute and removal still have an id to use.
            if (TextUtils.isEmpty(mBookMember.userId)) {
                mBookMember.setUserId(userId);
            }

            uri = ProviderContracts.Roles.getRoleUri(packageName);
            // The role is looked up by the member's role UUID, so the member must be parsed first.
            uri = Uri.withAppendedPath(uri, mBookMember.getRoleUUID());

            cursor = resolver.query(uri, null, null, null, null);
            Role[] roleArray = CursorModelParser.parseRoles(cursor);
            if (cursor != null) {
                cursor.close();
            }
            // With no parsed roles, a placeholder Role carrying only the name "店员" is shown
            // instead.
            if (roleArray == null) {
                mRole = new Role();
                mRole.roleName = "店员";
            } else {
                mRole = roleArray[0];
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mView != null && mRole != null) {

                // 必须大于 店员
                boolean isAdministrator = !RolePermissions.isClerk();

                AccountBookAgent inUseContext = UserManager.getInstance(mContext).getCurrentSession();

                boolean bossEditable = false;
                boolean idEditable = false;
                // With no current session, bossEditable and idEditable both stay false.
                if (inUseContext != null) {

                    String me = inUseContext.getUserInfo().getUserId();

                    boolean self = mBookMember.getUserId().equals(me);

                    // 自己可以编辑
                    bossEditable = self && !isAdministrator;
                    // For example, a clerk viewing themselves gets boss and id editing; an
                    // administrator viewing someone else gets only id editing; a clerk viewing
                    // someone else gets neither.
                    idEditable = isAdministrator || self;
                }
                // Compares the member's role with one fixed role UUID; the next step also requires
                // the current user not to be a clerk.
                boolean superEditable = "05AC9D96-99B7-11E5-A26A-6D60D60F6875".equals(mRole.roleUUID);

                // 自己是管理员才可编辑
                superEditable = isAdministrator && superEditable;

                mView.showMemberRole(mBookMember, mRole, idEditable, superEditable, bossEditable);
            }
        }
    }
}

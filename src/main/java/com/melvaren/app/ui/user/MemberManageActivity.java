/*
 * Shows the members of the current store book in a pinned-section list, and lets the user open a
 * member, change a member's status or open a QR code screen for adding members. Loading starts in
 * initWidget through the two presenters, which answer through the view callbacks showMembers,
 * showBookInfo, showError, showMessage and showProgress. Each of those callbacks dismisses the
 * shared loading dialog before doing anything else. A member opened from the list comes back
 * through onActivityResult with request code 0, and only a RESULT_OK return reloads the list.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.callback.BookMemberListView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.generated.AppResources;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IMemberManagePresenter;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.store.PhoneQrCodeActivity;
import com.melvaren.app.ui.user.select.MemberAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.List;

/**
 * 功能描述：成员管理
 */
public class MemberManageActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, BookMemberListView, BookInfoResultView,
        MemberAdapter.OnMemberActionListener {

    /**
     * Each presenter is null-checked before use in initWidget and onActivityResult, so a missing
     * presenter just skips that load.
     */
    private IMemberManagePresenter memberManagePresenter;
    private IBookInfoPresenter bookInfoPresenter;

    private PinnedSectionListView memberListView;
    private MemberAdapter adapter;
    /**
     * Holds whichever loading dialog was shown last: initWidget and changeMemberStatus each
     * replace it, and the result callbacks dismiss it through DialogUtils.
     */
    private Dialog loadingDialog;

    /**
     * Set by showBookInfo and null until then; while it is null, the add-menu handler falls back
     * to the book id for the title.
     */
    private BookInfo bookInfo;

    /**
     * 跳转到成员管理activity。
     * @param context 上下文
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, MemberManageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_member_manage);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        memberListView = (PinnedSectionListView) findViewById(AppResources.IdRes2.member_list_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("成员管理");

        // 给列表添加空的头部和尾部视图
        memberListView.addHeaderView(new ViewStub(this));
        // The empty header and footer rows take list positions, so the position passed to
        // onItemClick counts the header as row 0.
        memberListView.addFooterView(new ViewStub(this));

        // Shown before the loads start, so the first callback to arrive can dismiss it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext,
                mContext.getString(AppResources.StringRes.loading));

        if (memberManagePresenter != null) {
            memberManagePresenter.loadManageData();
        }

        if (bookInfoPresenter != null) {
            bookInfoPresenter.loadBookInfo();
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        memberListView.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 0 is the one onItemClick uses to open a member. Cancelling the detail
        // screen gives no RESULT_OK, so the current list is kept without a reload.
        switch (requestCode) {

            // 从成员详情跳转回来
            case 0:
                // 如果成功更新数据
                if (RESULT_OK == resultCode && memberManagePresenter != null) {
                    memberManagePresenter.loadManageData();
                }
                break;

            default:
                break;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        if (parent == null || parent.getAdapter() == null) {
            return;
        }

        Object itemObject = parent.getAdapter().getItem(position);
        // Header and footer rows have no BookMember item, so clicks on them end here.
        if (!(itemObject instanceof BookMember)) {
            // 不是相应的item
            return;
        }

        BookMember bookMember = (BookMember) itemObject;

        MemberActivity.startMemberActivityForResult(this, bookMember.getUserId(), 0);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isHandled = false;

        // The add item opens the QR code screen only when a session exists. Without a session the
        // click is still reported as handled and nothing happens.
        if (item.getItemId() == AppResources.IdRes2.menu_item_add) {

            isHandled = true;

            // qrcode_activity
            AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
            if (bookAgent != null) {

                // The title passed on is the book name when it is loaded and non-empty, and the
                // current book id otherwise. For example, before showBookInfo has run, bookInfo is
                // null, bookName stays empty, and the id is used.
                String bookName = "";
                if (bookInfo != null) {
                    bookName = bookInfo.getBookName();
                }

                if (TextUtils.isEmpty(bookName)) {
                    bookName = bookAgent.getCurrentBookId();
                }

                PhoneQrCodeActivity.startPhoneQrCode(this, bookName, 1);
            }

        }

        // Any other item is left to the base class.
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }


    @Override
    public void showProgress() {
        // Used here as a no-network notice: the loading dialog closes, an alert asks the user to
        // turn on the network, and pressing its button closes this screen.
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.showAlertDialogWithListener(mContext, "店员管理", "请打开网络", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void showShopModeResult(boolean result, String description) {

    }

    @Override
    public void showBookInfo(final BookInfo bookInfo) {
        // Only stores the info for the add-menu title; the list itself is filled by showMembers.
        DialogUtils.dismissDialog(loadingDialog);
        this.bookInfo = bookInfo;
    }

    @Override
    public void changeMemberStatus(BookMember member, boolean isInvalid) {
        // A new loading dialog replaces the field, and the presenter gets the inverse flag:
        // isInvalid true sends false, and false sends true.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在设置");
        memberManagePresenter.changeBookMemberStatus(member.getUserId(), !isInvalid);
    }

    @Override
    public void setSubmitEnabled(Boolean enabled) {
        // Reports a delete outcome as a toast, where true means the delete succeeded and false
        // means it failed.
        if (enabled) {
            ToastUtils.showShortToast(this, "删除成功");
        } else {
            ToastUtils.showShortToast(this, "删除失败");
        }
    }


    @Override
    public void showError(String error) {
        DialogUtils.dismissDialog(loadingDialog);
        // The alert title reuses the screen title set in initWidget.
        DialogUtils.showAlertDialog(mContext, mTitleTv.getText().toString(), error);
    }

    @Override
    public void showMembers(List<BookMember> members) {

        DialogUtils.dismissDialog(loadingDialog);

        // An empty list means the store has no other members, so a toast is shown and the screen
        // closes. Otherwise the first list creates the adapter and registers this activity for
        // member actions, and later lists go to the same adapter.
        if (members.isEmpty()) {
            ToastUtils.showShortToast(mContext, "当前店铺不存在其他成员");
            finish();
        }
        else if (adapter != null){
            adapter.updateMembers(members);
        }
        else {
            adapter = new MemberAdapter(this, members);
            adapter.setOnMemberCheckedListener(this);
            memberListView.setAdapter(adapter);
        }

    }

    @Override
    public void showMessage(String message) {
        // After the message is shown, the rows are redrawn from the adapter's current data.
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.showAlertDialog(mContext, mTitleTv.getText().toString(), message);
        adapter.notifyDataSetChanged();
    }

}

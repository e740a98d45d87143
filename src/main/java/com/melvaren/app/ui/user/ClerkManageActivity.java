/*
 * Screen that lists a shop's clerks, lets the user change a clerk's status and opens a clerk's
 * detail page on tap. onCreate registers an IMemberManagePresenter, which is handed back through
 * addPresenter; initWidget shows a loading dialog and asks it for data. Results come back through
 * the view callbacks, and each callback first dismisses the loading dialog. showMembers builds or
 * refreshes a ClerkManageAdapter that reports status changes back to this activity.
 * changeMemberStatus then shows a new loading dialog and sends the presenter the inverse of the
 * stop flag.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.DialogHelper;
import com.melvaren.app.view.IMemberManageView;
import com.melvaren.app.presenter.IMemberManagePresenter;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterManager;
import com.melvaren.app.resource.main.R;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.user.adapter.ClerkManageAdapter;
import com.melvaren.app.widget.LoadingDialog;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

public class ClerkManageActivity extends BaseActivity implements AdapterView.OnItemClickListener, IMemberManageView, ClerkManageAdapter.OnStatusChangeListener {

    private ListView listView;

    private ClerkManageAdapter adapter;
    private IMemberManagePresenter memberPresenter;

    private Dialog loadingDialog;

    /**
     * Starts this screen with a plain intent carrying no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ClerkManageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 注册要用到的 presenter
        PresenterManager.register(this, IMemberManagePresenter.class);
        // Registration comes before creation finishes because initWidget loads data only if
        // addPresenter has already set memberPresenter; otherwise the list never loads and the
        // dialog stays up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clerk_manage);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        listView = (ListView) findViewById(R.id.activity_clerk_manage_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("店员管理");
        // The dialog stays open until a view callback dismisses it; changeMemberStatus overwrites
        // this field, so only the latest dialog is tracked.
        loadingDialog = LoadingDialog.show(mContext, mContext.getString(R.string.loading));
        if (memberPresenter != null) {
            memberPresenter.loadManageData();
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnItemClickListener(this);
    }

    @Override
    protected String getPageId() {
        return "店员管理";
    }

    /**
     * Keeps a typed reference to the member-management presenter; any other presenter is only
     * passed on to the base class.
     */
    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);
        if (presenter instanceof IMemberManagePresenter) {
            memberPresenter = (IMemberManagePresenter) presenter;
        }
    }

    @Override
    public void showMembers(List<BookMember> resultList) {
        DialogHelper.dismiss(loadingDialog);
        // An empty list means the shop has no clerks: the user gets a toast and the screen closes
        // instead of showing an empty list. A null list would throw here.
        if (resultList.isEmpty()) {
            ToastUtils.show(mContext, "当前店铺不存在店员");
            finish();
        } else {
            // The adapter is created once, on the first non-empty result, and reused afterwards;
            // later results only replace its data.
            if (adapter == null) {
                adapter = new ClerkManageAdapter(mContext, resultList);
                listView.setAdapter(adapter);
                adapter.setOnStatusChangeListener(this);
            } else {
                adapter.setData(resultList);
            }
        }

    }

    @Override
    public void showError(String msg) {
        DialogHelper.dismiss(loadingDialog);
        DialogHelper.showMessage(mContext, mTitleTv.getText().toString(), msg);
    }

    /**
     * This refreshes the rows from the adapter's current data before showing the message, so it
     * assumes showMembers has already created the adapter.
     */
    @Override
    public void showUpdateError(String msg) {
        DialogHelper.dismiss(loadingDialog);
        adapter.notifyDataSetChanged();
        DialogHelper.showMessage(mContext, mTitleTv.getText().toString(), msg);
    }

    @Override
    public void showNetworkError() {
        DialogHelper.dismiss(loadingDialog);
        // Without a network the screen is useless, so confirming the message closes the activity.
        DialogHelper.showMessage(mContext, "店员管理", "请打开网络", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClerkManageActivity.this.finish();
            }
        });
    }

    @Override
    public void onStatusChanged(Boolean status) {
    }

    @Override
    public void changeMemberStatus(BookMember member, boolean isStop) {
        loadingDialog = LoadingDialog.show(mContext, "正在设置");
        memberPresenter.changeBookMemberStatus(member.getUserId(), !isStop);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter directly because this code adds no header views. The
        // member's user id opens its detail page.
        BookMember bookMember = (BookMember) adapter.getItem(position);
        MemberActivity.start(this, bookMember.getUserId());
    }

}

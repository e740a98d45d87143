/*
 * Lists the devices bound as cash registers, lets the user unbind one by swiping its row, and adds
 * one by scanning a QR code. onCreate builds the views and asks the presenter to load the devices,
 * which come back through showMembers. A row's swipe button opens a confirm dialog that calls
 * unbindCashRegister. The add menu item starts the scanner with request code 1, and
 * onActivityResult passes the scanned text to the QR presenter while a loading dialog is shown.
 * showTip, showResult, onDateClick and onLocalReceive each close that dialog when an outcome
 * arrives.
 */
package com.melvaren.app.ui.pos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookMemberSelectView;
import com.melvaren.app.view.pay.PayResultView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.presenter.ICashRegisterPresenter;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.ui.pos.adapter.CashRegisterAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

public class CashRegisterManagerActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener, BookMemberSelectView, PayResultView {

    private SwipeMenuListView listView;
    private CashRegisterAdapter adapter;
    private ICashRegisterPresenter presenter;
    private IQrCodePresenter qrCodePresenter;
    /**
     * Set only while a scanned code is being processed. It stays null until the first scan and
     * gets a new dialog on each later scan.
     */
    private Dialog loadingDialog = null;

    /**
     * 启动
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CashRegisterManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void showTip(String url) {
        DialogUtils.dismissDialog(loadingDialog);

        // Only http or https URLs open in the web view. Any other scanned text is reported as a
        // bad QR code.
        if (URLUtil.isNetworkUrl(url)) {
            WebViewActivity.startWithUrl(mContext, url);
        } else {
            ToastUtils.showShortToast(mContext, "二维码有误,请重新扫描");
        }
    }

    @Override
    public void showMembers(List<BookMember> members) {
        // The adapter is created once, with the first list. Later calls copy the new members into
        // that first list through updateMembers, so the list view keeps the same adapter.
        if (adapter == null) {
            adapter = new CashRegisterAdapter(mContext, members);
            listView.setAdapter(adapter);
        } else {
            adapter.updateMembers(members);
        }

        // An empty result still replaces the rows, and then a toast suggests refreshing the shop
        // data.
        if (members.isEmpty()) {
            ToastUtils.showShortToast(mContext, "请尝试刷新店铺数据获取最新设备列表");
        }
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showShortToast(mContext, msg);
    }

    @Override
    public void showResult(boolean isOK, String msg) {
        DialogUtils.dismissDialog(loadingDialog);

        // A successful outcome closes the screen. A failure keeps it open and shows the message.
        if (isOK) {
            finish();
        } else {
            ToastUtils.showShortToast(mContext, msg);
        }
    }

    @Override
    public void showError(boolean isError, String msg) {

    }

    /**
     * 查找控件
     */
    @Override
    protected void findWidget() {
        super.findWidget();
        listView = (SwipeMenuListView) findViewById(R.id.cash_register_smlv);
    }

    @Override
    public void onDateClick() {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "您只能授权自己的店铺");
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("收银设备管理");

        // Each row gets a single swipe button 70 dp wide. Because it is the only button,
        // onMenuItemClick does not check index.
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(R.color.x_dark_gray);
                deleteItem.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                deleteItem.setIcon(R.drawable.swipe_menu_unbind);

                menu.addMenuItem(deleteItem);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 matches the scanner started from onOptionsItemSelected. Other codes go to
        // the base class.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The loading dialog is shown before the code is handed off, so showTip,
                // showResult or onDateClick can close it when the QR presenter answers.
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "处理中");
                String qrCode = intent.getStringExtra("extra.qrCode");
                qrCodePresenter.handleQrCode(qrCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_register);

        // Views must be found before initWidget and setListener use listView. Loading starts last,
        // so showMembers finds the list view ready.
        findWidget();
        initWidget();
        setListener();

        presenter.loadCashRegister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        // Any local broadcast closes a pending loading dialog before the base class handles it.
        DialogUtils.dismissDialog(loadingDialog);
        super.onLocalReceive(intent);
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // position indexes the adapter's current list, which is the one last passed to
        // showMembers.
        final BookMember member = (BookMember) adapter.getItem(position);

        // The name shown in the dialog falls back from remarks to nickname to user id. A member
        // with empty remarks and the nickname "Till 2" is shown as Till 2.
        String displayName = member.getRemarks();
        if (TextUtils.isEmpty(displayName)) {
            displayName = member.getNickname();
            if (TextUtils.isEmpty(displayName)) {
                displayName = member.getUserId();
            }
        }
        String msg = "解绑后设备【" + displayName + "】将无法继续收银";

        // The cancel button gets no listener, so only the second button unbinds the member.
        DialogUtils.showTwoButtonDialog(mContext, "解除绑定",
                msg, "取消", "解绑", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.unbindCashRegister(member);
                    }
                });

        // The swipe menu closes right away, whether or not the dialog is later confirmed.
        listView.smoothCloseMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add) {
            // The same request code 1 is checked in onActivityResult.
            ScanQRCodeActivity.startForResult(this, 1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnMenuItemClickListener(this);
    }
}

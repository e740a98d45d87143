/*
 * Shows the user's account books (stores) in a list, lets the user open one, re-enable or delete a
 * disabled one, and scan a QR code from the menu. onCreate shows a loading dialog and asks
 * chooseStorePresenter for data. The presenters answer through the view callbacks
 * showAccountBooks, showStatus, showError, onSaveResult, showTip and showLoading.
 * progressDialog is the one shared loading dialog: each action that starts background work assigns
 * it, and every callback dismisses it before reacting.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.book.AccountBookManageView;
import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.view.pay.ProgressView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.generated.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.app.presenter.accountbook.IChooseStorePresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.ui.guidepage.UserGuideActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.professional.ActivateTakeOutActivity;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.user.select.AccountBookAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.recycler.OnItemClickCallback;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import java.util.List;

/**
 * 类描述:选择账本界面.
 */
public class ChooseStoreActivity extends BaseActivity implements AccountBookManageView,
        AccountBookResultView, ProgressView {

    /**
     * The three presenters are called without null checks. chooseStorePresenter must be non-null
     * by the time onCreate calls loadStoreData, and the other two must be set before the user
     * scans a code or taps a disabled store.
     */
    IChooseStorePresenter chooseStorePresenter;
    IQrCodePresenter qrCodePresenter;
    IEnableAccountBookPresenter enableAccountBookPresenter;

    private RecyclerView storeRecyclerView;

    /**
     * Created on the first list load and attached to every later adapter, so a reload keeps a
     * single click handler.
     */
    private StoreItemClickListener storeClickListener;
    private AccountBookAdapter storeAdapter;

    /**
     * Holds whichever loading dialog was shown last. Callbacks dismiss it only through this
     * reference, so a dialog shown without being stored here would stay on screen.
     */
    private Dialog progressDialog;

    /**
     * 启动界面.
     *
     * @param context 容器.
     */
    public static void start(Context context) {
        // Launches with a bare intent; this screen reads no extras.
        context.startActivity(new Intent(context, ChooseStoreActivity.class));
    }

    @Override
    public void showLoading() {
        DialogUtils.dismissDialog(progressDialog);
        MainActivity.start(mContext);
        finish();
    }

    @Override
    public void showTip(String url) {
        DialogUtils.dismissDialog(progressDialog);
        boolean isUrl = URLUtil.isNetworkUrl(url);
        if (isUrl) {
            WebViewActivity.startWithUrl(mContext, url);
        } else {
            ToastUtils.showShortToast(mContext, "二维码错误,请重新扫描");
        }
    }

    @Override
    public void showAccountBooks(List<AccountBooksInfo> accountBooks) {
        DialogUtils.dismissDialog(progressDialog);

        // A new adapter is built on every load instead of updating the old one. The click listener
        // reads storeAdapter, so this field must point at the adapter now on screen.
        storeAdapter = new AccountBookAdapter(mContext, accountBooks);
        storeRecyclerView.setAdapter(storeAdapter);
        // Both branches attach the same listener; only the first load creates it.
        if (storeClickListener == null) {
            storeClickListener = new StoreItemClickListener();
            storeAdapter.setOnItemClickListener(storeClickListener);
        } else {
            storeAdapter.setOnItemClickListener(storeClickListener);
        }

    }

    @Override
    public void onSaveResult(boolean result, String errorMessage) {
        DialogUtils.dismissDialog(progressDialog);
        if (result) {
            ToastUtils.showShortToast(mContext, "启用成功");
        } else {
            // The presenter's error text is placed before a hint to buy again; a null errorMessage
            // appears as the text "null" through string concatenation.
            String message = errorMessage + "。如果服务已到期，则需重新购买";
            DialogUtils.showTwoButtonDialog(mContext, "启用失败", message, "去购买", "取消",
                    //确定按钮逻辑
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Which purchase screen opens depends on
                            // DeviceTypeChecker.isTypeTwo(): true opens ActivateTakeOutActivity
                            // with true, otherwise UserGuideActivity. Either way this screen
                            // finishes.
                            if (DeviceTypeChecker.isTypeTwo()) {
                                ActivateTakeOutActivity.start(mContext, true);
                            } else {
                                UserGuideActivity.start(mContext);
                            }
                            finish();
                        }
                    },
                    //取消按钮
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).setCancelable(true);
        }
    }

    @Override
    public void showError(String message) {
        DialogUtils.dismissDialog(progressDialog);
        // The store-switch failure prefix is added and the screen stays open, so the user can pick
        // another store.
        message = "店铺切换失败 : " + message;
        ToastUtils.showShortToast(mContext, message);
    }

    @Override
    public void showStatus(boolean result, String message) {
        DialogUtils.dismissDialog(progressDialog);
        if (result) {
            MainActivity.start(mContext);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, message);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        storeRecyclerView = (RecyclerView) findViewById(AppResources.IdRes2.clerk_choose_store_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Hides the up arrow; the action bar may be absent, hence the null check.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        // mTitleTv comes from BaseActivity and is expected to be set by super.initWidget().
        mTitleTv.setText("选择店铺");

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        storeRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 must match the one passed to ScanQRCodeActivity.startForResult in
        // onOptionsItemSelected. A cancelled scan returns without showing any dialog.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // data is not null-checked, so a RESULT_OK return must carry an intent with the
                // "extra.qrCode" string.
                String qrCodeValue = data.getStringExtra("extra.qrCode");
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext);
                // Not cancelable, so the dialog stays until showTip dismisses it.
                progressDialog.setCancelable(false);
                qrCodePresenter.handleQrCode(qrCodeValue);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_clerk_choose_store);
        // findWidget must run before initWidget, because initWidget sets the layout manager on the
        // RecyclerView that findWidget looks up.
        findWidget();
        initWidget();
        // Shown before the load and stored in progressDialog, so showAccountBooks or showError can
        // dismiss it.
        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, getResources().getString(AppResources.StringRes.loading));

        chooseStorePresenter.loadStoreData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.MenuRes.menu_scan_qr_code, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        //noinspection SimplifiableIfStatement
        if (id == AppResources.IdRes2.menu_item_scan_code) {
            // Starts the scanner with request code 0; its result arrives in onActivityResult.
            ScanQRCodeActivity.startForResult(this, 0);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Reads items from the storeAdapter field, not from the adapter argument, and branches on the
     * book's status.
     */
    private class StoreItemClickListener implements OnItemClickCallback {

        @Override
        public void onItemClick(RecyclerView.Adapter adapter, View view, int position) {
            // A tap before the first load does nothing, and items that are not AccountBooksInfo
            // are ignored.
            if (storeAdapter != null) {
                Object item = storeAdapter.getItemAt(position);
                if (item instanceof AccountBooksInfo) {
                    final AccountBooksInfo accountBookInfo = (AccountBooksInfo) item;
                    // Any status other than STATUS_DISABLE counts as usable and is switched to;
                    // the outcome arrives in showStatus or showError.
                    if (accountBookInfo.getStatus() != AccountBooksInfo.STATUS_DISABLE) {
                        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext,"加载中..");
                        chooseStorePresenter.chooseStore(accountBookInfo.getAccountBooksId());
                    } else {
                        DialogUtils.showTwoButtonDialog(mContext, "", "此店铺已被禁用，您可以选择重新启用或者删除此店铺",
                                "启用", "删除",
                                //确定按钮逻辑
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The earlier loading dialog is dismissed before a new one
                                        // replaces the reference. The enable outcome returns
                                        // through onSaveResult.
                                        DialogUtils.dismissDialog(progressDialog);
                                        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "启用中..");
                                        enableAccountBookPresenter.enableAccountBook(accountBookInfo.getAccountBooksId());
                                    }
                                },
                                //删除按钮
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens ClearDataActivity in delete mode for this book id;
                                        // the dialog closes but this screen stays open.
                                        ClearDataActivity.startForBook(mContext, accountBookInfo.getAccountBooksId());
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true);
                    }
                }
            }
        }
    }
}

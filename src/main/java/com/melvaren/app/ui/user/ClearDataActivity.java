/*
 * Puts clearing all data or deleting a store behind a password check. The mode comes from the
 * "extra.opType" extra (0 clears, 1 deletes), together with an optional "extra.bookId". Pressing
 * the finish menu item sends the typed password to checkPasswordPresenter when the device is
 * online. showResult then asks for confirmation and starts clearDataPresenter or
 * deleteAccountBookPresenter, whose answers arrive in setSyncEnabled and onStatusResult.
 * finishMenuItem is disabled while a step runs and re-enabled on each path that stops;
 * progressDialog is the single loading dialog that each step replaces and each callback dismisses.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.SimpleResultView;
import com.melvaren.app.callback.book.AccountBookStatusView;
import com.melvaren.app.callback.book.AccountBookSwitchView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.generated.AppResources;
import com.melvaren.app.presenter.ICheckUserPasswordPresenter;
import com.melvaren.app.presenter.accountbook.IClearDataPresenter;
import com.melvaren.app.presenter.accountbook.IDeleteAccountBookPresenter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;

public class ClearDataActivity extends BaseActivity implements View.OnClickListener,
        AccountBookSwitchView, AccountBookStatusView, SimpleResultView {

    ICheckUserPasswordPresenter checkPasswordPresenter;
    IClearDataPresenter clearDataPresenter;
    IDeleteAccountBookPresenter deleteAccountBookPresenter;

    private EditText passwordEditText;
    private View forgetPasswordView;

    /**
     * Assigned only when the finish item is pressed. Every callback that touches it follows a
     * password check started from that press, so it is set by then.
     */
    private MenuItem finishMenuItem;
    private Dialog progressDialog;

    /**
     * 0 means clear data and 1 means delete a store. It is -1 when the intent has no such extra,
     * and then neither the title branch nor the confirmation branch runs.
     */
    private int opType;
    /**
     * Null or empty when no store is given; deletion then targets the current account book.
     */
    private String bookId;

    /**
     * 清除数据界面.
     *
     * @param context 容器.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ClearDataActivity.class);
        // opType 0 selects clear mode; bookId stays null.
        intent.putExtra("extra.opType", 0);
        context.startActivity(intent);
    }

    /**
     * 删除账本界面
     *
     * @param context 容器.
     */
    public static void startForBook(Context context, String bookId) {
        Intent intent = new Intent(context, ClearDataActivity.class);
        // opType 1 selects delete mode in both initWidget and showResult.
        intent.putExtra("extra.opType", 1);
        intent.putExtra("extra.bookId", bookId);
        context.startActivity(intent);
    }

    @Override
    public void setSyncEnabled(boolean enable) {
        DialogUtils.dismissDialog(progressDialog);
        if (enable) {
            ToastUtils.showShortToast(ClearDataActivity.this, "数据初始化成功");
            finish();
        } else {
            finishMenuItem.setEnabled(true);
            ToastUtils.showShortToast(ClearDataActivity.this, "数据初始化失败");
        }
    }

    @Override
    public void showResult(boolean result, String errorMessage) {
        DialogUtils.dismissDialog(progressDialog);
        if (result) {
            if (opType == 0) {
                // One listener serves both buttons and tells them apart by which. BUTTON_NEGATIVE
                // starts clearing, and any other button re-enables finish so the user can retry.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在初始化");
                            clearDataPresenter.clearData();
                        } else {
                            finishMenuItem.setEnabled(true);
                        }
                        dialog.dismiss();
                    }
                };
                DialogUtils.showTwoButtonDialog(mContext, "", "数据初始化将清空除商品单位外的所有数据",
                        "取消", "确定",
                        clickListener, clickListener);
            } else if (opType == 1) {
                // Same two-button scheme as the clear branch, but it starts a deletion.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在删除");
                            // A null or empty bookId, as from the settings screen, deletes the current book.
                            // Otherwise the book given to startForBook is deleted.
                            if (TextUtils.isEmpty(bookId)) {
                                deleteAccountBookPresenter.deleteCurAccountBook();
                            } else {
                                deleteAccountBookPresenter.deleteAccountBook(bookId);
                            }
                        } else {
                            finishMenuItem.setEnabled(true);
                        }
                        dialog.dismiss();
                    }
                };
                DialogUtils.showTwoButtonDialog(mContext, "", "删除店铺将删除当前店铺所有数据",
                        "取消", "确定",
                        clickListener, clickListener);
            }
        } else {
            finishMenuItem.setEnabled(true);
            passwordEditText.setText("");
            ToastUtils.showShortToast(mContext, "密码错误");
        }
    }

    @Override
    public void setDefaultBook(boolean result) {
        // do nothing
    }

    @Override
    public void onStatusResult(boolean result, String errorMessage) {
        DialogUtils.dismissDialog(progressDialog);
        if (result) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteAccountBookPresenter.restart();
                }
            };
            DialogUtils.showDialogWithButtonListener(mContext, "", "删除成功,请重新打开应用", "确定", clickListener);
        } else {
            finishMenuItem.setEnabled(true);
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "删除失败";
            }
            ToastUtils.showShortToast(mContext, errorMessage);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        passwordEditText = (EditText) findViewById(AppResources.IdRes2.input_password_et);
        forgetPasswordView = findViewById(AppResources.IdRes2.forget_password_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Both extras are read before any menu press or callback uses them.
        opType = getIntent().getIntExtra("extra.opType", -1);
        bookId = getIntent().getStringExtra("extra.bookId");
        if (opType == 0) {
            mTitleTv.setText("数据初始化");
        } else if (opType == 1) {
            mTitleTv.setText("删除店铺");
        }
        mTitleTv.setTextColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        // Only the forget-password view is registered with this listener, in setListener.
        if (v.getId() == AppResources.IdRes2.forget_password_tv) {
            FindPasswordActivity.launch(mContext, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_data_clear);
        // 找控件初始化
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == AppResources.IdRes2.menu_item_finished) {
            // The pressed item is kept so callbacks can re-enable it. It is disabled at once so a
            // second press cannot start another check while one runs.
            finishMenuItem = item;
            finishMenuItem.setEnabled(false);
            item.setEnabled(false);
            final String password = passwordEditText.getText().toString();
            // An empty password stops here and re-enables the item before any network or presenter
            // work.
            if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
                ToastUtils.showShortToast(mContext, "请输入密码");
                finishMenuItem.setEnabled(true);
                return handled;
            }
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
            if (networkAvailable) {
                // Any earlier loading dialog is dismissed first so the new one is the only one
                // referenced.
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在验证");
                checkPasswordPresenter.checkUserPassword(password);
            } else {
                ToastUtils.showShortToast(mContext, "您还没有连接网络");
                finishMenuItem.setEnabled(true);
            }
        }
        // Except for the empty-password return above, every press, the finish item included, also
        // reaches the superclass, and its result is returned.
        handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void setListener() {
        super.setListener();
        // forgetPasswordView must already be found by findWidget, which onCreate runs before
        // setListener.
        forgetPasswordView.setOnClickListener(this);
    }
}

/*
 * Takes an activation code for the takeout edition. When started with showDialog true, it chains
 * the setup steps through callbacks: the activation result arrives in showResult, account book
 * creation in onSaveResult, and the store-type data load in setSearching. showNoResult opens the
 * store info guide and finishes. The callback names come from shared view interfaces, so their
 * meaning here is set by how each one handles its result. One progressDialog field holds the
 * current loading dialog, and the callbacks dismiss it before possibly showing the next one.
 */
package com.melvaren.app.ui.professional;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.EditableView;
import com.melvaren.app.callback.ResultNotifyView;
import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.callback.location.LocationSearchView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IAppActivatePresenter;
import com.melvaren.app.presenter.ILogoutPresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.app.presenter.guidepage.IChooseTypePresenter;
import com.melvaren.app.resources.common.R;
import com.melvaren.app.ui.guidepage.GuideStoreInfoActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

/**
 * 激活外卖版本
 */
public class ActivateTakeOutActivity extends BaseActivity implements EditableView,
        AccountBookResultView, ResultNotifyView, LocationSearchView {

    /**
     * 开启激活外卖界面 {@param showDialog} 为true时返回需确认退出登录，激活成功后创建店铺
     */
    public static void start(Context context, boolean showDialog) {
        // The extra key must match the one read in onCreate; a start without it behaves as false.
        Intent intent = new Intent(context, ActivateTakeOutActivity.class);
        intent.putExtra("extra.showDialog", showDialog);
        context.startActivity(intent);
    }

    //返回时是否弹出退出确认框，激活成功后是否创建店铺
    private boolean showDialog = false;
    //是否需要更新默认账本数据
    private boolean needUpdateBookInfo = true;

    private EditText codeEt;
    private Button takeOutBtn;

    protected IAppActivatePresenter activatePresenter;
    protected ILogoutPresenter logoutPresenter;//退出登录的presenter
    protected IEnableAccountBookPresenter enableBookPresenter;//创建店铺/创建默认账本 的presenter
    protected IChooseTypePresenter choosePresenter;//更新账本信息presenter

    /**
     * Holds only the most recent loading dialog, so every new dialog overwrites the reference to
     * the one before it.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_take_out);

        findWidget();
        initWidget();
        setListener();
        showDialog = getIntent().getBooleanExtra("extra.showDialog", false);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        this.codeEt = (EditText) findViewById(R.id.activate_code_et);
        this.takeOutBtn = (Button) findViewById(R.id.activate_take_out_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("外卖版激活");
    }

    @Override
    protected void setListener() {
        super.setListener();

        takeOutBtn.setOnTouchListener(new TouchFeedbackListener());
        takeOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a code of only spaces count as empty, so it shows the prompt
                // toast instead of reaching the presenter.
                String code = codeEt.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showShortToast(mContext, "请输入激活码");
                    return;
                }
                // This loading dialog stays up until showResult dismisses it.
                progressDialog = LoadingDialogHelper.showLoadingDialog(ActivateTakeOutActivity.this, "正在激活");
                activatePresenter.activateApp(code);
            }
        });
        codeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, so the keyboard's action key only
                // hides the keyboard; activation still needs the button.
                KeyboardUtils.hideKeyboard(mContext, v);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only in showDialog mode is leaving guarded. Confirming shows a loading dialog and logs
        // out, with the outcome arriving in showEditable. The null cancel listener just closes the
        // dialog and keeps the user here.
        if (showDialog) {
            DialogUtils.showTwoButtonDialog(mContext, "温馨提示", "买卖人外卖尚未激活，是否退出并返回登录页?", "退出", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog = LoadingDialogHelper.showLoadingDialog(ActivateTakeOutActivity.this, "正在退出");
                    logoutPresenter.logout();
                }
            }, null);
        } else super.onBackPressed();
    }

    @Override
    public void clearResults() {
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void showAddress(String title) {
        // Here this only shows a loading dialog with the given title; it does not dismiss a dialog
        // that is already showing.
        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, title);
    }

    @Override
    public void setSearching(boolean isSearching) {
        // A true flag means the store-type data loaded, so the book is switched to the takeout
        // store type. A false flag only shows a toast and nothing is retried.
        DialogUtils.dismissDialog(progressDialog);
        if (isSearching) {
            // Cleared by showNoResult(), so a late load result after the guide opens does
            // not update the book to the takeout store type.
            if (needUpdateBookInfo) {
                choosePresenter.updateBookInfo("外卖店");
            }
        } else {
            ToastUtils.showShortToast(mContext, "店铺类型数据加载失败");
        }
    }

    @Override
    public void onSaveResult(boolean isSuccessful, String message) {
        DialogUtils.dismissDialog(progressDialog);
        if (isSuccessful) {
            // The default account book now exists, so store-type data is loaded next; its outcome
            // arrives in setSearching.
            choosePresenter.loadBookInfoData();
        } else {
            ToastUtils.showShortToast(mContext, "账本数据创建失败");
        }
    }

    @Override
    public void showEditable(boolean enable) {
        DialogUtils.dismissDialog(progressDialog);
        // enable true here means logout succeeded.
        if (enable) {
            //退出登录
            LoginSplashActivity.start(mContext);
            // Finishing after opening the login splash keeps back navigation from returning to
            // this unactivated screen.
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "退出登录失败");
        }
    }

    @Override
    public void showResult(boolean success, String message) {
        DialogUtils.dismissDialog(progressDialog);
        if (success) {
            ToastUtils.showShortToast(mContext, "激活成功");
            // Without showDialog, a successful activation only shows a toast and the screen stays
            // open.
            if (showDialog) {
                // Other screens are told through action.activateSuccess before the default account
                // book is created; the creation result arrives in onSaveResult.
                Intent intent = new Intent("action.activateSuccess");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                //创建默认账本信息
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "创建店铺");
                enableBookPresenter.createNewAccountBook();
            }
        } else {
            // A failed activation shows the presenter's message as it is.
            ToastUtils.showShortToast(mContext,message);
        }
    }

    @Override
    public void showNoResult() {
        needUpdateBookInfo = false;//是否需要更新本地账本数据-默认为true
        DialogUtils.dismissDialog(progressDialog);
        // The guide is opened and this screen finished, so back from the guide does not return to
        // activation.
        GuideStoreInfoActivity.start(mContext);
        finish();
    }

    @Override
    public void showSearchError(String message) {
        // Unlike the other callbacks, this one leaves any loading dialog showing.
        ToastUtils.showShortToast(mContext, message);
    }
}

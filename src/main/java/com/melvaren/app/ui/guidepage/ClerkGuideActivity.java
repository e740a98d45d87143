/*
 * Lets a clerk join a store in one of two ways. Scanning a QR code goes through ScanQRCodeActivity
 * with request code 1000, and the result is passed to qrPresenter.handleQrCode. Typing an
 * activation code sends it to smsPresenter.joinStoreBySms. Both paths show a non-cancelable
 * loading dialog and record actionType, so a failure shows an error matching the path tried.
 * Outcomes arrive through showStatus and showTip. Success opens MainActivity, sends the local
 * broadcast "action.activateSuccess" and finishes; failure clears the input and shows the error on
 * the blur layout.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ActionResultView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resource.generated.AppResources;
import com.melvaren.app.presenter.IJoinAccountBySmsPresenter;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.view.pay.ProgressView;
import com.melvaren.app.widget.BlurFrameLayout;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * @description :APP店员引导类
 */
public class ClerkGuideActivity extends BaseActivity implements
        View.OnClickListener,
        ProgressView,
        ActionResultView {

    private TextView backText;
    private TextView scanText;
    private TextView activateText;
    private EditText codeInput;
    private BlurFrameLayout blurLayout;

    private Dialog loadingDialog;

    protected IQrCodePresenter qrPresenter;
    protected IJoinAccountBySmsPresenter smsPresenter;

    /**
     * Set to 0 for the QR path and 1 for the typed-code path before each request starts.
     * resetCodeInput passes it to blurLayout.showError, so the error refers to the attempt just
     * made.
     */
    private int actionType;//激活行为类型

    public static void start(Context context) {
        context.startActivity(new Intent(context, ClerkGuideActivity.class));
    }

    @Override
    public void showTip(String tip) {
        // The tip text is ignored. It is handled like a failed status: the dialog closes and the
        // input is reset.
        DialogUtils.dismissDialog(loadingDialog);
        resetCodeInput();
    }

    @Override
    public void showActionResult(boolean isSuccess, String result) {

    }

    @Override
    public void showStatus(boolean isSuccess, String message) {
        DialogUtils.dismissDialog(loadingDialog);

        if (isSuccess) {
            MainActivity.start(mContext);
            // Sent through LocalBroadcastManager, so only receivers in this app registered for
            // this action hear it. It goes out before finish.
            Intent intent = new Intent("action.activateSuccess");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        } else {
            // The message argument is not shown. The user sees only the blur layout's error for
            // the current actionType.
            resetCodeInput();
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        backText = (TextView) findViewById(AppResources.IdRes2.guide_clerk_back_tv);
        scanText = (TextView) findViewById(AppResources.IdRes2.guide_clerk_scan_tv);
        activateText = (TextView) findViewById(AppResources.IdRes2.guide_clerk_activate_tv);
        codeInput = (EditText) findViewById(AppResources.IdRes2.guide_clerk_code_et);
        blurLayout = (BlurFrameLayout) findViewById(AppResources.IdRes2.guide_clerk_blur_fl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 matches the request code used in onClick. The returned intent is read only when the
        // scan returned RESULT_OK.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // 获得二维码信息。
            String qrCode = data.getStringExtra("extra.qrCode");

            // Set before the presenter call so a failure callback picks the QR-specific error.
            actionType = 0;
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "加入店铺");
            // Non-cancelable, so the dialog stays until showStatus or showTip dismisses it.
            loadingDialog.setCancelable(false);
            qrPresenter.handleQrCode(qrCode);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == AppResources.IdRes2.guide_clerk_back_tv) {
            onBackPressed();
        } else if (id == AppResources.IdRes2.guide_clerk_scan_tv) {
            ScanQRCodeActivity.startForResult(this, 1000);
        } else if (id == AppResources.IdRes2.guide_clerk_activate_tv) {
            // Trimmed first, so an input of only spaces counts as empty and gets the prompt toast.
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showShortToast(mContext, "请输入激活码");
            } else {
                actionType = 1;
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在激活");
                loadingDialog.setCancelable(false);
                smsPresenter.joinStoreBySms(code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_clerk_guide);
        findWidget();
        // initWidget is not called here; only views and listeners are set up.
        setListener();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    /**
     * Clears whatever code was typed and asks the blur layout to show the error for the last
     * actionType.
     */
    private void resetCodeInput() {
        codeInput.setText("");
        blurLayout.showError(this, actionType);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backText.setOnClickListener(this);
        scanText.setOnClickListener(this);
        activateText.setOnClickListener(this);

        // Each view gets its own listener instance.
        backText.setOnTouchListener(new TouchFeedbackListener());
        scanText.setOnTouchListener(new TouchFeedbackListener());
        activateText.setOnTouchListener(new TouchFeedbackListener());

        // Any editor action, such as Done or Enter, only hides the keyboard and is consumed by
        // returning true. It never submits the code; that happens only through the activate text.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(mContext, v);
                return true;
            }
        });
    }
}

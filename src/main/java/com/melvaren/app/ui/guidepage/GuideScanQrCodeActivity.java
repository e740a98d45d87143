/*
 * Join-store screen in the guide flow, started for a result. It offers two paths. A QR scan goes
 * through ScanQRCodeActivity with request code 0, and the returned "extra.qrCode" is handed to
 * qrPresenter.handleQrCode behind a non-cancelable dialog. A typed invite code goes to
 * smsPresenter.joinStoreBySms. Both paths end in showStatus: success opens MainActivity, returns
 * RESULT_OK and finishes, while failure shows the presenter's message. showTip covers an unusable
 * QR code with a fixed toast, and the return text closes the screen with no result set.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * @description :首次扫描二维码
 */
public class GuideScanQrCodeActivity extends BaseActivity implements
        View.OnClickListener,
        ProgressView,
        ActionResultView {

    // 整个View窗口
    private View rootView;
    // LayoutInflater
    private LayoutInflater inflater;

    private TextView returnText;
    private Button scanButton;    // 扫描二维码按钮
    private EditText inviteInput;    // 输入邀请码
    private ImageButton nextButton; //下一步按钮
    private Dialog loadingDialog;//二维码处理的弹窗

    private IQrCodePresenter qrPresenter;
    private IJoinAccountBySmsPresenter smsPresenter;


    /**
     * The caller receives RESULT_OK only after a successful showStatus. Leaving through the return
     * text or Back gives the default RESULT_CANCELED.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GuideScanQrCodeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showTip(String tip) {
        // The tip argument is ignored; a fixed "scan again" message is shown instead.
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "二维码有误,请重新扫描");
    }

    @Override
    public void showActionResult(boolean isSuccess, String result) {

    }

    @Override
    public void showStatus(boolean isSuccess, String message) {
        DialogUtils.dismissDialog(loadingDialog);
        if (isSuccess) {
            MainActivity.start(mContext);
            // Set before finish so the result reaches the activity that started this one.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // The dialog is already dismissed above, so the user can retry with either path.
            ToastUtils.showShortToast(mContext, message);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        scanButton = (Button) findViewById(AppResources.IdRes2.guide_scan_code_bt);
        inviteInput = (EditText) findViewById(AppResources.IdRes2.guide_invite_et);
        nextButton = (ImageButton) findViewById(AppResources.IdRes2.guide_invite_next_ib);
        returnText = (TextView) findViewById(AppResources.IdRes2.return_guide_scan_qr_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the scan started in onClick. Extras are read only when the scan
        // returned RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // 获得二维码信息。
            String qrCode = data.getStringExtra("extra.qrCode");
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "加入店铺");
            loadingDialog.setCancelable(false);
            qrPresenter.handleQrCode(qrCode);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdRes2.guide_scan_code_bt == id) {
            ScanQRCodeActivity.startForResult(this, 0);
        } else if (AppResources.IdRes2.guide_invite_next_ib == id) {
            String code = inviteInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showShortToast(mContext, "请输入邀请码");
            } else {
                // The dialog reference is replaced, so onDestroy only dismisses the latest one.
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在加入中...");
                smsPresenter.joinStoreBySms(code);
            }
        } else if (AppResources.IdRes2.return_guide_scan_qr_tv == id) {
            // Finishes without calling setResult, so the caller sees RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取LayoutInflater对象
        inflater = LayoutInflater.from(mContext);
        // 加载rootView对象
        rootView = inflater.inflate(AppResources.LayoutRes.activity_guide_join_store, null);
        // The layout is inflated with no parent and set as the whole content view, then the
        // widgets are looked up from it.
        setContentView(rootView);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Dismissed and cleared so a pending dialog does not outlive the activity.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        scanButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        returnText.setOnClickListener(this);
    }
}

/*
 * Last step of a password reset. It receives the phone number and verification code through the
 * start extras and collects the new password twice. ResetPasswordTextWatcher keeps password and
 * confirmPassword in step with the fields and enables the complete button only when both are
 * non-empty. A click compares the two values, checks the network, shows a loading dialog and calls
 * UserService.resetPassword. The action.resetPwd broadcast then dismisses the dialog and either
 * opens LoginSplashActivity and closes this screen, or shows the failure message.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Attached in initListeners, after initViews has found the fields it reads.
     */
    private TextWatcher textWatcher = new ResetPasswordTextWatcher(this);

    private TextView contentView;
    EditText passwordEdit;
    EditText confirmPasswordEdit;
    Button completeButton;

    /**
     * Both values come from the start extras and are passed back unchanged in the reset request.
     */
    private String phoneNum;
    private String checkCode;
    /**
     * Package-visible so that ResetPasswordTextWatcher can write the trimmed texts.
     */
    String password;
    String confirmPassword;
    private Dialog loadingDialog;

    /**
     * The extra keys must match the ones initData reads.
     */
    public static void start(Context context, String phoneNum, String checkCode) {
        Intent intent = new Intent();
        intent.setClass(context, ResetPasswordActivity.class);
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("checkCode", checkCode);
        context.startActivity(intent);
    }

    /**
     *  ------------------------------------------------------life cycle方法的实现------------------------------------------------------
     */
    @Override
    protected String getPageTitle() {
        return "ResetPasswordActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentView = (TextView) findViewById(R.id.activity_reset_password_content_tv);

        passwordEdit = (EditText) findViewById(R.id.activity_reset_password_et);
        confirmPasswordEdit = (EditText) findViewById(R.id.activity_reset_password_again_et);
        completeButton = (Button) findViewById(R.id.activity_reset_password_complete_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText(getString(R.string.reset_password));
        Intent intent = getIntent();
        phoneNum = intent.getStringExtra("phoneNum");
        // A missing or empty number leaves the prompt text from the layout.
        if (!TextUtils.isEmpty(phoneNum)) {
            contentView.setText("请设置密码,之后您可以用手机号" + phoneNum + "和新密码登录买卖人.");
        }
        checkCode = intent.getStringExtra("checkCode");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        passwordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_reset_password_complete_btn:
                // 判断两次输入的密码是否一致
                if (!password.equals(confirmPassword)) {
                    ToastUtil.show(this, "两次输入的密码不一致");
                    return;
                }
                // 判断网络
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // The dialog is dismissed when the reset result broadcast arrives.
                    loadingDialog = LoadingDialogFactory.create(this);
                } else {
                    // Without a network no dialog is shown and no request is sent.
                    ToastUtil.show(context, "您还没有连接网络");
                    return;
                }
                //请求重置密码
                UserService.resetPassword(context, phoneNum, password, checkCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        initData();
        initListeners();
    }

    /**
     *  ------------------------------------------------------广播的处理------------------------------------------------------
     */
    @Override
    protected String[] getActionFilters() {
        return new String[]{"action.resetPwd"};
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // A null or empty action is ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals("action.resetPwd")) {
            // A missing result extra counts as failure; a missing description is concatenated as
            // the text "null".
            boolean isSuccess = intent.getBooleanExtra("extra.result", false);
            String msg = intent.getStringExtra("extra.resultDescription");
            if (isSuccess) {
                Log.d("ResetPasswordActivity", "密码重置成功");
                ToastUtil.show(context, "密码重置成功");
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // On success the user moves on to the login splash, and this screen closes.
                LoginSplashActivity.start(context);
                finish();
            } else {
                Log.d("ResetPasswordActivity", "密码重置失败" + msg);
                ToastUtil.show(context, "密码重置失败,错误描述:" + msg);
                // On failure the screen stays open so the user can edit and retry; the complete
                // button was never disabled.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }
    }
}

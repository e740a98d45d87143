/*
 * Lets the user set a new password after a phone check. The phone number and check code arrive as
 * intent extras from start, the user types the password twice, and the complete button starts a
 * reset through UserService. The outcome comes back as a local broadcast with action
 * action.resetPwd, which registerLocalReceivers subscribes to and onLocalReceive handles. One
 * TextWatcher on both fields keeps the two password values current and enables the button only
 * when both are filled. On success the screen opens LoginSplashActivity and closes.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.AppResources;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.UserService;

import java.util.Set;

/**
 * 忘记密码界面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView contentTv;
    private EditText passwordEt;
    private EditText confirmPasswordEt;
    private Button completeButton;

    /**
     * Read once from the intent in initWidget and sent unchanged with the reset request; both are
     * null if the extras are absent.
     */
    private String phoneNum;
    private String checkCode;

    /**
     * Trimmed copies of the two fields, refreshed by textWatcher; onClick compares these values
     * rather than reading the fields again.
     */
    private String password;
    private String confirmPassword;

    private Dialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_reset_password);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        contentTv = (TextView) findViewById(AppResources.IdRes2.activity_reset_password_content_tv);

        passwordEt = (EditText) findViewById(AppResources.IdRes2.activity_reset_password_et);

        confirmPasswordEt = (EditText) findViewById(AppResources.IdRes2.activity_reset_password_again_et);

        completeButton = (Button) findViewById(AppResources.IdRes2.activity_reset_password_complete_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getString(AppResources.StringRes.reset_password));

        Intent intent = getIntent();

        phoneNum = intent.getStringExtra("phoneNum");
        // The hint text is replaced only when a phone number was passed; otherwise the layout's
        // own text stays.
        if (!TextUtils.isEmpty(phoneNum)) {
            contentTv.setText("请设置密码,之后您可以用手机号" + phoneNum + "和新密码登录小店通.");
        }

        checkCode = intent.getStringExtra("checkCode");

    }

    @Override
    protected Set<String> registerLocalReceivers() {
        Set<String> actionSet = super.registerLocalReceivers();
        // Without this action, the reset result broadcast would not reach onLocalReceive.
        actionSet.add("action.resetPwd");
        return actionSet;
    }

    @Override
    protected void setListener() {
        super.setListener();
        passwordEt.addTextChangedListener(textWatcher);
        confirmPasswordEt.addTextChangedListener(textWatcher);

        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {

        // Both values are trimmed, so "abc1 " and "abc1" count as the same password.
        if (v.getId() == AppResources.IdRes2.activity_reset_password_complete_btn) {

            // 判断用户输入的密码和重复输入的密码是否一致
            if (!password.equals(confirmPassword)) {
                ToastUtils.showShortToast(this, "两次输入的密码不一致");
            } else {
                // 判断网络状态
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    progressDialog = LoadingDialogHelper.showLoadingDialog(this);
                } else {
                    ToastUtils.showShortToast(mContext, "您还没有连接网络");
                    return;
                }

                UserService.startResetPwd(mContext, phoneNum, password, checkCode);
            }
        }

    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Only a read before the edit; afterTextChanged overwrites this value once the edit is
            // done.
            confirmPassword = confirmPasswordEt.getText().toString().trim();
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // 获取用户输入的密码和重复输入的密码
            password = passwordEt.getText().toString().trim();
            // The button is enabled only when both trimmed values are non-empty, so a field
            // holding only spaces keeps it disabled.
            confirmPassword = confirmPasswordEt.getText().toString().trim();

            // 保证有值才可以完成按钮可以点击
            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword)) {
                completeButton.setEnabled(true);
            } else {
                completeButton.setEnabled(false);
            }

        }
    };


    @Override
    protected void onLocalReceive(final Intent intent) {
        super.onLocalReceive(intent);
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("action.resetPwd")) {
                // A missing result extra counts as failure.
                boolean result = intent.getBooleanExtra("extra.result", false);
                String resultDescription = intent.getStringExtra("extra.resultDescription");
                if (result) {
                    Log.d("ResetPasswordActivity", "密码重置成功");
                    ToastUtils.showShortToast(mContext, "密码重置成功");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Opens the login splash and finishes this screen, so the back key does not
                    // return to the reset form.
                    LoginSplashActivity.start(mContext);
                    finish();
                } else {
                    // On failure the screen stays open so the user can try again; the description
                    // comes from the broadcast and may be null.
                    Log.d("ResetPasswordActivity", "密码重置失败" + resultDescription);
                    ToastUtils.showShortToast(mContext, "密码重置失败,错误描述:" + resultDescription);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * 启动重置密码界面
     */
    public static void start(final Context context, String mobile, String checkCode) {
        // The extra keys phoneNum and checkCode must match the keys read in initWidget.
        Intent intent = new Intent();
        intent.setClass(context, ResetPasswordActivity.class);
        intent.putExtra("phoneNum", mobile);
        intent.putExtra("checkCode", checkCode);
        context.startActivity(intent);
    }
}

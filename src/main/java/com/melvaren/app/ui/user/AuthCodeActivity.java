/*
 * Shows a screen where the user enters an SMS code sent to the phone number passed to start(). As
 * soon as the screen opens, initWidget requests a code. requestAuthCode starts the countdown, asks
 * UserService to send a reset-password code, and holds the next button in a waiting state. The
 * outcomes of both the request and the later code check arrive as local broadcasts in
 * onLocalReceive. A passed check opens ResetPasswordActivity, and a failed check sends a fresh
 * code. findWidget must run before initWidget and setListener, because both use the views it looks
 * up.
 */
package com.melvaren.app.ui.user;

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
import com.melvaren.app.dialog.VerifyCodeTimer;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.UserService;

import java.util.Set;

/**
 * 用于输入手机号验证码页面
 */

public class AuthCodeActivity extends BaseActivity implements View.OnClickListener {

    private TextView phoneText;
    private EditText authCodeEdit;
    private TextView getAuthCodeText;
    private Button nextButton;
    private VerifyCodeTimer verifyCodeTimer;

    private String phone;
    private String authCode;

    /**
     * Runs after every edit of the code field and reads both fields again. So phone is replaced by
     * the trimmed label text, and authCode is only ever set here, which means onClick sees the
     * code as of the last edit. The button is enabled only when both values are non-empty. Input
     * of "  " trims to "" and disables it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            phone = phoneText.getText().toString().trim();
            authCode = authCodeEdit.getText().toString().trim();

            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(authCode)) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    };

    /**
     * The number travels in the "phoneNum" extra, which initWidget reads back.
     */
    public static void start(Context context, String phoneNum) {
        Intent intent = new Intent();
        intent.setClass(context, AuthCodeActivity.class);
        intent.putExtra("phoneNum", phoneNum);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_auth_code);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        phoneText = (TextView) findViewById(AppResources.IdRes2.activity_auth_code_phone_tv);
        authCodeEdit = (EditText) findViewById(AppResources.IdRes2.activity_auth_code_auth_code_et);
        getAuthCodeText = (TextView) findViewById(AppResources.IdRes2.activity_auth_code_get_auth_code_tv);
        nextButton = (Button) findViewById(AppResources.IdRes2.activity_auth_code_next_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText(getString(AppResources.StringRes.get_auth_code));

        // If the extra is null or empty, the label keeps its layout text, but the code request
        // below still runs.
        phone = getIntent().getStringExtra("phoneNum");
        if (!TextUtils.isEmpty(phone)) {
            phoneText.setText(phone);
        }

        // The first code is sent without a tap. This happens before setListener, so the watcher is
        // not yet attached.
        requestAuthCode();
    }

    @Override
    protected void setListener() {
        super.setListener();
        authCodeEdit.addTextChangedListener(textWatcher);
        getAuthCodeText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The get-code text requests a new code. The next button checks the code, and that result
        // comes back as "action.checkResetPwdCode".
        if (id == AppResources.IdRes2.activity_auth_code_get_auth_code_tv) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showShortToast(mContext, "请先输入你的手机号码");
                return;
            }
            requestAuthCode();
        } else if (id == AppResources.IdRes2.activity_auth_code_next_btn) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showShortToast(mContext, "请先输入你的手机号码");
                return;
            } else if (TextUtils.isEmpty(authCode)) {
                ToastUtils.showShortToast(mContext, "请先输入你的手机验证码");
                return;
            }

            // Only starts the check; onLocalReceive decides whether to move on.
            UserService.startCheckResetPwdCode(mContext, phone, authCode);
        }
    }

    /**
     * 请求发送验证码
     */
    private void requestAuthCode() {

        // With no network, only a toast is shown: there is no countdown, no request and no change
        // to the button.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // The countdown runs 60000 ms in 1000 ms ticks, i.e. 60 one-second steps, on the
            // get-code text.
            // One timer is reused, so a restart cancels the running countdown and the label
            // text it restores is the one read when the screen opened.
            if (verifyCodeTimer == null) {
                verifyCodeTimer = new VerifyCodeTimer(60000, 1000, getAuthCodeText);
            }
            verifyCodeTimer.cancel();
            verifyCodeTimer.start();
            // 发送请求验证码的请求
            UserService.startRequestResetPwdCode(mContext, phone, false);
            // The button stays disabled with this label until a successful
            // "action.requestResetPwdCode" result restores "下一步".
            nextButton.setText("正在获取验证码..");
            nextButton.setEnabled(false);
        } else {
            ToastUtils.showShortToast(mContext, "您还没有连接网络");
        }
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);

        String action = intent.getAction();

        // The result extra defaults to false, so a broadcast without it is treated as a failure.
        // On failure only a toast appears, and the button keeps the waiting label until an edit
        // re-enables it.
        if ("action.requestResetPwdCode".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {
                nextButton.setText("下一步");
                nextButton.setEnabled(true);
            } else {
                ToastUtils.showShortToast(mContext, "短信验证码获取失败,请重新获取");
            }
        } else if ("action.checkResetPwdCode".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String checkCode = intent.getStringExtra("extra.checkCode");
            // Moves on only when the check passed and returned a non-empty checkCode. That code
            // goes to ResetPasswordActivity with the phone, and this screen is finished.
            if (result && !TextUtils.isEmpty(checkCode)) {
                ResetPasswordActivity.start(this, phone, checkCode);
                finish();
            } else {
                Log.d("AuthCodeActivity", "验证码验证失败:" + checkCode);
                String message = "验证码输入错误,新的验证码已经发送到你的手机,请重新输入";
                ToastUtils.showShortToast(mContext, message);
                // A failed check sends a new code and restarts the countdown straight away,
                // matching the toast text.
                requestAuthCode();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer updates the get-code label once the screen is gone.
        if (verifyCodeTimer != null) {
            verifyCodeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 注册本地广播
     *
     * @return 广播事件
     */
    @Override
    protected Set<String> registerLocalReceivers() {
        // Adds the two result actions that onLocalReceive handles to the set the base class
        // receives from this method.
        Set<String> set = super.registerLocalReceivers();
        set.add("action.requestResetPwdCode");
        set.add("action.checkResetPwdCode");
        return set;
    }
}

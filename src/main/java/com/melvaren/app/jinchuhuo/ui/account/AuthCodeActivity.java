/*
 * Screen where the user confirms a password reset with an SMS code. On creation it takes the phone
 * number from the launching intent and requests a code through UserService at once, starting a
 * 60-second countdown on the get-code text. Results come back as the actions listed in getActions
 * and are delivered to handleIntent: the request outcome sets codeSent, and a successful check
 * hands the phone and the returned check code to ResetPasswordActivity. A failed check requests a
 * fresh code automatically.
 */
package com.melvaren.app.jinchuhuo.ui.account;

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

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.helper.AuthCodeCountDownTimer;
import com.melvaren.lib.common.network.NetworkUtil;
import com.melvaren.lib.modservice.service.UserService;

/**
 * 输入验证码的界面
 */
public class AuthCodeActivity extends BaseActivity implements View.OnClickListener {

    EditText phoneEt;
    EditText authCodeEt;
    private TextView getAuthCodeTv;
    Button nextBtn;

    String phone;
    String authCode;
    /**
     * Set only from the result of the last requestResetPwdCode action and false until that
     * arrives, so pressing next before then never sends a check.
     */
    private boolean codeSent;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are re-read on every edit, so phone and authCode always hold the trimmed
            // visible text; the next button is enabled only when both are non-empty.
            phone = phoneEt.getText().toString().trim();
            authCode = authCodeEt.getText().toString().trim();
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(authCode)) {
                nextBtn.setEnabled(true);
            } else {
                nextBtn.setEnabled(false);
            }
        }
    };

    /**
     * 启动Activity的统一方法
     *
     * @param context  .
     * @param phoneNum .
     */
    public static void start2(Context context, String phoneNum) {
        // The number travels as the phoneNum extra and is read back in initData.
        Intent intent = new Intent();
        intent.setClass(context, AuthCodeActivity.class);
        intent.putExtra("phoneNum", phoneNum);
        context.startActivity(intent);
    }

    /**
     * Token returned by a successful check and passed on to ResetPasswordActivity; on failure it
     * is only logged.
     */
    private String checkCode;

    private AuthCodeCountDownTimer authCodeTimer;

    private void requestAuthCode() {
        // Without a connection neither the countdown nor the request starts, so the user can tap
        // again later.
        if (!NetworkUtil.isConnected(context)) {
            ToastUtil.show(context, "您还没有连接网络");
            return;
        }
        // Countdown of 60000 ms in 1000 ms steps, attached to the get-code text.
        if (authCodeTimer != null) {
            authCodeTimer.cancel();
        }
        authCodeTimer = new AuthCodeCountDownTimer(60000L, 1000L, getAuthCodeTv);
        authCodeTimer.start();
        UserService.requestResetPwdCode(context, phone);
    }


    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) {
            return;
        }
        if (action.equals("action.requestResetPwdCode")) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            // A false or missing extra leaves codeSent false, which stops the next button from
            // sending a check.
            codeSent = result;
        } else if (action.equals("action.checkResetPwdCode")) {
            boolean checkResult = intent.getBooleanExtra("extra.result", false);
            checkCode = intent.getStringExtra("extra.checkCode");

            // The check passes only with a true result and a non-empty check code. If either is
            // missing it counts as a wrong code, and a new code is requested, which restarts the
            // countdown.
            if (checkResult && !TextUtils.isEmpty(checkCode)) {
                ResetPasswordActivity.launch(this, phone, checkCode);
                finish();
            } else {
                Log.d("AuthCodeActivity", "验证码验证失败:" + checkCode);
                ToastUtil.show(context, "验证码输入错误,新的验证码已经发送到你的手机,请重新输入");
                requestAuthCode();
            }
        }
    }

    @Override
    protected String[] getActions() {
        // Only these two actions reach handleIntent.
        return new String[]{"action.requestResetPwdCode", "action.checkResetPwdCode"};
    }

    @Override
    protected String getPageName() {
        return "AuthCodeActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        phoneEt = (EditText) findViewById(R.id.activity_auth_code_phone_et);
        authCodeEt = (EditText) findViewById(R.id.activity_auth_code_auth_code_et);
        getAuthCodeTv = (TextView) findViewById(R.id.activity_auth_code_get_auth_code_tv);
        nextBtn = (Button) findViewById(R.id.activity_auth_code_next_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTv.setText(getString(R.string.get_auth_code));
        // The extra may be absent, leaving the phone field empty.
        phone = getIntent().getStringExtra("phoneNum");
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
            // The first code is requested as soon as the screen opens, without a tap.
            requestAuthCode();
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        // One watcher serves both fields, since it re-reads both on any change.
        phoneEt.addTextChangedListener(textWatcher);
        authCodeEt.addTextChangedListener(textWatcher);
        getAuthCodeTv.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_auth_code_get_auth_code_tv:
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show(context, "请先输入你的手机号码");
                } else {
                    requestAuthCode();
                }
                break;
            case R.id.activity_auth_code_next_btn:
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show(context, "请先输入你的手机号码");
                } else if (TextUtils.isEmpty(authCode)) {
                    ToastUtil.show(context, "请先输入你的手机验证码");
                } else if (!codeSent) {
                    ToastUtil.show(context, "短信验证码获取失败,请重新获取短信验证码");
                } else {
                    UserService.checkResetPwdCode(context, phone, authCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Views must be bound before initData fills them and before initListener attaches to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_code);
        initViews();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        if (authCodeTimer != null) {
            authCodeTimer.cancel();
        }
        super.onDestroy();
    }
}

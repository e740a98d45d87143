/*
 * Runs the verification-code step of a password reset for a phone number passed in by start3.
 * Opening the page immediately asks UserService to send a code and starts a 60-second countdown on
 * the get-code label. The send result comes back as a broadcast that re-enables the next button.
 * Typing a code fills authCode through inputWatcher, and tapping next sends the phone and code for
 * checking. A successful check broadcast opens ResetPasswordActivity with the returned check code
 * and closes this page; a failed one triggers a new code request.
 */
package com.melvaren.app.jinchuhuo.ui.user;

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
import com.melvaren.app.jinchuhuo.util.AuthCodeCountDownTimer;
import com.melvaren.lib.common.net.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;

public class AuthCodeActivity extends BaseActivity implements View.OnClickListener {

    TextView phoneTv;
    EditText authCodeEt;
    private TextView getAuthCodeTv;
    private AuthCodeCountDownTimer countDownTimer;
    Button nextBtn;

    /**
     * Taken from the launching intent and then re-read from phoneTv on every edit of the code box;
     * onClick refuses to go on while it is empty.
     */
    String phoneNum;
    /**
     * Trimmed code text written only by inputWatcher, so it stays null until the user types.
     */
    String authCode;

    /**
     * Attached only to authCodeEt, yet it re-reads both phoneTv and the code box, so the next
     * button is enabled exactly when both trimmed values are non-empty. Typing here can re-enable
     * the button before the code request's broadcast arrives.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        AuthCodeActivity activity = AuthCodeActivity.this;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            activity.phoneNum = activity.phoneTv.getText().toString().trim();
            activity.authCode = activity.authCodeEt.getText().toString().trim();

            if (!TextUtils.isEmpty(activity.phoneNum) && !TextUtils.isEmpty(activity.authCode)) {
                activity.nextBtn.setEnabled(true);
            } else {
                activity.nextBtn.setEnabled(false);
            }
        }
    };

    /**
     * The phone number travels under "phoneNum", the key initData reads back.
     */
    public static void start3(Context activity, String phoneNum) {
        Intent intent = new Intent();
        intent.setClass(activity, AuthCodeActivity.class);
        intent.putExtra("phoneNum" , phoneNum);
        activity.startActivity(intent);
    }

    @Override
    protected String getPageTitle() {
        return AuthCodeActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_code);
        // initViews must run first because initData writes to phoneTv, and requestAuthCode touches
        // getAuthCodeTv and nextBtn.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        phoneTv = (TextView) findViewById(R.id.activity_auth_code_phone_tv);
        authCodeEt = (EditText) findViewById(R.id.activity_auth_code_auth_code_et);
        getAuthCodeTv = (TextView) findViewById(R.id.activity_auth_code_get_auth_code_tv);
        nextBtn = (Button) findViewById(R.id.activity_auth_code_next_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        //这是修改密码的
        titleTv.setText(getString(R.string.get_auth_code));
        phoneNum = getIntent().getStringExtra("phoneNum");
        // A null or empty extra leaves phoneTv unchanged, and both click paths then stop at the
        // phone-number check.
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneTv.setText(phoneNum);
        }
        // A code is sent as soon as the page opens, without waiting for a tap.
        requestAuthCode();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        authCodeEt.addTextChangedListener(inputWatcher);
        getAuthCodeTv.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_auth_code_get_auth_code_tv:
                if (TextUtils.isEmpty(phoneNum)) {
                    ToastUtil.showMessage(activity, "请先输入你的手机号码");
                    return;
                }

                requestAuthCode();
                break;
            case R.id.activity_auth_code_next_btn:
                if (TextUtils.isEmpty(phoneNum)) {
                    ToastUtil.showMessage(activity, "请先输入你的手机号码");
                    return;
                }

                // Checked separately from the phone so that each missing value gets its own toast.
                if (TextUtils.isEmpty(authCode)) {
                    ToastUtil.showMessage(activity, "请先输入你的手机验证码");
                    return;
                }
                // The outcome arrives as the "action.checkResetPwdCode" broadcast handled in
                // onBroadcastReceived.
                UserService.checkResetPwdCode(activity, phoneNum, authCode);
                break;
        }
    }

    /**
     * 申请验证码
     */
    private void requestAuthCode() {
        // Without a network nothing is sent and no countdown starts; only a toast is shown.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // 60 * 1000 ms in total with a 1000 ms tick, so 60 ticks, given the get-code label to
            // drive.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new AuthCodeCountDownTimer(60 * 1000, 1000, getAuthCodeTv);
            countDownTimer.start();
            UserService.requestResetPwdCode(activity, phoneNum);
            // The button stays disabled until a successful request broadcast re-enables it, or
            // until the watcher does on input.
            nextBtn.setText("正在获取验证码..");
            nextBtn.setEnabled(false);
        } else {
            ToastUtil.showMessage(activity, "您还没有连接网络");
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {//这是验证码的广播回调
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("action.requestResetPwdCode")) {
            // A missing "extra.result" reads as false and is handled as a failure.
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {
                nextBtn.setText("下一步");
                nextBtn.setEnabled(true);
            } else {
                ToastUtil.showMessage(activity, "短信验证码获取失败,请重新获取");
            }
        } else if (action.equals("action.checkResetPwdCode")) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String checkCode = intent.getStringExtra("extra.checkCode");

            // Both a true result and a non-empty check code are required; ResetPasswordActivity
            // receives the returned check code, not the typed one.
            if (result && !TextUtils.isEmpty(checkCode)) {//验证码校验通过,就进行下一步
                ResetPasswordActivity.start(this, phoneNum, checkCode);
                finish();
            } else {
                // After logging the returned check code, the failure path asks for a new code,
                // which restarts the countdown only when the network is available.
                Log.d("AuthCodeActivity", "验证码验证失败:" + checkCode);
                ToastUtil.showMessage(activity, "验证码输入错误,新的验证码已经发送到你的手机,请重新输入");
                //获取不成功，重新请求
                requestAuthCode();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected String[] getActionFilters() {
        // These are the two actions onBroadcastReceived tells apart; any other action falls
        // through both branches and is ignored.
        return new String[]{"action.requestResetPwdCode", "action.checkResetPwdCode"};
    }
}

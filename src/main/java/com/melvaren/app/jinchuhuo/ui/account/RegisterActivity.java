/*
 * Registration screen where the user enters a phone number, verification code and password,
 * accepts the agreement and submits. On every edit, RegisterTextWatcher copies the trimmed field
 * text into phone, authCode and password and calls updateCommitButtonState. Requesting a code
 * starts a 60-second countdown on the code label and asks UserService to send the code. Submitting
 * disables the button, shows a loading dialog and calls UserService.register. Both outcomes come
 * back as broadcasts, which onBroadcastReceived turns into toasts, button and dialog updates, and
 * a finish on successful registration.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtils;
import com.melvaren.app.jinchuhuo.util.AuthCodeCountDownTimer;
import com.melvaren.app.jinchuhuo.util.PhoneValidator;
import com.melvaren.lib.common.network.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.result.RegisterResult;

/**
 * description: 注册界面
 */
public class RegisterActivity extends BaseActivity
        implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    /**
     * 启动注册界面
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * Package-private so RegisterTextWatcher, in the same package, can read these edit texts.
     */
    EditText phoneEditText;
    EditText authCodeEditText;
    EditText passwordEditText;
    private TextView authCodeTextView;
    private CheckBox agreementCheckBox;
    /**
     * 用户隐私说明textView
     */
    private TextView privacyTextView;
    private Button commitButton;

    /**
     * Trimmed input written by RegisterTextWatcher; null until the first edit, which
     * TextUtils.isEmpty treats the same as empty.
     */
    String phone;
    String authCode;
    String password;

    /**
     * 文本监听器, 处理文本框输入改变事件
     */
    private TextWatcher textWatcher = new RegisterTextWatcher(this);

    /**
     * 更新提交按钮的可用状态
     */
    final void updateCommitButtonState() {
        // All four conditions must hold; for example, phone and password filled but no code keeps
        // the button disabled.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(authCode)
                && !TextUtils.isEmpty(password) && agreementCheckBox.isChecked()) {
            commitButton.setEnabled(true);
        } else {
            commitButton.setEnabled(false);
        }
    }

    /**
     * 数据更新后的UI回调
     */
    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // Register result: the button is re-enabled first so that a failed attempt can be retried.
        if (action.equals("action.userRegister")) {
            commitButton.setEnabled(true);
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            if (result.isSuccess()) {
                // 注册成功
                ToastUtils.show(context, "注册成功");
                // On success the saved last account is cleared before the screen closes.
                com.melvaren.app.jinchuhuo.application.AppPreferences.setLastAccount("");
                // 结束此界面
                finish();
            } else {
                // 注册失败
                ToastUtils.show(context, result.getMessage());
            }
            // 取消正在运行的加载提示框
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } else if ("action.requestRegistCode".equals(action)) {
            // The code request reports only a boolean; a failure stops the countdown early.
            if (intent.getBooleanExtra("extra.result", false)) {
                ToastUtils.show(this, "验证码已发送至" + phone);
            } else {
                ToastUtils.show(this, "验证码发送失败, 请稍候重试");

                // cancel stops further ticks, and calling onFinish directly runs the timer's end
                // step at once instead of after the rest of the 60 seconds.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        }
    }

    /**
     * intent过滤器
     */
    @Override
    protected String[] getBroadcastActions() {
        // The two actions this screen handles in onBroadcastReceived.
        return new String[]{"action.userRegister", "action.requestRegistCode"};
    }

    /**
     * 用于显示等待的提示框
     */
    private Dialog loadingDialog = null;

    /**
     * Countdown on the code label; replaced each time a code is requested and cancelled in
     * onDestroy if one exists.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected String getPageName() {
        return "RegisterActivity";
    }

    /**
     * 初始化视图
     */
    @Override
    protected void initViews() {
        super.initViews();
        phoneEditText = (EditText) findViewById(R.id.activity_register_phone_et);
        authCodeEditText = (EditText) findViewById(R.id.activity_register_auth_code_et);
        authCodeTextView = (TextView) findViewById(R.id.activity_register_get_auth_code_tv);
        passwordEditText = (EditText) findViewById(R.id.activity_register_password_et);
        agreementCheckBox = (CheckBox) findViewById(R.id.activity_register_agreement_cb);
        privacyTextView = (TextView) findViewById(R.id.activity_register_privacy_tv);
        commitButton = (Button) findViewById(R.id.activity_register_commit_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTextView.setText(getString(R.string.register));

        // Wrapping the text in u tags makes Html.fromHtml render the privacy label underlined.
        String agreementString = "<u>" + getString(R.string.register_user_privacy) + "</u>";
        privacyTextView.setText(Html.fromHtml(agreementString));
    }

    /**
     * 设置监听器
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        phoneEditText.addTextChangedListener(textWatcher);
        authCodeEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        authCodeTextView.setOnClickListener(this);

        // 用户协议和隐私说明界面
        privacyTextView.setOnClickListener(this);

        commitButton.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Order matters: the views must be found before initData and initListeners use them.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no code was ever requested; cancelling stops ticks from reaching the label
        // after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the agreement re-evaluates the commit button, because the text watcher fires
        // only on text edits.
        updateCommitButtonState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_get_auth_code_tv:
                // The phone must pass PhoneValidator before the countdown (60000 ms total, 1000 ms
                // ticks) starts and the request is sent.
                if (PhoneValidator.isValidMobile(phone)) {
                    countDownTimer = new AuthCodeCountDownTimer(60000, 1000, authCodeTextView).start();
                    UserService.requestRegisterCode(RegisterActivity.this, phone);
                } else {
                    ToastUtils.show(RegisterActivity.this, getString(R.string.input_right_mobile));
                }
                break;
            case R.id.activity_register_privacy_tv:
                // 跳转到用户协议和隐私说明界面
                RegisterPrivacyActivity.launch(context);
                break;
            case R.id.activity_register_commit_btn:
                // The agreement and the network are both checked again at submit time, before
                // anything is sent.
                if (!agreementCheckBox.isChecked()) {
                    ToastUtils.show(context, "请先同意用户协议");
                    return;
                }
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.show(context, "您还没有连接网络");
                    return;
                }
                // Stays disabled until the userRegister broadcast re-enables it, so a second
                // submit cannot be sent while one is pending.
                commitButton.setEnabled(false);
                // 进度弹框
                if (loadingDialog == null) {
                    loadingDialog = com.melvaren.app.jinchuhuo.widget.LoadingDialog.show(RegisterActivity.this);
                }
                UserService.register(RegisterActivity.this, phone, password, authCode);
                break;
            default:
                break;
        }
    }
}

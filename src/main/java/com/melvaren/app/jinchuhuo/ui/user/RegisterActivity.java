/*
 * Phone-number registration form with phone, SMS code, password and an agreement checkbox. A
 * shared RegisterTextWatcher copies the three trimmed inputs into the package-visible phone,
 * authCode and password fields after each edit, then calls updateCommitButton. Together with the
 * checkbox listener, this keeps the commit button enabled only while all three are non-empty and
 * the box is checked. Requesting a code starts a 60-second countdown on the code label and calls
 * UserService; submitting calls UserService.register. Results come back as the broadcasts listed
 * in getActionFilters and are handled in onBroadcastReceived.
 */
package com.melvaren.app.jinchuhuo.ui.user;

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
import com.melvaren.app.jinchuhuo.application.AppData;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.util.AuthCodeCountDownTimer;
import com.melvaren.app.jinchuhuo.util.StringUtils;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.result.RegisterResult;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Built when the field is initialised, before onCreate. It is attached only in initListeners,
     * after initViews has found the edit texts it reads.
     */
    private TextWatcher textWatcher = new RegisterTextWatcher(this);

    /**
     * Package-visible so that RegisterTextWatcher can read the field contents.
     */
    EditText phoneEdit;
    EditText authCodeEdit;
    private TextView getAuthCodeView;
    EditText passwordEdit;
    private CheckBox agreementCheckBox;
    private TextView privacyView;
    private Button commitButton;

    private CountDownTimer countDownTimer;

    /**
     * Trimmed copies of the inputs, written by RegisterTextWatcher. They stay null until the first
     * edit in any field.
     */
    String phone;
    String authCode;
    String password;
    /**
     * Created on submit if absent, and dismissed and cleared when the register result arrives.
     */
    private Dialog loadingDialog = null;

    public static void start2(Context context) {
        Intent intent = new Intent();
        intent.setClass(context,RegisterActivity.class);
        context.startActivity(intent);
    }
    /**
     *  ------------------------------------------------------UI的该变与校验------------------------------------------------------
     */
    final void updateCommitButton() {
        // TextUtils.isEmpty treats null as empty, so the button stays disabled before anything is
        // typed.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(password) && agreementCheckBox.isChecked()) {
            commitButton.setEnabled(true);
        } else {
            commitButton.setEnabled(false);
        }
    }

    /**
     *  ------------------------------------------------------life cycle方法的实现------------------------------------------------------
     */
    @Override
    protected String getPageTitle() {
        return "用户注册";
    }

    @Override
    protected void initViews() {
        super.initViews();
        phoneEdit = (EditText) findViewById(R.id.activity_register_phone_et);
        authCodeEdit = (EditText) findViewById(R.id.activity_register_auth_code_et);
        getAuthCodeView = (TextView) findViewById(R.id.activity_register_get_auth_code_tv);
        passwordEdit = (EditText) findViewById(R.id.activity_register_password_et);
        agreementCheckBox = (CheckBox) findViewById(R.id.activity_register_agreement_cb);
        privacyView = (TextView) findViewById(R.id.activity_register_privacy_tv);
        commitButton = (Button) findViewById(R.id.activity_register_commit_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText(getString(R.string.register));
        privacyView.setText(Html.fromHtml("<u>" + getString(R.string.register_user_privacy) + "</u>"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        phoneEdit.addTextChangedListener(textWatcher);
        authCodeEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        getAuthCodeView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateCommitButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_get_auth_code_tv:
                // phone holds the watcher's latest trimmed value. A valid number starts a
                // countdown of 60,000 ms in 1,000 ms ticks on the code label, then sends the code
                // request; anything else only shows a toast.
                if (StringUtils.isPhoneNumber(phone)) {
                    // 发送请求并开始计时
                    countDownTimer = new AuthCodeCountDownTimer(1000 * 60, 1000, getAuthCodeView).start();
                    //请求验证码
                    UserService.requestRegisterCode(this, phone);
                } else {
                    ToastUtil.show(this, getString(R.string.input_right_mobile));
                }
                break;
            case R.id.activity_register_privacy_tv:
                RegisterPrivacyActivity.start(context);
                break;
            case R.id.activity_register_commit_btn:
                // The check repeats here even though updateCommitButton already disables the
                // button while the box is unchecked.
                if (!agreementCheckBox.isChecked()) {
                    ToastUtil.show(context, "请先同意用户协议");
                    return;
                } else {
                    // 判断网络
                    if (NetworkUtils.isNetworkAvailable(context)) {
                    } else {
                        // With no network the click ends here, before the button is disabled, so
                        // the user can simply tap again.
                        ToastUtil.show(context, "您还没有连接网络");
                        return;
                    }
                }

                // The button stays disabled until the action.userRegister broadcast re-enables it,
                // which blocks a second submission while one is pending.
                commitButton.setEnabled(false);
                // A dialog kept from an earlier submission is reused rather than creating another.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialogFactory.create(this);
                }
                // Sends the values as the watcher last trimmed them; the outcome arrives as
                // action.userRegister.
                UserService.register(this, phone, password, authCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a code was requested. Cancelling it stops further ticks once
        // the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     *  ------------------------------------------------------广播的处理------------------------------------------------------
     */
    @Override
    protected String[] getActionFilters() {
        // These two actions are the only ones onBroadcastReceived tells apart.
        return new String[]{"action.userRegister", "action.requestRegistCode"};
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();

        if (action.equals("action.userRegister")) {
            // The button is re-enabled whatever the outcome, so the user can retry after a
            // failure.
            commitButton.setEnabled(true);
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            if (result.isSuccess()) {//注册成功
                ToastUtil.show(context, "注册成功");
                // On success the stored account is set to an empty string before the screen
                // closes.
                AppData.setAccount("");
                finish();
            } else {//注册失败
                ToastUtil.show(context, result.getMessage());
            }
            // The dialog is dismissed and dropped after both outcomes, so the next submit creates
            // a fresh one.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } else if ("action.requestRegistCode".equals(action)) {
            // A missing result extra counts as failure.
            if (intent.getBooleanExtra("extra.result", false)) {
                ToastUtil.show(this, "验证码已发送至" + phone);
            } else {
                ToastUtil.show(this, "验证码发送失败, 请稍候重试");
                // cancel stops the ticks, and calling onFinish directly runs the timer's finish
                // handling now instead of after the full 60 seconds.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        }
    }

}

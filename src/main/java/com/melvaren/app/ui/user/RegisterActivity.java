/*
 * Registration form with phone, verification code, password and an agreement checkbox, plus two
 * tabs that choose SMS or voice delivery of the code. onClick routes taps to presenter calls
 * (requestRegistCode, register), and results return through the view callbacks showTextAndFlag and
 * showText, which both dismiss the shared loadingDialog first. A successful code request seeds
 * RegisterHandler with 60, and handleCountdown reposts itself once a second with the count lowered
 * by one until it reaches zero or resetCodeButton cancels it. updateCommitState, driven by the
 * text watcher and the checkbox, enables commit only when all three fields are non-empty and the
 * box is checked.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.register.IRegisterPresenter;
import com.melvaren.app.resources.common.AppResources;
import com.melvaren.app.ui.guidepage.UserGuideActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.professional.ActivateTakeOutActivity;
import com.melvaren.app.callback.EditableView;
import com.melvaren.app.view.member.TextDisplayView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * 注册
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
        , EditableView, TextDisplayView {

    // 跳转到注册界面
    public static void launch(Context context) {
        Intent i = new Intent();
        i.setClass(context, RegisterActivity.class);
        context.startActivity(i);
    }

    /**
     * Receives the register and code requests; a commit tap is ignored while this is null.
     */
    protected IRegisterPresenter presenter;

    /**
     * Which of these two underlines is visible is the tab state: resetCodeButton reads it to pick
     * the label, and the code request reads it to choose SMS or voice.
     */
    private View messageView;       // 选中短信接收时的线段
    private View talkView;          // 选中语音接收时的线段

    private TextView messageTv;     // 短信接收
    private TextView talkTv;        // 语音接收
    private TextView getCodeTv;     // 获取验证码

    private Button commitBtn;       // 用户注册
    private EditText phoneEt;       // 用户的电话号码输入框
    private EditText codeEt;        // 用户输入的验证码
    private EditText passwordEt;    // 用户设置的登录密码
    private TextView privacyTv;     // 用户协议
    private CheckBox agreementCb;   // 是否同意用户协议

    /**
     * Resolved once in initWidget; switchTab gives enabledColor to the selected tab label and
     * normalColor to the other.
     */
    private int enabledColor;
    private int normalColor;

    /**
     * Created in initWidget, so resetCodeButton and handleCountdown can only run after initWidget.
     */
    private RegisterHandler handler;
    /**
     * Shared by registration and code requests; a newer request overwrites the reference, and
     * hideLoading dismisses whichever dialog was stored last.
     */
    private Dialog loadingDialog;

    @Override
    protected void findWidget() {
        super.findWidget();
        phoneEt = (EditText) findViewById(AppResources.IdRes.activity_regist_phone_et);
        messageView = findViewById(AppResources.IdRes.line_message_view);
        talkView = findViewById(AppResources.IdRes.line_talk_view);
        codeEt = (EditText) findViewById(AppResources.IdRes.check_code_et);
        passwordEt = (EditText) findViewById(AppResources.IdRes.login_password_et);
        agreementCb = (CheckBox) findViewById(AppResources.IdRes.activity_register_agreement_cb);
        privacyTv = (TextView) findViewById(AppResources.IdRes.activity_register_privacy_tv);
        commitBtn = (Button) findViewById(AppResources.IdRes.regist_commit_bt);
        messageTv = (TextView) findViewById(AppResources.IdRes.message_tv);
        talkTv = (TextView) findViewById(AppResources.IdRes.talk_tv);
        getCodeTv = (TextView) findViewById(AppResources.IdRes.get_checkcode_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getString(AppResources.StringRes.register));
        // Wraps the agreement text in <u> and parses it as HTML so it shows underlined like a
        // link.
        privacyTv.setText(Html.fromHtml("<u>" + getString(AppResources.StringRes.register_user_privacy) + "</u>"));
        enabledColor = ContextCompat.getColor(mContext, AppResources.color.btn_red_enable);
        normalColor = ContextCompat.getColor(mContext, AppResources.color.font_main);
        handler = new RegisterHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_user_register);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        messageTv.setOnClickListener(this);
        talkTv.setOnClickListener(this);
        privacyTv.setOnClickListener(this);

        commitBtn.setOnClickListener(this);
        getCodeTv.setOnClickListener(this);

        phoneEt.addTextChangedListener(inputWatcher);
        codeEt.addTextChangedListener(inputWatcher);
        passwordEt.addTextChangedListener(inputWatcher);

        agreementCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateCommitState();
    }

    @Override
    public void onClick(View v) {

        // Read on every click, though only the commit and code branches use these values.
        String phone = phoneEt.getText().toString();
        String code = codeEt.getText().toString();
        String password = passwordEt.getText().toString();

        int id = v.getId();
        if (id == AppResources.IdRes.activity_register_privacy_tv) {
            RegisterPrivacyActivity.start(mContext);
        } else if (id == AppResources.IdRes.message_tv) {
            switchTab(true);
        } else if (id == AppResources.IdRes.talk_tv) {
            switchTab(false);
        } else if (id == AppResources.IdRes.regist_commit_bt) {
            // Cancels any running countdown so the code button becomes clickable again, with the
            // label of the current tab.
            resetCodeButton();
            // The commit button is disabled until showText reports, so a double tap cannot
            // send a second request.
            if (presenter != null) {
                commitBtn.setEnabled(false);
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在注册");
                presenter.register(phone, password, code);
            }
        } else if (id == AppResources.IdRes.get_checkcode_tv) {
            if (!checkPhoneEmpty()) {
                // Voice is chosen when the talk underline is showing, that is, after
                // switchTab(false).
                boolean isVoice = talkView.getVisibility() == View.VISIBLE;//是否是语音验证码
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在获取验证码");
                presenter.requestRegistCode(phone, isVoice);
            } else {
                ToastUtils.showShortToast(mContext, "请输入手机号");
            }
        }

    }

    /**
     * Static and holding only a weak reference, so queued countdown ticks don't keep a destroyed
     * activity alive; ticks that arrive after it is collected are dropped.
     */
    private static class RegisterHandler extends Handler {
        private WeakReference<RegisterActivity> activityRef;

        RegisterHandler(RegisterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleCountdown(msg);
            }
        }
    }

    /**
     * 切换收取短信和语音
     *
     * @param message true当前为短信中
     */
    private void switchTab(boolean message) {
        if (message) {
            //切换成短信下当前状态
            messageView.setVisibility(View.VISIBLE);
            talkView.setVisibility(View.INVISIBLE);
            messageTv.setTextColor(enabledColor);
            talkTv.setTextColor(normalColor);
            getCodeTv.setText("获取验证码");
        } else {
            talkView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            talkTv.setTextColor(enabledColor);
            messageTv.setTextColor(normalColor);
            getCodeTv.setText("收听验证码");
        }
        // Switching channels cancels the countdown, so a code can be requested right away on the
        // new channel and no later tick overwrites the new label.
        resetCodeButton();
    }

    /**
     * 检查电话号码是否为空
     *
     * @return true为空，false不为空
     */
    private boolean checkPhoneEmpty() {
        // The text is not trimmed, so a phone field holding only spaces counts as non-empty here.
        boolean isEmpty = TextUtils.isEmpty(phoneEt.getText().toString());
        if (isEmpty) {
            ToastUtils.showShortToast(mContext, "电话号码为空");
        }
        return isEmpty;
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An edit in any of the three fields recomputes the commit button state.
            updateCommitState();
        }
    };

    /**
     * 重置获取验证码按钮
     */
    private void resetCodeButton() {
        // Countdown ticks all use what = 0, so removing them stops the chain before the label is
        // restored.
        handler.removeMessages(0);
        getCodeTv.setClickable(true);
        if (messageView.getVisibility() == View.VISIBLE) {
            getCodeTv.setText("获取验证码");
        } else {
            getCodeTv.setText("收听验证码");
        }
    }

    /**
     * 更新提交按钮状态
     */
    private void updateCommitState() {
        String phone = phoneEt.getText().toString();
        String code = codeEt.getText().toString();
        String password = passwordEt.getText().toString();
        boolean isChecked = agreementCb.isChecked();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(password) && isChecked) {
            commitBtn.setEnabled(true);
        } else {
            commitBtn.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        // Drops pending ticks so none is delivered to the handler after destroy.
        resetCodeButton();
        super.onDestroy();
    }

    public void hideLoading() {
        DialogUtils.dismissDialog(loadingDialog);
    }

    /**
     * 每一秒钟处理一次
     */
    public void handleCountdown(Message msg) {
        // Clears any queued tick first so a restart, such as a second successful request, never
        // leaves two chains running.
        handler.removeMessages(0);
        int time = msg.arg1;
        // Worked example: arg1 = 60 shows "60" and posts 59 one second later, and so on down to
        // "1"; the tick with 0 restores the button, so the count lasts about 60 seconds.
        if (time > 0) {
            // Keeps taps from requesting another code while the count is shown.
            getCodeTv.setClickable(false);
            getCodeTv.setText(String.valueOf(time));
            Message message = Message.obtain(handler, 0);
            message.arg1 = time - 1;
            handler.sendMessageDelayed(message, 1000);
        } else {
            resetCodeButton();
        }
    }

    /**
     * 回调验证码发送是否成功，成功的话，开始倒计时
     */
    @Override
    public void showTextAndFlag(final String phone, final boolean isSuccess) {
        hideLoading();
        if (isSuccess) {
            ToastUtils.showShortToast(mContext, "验证码已发送至" + phone);
            // Sent without delay, so "60" appears at once and later ticks follow at one-second
            // steps.
            Message message = Message.obtain(handler, 0);
            message.arg1 = 60;
            handler.sendMessage(message);
        } else {
            ToastUtils.showShortToast(mContext, "验证码发送失败, 请稍候重试");
        }
    }

    @Override
    public void showText(String error) {
        hideLoading();
        // An empty error string is the success signal.
        if (TextUtils.isEmpty(error)) {//成功
            // The device type decides whether the user goes to take-out activation or the user
            // guide.
            if (DeviceTypeChecker.isTypeTwo()) {
                ActivateTakeOutActivity.start(mContext, true);
            } else {
                UserGuideActivity.start(mContext);
            }
            finish();
        } else {//失败
            // onClick disabled the button before sending, so it is re-enabled only on failure; on
            // success the screen finishes.
            commitBtn.setEnabled(true);//失败后，使提交按钮高亮
            ToastUtils.showShortToast(mContext, "注册失败:" + error);
        }
    }

    @Override
    public void showEditable(boolean isExit) {
        // true opens the login splash and closes this screen; false only shows a toast and stays.
        if (isExit) {
            LoginSplashActivity.start(mContext);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "退出登录失败");
        }
    }
}

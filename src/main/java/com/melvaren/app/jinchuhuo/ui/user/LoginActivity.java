/*
 * Signs the user in with a phone number and password and moves to the main screen on success.
 * inputWatcher keeps the phone and password fields in step with both boxes, enables the login
 * button and swaps the left icons. onClick checks the number and the network before calling
 * UserService.login. The outcome comes back as an "action.login" broadcast that either opens
 * MainActivity or shows the server message, and in both cases re-enables the button. A flag from
 * the splash page switches the layout to a back-arrow variant without the close button, logo and
 * register link.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.application.AppConfig;
import com.melvaren.app.jinchuhuo.util.StringUtils;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.common.net.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.UserAgentManager;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Trimmed box contents written by inputWatcher and read by onClick. Both stay null until the
     * user edits a box, even when initData has prefilled the phone.
     */
    String phone;
    String password;

    EditText phoneEt;//手机号码
    EditText passwordEt;//密码
    Button loginBtn;//登录按钮

    private ImageView closeIv;//关闭按钮

    private ImageView appLogoIv;

    private TextView newUserTv;//新用户立即注册
    private TextView findPasswordTv;//忘记密码
    private TextView weixinTv;//微信登录
    private TextView weiboTv;//微博登录
    private TextView qqTv;//qq登录

    /**
     * Created on the first valid login tap and cleared when the login broadcast arrives, so each
     * attempt after a result gets a new one.
     */
    private Dialog loadingDialog = null;

    /**
     * Read once in initData from "isNavigateFromLoginSplash"; it stays false when the one-argument
     * start is used.
     */
    private boolean fromLoginSplash = false;//从启动页过来的

    /**
     * 跳转到登录界面
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到登录界面
     */
    public static void start(Context context, boolean fromLoginSplash) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Same key that initData reads; LoginSplashActivity passes true.
        intent.putExtra("isNavigateFromLoginSplash", fromLoginSplash);
        context.startActivity(intent);
    }

    @Override
    protected String getPageTitle() {
        return "登录";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The order matters: initData writes to the views, and the listeners are attached
        // afterwards, so prefilling the phone does not run inputWatcher.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeIv = (ImageView) findViewById(R.id.activity_login_close_iv);
        phoneEt = (EditText) findViewById(R.id.activity_login_name_et);
        passwordEt = (EditText) findViewById(R.id.activity_login_password_et);
        loginBtn = (Button) findViewById(R.id.activity_login_btn);
        newUserTv = (TextView) findViewById(R.id.activity_login_new_user_tv);
        findPasswordTv = (TextView) findViewById(R.id.activity_login_find_password_tv);
        weixinTv = (TextView) findViewById(R.id.activity_login_weixin_tv);
        weiboTv = (TextView) findViewById(R.id.activity_login_weibo_tv);
        qqTv = (TextView) findViewById(R.id.activity_login_qq_tv);
        appLogoIv = (ImageView) findViewById(R.id.activity_login_app_logo_iv);

    }

    @Override
    protected void initData() {
        super.initData();
        fromLoginSplash = getIntent().getBooleanExtra("isNavigateFromLoginSplash", false);
        // When opened from the splash page, the close button, logo and new-user link are hidden
        // and the back arrow is shown; otherwise only the back arrow is hidden.
        if (fromLoginSplash) {
            backIv.setVisibility(View.VISIBLE);
            closeIv.setVisibility(View.GONE);
            appLogoIv.setVisibility(View.GONE);
            newUserTv.setVisibility(View.GONE);
            titleTv.setText("账号登录");
        } else {
            backIv.setVisibility(View.GONE);
        }

        UserInfo userInfo = UserAgentManager.getInstance(activity).getUserInfo();
        // Prefills the last signed-in phone and moves focus to the password box. The icon is set
        // here directly because inputWatcher is not attached yet.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getPhone())) {//之前登录过的手机号码
            phoneEt.setText(userInfo.getPhone());
            setDrawableLeft(phoneEt, R.drawable.ic_phone_number_select);
            passwordEt.requestFocus();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        phoneEt.addTextChangedListener(inputWatcher);
        passwordEt.addTextChangedListener(inputWatcher);
        closeIv.setOnClickListener(this);
        newUserTv.setOnClickListener(this);
        findPasswordTv.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        weixinTv.setOnClickListener(this);
        weiboTv.setOnClickListener(this);
        qqTv.setOnClickListener(this);
    }

    @Override
    protected String[] getActionFilters() {
        return new String[]{"action.login", "action.userRegister"};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the page is torn down, for example if it
        // closes before the login broadcast arrives.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        final String action = intent.getAction();

        if ("action.login".equals(action)) {//是登录的广播
            LoginResult loginResult = intent.getParcelableExtra("extra.loginResult");
            // On success the stored account is set to an empty string before MainActivity starts
            // and this page finishes; on failure the message carried by LoginResult is shown.
            if (loginResult.isSuccess()) {//登录成功
                ToastUtil.showToast(this, R.string.login_success);
                AppConfig.setAccount("");
                MainActivity.start(this);
                finish();

            } else {
                ToastUtil.showMessage(activity, loginResult.getMessage());
            }

            // Runs for both outcomes, undoing the disable done in onClick so that another attempt
            // is possible after a failure.
            loginBtn.setEnabled(true);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } else if (action.equals("action.userRegister")) {//是注册的结果
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            // Only a successful registration closes this page; a failed one leaves it open and
            // shows nothing here.
            if (result.isSuccess()) {
                finish();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_close_iv:
                finish();
                break;
            case R.id.activity_login_btn://登录
                // phone comes from inputWatcher, so this checks the trimmed text. An invalid
                // number shows a toast and breaks before the log line below.
                if (StringUtils.isMobileNumber(phone)) {//如果是正常的手机号码
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialogFactory.create(this);
                        }
                        UserService.login(activity, phone, password);
                        // Stays disabled until the "action.login" broadcast re-enables it, which
                        // blocks a second login request while one is pending.
                        loginBtn.setEnabled(false);
                    } else {
                        ToastUtil.showMessage(activity, "您还没有连接网络");
                    }
                } else {
                    ToastUtil.showMessage(this, getString(R.string.input_right_mobile));
                    break;
                }
                // Reached only with a valid number, whether or not the network was available.
                Log.d("LoginActivity", "phone=" + phone);
                break;
            case R.id.activity_login_new_user_tv://新用户立即注册
                RegisterActivity.start2(this);
                break;
            case R.id.activity_login_find_password_tv://忘记密码
                FindPasswordActivity.start(this);
                break;
            // The three social-login entries only show a toast with their label.
            case R.id.activity_login_weixin_tv://微信登录
                ToastUtil.showMessage(this, "微信登录");
                break;
            case R.id.activity_login_weibo_tv:
                ToastUtil.showMessage(this, "微博登录");
                break;
            case R.id.activity_login_qq_tv:
                ToastUtil.showMessage(this, "qq登录");
                break;
        }
    }

    /**
     * Field initializers run when the activity object is constructed, so this watcher exists
     * before initListeners attaches it, even though it is declared after onClick.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        LoginActivity activity = LoginActivity.this;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            activity.phone = activity.phoneEt.getText().toString().trim();
            activity.password = activity.passwordEt.getText().toString().trim();

            // For example, phone "123" with an empty password leaves login disabled; input made
            // only of spaces counts as empty after the trim.
            if (!TextUtils.isEmpty(activity.phone) && !TextUtils.isEmpty(activity.password)) {//不为空
                activity.loginBtn.setEnabled(true);
            } else {
                activity.loginBtn.setEnabled(false);
            }

            // The icon switches to the selected look only while the box is focusable and
            // non-empty, and back to the normal look only when it is empty and not focusable.
            // Clearing a focusable box therefore keeps the selected icon.
            if (!TextUtils.isEmpty(activity.phone)) {//不为空
                if (activity.phoneEt.isFocusable()) {
                    setDrawableLeft(activity.phoneEt, R.drawable.ic_phone_number_select);
                }
            } else {
                if (!activity.phoneEt.isFocusable()) {
                    setDrawableLeft(activity.phoneEt, R.drawable.ic_phone_number_normal);
                }
            }

            if (!TextUtils.isEmpty(activity.password)) {//不为空
                if (activity.passwordEt.isFocusable()) {
                    setDrawableLeft(activity.passwordEt, R.drawable.ic_password_select);
                }
            } else {
                if (!activity.passwordEt.isFocusable()) {
                    setDrawableLeft(activity.passwordEt, R.drawable.ic_password_normal);
                }
            }
        }
    };

    /**
     * 给ETdrawableleft
     */
    private void setDrawableLeft(EditText editText, int id) {
        Drawable drawable = getResources().getDrawable(id);
        if (drawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without this the icon would have empty bounds. The top, right
            // and bottom drawables are cleared.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            editText.setCompoundDrawables(drawable, null, null, null);
        }
    }
}

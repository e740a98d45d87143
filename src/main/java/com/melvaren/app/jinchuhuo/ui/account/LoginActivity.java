/*
 * Phone and password login screen. A text watcher keeps phone and password in step with the
 * fields, enables the login button and swaps the field icons. The login tap validates the phone,
 * checks the network and calls UserService.login, disabling the button until a result arrives.
 * handleIntent receives results through the actions in getActions: a successful login opens
 * MainActivity and finishes, a failed one shows the server message, and a successful registration
 * closes this screen. When started from the login splash, the close icon, logo and new-user link
 * are hidden and a back icon and title are shown instead.
 */
package com.melvaren.app.jinchuhuo.ui.account;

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
import com.melvaren.app.jinchuhuo.helper.PhoneValidator;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.common.network.NetworkUtil;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeIv;
    EditText phoneEt;
    EditText passwordEt;
    Button loginBtn;
    private TextView newUserTv;
    private TextView findPasswordTv;
    private TextView weixinTv;
    private TextView weiboTv;
    private TextView qqTv;
    private ImageView appLogoIv;

    /**
     * Trimmed field contents, refreshed on every edit by textWatcher; null until the first edit.
     */
    String phone;
    String password;

    /**
     * Created on the first login attempt and reused after that. It is cleared after a login result
     * and dismissed in onDestroy if still showing.
     */
    private Dialog loadingDialog = null;

    /**
     * Read from the isNavigateFromLoginSplash extra in initViews; start(Context) leaves it false.
     */
    private boolean fromSplash = false;

    /**
     * 启动此界面的统一方法   (不要Result)
     *
     * @param context .
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 启动此界面的统一方法
     *
     * @param context  .
     * @param fromSplash 是否是从LoginSplash 跳转到 登录界面
     */
    public static void start(Context context, boolean fromSplash) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isNavigateFromLoginSplash", fromSplash);
        context.startActivity(intent);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            phone = phoneEt.getText().toString().trim();
            password = passwordEt.getText().toString().trim();
            // The button needs both fields non-empty after trimming, so spaces alone do not enable
            // it.
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                loginBtn.setEnabled(true);
            } else {
                loginBtn.setEnabled(false);
            }
            // Icon changes depend on focusability as well as content. The select icon is set only
            // when the field has text and is focusable, and the normal icon only when it is empty
            // and not focusable; otherwise the icon is left as it is.
            if (!TextUtils.isEmpty(phone)) {
                if (phoneEt.isFocusable()) {
                    setEditTextIcon(phoneEt, R.drawable.ic_phone_number_select);
                }
            } else {
                if (!phoneEt.isFocusable()) {
                    setEditTextIcon(phoneEt, R.drawable.ic_phone_number_normal);
                }
            }

            if (!TextUtils.isEmpty(password)) {
                if (passwordEt.isFocusable()) {
                    setEditTextIcon(passwordEt, R.drawable.ic_password_select);
                }
            } else {
                if (!passwordEt.isFocusable()) {
                    setEditTextIcon(passwordEt, R.drawable.ic_password_normal);
                }

            }

        }
    };


    /**
     * 更改EditText的图标,来显示用户不同的状态
     *
     * @param editText .
     * @param res      .
     */
    private void setEditTextIcon(EditText editText, int res) {
        // Drawables from getDrawable are sized here to their minimum width and height, because
        // setCompoundDrawables uses the bounds as they are.
        Drawable iconResource = getResources().getDrawable(res);
        if (iconResource != null) {
            iconResource.setBounds(0, 0, iconResource.getMinimumWidth(), iconResource.getMinimumHeight());
            editText.setCompoundDrawables(iconResource, null, null, null);
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action.login".equals(action)) {
            // The result is read without a null check, so this action has to carry
            // extra.loginResult.
            LoginResult result = intent.getParcelableExtra("extra.loginResult");
            if (result.isSuccess()) {
                ToastUtil.show(this, "登录成功");
                com.melvaren.app.jinchuhuo.application.AppSession.setToken(result.getUserInfo().getToken());
                MainActivity.launch(this);
                finish();
            } else {
                ToastUtil.show(context, result.getMessage());
            }
            // Runs on success and on failure, so after a failed login the button works again and
            // the dialog is gone.
            loginBtn.setEnabled(true);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } else if (action.equals("action.userRegister")) {
            // A registration finished elsewhere closes this screen too; a failed registration is
            // ignored here.
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            if (result.isSuccess()) {
                finish();
            }
        }
    }

    @Override
    protected String[] getActions() {
        return new String[]{"action.login", "action.userRegister"};
    }

    @Override
    protected String getPageName() {
        return "LoginActivity";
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
        appLogoIv= (ImageView) findViewById(R.id.activity_login_app_logo_iv);

        // The layout depends on where the screen was opened from; backIv and titleTv come from the
        // base class.
        fromSplash = getIntent().getBooleanExtra("isNavigateFromLoginSplash", false);
        if (fromSplash) {
            backIv.setVisibility(View.VISIBLE);
            closeIv.setVisibility(View.GONE);
            appLogoIv.setVisibility(View.GONE);
            newUserTv.setVisibility(View.GONE);
            titleTv.setText("账号登录");
        } else {
            backIv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initListener() {
        super.initListener();
        phoneEt.addTextChangedListener(textWatcher);
        passwordEt.addTextChangedListener(textWatcher);

        closeIv.setOnClickListener(this);
        newUserTv.setOnClickListener(this);
        findPasswordTv.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        weixinTv.setOnClickListener(this);
        weiboTv.setOnClickListener(this);
        qqTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_close_iv:
                finish();
                break;
            case R.id.activity_login_btn:
                //执行登陆的请求
                if (!PhoneValidator.isValidPhone(phone)) {
                    ToastUtil.show(this, getString(R.string.input_right_mobile));
                } else {
                    if (NetworkUtil.isConnected(this)) {
                        // One dialog per attempt at most; handleIntent sets it to null after a
                        // result, so the next attempt creates a new one.
                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialogFactory.create(this);
                        }
                        UserService.login(context, phone, password);
                        // Stays disabled until handleIntent re-enables it, so repeated taps cannot
                        // send parallel logins.
                        loginBtn.setEnabled(false);
                    } else {
                        ToastUtil.show(context, "您还没有连接网络");
                    }
                    // Logged whether or not a request was sent.
                    Log.d("LoginActivity", "phone=" + phone);
                }
                break;
            case R.id.activity_login_new_user_tv:
                //跳转到新用户注册界面
                RegisterActivity.launch(this);
                break;
            case R.id.activity_login_find_password_tv:
                //找回密码
                FindPasswordActivity.launch(this);
                break;
            // The three social buttons only show a toast naming the service.
            case R.id.activity_login_weixin_tv:
                //微信登陆
                ToastUtil.show(this, "微信登录");
                break;
            case R.id.activity_login_weibo_tv:
                //微博登陆
                ToastUtil.show(this, "微博登录");
                break;
            case R.id.activity_login_qq_tv:
                //QQ登陆
                ToastUtil.show(this, "qq登录");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the screen closing while a login is still in progress.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


}

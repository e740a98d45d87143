/*
 * Entry screen offering registration or login. It only routes: the buttons open RegisterActivity,
 * or LoginActivity in its from-splash layout. When either flow reports success through the login
 * or registration action, it opens MainActivity and finishes itself, so the splash does not stay
 * behind.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

/**
 * 登录页面
 */
public class LoginSplashActivity extends BaseActivity implements View.OnClickListener {

    private Button registerBtn;
    private Button loginBtn;

    /**
     * 启动Activity的统一方法
     *
     * @param context .
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginSplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        String action = intent.getAction();
        // Failed logins and registrations are ignored here.
        if (action.equals("action.login")) {
            LoginResult result = intent.getParcelableExtra("extra.loginResult");
            if (result.isSuccess()) {
                MainActivity.launch(this);
                finish();
            }
        } else if (action.equals("action.userRegister")) {
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            // Unlike LoginActivity, a successful registration here leads straight to MainActivity.
            if (result.isSuccess()) {
                MainActivity.launch(this);
                finish();
            }
        }
    }

    @Override
    protected String getPageName() {
        return "LoginSplashActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        registerBtn = (Button) findViewById(R.id.activity_login_splash_register_btn);
        loginBtn = (Button) findViewById(R.id.activity_login_splash_login_btn);

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initListener() {
        super.initListener();
        registerBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_splash_register_btn:
                RegisterActivity.launch(context);
                break;
            case R.id.activity_login_splash_login_btn:
                // Passing true selects LoginActivity's layout with a back icon and no logo or
                // new-user link.
                LoginActivity.start(this, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_splash);
        initViews();
        initData();
        initListener();
    }

    @Override
    protected String[] getActions() {
        // These are the same two actions LoginActivity listens to, so both screens react to the
        // same result.
        return new String[]{"action.login", "action.userRegister"};
    }
}

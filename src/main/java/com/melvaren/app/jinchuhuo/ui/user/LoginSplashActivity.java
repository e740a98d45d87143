/*
 * Entry page for a user who has not signed in, offering register and login buttons. It sizes its
 * logo image from the screen width and opens RegisterActivity, or LoginActivity in its splash
 * variant, on tap. It also listens for the login and registration broadcasts, so that either
 * success opens MainActivity and closes this page. Failures are left to the pages that started the
 * request.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.util.ScreenUtils;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

/**
 * 登录界面,用户还没有登录
 */
public class LoginSplashActivity extends BaseActivity implements View.OnClickListener {

    private Button registerBtn;//注册
    private Button loginBtn;//登录
    private ImageView logoIv;

    @Override
    protected String getPageTitle() {
        return "注册/登录";
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginSplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // Base handling runs first; then the two actions listed in getActionFilters are checked.
        super.onBroadcastReceived(intent);
        final String action = intent.getAction();

        // Only success is acted on; a failed login or registration leaves this page as it is.
        if (action.equals("action.login")) {//是登录的回调
            LoginResult loginResult = intent.getParcelableExtra("extra.loginResult");
            if (loginResult.isSuccess()) {//登录成功
                MainActivity.start(this);
                finish();
            }
        } else if (action.equals("action.userRegister")) {//是注册的结果
            RegisterResult result = intent.getParcelableExtra("extra.userRegisterResult");
            if (result.isSuccess()) {
                MainActivity.start(this);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_splash);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        registerBtn = (Button) findViewById(R.id.activity_login_splash_register_btn);
        loginBtn = (Button) findViewById(R.id.activity_login_splash_login_btn);
        logoIv = (ImageView) findViewById(R.id.activity_login_splash_iv);
    }

    @Override
    protected void initData() {
        super.initData();
        // The image fills the screen width, and its height is that width times 1.2629629,
        // truncated. For a 720-pixel width the height is (int) 909.33 = 909.
        ViewGroup.LayoutParams layoutParams = logoIv.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = (int) (1.2629629f * ScreenUtils.getScreenWidth());
        logoIv.setLayoutParams(layoutParams);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        registerBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_splash_register_btn://注册
                // The register path opens the same RegisterActivity entry that LoginActivity's
                // new-user link uses.
                RegisterActivity.start2(activity);//新用户注册
                break;
            case R.id.activity_login_splash_login_btn://登录
                // Passing true makes LoginActivity show its back arrow and hide its close button,
                // logo and register link.
                LoginActivity.start(this, true);
                break;
        }
    }

    @Override
    protected String[] getActionFilters() {
        // Shares LoginActivity's two actions, so this page closes itself when a login or
        // registration started from it succeeds.
        return new String[]{"action.login", "action.userRegister"};
    }
}

package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.util.ScreenUtils;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

/**
 * Description: 登录或者注册
 */

public class LoginSplashActivity extends BaseActivity implements View.OnClickListener {

    private Button registerButton;
    private Button loginButton;
    private ImageView splashImage;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginSplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected java.lang.String getPageName() {
        return "注册/登录";
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        String action = intent.getAction();
        // getAction() is used without a null check, so an intent with no action would throw here.
        // Only the two actions in getActions are expected.
        if (action.equals("action.login")) {
            LoginResult loginResult = intent.getParcelableExtra("extra.loginResult");
            // A failed login or register leaves this screen open so the user can retry.
            if (loginResult.isSuccess()) {
                MainActivity.start(this);
                finish();
            }
        } else if (action.equals("action.userRegister")) {
            RegisterResult registerResult = intent.getParcelableExtra("extra.userRegisterResult");
            if (registerResult.isSuccess()) {
                MainActivity.start(this);
                finish();
            }
        }
    }


    @Override
    protected String[] getActions() {
        // These are the actions this screen subscribes to. Each is handled in handleIntent with
        // its matching result extra.
        return new String[]{"action.login", "action.userRegister"};
    }

    @Override
    protected void initViews() {
        super.initViews();
        registerButton = (Button) findViewById(R.id.activity_login_splash_register_btn);
        loginButton = (Button) findViewById(R.id.activity_login_splash_login_btn);
        splashImage = (ImageView) findViewById(R.id.activity_login_splash_iv);
    }

    @Override
    protected void initData() {
        super.initData();
        ViewGroup.LayoutParams lp = splashImage.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth(context);
        // The image keeps a fixed aspect ratio at full screen width. For example, a 1080 px wide
        // screen gives a height of (int)(1.2629629 × 1080) = 1363 px.
        lp.height = (int) (1.2629629F * ScreenUtils.getScreenWidth(context));
        splashImage.setLayoutParams(lp);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_splash_register_btn:
                RegisterActivity.start(context);
                break;

            case R.id.activity_login_splash_login_btn:
                // The second argument is passed as true. Its meaning is defined by LoginActivity.
                LoginActivity.start(context, true);
                break;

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


}

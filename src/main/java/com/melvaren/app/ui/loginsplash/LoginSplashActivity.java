/*
 * Splash screen where a user chooses to register or log in, showing pages from SplashPagerAdapter
 * in a ViewPager. The two buttons open RegisterActivity or LoginActivity and leave this screen on
 * the stack. It subscribes to the login and register result actions. When a result reports
 * success, it starts MainActivity and finishes itself.
 */
package com.melvaren.app.ui.loginsplash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.loginsplash.pager.SplashPagerAdapter;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.user.LoginActivity;
import com.melvaren.app.ui.user.RegisterActivity;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

import java.util.Set;

/**
 * Description: 登录或者注册
 */

public class LoginSplashActivity extends BaseActivity implements View.OnClickListener {

    private Button registerButton;
    private Button loginButton;
    private ViewPager splashPager;

    /**
     * Static entry point. The Intent carries no extras or flags, so the screen always starts in
     * its initial state.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginSplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        String action = intent.getAction();
        // Only the two actions added in registerLocalReceivers are expected.
        if ("action.login".equals(action)) {
            // The broadcast must carry a LoginResult under this key, because isSuccess is called
            // on it without a null check.
            LoginResult loginResult = intent.getParcelableExtra("extra.loginResult");
            // A failed login or register leaves this screen open so the user can retry.
            if (loginResult.isSuccess()) {
                // Starting the main screen before finish leaves MainActivity in place of this
                // splash, so Back does not return here.
                MainActivity.start(this);
                finish();
            }
        } else if ("action.userRegister".equals(action)) {
            // Register results use their own key and RegisterResult type, and success takes the
            // same path as login.
            RegisterResult registerResult = intent.getParcelableExtra("extra.userRegisterResult");
            if (registerResult.isSuccess()) {
                MainActivity.start(this);
                finish();
            }
        }
    }

    @Override
    protected Set<String> registerLocalReceivers() {
        // These are the actions this screen subscribes to. Each is handled in onLocalReceive with
        // its matching result extra.
        Set<String> set = super.registerLocalReceivers();
        set.add("action.login");
        set.add("action.userRegister");
        return set;
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // The casts assume these ids in activity_login_splash are two Buttons and a ViewPager; any
        // other view type throws ClassCastException.
        registerButton = (Button) findViewById(R.id.activity_login_splash_register_btn);
        loginButton = (Button) findViewById(R.id.activity_login_splash_login_btn);
        splashPager = (ViewPager) findViewById(R.id.activity_login_splash_vp);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // The login pictures page by page, from the pager helpers of this package.
        splashPager.setAdapter(new SplashPagerAdapter(mContext));
    }

    @Override
    protected void setListener() {
        super.setListener();
        // This activity is the single handler for both buttons, and onClick tells them apart by
        // view id.
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id match no case and do nothing.
        switch (v.getId()) {
            case R.id.activity_login_splash_register_btn:
                // Neither launch finishes this screen, which closes only when a successful result
                // broadcast reaches onLocalReceive.
                RegisterActivity.launch(mContext);
                break;

            case R.id.activity_login_splash_login_btn:
                LoginActivity.start(mContext);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_splash);
        // Views must be found before initWidget and setListener use the fields, so this order
        // after setContentView is required.
        findWidget();
        initWidget();
        setListener();
    }


}

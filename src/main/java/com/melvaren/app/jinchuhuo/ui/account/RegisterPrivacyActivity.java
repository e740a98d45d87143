/*
 * Shows the registration agreement and privacy terms in a WebView loaded from the app's bundled
 * assets. onCreate inflates the layout, then runs initViews, which sets the title and loads
 * privacy_agreement.html, and initData, which adds nothing; no listeners or broadcasts are set up.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;

/**
 * description: 注册协议和隐私说明界面
 */
public class RegisterPrivacyActivity extends BaseActivity {

    /**
     * 启动界面
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, RegisterPrivacyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_privacy_view);

        initViews();
        initData();
    }

    @Override
    protected String getPageName() {
        return "RegisterPrivacyActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTextView.setText("隐私条款");

        WebView webView = (WebView) findViewById(R.id.activity_register_privacy_wv);
        // JavaScript is enabled before loading so that any script in the asset page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_agreement.html");
    }

    @Override
    protected void initData() {
        super.initData();

    }
}

/*
 * Displays the privacy agreement, bundled as an HTML asset, in a WebView with JavaScript enabled.
 * initViews, called from onCreate after the layout is set, sets the title and loads the page;
 * initData adds nothing beyond the base class.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;

public class RegisterPrivacyActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterPrivacyActivity.class));
    }

    @Override
    protected String getPageTitle() {
        return "RegisterPrivacyActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("隐私条款");
        WebView webView = (WebView) findViewById(R.id.activity_register_privacy_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_agreement.html");
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_privacy_view);
        initViews();
        initData();
    }
}

/*
 * Shows the privacy terms by loading a bundled HTML page into a WebView with JavaScript enabled.
 * All setup happens in findWidget, so initWidget adds nothing beyond the base class and no
 * listeners are set.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.AppResources;

public class RegisterPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_register_privacy_view);
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        mTitleTv.setText("隐私条款");

        WebView privacyWv = (WebView) findViewById(AppResources.IdRes2.activity_register_privacy_wv);
        privacyWv.getSettings().setJavaScriptEnabled(true);
        privacyWv.loadUrl("file:///android_asset/privacy_agreement.html");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
    }

    public static void start(final Context context) {
        Intent intent = new Intent(context, RegisterPrivacyActivity.class);
        context.startActivity(intent);
    }

}

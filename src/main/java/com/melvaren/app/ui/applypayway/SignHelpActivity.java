/*
 * Static help page that shows a fixed layout and a toolbar title; launch starts it from any
 * Context. onCreate uses the same base init order as the other pages in this package.
 */
package com.melvaren.app.ui.applypayway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.R;

public class SignHelpActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, SignHelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_help);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initData() {
        super.initData();
        // The toolbar title and getPageTitle return the same text.
        setToolbarTitle("签约绑定指引");
    }

    @Override
    protected String getPageTitle() {
        return "签约绑定指引";
    }
}

/*
 * Intro screen for the small shop: it sets the title and turns one text view into a button that
 * opens OpenSmallShopActivity.
 */
package com.melvaren.app.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.common.res.R;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

public class EnableSmallShopActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, EnableSmallShopActivity.class);
        context.startActivity(intent);
    }

    private TextView enableTv;

    @Override
    protected void findWidget() {
        super.findWidget();
        enableTv = (TextView) findViewById(R.id.enable_small_shop_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("小卖铺");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three setup hooks run after setContentView because findWidget looks its views up in
        // that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_shop);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // This screen finishes itself after starting the sign-up form, so going back from the form
        // skips this intro.
        enableTv.setOnClickListener(v -> {
            OpenSmallShopActivity.Companion.start(mContext);
            finish();
        });
        enableTv.setOnTouchListener(new TouchFeedbackListener());
    }
}

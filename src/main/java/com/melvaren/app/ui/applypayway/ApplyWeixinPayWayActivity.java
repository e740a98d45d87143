/*
 * Entry page for opening WeChat pay. It offers one button that opens the signing help page and one
 * that opens the account binding form. onCreate runs initViews, initData and initListeners in that
 * order, so the listeners attach to buttons that have already been looked up. The page subscribes
 * to "action.bindWx" through getActions and closes itself when a message is delivered, so a
 * binding result also removes this page.
 */
package com.melvaren.app.ui.applypayway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.R;

public class ApplyWeixinPayWayActivity extends BaseActivity implements View.OnClickListener {

    private Button helpButton;
    private Button bindButton;

    public static void launch(Context context) {
        Intent intent = new Intent(context, ApplyWeixinPayWayActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_weixin_pay_way);
        initViews();
        initData();
        // Must come after initViews, because the listeners are set on the buttons that initViews
        // assigns.
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        helpButton = (Button) findViewById(R.id.apply_weixin_help_btn);
        bindButton = (Button) findViewById(R.id.apply_weixin_bind_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        setToolbarTitle("开通微信支付");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        helpButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    @Override
    protected String getPageTitle() {
        return "开通微信支付";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Dispatches on view id; a click from any other view does nothing.
        if (viewId == R.id.apply_weixin_help_btn) {
            SignHelpActivity.launch(activity);
        } else if (viewId == R.id.apply_weixin_bind_btn) {
            WeixinSignActivity.launch(activity);
        }
    }

    @Override
    protected String[] getActions() {
        return new String[]{"action.bindWx"};
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        // Any delivered message closes this page; the result extra is not read here, so success
        // and failure both finish it.
        finish();
    }
}

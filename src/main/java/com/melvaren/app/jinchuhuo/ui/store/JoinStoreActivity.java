/*
 * Shows a join-store page with one button that opens the QR scanner for a result. On a successful
 * scan, it hands the scanner's result intent back to its own caller unchanged and closes. A
 * cancelled scan leaves the page open.
 */
package com.melvaren.app.jinchuhuo.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.ui.qrcode.ScanQRCodeActivity;

/**
 * 加入小店.
 */
public class JoinStoreActivity extends BaseActivity implements View.OnClickListener {

    // 跳转扫描二维码Activity的请求码
    private static final int REQUEST_CODE_SCAN = 1;

    /**
     * Builds a plain intent with no extras.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, JoinStoreActivity.class);
    }

    @Override
    protected String getPageName() {
        return "加入小店";
    }

    /**
     * 接收来自其他Activity的数据并进行处理.
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE_SCAN == requestCode) {
            if (RESULT_OK == resultCode) {
                // Forwards the scanner's data as this page's own result. Other result codes leave
                // the page open.
                setResult(RESULT_OK, data);
                finish();

            }
        }

    }

    /**
     * 响应各组件的点击事件.
     *
     * @param v 各组件
     */
    @Override
    public void onClick(View v) {
        // Only the join button has this listener, so any click opens the scanner with
        // REQUEST_CODE_SCAN.
        ScanQRCodeActivity.startForResult(this, REQUEST_CODE_SCAN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_store);
        initViews();
        initData();
        titleText.setText(getString(R.string.join_store));
        titleBar.setBackgroundResource(R.color.join_store_bg);
        findViewById(R.id.activity_join_store_btn).setOnClickListener(this);
    }
}

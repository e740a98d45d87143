/*
 * Screen with one button that opens QR scanning for a result. A successful scan result is passed
 * back unchanged to whoever started this screen, which then closes.
 */
package com.melvaren.app.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.generated.R;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;

/**
 * 加入店铺。
 */

public class JoinStoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches onClick. A cancelled scan or another code leaves this screen
        // open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_store);
        findWidget();
        initWidget();

        mTitleTv.setText(getString(R.string.join_store));
        mToolbar.setBackgroundResource(R.color.join_store_bg);

        findViewById(R.id.activity_join_store_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click starts a new scan, and the result is handled in onActivityResult.
        ScanQRCodeActivity.startForResult(this, 1);
    }
}

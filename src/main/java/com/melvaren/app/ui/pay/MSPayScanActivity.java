/*
 * Turns the QR scan screen into the entry point of a collection flow. start() stores a trade type
 * and picks the screen title from it. The function button, made visible here, opens
 * MSPayQrCodeActivity with request code 1. A successful return from that screen also closes this
 * one, while any other request code goes to the parent's handling.
 */
package com.melvaren.app.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;

public class MSPayScanActivity extends ScanQRCodeActivity {

    /**
     * 启动
     *
     * @param activity    调用启动的Activity
     * @param requestCode requestCode
     * @param tradeType   交易类型
     */
    public static void start(Activity activity, int requestCode, int tradeType) {
        Intent intent = new Intent(activity, MSPayScanActivity.class);
        intent.putExtra("extra.tradeType", tradeType);
        // Only 0 selects the first title; every other value, not just 1, gets the second.
        if(tradeType == 0){
            intent.putExtra("extra.title", "支付宝收款");
        }else {
            intent.putExtra("extra.title", "微信收款");
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onFunctionClick() {
        // The default of 0 matches the first branch of start() when the extra is absent.
        int tradeType = getIntent().getIntExtra("extra.tradeType", 0);
        MSPayQrCodeActivity.start(this, 1, tradeType);

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        functionButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onFunctionClick uses. Only RESULT_OK closes this scanner, so a
        // cancel leaves it open for another scan.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                finish();
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

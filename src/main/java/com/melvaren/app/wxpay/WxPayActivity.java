/*
 * Relays WeChat SDK payment responses to the rest of the app as local broadcasts. onCreate builds
 * the API with the configured app id and passes it the launching intent, and onNewIntent passes it
 * later intents; the API then calls onReq or onResp. For a pay response, onResp sends an
 * "action.wxPay" broadcast with a boolean result and a description, adds a toast unless the user
 * cancelled, and finishes.
 */
package com.melvaren.app.wxpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.app.AppConfig;
import com.melvaren.lib.common.io.ToastUtils;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class WxPayActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, which depends on onCreate having run first.
     */
    private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;

    /**
     * Requests sent from WeChat are ignored.
     */
    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {

    }

    @Override
    public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        // A response of any other type sends no broadcast and leaves the activity open.
        if (resp.getType() == 5) { // 微信支付
            if (resp.errCode == 0) { // 支付成功
                String desc = "支付成功";
                ToastUtils.showShortToast(this, desc);
                Intent intent = new Intent("action.wxPay");
                intent.putExtra("extra.result", true);
                intent.putExtra("extra.desc", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (resp.errCode == -2) { // 用户取消支付
                // Cancellation broadcasts without showing a toast.
                Intent intent = new Intent("action.wxPay");
                intent.putExtra("extra.result", false);
                intent.putExtra("extra.desc", "支付取消");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else { // 支付失败
                String desc = resp.errStr;
                // Falls back to a fixed message when the SDK gives no error text, so receivers
                // always get a non-empty description.
                if (TextUtils.isEmpty(desc)) {
                    desc = "支付失败";
                }
                ToastUtils.showShortToast(this, desc);
                Intent intent = new Intent("action.wxPay");
                intent.putExtra("extra.result", false);
                intent.putExtra("extra.desc", desc);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return the newest one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }
}

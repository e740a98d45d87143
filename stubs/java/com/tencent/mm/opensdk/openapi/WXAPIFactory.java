/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): every intent it handles is answered with an unpaid pay response. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                PayResp resp = new PayResp();
                resp.errCode = -1;
                resp.errStr = "未支付";
                handler.onResp(resp);
                return true;
            }
        };
    }
}

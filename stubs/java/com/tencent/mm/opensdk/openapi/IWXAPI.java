/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): no WeChat here, so every payment answers unpaid. */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

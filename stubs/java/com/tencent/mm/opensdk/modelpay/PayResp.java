/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): the response to a payment (type 5). */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return 5;
    }
}

/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): a response from WeChat. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    public abstract int getType();
}

package com.melvaren.useragent.result;

import java.io.Serializable;

/**
 * 在线收款账户状态
 */
public class AccountStatusResult implements Serializable {

    private int wxAccountStatus = -1;

    public int getWxAccountStatus() {
        return wxAccountStatus;
    }

    public void setWxAccountStatus(int wxAccountStatus) {
        this.wxAccountStatus = wxAccountStatus;
    }
}

/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): session types. */
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P, Team
}

/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): message types. */
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, custom
}

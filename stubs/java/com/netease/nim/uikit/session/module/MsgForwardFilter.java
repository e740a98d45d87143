/* Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session.module): which messages may not be forwarded. */
package com.netease.nim.uikit.session.module;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgForwardFilter {

    boolean shouldIgnore(IMMessage message);
}

/* Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session.module): which messages may not be revoked. */
package com.netease.nim.uikit.session.module;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgRevokeFilter {

    boolean shouldIgnore(IMMessage message);
}

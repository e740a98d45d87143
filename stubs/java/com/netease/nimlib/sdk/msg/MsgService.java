/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): sending and clearing messages. */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgService {

    void sendMessage(IMMessage message, boolean resend);

    void sendCustomNotification(CustomNotification notification);

    void clearChattingHistory(String account, SessionTypeEnum sessionType);
}

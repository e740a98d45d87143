/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): builds text messages from the signed-in account. */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NimMemory;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageBuilder {

    public static IMMessage createTextMessage(final String sessionId, final SessionTypeEnum sessionType, final String text) {
        final String from = NimMemory.INSTANCE.getAccount();
        return new IMMessage() {
            @Override
            public String getSessionId() {
                return sessionId;
            }

            @Override
            public SessionTypeEnum getSessionType() {
                return sessionType;
            }

            @Override
            public String getFromAccount() {
                return from;
            }

            @Override
            public MsgTypeEnum getMsgType() {
                return MsgTypeEnum.text;
            }

            @Override
            public String getContent() {
                return text;
            }
        };
    }
}

/* Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session.helper): a revoked message is dropped from the open chat. */
package com.netease.nim.uikit.session.helper;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageHelper {

    private static final MessageHelper INSTANCE = new MessageHelper();

    public static MessageHelper getInstance() {
        return INSTANCE;
    }

    public void onRevokeMessage(IMMessage message) {
        MessageListPanelHelper.getInstance().notifyClearMessages(message.getSessionId());
    }
}

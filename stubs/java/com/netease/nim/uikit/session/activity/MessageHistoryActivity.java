/*
 * Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session.activity): the in-memory history
 * of a session, read only. Needs <activity android:name="com.netease.nim.uikit.session.activity.MessageHistoryActivity"/>.
 */
package com.netease.nim.uikit.session.activity;

import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class MessageHistoryActivity extends P2PMessageActivity {

    public static void start(Context context, String account, SessionTypeEnum sessionType) {
        Intent intent = new Intent(context, MessageHistoryActivity.class);
        intent.putExtra("account", account);
        context.startActivity(intent);
    }

    @Override
    protected void addInput() {
    }
}

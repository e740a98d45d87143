/*
 * Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session.activity): a plain P2P chat
 * screen built in code; it lists the in-memory messages of the session and sends text.
 * Needs <activity android:name="com.netease.nim.uikit.session.activity.P2PMessageActivity"/>.
 */
package com.netease.nim.uikit.session.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.nim.uikit.session.SessionCustomization;
import com.netease.nim.uikit.session.helper.MessageListPanelHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimMemory;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class P2PMessageActivity extends Activity implements MessageListPanelHelper.LocalMessageObserver {

    private static final String EXTRA_ACCOUNT = "account";
    private static SessionCustomization customization;

    protected String sessionId;
    protected ArrayAdapter<String> adapter;
    protected LinearLayout root;

    public static void start(Context context, String account, SessionCustomization sessionCustomization) {
        customization = sessionCustomization;
        Intent intent = new Intent(context, P2PMessageActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(EXTRA_ACCOUNT);
        setTitle(sessionId);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (customization != null) {
            root.setBackgroundColor(customization.backgroundColor);
            if (customization.buttons != null) {
                for (final SessionCustomization.OptionsButton button : customization.buttons) {
                    ImageView view = new ImageView(this);
                    view.setImageResource(button.iconId);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.onClick(P2PMessageActivity.this, v, sessionId);
                        }
                    });
                    root.addView(view);
                }
            }
        }
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addInput();
        setContentView(root);
        MessageListPanelHelper.getInstance().registerObserver(this, true);
        reload();
    }

    protected void addInput() {
        final EditText input = new EditText(this);
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    IMMessage message = MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.P2P, text);
                    NIMClient.getService(MsgService.class).sendMessage(message, false);
                    input.setText("");
                    reload();
                }
            }
        });
        root.addView(input);
        root.addView(send);
    }

    protected void reload() {
        List<String> lines = new ArrayList<>();
        for (IMMessage message : NimMemory.INSTANCE.queryMessages(sessionId)) {
            lines.add(message.getFromAccount() + ": " + message.getContent());
        }
        adapter.clear();
        adapter.addAll(lines);
    }

    @Override
    public void onClearMessages(String account) {
        if (TextUtils.equals(account, sessionId)) {
            reload();
        }
    }

    @Override
    protected void onDestroy() {
        MessageListPanelHelper.getInstance().registerObserver(this, false);
        super.onDestroy();
    }
}

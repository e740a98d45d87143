/*
 * Configures the NIM UIKit for one-to-one chats through the static init method. init installs a
 * session customization, an avatar listener that only logs, forward and revoke filters, and an
 * observer for revoked messages. The customization gives chats a #EDEDED background, sticker
 * support and one title-bar button. That button opens MemberActivity with the value
 * ServicePrefs.getNimAccount returns for the session id. showPopupMenu keeps one NIMPopupMenu and
 * its item list in static fields and refills the list for the given session before each show. Item
 * clicks are dispatched by tag, either to the message history screen or to a confirmed clearing of
 * the session's history.
 */
package com.melvaren.app.ui.chat.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.melvaren.app.generated.res.AppResources;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;
import com.netease.nim.uikit.common.ui.popupmenu.NIMPopupMenu;
import com.netease.nim.uikit.common.ui.popupmenu.PopupMenuItem;
import com.netease.nim.uikit.session.SessionCustomization;
import com.netease.nim.uikit.session.SessionEventListener;
import com.netease.nim.uikit.session.activity.MessageHistoryActivity;
import com.netease.nim.uikit.session.helper.MessageHelper;
import com.netease.nim.uikit.session.helper.MessageListPanelHelper;
import com.netease.nim.uikit.session.module.MsgForwardFilter;
import com.netease.nim.uikit.session.module.MsgRevokeFilter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatUiHelper {

    private static final String TAG = ChatUiHelper.class.getName();

    /**
     * The same list object is handed to the NIMPopupMenu, so showPopupMenu changes it in place and
     * calls notifyData rather than replacing it.
     */
    private static List<PopupMenuItem> popupMenuItems;

    /**
     * Created lazily with the context of the first showPopupMenu call, then reused for every later
     * session.
     */
    private static NIMPopupMenu popupMenu;
    private static NIMPopupMenu.MenuItemClickListener menuItemClickListener = new NIMPopupMenu.MenuItemClickListener() {
        @Override
        public void onItemClick(final PopupMenuItem item) {
            // Tags come from createMenuItems: 0 opens the message history and 2 asks to clear it;
            // any other tag is ignored.
            switch (item.getTag()) {
                case 0: {
                    // The history screen opens only when a network connection is available;
                    // otherwise the user is prompted to check the network.
                    if (NetworkUtils.isNetworkAvailable(item.getContext())) {
                        MessageHistoryActivity.start(item.getContext(), item.getSessionId(), item.getSessionTypeEnum());
                    } else {
                        ToastUtils.showShortToast(item.getContext(), "请检测网络状态.");
                    }
                    break;
                }

                case 2: {
                    //确认提示框.
                    EasyAlertDialogHelper.OnDialogActionListener listener = new EasyAlertDialogHelper.OnDialogActionListener() {
                        @Override
                        public void doCancelAction() {
                        }

                        // Clears the stored history for the session first, then tells
                        // MessageListPanelHelper so that an open message list removes its rows
                        // too.
                        @Override
                        public void doOkAction() {
                            //删除历史消息
                            NIMClient.getService(MsgService.class).clearChattingHistory(item.getSessionId(), item.getSessionTypeEnum());
                            //删除聊天界面元素
                            MessageListPanelHelper.getInstance().notifyClearMessages(item.getSessionId());
                        }
                    };
                    String title = "确定要清空吗？";
                    EasyAlertDialog dlg = EasyAlertDialogHelper.createOkCancelDiolag(item.getContext(), null, title, true, listener);
                    dlg.show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static List<PopupMenuItem> createMenuItems(Context context, String sessionId, SessionTypeEnum sessionType) {
        List<PopupMenuItem> items = new ArrayList<>();

        items.add(new PopupMenuItem(context, 0, sessionId, sessionType, "历史聊天记录"));

        items.add(new PopupMenuItem(context, 2, sessionId, sessionType, "清空本地消息记录"));

        return items;
    }

    /**
     * Each call creates and registers another revoke observer and sets the other UIKit hooks
     * again.
     */
    public static void init() {
        NimUIKit.setCommonP2PSessionCustomization(createP2PCustomization());

        setupSessionListener();

        setupPlaceholder();
        //消息转发过滤器.
        setupForwardFilter();
        //消息撤回过滤器.
        setupRevokeFilter();
        //观察消息撤回
        observeRevokeMessages();
    }

    private static void showPopupMenu(Context context, View view, String sessionId, SessionTypeEnum sessionTypeEnum) {
        if (popupMenu == null) {
            popupMenuItems = new ArrayList<>();
            popupMenu = new NIMPopupMenu(context, popupMenuItems, menuItemClickListener);
        }
        // The items are rebuilt on every show because each carries the session id and type that
        // the click handler acts on.
        popupMenuItems.clear();
        popupMenuItems.addAll(createMenuItems(context, sessionId, sessionTypeEnum));
        //更新数据
        popupMenu.notifyData();
        // show anchors the menu to the view that was clicked.
        popupMenu.show(view);
    }

    private static SessionCustomization createP2PCustomization() {
        // Created as an empty anonymous subclass; all its settings are assigned to its fields
        // below.
        SessionCustomization c = new SessionCustomization() {};
        c.backgroundColor = Color.parseColor("#EDEDED");
        c.actions = new ArrayList<>();
        //贴图表情.
        c.withSticker = true;

        ArrayList<SessionCustomization.OptionsButton> buttons = new ArrayList<>();
        SessionCustomization.OptionsButton friendInfoButton = new SessionCustomization.OptionsButton() {
            // The context is cast to Activity, so the click must come from inside an Activity or
            // the cast throws ClassCastException.
            @Override
            public void onClick(Context context, View view, String sessionId) {
                // 用户id信息展示
                MemberActivity.startMemberActivity((Activity) context, ServicePrefs.getNimAccount(context, sessionId));
            }
        };
        friendInfoButton.iconId = AppResources.DrawableRes2.nim_team_admin_icon;

        // 弹出菜单按钮已创建，但未加入按钮列表
        SessionCustomization.OptionsButton popupButton = new SessionCustomization.OptionsButton() {
            @Override
            public void onClick(Context context, View view, String sessionId) {
                showPopupMenu(context, view, sessionId, SessionTypeEnum.P2P);
            }
        };
        popupButton.iconId = AppResources.DrawableRes2.mystore_icon_qr_code;
        buttons.add(friendInfoButton);
        // c.buttons therefore holds only friendInfoButton, shown with the nim_team_admin_icon
        // drawable.
        c.buttons = buttons;

        return c;
    }

    private static void setupSessionListener() {
        NimUIKit.setSessionListener(new SessionEventListener() {
            @Override
            public void onAvatarClicked(Context context, IMMessage message) {
                Log.d(TAG, "click 头像.");
            }

            @Override
            public void onAvatarLongClicked(Context context, IMMessage message) {
                Log.d(TAG, "long click 头像.");
            }
        });
    }

    private static void setupPlaceholder() {

    }

    private static void setupForwardFilter() {
        //转发点击.
        NimUIKit.setMsgForwardFilter(new MsgForwardFilter() {
            @Override
            public boolean shouldIgnore(IMMessage message) {
                // Returns true for every message, whatever its type or sender.
                return true;
            }
        });
    }

    private static void setupRevokeFilter() {
        //撤回点击.
        NimUIKit.setMsgRevokeFilter(new MsgRevokeFilter() {
            @Override
            public boolean shouldIgnore(IMMessage message) {
                // Like the forward filter, this returns true for every message.
                return true;
            }
        });
    }

    private static void observeRevokeMessages() {
        Observer<IMMessage> revokeMessageObserver = new Observer<IMMessage>() {
            @Override
            public void onEvent(IMMessage message) {
                // Null events are skipped before anything is handed to MessageHelper.
                if (message == null) {
                    return;
                }
                // 处理撤回消息，更新界面
                MessageHelper.getInstance().onRevokeMessage(message);
            }
        };

         /*
         第一个参数：收到的消息的Observer
         第二个参数：true:注册 false:注销
         */
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeMessageObserver, true);
    }
}

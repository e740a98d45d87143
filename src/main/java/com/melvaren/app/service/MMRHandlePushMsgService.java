/*
 * Processes Xiaomi push events off the main thread: static start methods wrap each event in an
 * explicit Intent tagged with an action, and onHandleIntent dispatches on that action. Arrived
 * notifications carry a map whose "method" entry picks the work. An order status change may play
 * an alert, request a manifest insert or back through OrderService, and broadcast which status
 * pages to refresh. Booking status and bind events each send a local broadcast, and a small-shop
 * order triggers an order pull on cash registers. Register results keep the registration id in
 * this instance, and the set-account action binds the book id as both alias and user account.
 */
package com.melvaren.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.lib.modservice.service.takeout.OrderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description：接收小米推送的信息
 */

public class MMRHandlePushMsgService extends IntentService {

    private static final String TAG = "MMRHandlePushMsgService";

    /**
     * Action strings tag each intent built by the start methods; onHandleIntent matches them
     * case-insensitively, and any other action is ignored.
     */
    private static final String ACTION_ON_COMMAND_RESULT = "action.onCommandResult";
    private static final String ACTION_ON_RECEIVE_REGISTER_RESULT = "action.onReceiveRegisterResult";
    private static final String ACTION_ON_PASS_THROUGH_MESSAGE = "action.onReceivePassThroughMessage";
    private static final String ACTION_ON_NOTIFICATION_ARRIVED = "action.onNotificationMessageArrived";
    private static final String ACTION_ON_NOTIFICATION_CLICKED = "action.onNotificationMessageClicked";

    private static final String ACTION_SET_ACCOUNT = "action.setAccount";

    /**
     * Command messages and push messages go into separate serializable extras, and the book id
     * goes in as a string extra.
     */
    private static final String KEY_MI_PUSH_COMMAND_MESSAGE = "key.MiPushCommandMessage";
    private static final String KEY_MI_PUSH_MESSAGE = "key.MiPushMessage";
    private static final String KEY_BOOK_ID = "key.bookId";

    /**
     * Set only on a successful register result. It lives in this service instance, which
     * IntentService stops once its queue is empty, so the value does not outlast that run.
     */
    private String registrationId;

    /**
     * IntentService uses this name for its worker thread.
     */
    public MMRHandlePushMsgService() {
        super("MMRHandlePushMsgService");
    }

    private void handleCommandResult(Intent intent) {
    }

    /**
     * The same book id serves as both the push alias and the user account; a missing extra yields
     * null, which is passed on as is.
     */
    private void handleSetAccount(Intent intent) {
        final String bookId = intent.getStringExtra(KEY_BOOK_ID);
        MiPushClient.setAlias(this, bookId, null);
        MiPushClient.setUserAccount(this, bookId, null);
        Log.d(TAG, "setAccount: 注册别名 : " + bookId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every start method sets an action, and the first check calls equalsIgnoreCase on it, so
        // an intent without an action throws here rather than falling through.
        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_ON_RECEIVE_REGISTER_RESULT)) {
            handleRegisterResult(intent);
        } else if (action.equalsIgnoreCase(ACTION_ON_COMMAND_RESULT)) {
            handleCommandResult(intent);
        } else if (action.equalsIgnoreCase(ACTION_ON_NOTIFICATION_ARRIVED)) {
            handleNotificationMessage(intent);
        } else if (action.equalsIgnoreCase(ACTION_ON_NOTIFICATION_CLICKED)) {
            handleNotificationClicked(intent);
        } else if (action.equalsIgnoreCase(ACTION_ON_PASS_THROUGH_MESSAGE)) {
            handlePassThroughMessage(intent);
        } else if (ACTION_SET_ACCOUNT.equalsIgnoreCase(action)) {
            handleSetAccount(intent);
        }
    }

    private void handlePassThroughMessage(Intent intent) {
    }

    private void handleNotificationClicked(Intent intent) {
    }

    private void handleNotificationMessage(Intent intent) {
        // The message and its extra map are read outside the try block, so an intent without a
        // message extra fails here without reaching the error report below.
        Map<String, String> extra = ((MiPushMessage) intent
                .getSerializableExtra(KEY_MI_PUSH_MESSAGE))
                .getExtra();
        // The "method" entry selects the branch, matched case-insensitively; a missing or unknown
        // value matches no branch and nothing is sent.
        String action = extra.get("method");
        try {
            if ("orderStatus".equalsIgnoreCase(action) || "orderShipping".equalsIgnoreCase(action)) {
                String resource = extra.get("resource");
                String formerStatus = extra.get("oldClientStatus");
                String resent = extra.get("clientStatus");
                String operateStatusRaw = extra.get("operateStatus");
                String orderId = extra.get("orderId");
                String rawRefundStatus = extra.get("refundStatus");
                // Logs the current time in seconds, cast to int for DateUtils.formatDate, together
                // with the old, new and refund status strings.
                Log.d(TAG, DateUtils.formatDate((int) (System.currentTimeMillis() / 1000))+" , oldClientStatus = "+formerStatus+"clientStatus = "+resent + " , refundStatus = "+rawRefundStatus);
                // operateStatus stays 0 when the extra is absent or empty, so neither manifest
                // call below runs; a non-numeric value throws into the catch.
                int operateStatus = 0;
                if(!TextUtils.isEmpty(operateStatusRaw)){
                    operateStatus = Integer.parseInt(operateStatusRaw);
                }

                // The old status, new status and resource must all be present; otherwise the whole
                // extra map is reported and no broadcast is sent.
                if (resent != null && formerStatus != null && resource != null) {
                    // Parsing can throw NumberFormatException, which the outer catch reports, with
                    // no sound, manifest call or broadcast. The needPrint flag computed next is
                    // true only when the old status is 0 and the new one is positive: old 0 and
                    // new 1 give true, old 1 and new 2 give false.
                    int pushStatus = Integer.parseInt(formerStatus);
                    int newStatus = Integer.parseInt(resent);
                    int pushResource = Integer.parseInt(resource);
                    //是否需要打印
                    boolean needPrint = pushStatus == 0 && newStatus > 0;
                    //播放声音
                    if (newStatus == 0 && AppPreferences.isPlayTakeoutSound()) {
                        // Reached only when the new status is 0 and takeout sounds are enabled.
                        // Resource 1 plays sound index 2 and resource 2 plays index 3, each with a
                        // loop count of 0; any other resource stays silent.
                        if (pushResource == 1) {
                            SoundPlayService.playSoundLooped(this, SoundPlayService.MEITUAN_SOUND, 0);
                        } else if (pushResource == 2) {
                            SoundPlayService.playSoundLooped(this, SoundPlayService.ELEM_SOUND, 0);
                        }
                    }
                    // Collects the status pages to refresh: first the new status if it lies in
                    // 0..4, then the old one if it differs and is in range. Old 0 and new 1 give
                    // [1, 0]; old 2 and new 2 give [2]; old 1 and new 7 give [1].
                    ArrayList<Integer> pages = new ArrayList<>();
                    if (newStatus >= 0 && newStatus <= 4) {
                        pages.add(newStatus);
                    }
                    if (newStatus != pushStatus && pushStatus >= 0 && pushStatus <= 4) {
                        pages.add(pushStatus);
                    }
                    //发送广播通知更新页面
                    Intent updatePageIntent = new Intent();
                    updatePageIntent.setAction("action.takeoutOrderUpdate");
                    // The list is attached only when it is non-empty, so a receiver finds no extra
                    // at all rather than an empty list.
                    if (pages.size() > 0) {
                        updatePageIntent.putIntegerArrayListExtra("extra.updatePages", pages);
                    }
                    // orderId is not checked and is null when the push omits it.
                    updatePageIntent.putExtra("key.orderId", orderId);
                    updatePageIntent.putExtra("key.resource", pushResource);
                    updatePageIntent.putExtra("key.needPrint", needPrint);
                    // Manifest work is requested only on a cash register, on a type-two device, or
                    // when saving takeout orders is enabled. operateStatus 1 starts an insert,
                    // passing true unless the device is a cash register; 2 starts the back call;
                    // any other value does nothing.
                    if(DeviceTypeChecker.isCashRegister()||DeviceTypeChecker.isTypeTwo()||
                            AppPreferences.isSaveTakeoutOrder()){
                        if(operateStatus==1)
                            OrderService.startInsertManifest(this, !DeviceTypeChecker.isCashRegister());
                        else if(operateStatus==2)
                            OrderService.startBackManifest(this);
                    }
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process see it; the manifest request above is made first.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updatePageIntent);
                } else {
                    ErrorReporter.reportMessage("推送信息有误: " + extra.toString());
                }
            } else if ("bookStatus".equalsIgnoreCase(action)) {
                // Without a status entry nothing is broadcast; a non-numeric status throws into
                // the catch.
                String status = extra.get("status");
                if (status != null) {
                    int number = Integer.parseInt(status);
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("action.takeoutBookStatus");
                    updateIntent.putExtra("key.bookStatus", number);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
                }
            } else if ("bind".equalsIgnoreCase(action)) {
                //外卖平台绑定
                Intent updateIntent = new Intent();
                // Carries no extras, so receivers learn only that a bind event arrived.
                updateIntent.setAction("action.takeoutBind");
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
            }else if("ssOrder".equalsIgnoreCase(action)){
                Log.d(TAG, "onNotificationMessageArrived: ssOrder");
                // Small-shop orders are pulled only on cash register devices; on other devices the
                // push is only logged.
                if(DeviceTypeChecker.isCashRegister()){
                    SmallShopService.startPullOrders(this);
                }
            }
        } catch (Exception e) {
            // Any exception from the branches above, including number parsing, is reported here,
            // and the intent is otherwise dropped.
            ErrorReporter.reportError("消息推送处理失败", e);
        }
    }

    private void handleRegisterResult(Intent intent) {
        // Only the "register" command is acted on; any other command delivered under this action
        // is ignored.
        MiPushCommandMessage commandMessage = (MiPushCommandMessage) intent.getSerializableExtra(KEY_MI_PUSH_COMMAND_MESSAGE);
        if ("register".equals(commandMessage.getCommand())) {
            saveRegistrationId(commandMessage);
        }
    }

    /**
     * 注册成功时保存regId
     */
    private void saveRegistrationId(MiPushCommandMessage commandMessage) {
        // Takes the first command argument, or null when the list is null or empty. The value is
        // stored only when the result code is 0, so a code of 0 with no arguments sets the field
        // to null.
        List<String> cmdArguments = commandMessage.getCommandArguments();
        String cmdArg = ((cmdArguments == null || cmdArguments.size() <= 0) ? null : cmdArguments.get(0));
        if (commandMessage.getResultCode() == 0L) {
            registrationId = cmdArg;
            Log.d(TAG, "regId : " + registrationId);
        }
    }

    /**
     * Queues the set-account action, with the book id carried as a string extra.
     */
    public static void startSetAccount(Context context, String bookId) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.setAction(ACTION_SET_ACCOUNT);
        intent.putExtra(KEY_BOOK_ID, bookId);
        context.startService(intent);
    }

    /**
     * Each start method from here on builds an explicit intent for this service, stores the
     * message under the key its handler reads, and sets the matching action before starting it.
     */
    public static void startCommandResult(Context context, MiPushCommandMessage commandMessage) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra(KEY_MI_PUSH_COMMAND_MESSAGE, commandMessage);
        intent.setAction(ACTION_ON_COMMAND_RESULT);
        context.startService(intent);
    }

    public static void startRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra(KEY_MI_PUSH_COMMAND_MESSAGE, commandMessage);
        intent.setAction(ACTION_ON_RECEIVE_REGISTER_RESULT);
        context.startService(intent);
    }

    public static void startNotificationArrived(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra(KEY_MI_PUSH_MESSAGE, message);
        intent.setAction(ACTION_ON_NOTIFICATION_ARRIVED);
        context.startService(intent);
    }

    public static void startNotificationClicked(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra(KEY_MI_PUSH_MESSAGE, message);
        intent.setAction(ACTION_ON_NOTIFICATION_CLICKED);
        context.startService(intent);
    }

    public static void startPassThroughMessage(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra(KEY_MI_PUSH_MESSAGE, message);
        intent.setAction(ACTION_ON_PASS_THROUGH_MESSAGE);
        context.startService(intent);
    }
}

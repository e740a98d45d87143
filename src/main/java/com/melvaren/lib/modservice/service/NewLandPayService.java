/*
 * Answers every revoke request with a local broadcast that reports failure with the message that
 * online refunds are not supported. start puts the order id, the return order id and the amount on
 * the Intent, and these come back unchanged on the broadcast Intent alongside the result.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NewLandPayService extends IntentService {

    private static final String ACTION_REVOKED = "action.revoked";

    private static final String EXTRA_MANIFEST_ID = "extra.manifestId";
    private static final String EXTRA_RETURN_MANIFEST_ID = "extra.returnManifestId";
    private static final String EXTRA_AMOUNT = "extra.amount";

    public static final String EXTRA_RESULT = "extra.result";
    public static final String EXTRA_RESULT_DESC = "extra.resultDesc";

    /**
     * The amount is stored as a double extra; the handler adds its result keys to this same
     * Intent.
     */
    public static void start(Context context, String manifestId, String returnManifestId,
                             double amount) {
        Intent intent = new Intent(context, NewLandPayService.class);
        intent.putExtra(EXTRA_MANIFEST_ID, manifestId);
        intent.putExtra(EXTRA_RETURN_MANIFEST_ID, returnManifestId);
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.setAction(ACTION_REVOKED);
        context.startService(intent);
    }

    public NewLandPayService() {
        super("NewLandPayService");
    }

    /**
     * 线上退款暂不支持，直接广播失败结果
     *
     * @param intent 撤销请求
     */
    private void reportUnsupportedRefund(Intent intent) {
        // The result is fixed at false, whatever ids or amount the request carries.
        intent.putExtra(EXTRA_RESULT, false);
        intent.putExtra(EXTRA_RESULT_DESC, "暂不支持线上退款");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the revoke action is answered; other actions get no broadcast.
        if (ACTION_REVOKED.equals(intent.getAction())) {
            reportUnsupportedRefund(intent);
        }
    }

}

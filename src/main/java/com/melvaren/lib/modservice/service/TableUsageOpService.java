/*
 * Runs table lock, release and change requests for dining tables on the service's worker thread
 * and broadcasts each outcome back on the request intent. The static starters pack the table ids,
 * an optional manifest or TableUsage, and a useRemote flag into the intent, and onHandleIntent
 * routes it by action. With useRemote set, a handler works locally through TableOperator when this
 * device's IP is empty or found in the book's host list, and otherwise through CashierOperator.
 * Without the flag it always works locally. An empty description from an operator means success,
 * and only local successes send the table usage change notification.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.operator.CashierOperator;
import com.melvaren.lib.modservice.operator.TableOperator;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

public class TableUsageOpService extends IntentService {

    public TableUsageOpService() {
        super("TableUsageOpService");
    }

    /**
     * The local table change never consults the host list. extra.doPrint is absent here, so it
     * defaults to true, but it is read only on the remote path.
     */
    public static void startChangeTable(Context context, long newTableId, long oldTableId) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.putExtra("extra.diningTableID", newTableId);
        intent.putExtra("extra.oldDiningTableID", oldTableId);
        intent.setAction("action.changeTable");
        context.startService(intent);
    }

    /**
     * The remote variant also carries the manifest UUID and the print flag that CashierOperator
     * needs when this device is not the host.
     */
    public static void startChangeTableRemote(Context context, long newTableId, long oldTableId, String manifestUUID, boolean printKitBill) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.setAction("action.changeTable");
        intent.putExtra("extra.useRemote", true);
        intent.putExtra("extra.diningTableID", newTableId);
        intent.putExtra("extra.oldDiningTableID", oldTableId);
        intent.putExtra("extra.manifestId", manifestUUID);
        intent.putExtra("extra.doPrint", printKitBill);
        context.startService(intent);
    }

    /**
     * The manifest is optional. releaseTable uses it only to pass its third-party order id, and
     * only when its status is 2.
     */
    public static void startReleaseTable(Context context, long tableId, @Nullable Manifest manifest) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.setAction("action.releaseTable");
        intent.putExtra("extra.diningTableID", tableId);
        if (manifest != null) {
            intent.putExtra("extra.manifest", manifest);
        }
        context.startService(intent);
    }

    public static void startTryLockTable(Context context, TableUsage tableUsage) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.putExtra("extra.tableUsage", tableUsage);
        intent.setAction("action.tryLockTable");
        context.startService(intent);
    }

    public static void startReleaseTableRemote(Context context, long tableId, @Nullable Manifest manifest) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.setAction("action.releaseTable");

        intent.putExtra("extra.useRemote", true);
        intent.putExtra("extra.diningTableID", tableId);
        if (manifest != null) {
            intent.putExtra("extra.manifest", manifest);
        }
        context.startService(intent);
    }

    public static void startTryLockTableRemote(Context context, TableUsage tableUsage) {
        Intent intent = new Intent(context, TableUsageOpService.class);
        intent.putExtra("extra.useRemote", true);
        intent.putExtra("extra.tableUsage", tableUsage);
        intent.setAction("action.tryLockTable");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if ("action.tryLockTable".equals(action)) {
            tryLockTable(intent);
        } else if ("action.releaseTable".equals(action)) {
            releaseTable(intent);
        } else if ("action.changeTable".equals(action)) {
            changeTable(intent);
        }
    }

    private void tryLockTable(Intent intent) {
        TableUsage tableUsage = intent.getParcelableExtra("extra.tableUsage");

        // These handlers need a current session and service manager, and they use them without a
        // check.
        boolean viaRemote = intent.getBooleanExtra("extra.useRemote", false);
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        TableOperator tableOperator;
        if (viaRemote) {
            String deviceList = agent.getCurrentServiceManager().getBookInfoService().getLocalServerHost();
            String ip = NetworkUtils.getIpAddress(this);
            // Because of short-circuit evaluation, containsAddress is reached only with a
            // non-empty IP. deviceList must be non-null, since containsAddress calls indexOf on
            // it.
            if (TextUtils.isEmpty(ip) || containsAddress(deviceList, ip)) {
                if (TextUtils.isEmpty(ip)) {
                    ToastUtils.showShortToast(this, "注意，当前处于离线状态");
                }
                tableOperator = new TableOperator(agent);
            } else {
                tableOperator = new CashierOperator(agent);
            }
        } else {
            tableOperator = new TableOperator(agent);
        }

        // An empty desc means success. The same string is broadcast as extra.result.desc, so
        // receivers can show the failure reason.
        String desc = tableOperator.lockTable(tableUsage);
        //远程操作，成功后不需要通知
        if (TextUtils.isEmpty(desc) && !(tableOperator instanceof CashierOperator)) {
            ProviderContracts.notifyTableUsageChanged(this);
        }

        intent.putExtra("extra.result", TextUtils.isEmpty(desc));
        intent.putExtra("extra.result.desc", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void releaseTable(Intent intent) {
        // A missing table id is read as 0.
        long tableID = intent.getLongExtra("extra.diningTableID", 0L);
        boolean viaRemote = intent.getBooleanExtra("extra.useRemote", false);

        Manifest manifest = intent.getParcelableExtra("extra.manifest");
        String thirdPartOrderId = "";
        // Only a manifest with status 2 passes its third-party order id to freeTable. In every
        // other case, including no manifest, an empty id is sent.
        if (manifest != null && manifest.status == 2) {
            thirdPartOrderId = manifest.thirdPartOrderId;
        }

        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        TableOperator tableOperator;
        if (viaRemote) {
            String deviceList = agent.getCurrentServiceManager().getBookInfoService().getLocalServerHost();
            String ip = NetworkUtils.getIpAddress(this);
            if (TextUtils.isEmpty(ip) || containsAddress(deviceList, ip)) {
                if (TextUtils.isEmpty(ip)) {
                    ToastUtils.showShortToast(this, "注意，当前处于离线状态");
                }
                tableOperator = new TableOperator(agent);
            } else {
                tableOperator = new CashierOperator(agent);
            }
        } else {
            tableOperator = new TableOperator(agent);
        }

        String desc = tableOperator.freeTable(tableID, thirdPartOrderId);

        if (!(tableOperator instanceof CashierOperator)) {
            //远程操作，成功后不需要通知
            if (TextUtils.isEmpty(desc)) {
                ProviderContracts.notifyTableUsageChanged(this);
            }
        }
        // The broadcast carries a TableUsage that holds only the table id, so receivers can tell
        // which table the release was for.
        TableUsage tableUsage = new TableUsage();
        tableUsage.tableID = tableID;

        intent.putExtra("extra.result", TextUtils.isEmpty(desc));
        intent.putExtra("extra.result.desc", desc);
        intent.putExtra("extra.tableUsage", tableUsage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void changeTable(Intent intent) {
        long newTableID = intent.getLongExtra("extra.diningTableID", 0L);
        long oldTableID = intent.getLongExtra("extra.oldDiningTableID", 0L);
        boolean viaRemote = intent.getBooleanExtra("extra.useRemote", false);
        // doPrint defaults to true when the extra is absent, and only the CashierOperator branch
        // reads it.
        boolean doPrint = intent.getBooleanExtra("extra.doPrint", true);

        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        String desc;
        if (viaRemote) {
            String deviceList = agent.getCurrentServiceManager().getBookInfoService().getLocalServerHost();
            String ip = NetworkUtils.getIpAddress(this);
            if (TextUtils.isEmpty(ip) || containsAddress(deviceList, ip)) {
                if (TextUtils.isEmpty(ip)) {
                    ToastUtils.showShortToast(this, "注意，当前处于离线状态");
                }
                TableOperator tableOperator = new TableOperator(agent);
                desc = tableOperator.changeTable(newTableID, oldTableID);
                if (TextUtils.isEmpty(desc)) {
                    ProviderContracts.notifyTableUsageChanged(this);
                }
            } else {
                // Only startChangeTableRemote sets the manifest UUID. This branch is reached only
                // when useRemote is true and this device's IP is missing from the host list.
                String manifestUUID = intent.getStringExtra("extra.manifestId");
                CashierOperator cashierOperator = new CashierOperator(agent, doPrint);
                desc = cashierOperator.changeTableBill(newTableID, oldTableID, manifestUUID);
            }
        } else {
            TableOperator tableOperator = new TableOperator(agent);
            desc = tableOperator.changeTable(newTableID, oldTableID);
            if (!(tableOperator instanceof CashierOperator)) {
                if (TextUtils.isEmpty(desc)) {
                    ProviderContracts.notifyTableUsageChanged(this);
                }
            }
        }

        intent.putExtra("extra.result", TextUtils.isEmpty(desc));
        intent.putExtra("extra.result.desc", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static boolean containsAddress(String list, String ip) {
        int idx = list.indexOf(ip);
        while (idx >= 0) {
            int end = idx + ip.length();
            boolean startOk = idx == 0 || !isAddressChar(list.charAt(idx - 1));
            boolean endOk = end == list.length() || !isAddressChar(list.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Searching again from idx + 1 finds later or overlapping occurrences after a rejected
            // match. The loop ends when indexOf returns -1.
            idx = list.indexOf(ip, idx + 1);
        }
        return false;
    }

    private static boolean isAddressChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.';
    }
}

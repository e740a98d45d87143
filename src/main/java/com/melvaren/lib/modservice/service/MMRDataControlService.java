/*
 * Runs warehouse and member-config operations for the current account book on the IntentService
 * worker thread, one queued intent at a time, against a remote control server and the local
 * warehouse store. onHandleIntent dispatches on the intent's action. Warehouse handlers check
 * connectivity and the current UserManager session, call ControlRequest, and change local data
 * through WarehouseService under the agent's write lock. Every handler then writes a result flag
 * and a description into the same incoming intent and sends it back through LocalBroadcastManager,
 * so receivers match on the original action. Several warehouse handlers also notify observers of
 * the warehouses content URI.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.WarehouseService;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.request.ControlRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理后台交互服务
 */

public class MMRDataControlService extends IntentService {


    /**
     * Each action string also becomes the broadcast action of the reply, because every handler
     * rebroadcasts the intent it received.
     */
    private static final String ACTION_NEW_WAREHOUSE = "action.newWarehouse";
    private static final String ACTION_ENABLE_WAREHOUSE = "action.enableWarehouse";
    private static final String ACTION_DISABLE_WAREHOUSE = "action.disableWarehouse";
    private static final String ACTION_DELETE_WAREHOUSE = "action.deleteWarehouse";
    private static final String ACTION_GET_AND_UPDATE_WAREHOUSE = "action.getAndUpdateWarehouse";
    private static final String ACTION_GET_MMR_MEMBER_CONFIG = "action.getMMRMemberConfig";

    /**
     * Reply extras: EXTRA_RESULT is a boolean success flag, and EXTRA_RESULT_DESC is a user-facing
     * message that every handler leaves empty on success.
     */
    private static final String EXTRA_RESULT = "extra.result";
    private static final String EXTRA_RESULT_DESC = "extra.resultDesc";
    private static final String EXTRA_WAREHOUSE = "extra.warehouse";
    private static final String EXTRA_WAREHOUSE_ENABLE = "extra.warehouseEnable";
    private static final String EXTRA_WAREHOUSE_ID = "extra.warehouseId";
    /**
     * Read by handleMemberConfig; when true, the server is asked again even if the cached config
     * has not yet expired.
     */
    private static final String EXTRA_NEED_REQUEST_AGAIN = "extra.needRequestServerAgain";
    private static final String EXTRA_MEMBER_CONFIG = "extra.memberconfig";
    /**
     * The sync reply carries the book id it worked on, or an empty string when there was no
     * network or no session.
     */
    private static final String EXTRA_BOOK_ID = "extra.bookId";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public MMRDataControlService() {
        super("MMRDataControlService");
    }

    /**
     * Queues a member-config lookup. The reply arrives as a local broadcast with action
     * ACTION_GET_MMR_MEMBER_CONFIG, holding the result, the description and, on success, the
     * config.
     */
    public static void requestMemberConfig(Context context, boolean requestServerAgain) {
        Intent intent = new Intent(context, MMRDataControlService.class);
        intent.setAction(ACTION_GET_MMR_MEMBER_CONFIG);
        intent.putExtra(EXTRA_NEED_REQUEST_AGAIN, requestServerAgain);
        context.startService(intent);
    }

    /**
     * Prefers the config cached in ServicePrefs for the logged-in user, and goes to the server
     * only when there is no cache, a refresh is forced, or the cached endTime has been reached.
     * This handler does not check connectivity first; a failed fetch surfaces as a null config.
     */
    private void handleMemberConfig(Intent intent) {
        boolean result = true;
        String desc = "";
        UserManager userManager = UserManager.getInstance(this);
        AccountBookAgent agent = userManager.getCurrentSession();
        if (agent != null) {
            UserInfo user = agent.getUserInfo();
            MMRMemberConfig serviceMemberConfig = ServicePrefs.getMemberConfig(this,
                    user.getUserId());
            boolean requestmemberconfig = intent.getBooleanExtra(EXTRA_NEED_REQUEST_AGAIN
                    , false);
            // The test is >=, so with a cached endTime of 1000 and a current time of exactly 1000
            // a fetch still happens.
            if (serviceMemberConfig == null || requestmemberconfig
                    || System.currentTimeMillis() >= serviceMemberConfig.endTime) {
                //服务器请求数据
                ControlRequest request = new ControlRequest();
                MMRMemberConfig memberConfig = request.getMemberConfig(user.getToken());
                if (memberConfig != null) {
                    intent.putExtra(EXTRA_MEMBER_CONFIG, memberConfig);
                    //保存服务器数据并更新用户agent信息
                    ServicePrefs.saveMemberConfig(this,
                            user.getUserId(), memberConfig);
                    // Validity needs endTime strictly in the future. A config that has already
                    // expired on arrival is still cached and returned, but it marks the member
                    // invalid. A config served from the cache leaves validity untouched.
                    agent.setMemberValid(memberConfig.endTime > System.currentTimeMillis());
                } else {
                    result = false;
                    // No config extra is added on this path, so receivers must check EXTRA_RESULT
                    // before reading EXTRA_MEMBER_CONFIG.
                    desc = "未获取到会员信息";
                }
            } else {
                //使用本地保存的数据
                intent.putExtra(EXTRA_MEMBER_CONFIG, serviceMemberConfig);
            }
        } else {
            //未登录，无法获取会员信息
            result = false;
            desc = "请先登录小掌柜账号";
        }
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESC, desc);
        // Because the request intent is reused, the reply also still carries
        // EXTRA_NEED_REQUEST_AGAIN.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the server list for the current book, then updates the server record if the
     * warehouse id is listed or creates it if not. Only when the server returns 0 is the local
     * status rewritten, under the write lock. Status 0 means enabled and 1 means disabled, both
     * locally and in the value passed to addControl.
     */
    private void handleWarehouseStatus(Intent intent, boolean isEnabled) {
        boolean result = false;
        String desc;
        if (NetworkUtils.isNetworkAvailable(this)) {
            Warehouse warehouse = intent.getParcelableExtra(EXTRA_WAREHOUSE);
            //修改网络仓库状态
            UserManager manager = UserManager.getInstance(this);
            AccountBookAgent agent = manager.getCurrentSession();
            if (agent != null) {
                UserInfo user = agent.getUserInfo();
                String userToken = user.getToken();
                String accountBookId = agent.getCurrentBookId();
                ControlRequest request = new ControlRequest();
                List<Warehouse> list = request.getControlList(
                        userToken, accountBookId, 0);
                if (list != null) {
                    // A linear match by id that keeps scanning after a hit, so duplicate ids in
                    // the list give the same outcome.
                    boolean hasBeenExists = false;
                    for (Warehouse w : list) {
                        if (warehouse.warehouseID == w.warehouseID) {
                            hasBeenExists = true;
                        }
                    }
                    int status = 0;
                    if (hasBeenExists) {
                        //若服务器上已存在，则修改仓库状态
                        status = isEnabled
                                ? request.enableControl(userToken, accountBookId,
                                0, String.valueOf(warehouse.warehouseID))
                                : request.disableControl(userToken, accountBookId,
                                0, String.valueOf(warehouse.warehouseID));
                    } else {
                        //若服务器上不存在，则新建仓库
                        status = request.addControl(userToken, accountBookId,
                                0,
                                String.valueOf(warehouse.warehouseID), isEnabled ? 0 : 1);
                    }
                    // Server status 1 is reported as the warehouse-count limit; any other nonzero
                    // value is reported as a generic failure.
                    if (status == 0) {
                        //若成功：修改本地仓库，设置返回结果
                        try {
                            // unlockWrite in finally releases the lock even if the local update
                            // throws. The object saved is the warehouse from the intent, with only
                            // its status changed.
                            agent.lockWrite();
                            ServiceManager serviceManager = agent.getCurrentServiceManager();
                            WarehouseService service = serviceManager.getWarehouseService();
                            warehouse.warehouseStatus = !isEnabled
                                    ? 1
                                    : 0;
                            int changeResult = service.modifyWarehouse(warehouse);
                            // result turns true only here, when both the server call and the local
                            // modify returned 0.
                            result = changeResult == 0;
                            desc = !result
                                    ? "仓库状态修改失败"
                                    : "";
                        } finally {
                            agent.unlockWrite();
                        }
                    } else {
                        desc = status == 1
                                ? "仓库数量超过限制"
                                : "仓库状态修改失败";
                    }
                } else {
                    desc = "无法获取仓库列表，修改失败";
                }
            } else {
                desc = "请先登录小掌柜账号";
            }
        } else {
            desc = "请打开网络";
        }
        //通知本地仓库状态变化
        getContentResolver().notifyChange(ProviderContracts.Warehouses.getWarehousesUri(getPackageName()), null);
        //返回结果给UI
        intent.putExtra(EXTRA_RESULT, result);
        // The warehouses URI was notified just above on every path, including failures, so
        // observers reload whatever the outcome.
        intent.putExtra(EXTRA_RESULT_DESC, desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Gives the incoming warehouse a fresh id from BusinessUtils.generateID, replacing any id it
     * carried. The server record is created first, and the local insert follows under the write
     * lock. If that insert fails, the server record is deleted again so that neither side keeps
     * it. EXTRA_WAREHOUSE_ENABLE defaults to true, which is sent as status 0.
     */
    private void handleNewWarehouse(Intent intent) {
        boolean result = true;
        String desc;
        if (NetworkUtils.isNetworkAvailable(this)) {
            Warehouse warehouse = intent.getParcelableExtra(EXTRA_WAREHOUSE);
            boolean isEnable = intent.getBooleanExtra(EXTRA_WAREHOUSE_ENABLE, true);
            long newId = BusinessUtils.generateID();
            warehouse.warehouseID = newId;
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent agent = userManager.getCurrentSession();
            if (agent != null) {
                UserInfo user = agent.getUserInfo();
                String userToken = user.getToken();
                String accountBookId = agent.getCurrentBookId();
                ControlRequest request = new ControlRequest();
                int status = request.addControl(userToken, accountBookId,
                        0, String.valueOf(newId),
                        isEnable ? 0 : 1);
                if (status == 0) {
                    try {
                        agent.lockWrite();
                        ServiceManager serviceManager = agent.getCurrentServiceManager();
                        WarehouseService service = serviceManager.getWarehouseService();
                        int serviceStatus = service.insertWarehouse(warehouse);
                        if (serviceStatus == 0) {
                            //通知本地仓库状态变化
                            getContentResolver().notifyChange(ProviderContracts.Warehouses.getWarehousesUri(getPackageName()), null);
                            desc = "";
                        } else {
                            // The result of this rollback is ignored; the reply reports a save
                            // failure either way.
                            request.deleteControl(userToken, accountBookId,
                                    0, String.valueOf(newId));
                            desc = "仓库保存失败";
                            result = false;
                        }
                    } finally {
                        agent.unlockWrite();
                    }

                } else {
                    // As in the status handler, server status 1 is the count limit and any other
                    // nonzero value is a creation failure.
                    desc = status == 1
                            ? "仓库数量超过限制"
                            : "仓库创建失败";
                    result = false;
                }

            } else {
                desc = "请先登录小掌柜账号";
                result = false;
            }
        } else {
            desc = "请打开网络";
            result = false;
        }
        // result starts true and is cleared on each failure branch; by this point desc has been
        // set on every path.
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESC, desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Takes the id from EXTRA_WAREHOUSE_ID and refuses 0, which is also the default when the extra
     * is absent. Under the write lock it asks isDeletable, which the inline comment ties to empty
     * stock. It then deletes on the server and removes the local row only after the server
     * confirms. The URI is notified only after a full success.
     */
    private void handleDeleteWarehouse(Intent intent) {
        boolean result = false;
        String desc = "";
        if (NetworkUtils.isNetworkAvailable(this)) {
            long warehouseId = intent.getLongExtra(EXTRA_WAREHOUSE_ID, 0);
            if (warehouseId != 0) {
                UserManager userManager = UserManager.getInstance(this);
                AccountBookAgent agent = userManager.getCurrentSession();
                if (agent != null) {
                    ServiceManager manager = agent.getCurrentServiceManager();
                    try {
                        WarehouseService service = manager.getWarehouseService();
                        agent.lockWrite();
                        // The lock is held across the check, the server call and the removal, so
                        // other holders of the agent's write lock cannot interleave between
                        // isDeletable and removeWarehouse.
                        boolean canDelete = service.isDeletable(warehouseId);
                        if (canDelete) {
                            //仓库库存为空，可删除
                            UserInfo user = agent.getUserInfo();
                            String userToken = user.getToken();
                            String accountBookId = agent.getCurrentBookId();
                            ControlRequest request = new ControlRequest();
                            boolean serverResult = request.deleteControl(userToken, accountBookId,
                                    0, String.valueOf(warehouseId));
                            if (serverResult) {
                                //若服务器删除成功则删除本地数据
                                int serviceResult = service.removeWarehouse(warehouseId);
                                if (serviceResult == 0) {
                                    result = true;
                                    //通知本地仓库状态变化
                                    getContentResolver().notifyChange(ProviderContracts.Warehouses.getWarehousesUri(getPackageName()), null);
                                } else {
                                    // A local removal failure after a server success gets the same
                                    // message as a server failure.
                                    desc = "仓库删除失败";
                                }
                            } else {
                                desc = "仓库删除失败";
                            }
                        } else {
                            desc = "无法删除有库存的仓库";
                        }
                    } finally {
                        agent.unlockWrite();
                    }
                } else {
                    desc = "请先登录小掌柜账号";
                }
            } else {
                desc = "无法删除此仓库";
            }
        } else {
            desc = "请打开网络";
        }
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESC, desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For each local warehouse with a nonzero id, a server copy whose status differs overwrites
     * the local status. A warehouse the server lacks is created there with its local status.
     * addControl result 1 means the server is at its limit, so the local warehouse is set to
     * status 1; result 2 counts as a failure, and any other value keeps isSucceed unchanged.
     */
    private void handleSyncWarehouses(Intent intent) {
        //网络可用时，同步已登录账号的仓库信息
        //如果出现本地有仓库而服务器没有此仓库时，说明是离线仓库，需自动创建该仓库
        boolean isSucceed = true;
        String desc = "";
        String bookId = "";
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager manager = UserManager.getInstance(this);
            AccountBookAgent agent = manager.getCurrentSession();
            if (agent != null) {
                // Starts as an empty list, not null. If the second connectivity check fails, every
                // local warehouse then looks absent from the server, and the check in the create
                // branch ends the loop with a failure.
                List<Warehouse> onlineWarehouses = new ArrayList<>();
                ControlRequest request = new ControlRequest();
                UserInfo user = agent.getUserInfo();
                String userToken = user.getToken();
                bookId = agent.getCurrentBookId();
                if (NetworkUtils.isNetworkAvailable(this)) {
                    //网络可用时获取服务器仓库信息
                    onlineWarehouses = request.getControlList(userToken, bookId, 0);
                }
                // A null list means the server list could not be read; the local data is then left
                // as it is.
                if (onlineWarehouses != null) {
                    try {
                        agent.lockWrite();
                        ServiceManager serviceManager = agent.getCurrentServiceManager();
                        WarehouseService service = serviceManager.getWarehouseService();
                        Warehouse[] warehouses = service.getWarehouses();
                        for (Warehouse warehouse : warehouses) {
                            // Warehouses with id 0 are skipped entirely: they are neither compared
                            // nor created on the server.
                            if (warehouse.warehouseID != 0) {
                                //服务器端是否存在此仓库，存在则同步状态，不存在则在服务器端创建
                                boolean hasBeenExist = false;
                                for (Warehouse w : onlineWarehouses) {
                                    //状态有所变化则需要进行一次同步更新
                                    if (warehouse.warehouseID == w.warehouseID) {
                                        hasBeenExist = true;
                                        if (warehouse.warehouseStatus != w.warehouseStatus) {
                                            warehouse.warehouseStatus = w.warehouseStatus;
                                            int changeSate = service.modifyWarehouse(warehouse);
                                            // isSucceed is combined, so any failed update or create
                                            // attempt makes the final result a failure.
                                            isSucceed = isSucceed && changeSate == 0;
                                        }
                                    }
                                }
                                //服务器端不存在此仓库
                                if (!hasBeenExist) {
                                    //若仓库不存在，则创建网络仓库
                                    if (NetworkUtils.isNetworkAvailable(this)) {
                                        int createResult = request.addControl(userToken, bookId,
                                                0,
                                                String.valueOf(warehouse.warehouseID), warehouse.warehouseStatus);
                                        //若创建网络仓库数量达到最大，同步本地仓库为停用状态
                                        if (createResult == 1) {
                                            // Example: the server is full (createResult 1) and the
                                            // local status is 0, so the local status becomes 1 and
                                            // is saved; success then depends on that save
                                            // returning 0.
                                            warehouse.warehouseStatus = 1;
                                            int changeSate = service.modifyWarehouse(warehouse);
                                            isSucceed = isSucceed && changeSate == 0;
                                        } else {
                                            isSucceed = isSucceed && createResult != 2;
                                        }
                                    } else {
                                        isSucceed = false;
                                        // break leaves the outer loop, so any later local
                                        // warehouses are not compared during this run.
                                        break;
                                    }
                                }
                            }
                        }
                    } finally {
                        agent.unlockWrite();
                    }
                    // desc is set only here on the paths that reached the server list, with one
                    // message covering every failed update, create or network check.
                    desc = !isSucceed
                            ? "同步仓库信息失败"
                            : "";

                } else {
                    isSucceed = false;
                    desc = "获取仓库信息失败";
                }

            } else {
                desc = "请先登录小掌柜账号";
                isSucceed = false;
            }
        } else {
            desc = "请打开网络";
            isSucceed = false;
        }
        intent.putExtra(EXTRA_RESULT, isSucceed);
        intent.putExtra(EXTRA_RESULT_DESC, desc);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action, or with no action, matches no branch and gets no reply
        // broadcast.
        String action = intent.getAction();
        if (ACTION_NEW_WAREHOUSE.equals(action)) {
            handleNewWarehouse(intent);
        } else if (ACTION_DELETE_WAREHOUSE.equals(action)) {
            handleDeleteWarehouse(intent);
        } else if (ACTION_GET_AND_UPDATE_WAREHOUSE.equals(action)) {
            handleSyncWarehouses(intent);
        } else if (ACTION_ENABLE_WAREHOUSE.equals(action)) {
            handleWarehouseStatus(intent, true);
        } else if (ACTION_DISABLE_WAREHOUSE.equals(action)) {
            handleWarehouseStatus(intent, false);
        } else if (ACTION_GET_MMR_MEMBER_CONFIG.equals(action)) {
            handleMemberConfig(intent);
        }
    }
}

/*
 * Holds the current account-book role as process-wide static state and answers permission and
 * role-type questions from it. refreshRole reloads the role from the current session's
 * PermissionService and also refreshes the stored shop mode. Role changes are announced to weakly
 * held RoleChangeListeners on the main thread. The listener list is only read or changed from
 * main-thread posts. Role checks compare roleUUID against fixed identifiers.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.book.BookInfoStore;
import com.melvaren.useragent.listener.RoleChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RolePermissions {

    /**
     * Weak references let listeners be garbage-collected without unregistering; cleared entries
     * are pruned the next time notifyRunnable runs.
     */
    private static final List<WeakReference<RoleChangeListener>> listeners = new ArrayList<>();
    /**
     * Starts as the default role, so role checks have a role before the first refreshRole.
     */
    private static Role currentRole = createDefaultRole();

    /**
     * Reads currentRole when it runs, not when it was posted, so several posted updates still
     * deliver the latest role; cleared references are collected first and removed after the loop,
     * so the list is never changed while it is being iterated.
     */
    private static Runnable notifyRunnable = () -> {
        List<WeakReference<RoleChangeListener>> removed = new ArrayList<>();
        for (WeakReference<RoleChangeListener> listener : listeners) {
            if (listener.get() != null) {
                listener.get().onRoleChanged(currentRole);
            } else {
                removed.add(listener);
            }
        }
        listeners.removeAll(removed);
    };

    /**
     * Only a role with the same UUID as the current one is accepted, which refreshes that role's
     * fields; a role with any other UUID is ignored and no listener is notified.
     */
    public static void updateRole(@NonNull Role role) {
        if (currentRole.roleUUID.equals(role.roleUUID)) {
            currentRole = role;

            Handler handler = new Handler(Looper.getMainLooper());
            // Removing any pending post before posting again means a burst of updates produces one
            // notification.
            handler.removeCallbacks(notifyRunnable);
            handler.post(notifyRunnable);
        }
    }

    public static void addRoleListener(RoleChangeListener listener) {
        // Registration is posted to the main thread, so it takes effect later; the new listener is
        // not told the current role until the next change.
        new Handler(Looper.getMainLooper()).post(() -> {
            WeakReference<RoleChangeListener> listenerRef = new WeakReference<>(listener);
            listeners.add(listenerRef);
        });
    }

    public static void removeRoleListener(RoleChangeListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<WeakReference<RoleChangeListener>> removed = new ArrayList<>();
            for (WeakReference<RoleChangeListener> listenerRef : listeners) {
                // Matches by identity (==), so only the same listener instance is removed.
                if (listenerRef.get() == listener) {
                    removed.add(listenerRef);
                }
            }
            listeners.removeAll(removed);
        });
    }

    public static boolean isSuperAdmin() {
        // This identifier is also the first one in isPrivilegedRole, so whenever this returns
        // true, isCurrentRolePrivileged returns true as well.
        return currentRole != null
                && "10A2AC84-F430-11E6-A00D-33E1647AF413".equals(currentRole.roleUUID);
    }

    /**
     * Codes 1 to 34 each read one flag of the current role, e.g. 5 returns displayCostPrice; any
     * other code, such as 0 or 35, is allowed by default.
     */
    public static boolean hasPermission(int permission) {
        switch (permission) {
            case 1: {
                return currentRole.canAddPurchaseManifest;
            }
            case 2: {
                return currentRole.canAddShipmentManifest;
            }
            case 3: {
                return currentRole.canReturnManifest;
            }
            case 4: {
                return currentRole.canDeleteManifest;
            }
            case 5: {
                return currentRole.displayCostPrice;
            }
            case 6: {
                return currentRole.displayThisMonthPurchase;
            }
            case 7: {
                return currentRole.displayInventory;
            }
            case 8: {
                return currentRole.displayThisMonthShipment;
            }
            case 9: {
                return currentRole.canTransferManifest;
            }
            case 10: {
                return currentRole.canAssemblingManifest;
            }
            case 11: {
                return currentRole.canDismountManifest;
            }
            case 12: {
                return currentRole.canCountManifest;
            }
            case 13: {
                return currentRole.displayPurchaseAnalysis;
            }
            case 14: {
                return currentRole.displayShipmentAnalysis;
            }
            case 15: {
                return currentRole.displayProfitAnalysis;
            }
            case 16: {
                return currentRole.displayInventoryAnalysis;
            }
            case 17: {
                return currentRole.displayCustomerAnalysis;
            }
            case 18: {
                return currentRole.displayCashAccount;
            }
            case 19: {
                return currentRole.displayEWalletAccount;
            }
            case 20: {
                return currentRole.displayDebitAccount;
            }
            case 21: {
                return currentRole.displayCreditAccount;
            }
            case 22: {
                return currentRole.displayCustomer;
            }
            case 23: {
                return currentRole.displaySupplier;
            }
            case 24: {
                return currentRole.displayBookMember;
            }
            case 25: {
                return currentRole.canModifyCategory;
            }
            case 26: {
                return currentRole.canModifyGoods;
            }
            case 27: {
                return currentRole.canModifyUnit;
            }
            case 28: {
                return currentRole.canUsePrinter;
            }
            case 29: {
                return currentRole.canModifySKU;
            }
            case 30: {
                return currentRole.canModifySettlementSrv;
            }
            case 31: {
                return currentRole.canModifyStoredCard;
            }
            case 32: {
                return currentRole.canModifyWarehouse;
            }
            case 33: {
                return currentRole.canModifyCashRegister;
            }
            case 34: {
                return currentRole.canModifyRole;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * 更新权限, 保存shop, 本次方法的执行会调用监听权限者
     *
     * @return 是否执行了变化监听者
     */
    @WorkerThread
    public static synchronized boolean refreshRole(Context context) {
        // synchronized on the class, so only one refresh runs at a time; it returns true only when
        // a listener notification was scheduled.
        boolean updated = false;

        UserManager userManager = UserManager.getInstance(context);
        AccountBookAgent agent = userManager.getCurrentSession();
        if (agent != null) {
            BookMember member = agent.getCurrentMember();
            String userId = member == null ? "" : member.userId;
            String phone = member == null ? "" : member.phone;

            UserInfo userInfo = agent.getUserInfo();
            // With no member, or a member without a userId, the logged-in user's id and phone are
            // used; a member with an id but no phone gets the user's phone only when the ids
            // match.
            if (TextUtils.isEmpty(userId)) {  // 没有成员信息时使用当前用户的内容
                userId = userInfo.getUserId();
                phone = userInfo.getPhone();
            } else if (TextUtils.isEmpty(phone)) {  // 同一用户时补全手机号
                if (userId.equals(userInfo.getUserId())) {
                    phone = userInfo.getPhone();
                }
            }

            try {
                // The session's read lock is held across all service queries and released in
                // finally, including on the early returns below.
                agent.lockRead();
                ServiceManager serviceManager = agent.getCurrentServiceManager();
                if (serviceManager == null) {
                    return updated;
                }

                // 角色信息
                PermissionService permissionService = serviceManager.getPermissionService();
                // 0 means the member is registered, and their stored role is looked up. If either
                // the member or the role is missing, currentRole is kept and nothing is notified.
                // When the member is missing, the shop-mode step is also skipped.
                int registered = permissionService.checkPermission(userId, phone);
                // 注册用户
                if (registered == 0) {
                    BookMember storedMember = permissionService.findMember(userId);
                    if (storedMember == null) {
                        return updated;
                    }
                    Role role = permissionService.findRole(storedMember.getRoleUUID());
                    if (role != null) {
                        updated = true;
                        currentRole = role;
                    }
                } else {
                    // Any non-zero result replaces the role with the default one and always counts
                    // as a change.
                    updated = true;
                    currentRole = createDefaultRole();
                }

                // 店铺模式
                BookInfoService bookInfoService = serviceManager.getBookInfoService();
                BookInfo bookInfo = bookInfoService.getBookInfo();
                if (bookInfo != null) {
                    int shopMode = bookInfoService.getShopMode();
                    // A negative shop mode is stored as 0, for example -1 becomes 0; this runs
                    // whether or not the role changed.
                    if (shopMode < 0) {
                        shopMode = 0;
                    }
                    bookInfo.shopMode = shopMode;
                    BookInfoStore.getInstance().setBookInfo(bookInfo);
                }
            } finally {
                agent.unlockRead();
            }

            // Listeners are notified only after the read lock has been released, through the same
            // coalescing post as updateRole.
            if (updated) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.removeCallbacks(notifyRunnable);
                handler.post(notifyRunnable);
            }
        }

        return updated;
    }

    /**
     * 是否为总店管理员
     */
    public static boolean isPrivilegedRole(String roleId)
    {
        return "10A2AC84-F430-11E6-A00D-33E1647AF413".equals(roleId)
                || "05A7D86A-99B7-11E5-A26A-6D60D60F6875".equals(roleId)
                || "4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(roleId)
                || "58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(roleId);
    }

    /**
     * 当前角色是否为总店管理员
     */
    public static boolean isCurrentRolePrivileged()
    {
        return currentRole != null && isPrivilegedRole(currentRole.roleUUID);
    }

    /**
     * 是否为岗位受限用户
     */
    public static boolean isLimitedRole(String roleId) {
        return "05AC9D96-99B7-11E5-A26A-6D60D60F6875".equals(roleId)
                || "ED4FCFE6-C9B3-11E7-9F1A-676EF5535781".equals(roleId)
                || "FF9FACAC-C9B3-11E7-9F1A-676EF5535781".equals(roleId)
                || "FB2A29C2-C9B3-11E7-9F1A-676EF5535781".equals(roleId)
                || "05E8639C-C9B4-11E7-9F1A-676EF5535781".equals(roleId)
                || "F67F4A6A-C9B3-11E7-9F1A-676EF5535781".equals(roleId);
    }

    /**
     * 是否为店员
     */
    public static boolean isClerk() {
        // Also true when no role is set; the default role's UUID is this one, so a fresh or reset
        // state counts as a clerk and as a limited role.
        return currentRole == null
                || "05AC9D96-99B7-11E5-A26A-6D60D60F6875".equals(currentRole.roleUUID);
    }

    /**
     * 是否为收银员
     */
    public static boolean isCashier() {
        // Like isClerk and isStorekeeper, this treats a null role as a match.
        return currentRole == null
                || "FB2A29C2-C9B3-11E7-9F1A-676EF5535781".equals(currentRole.roleUUID);
    }

    /**
     * 是否为仓管员
     */
    public static boolean isStorekeeper() {
        return currentRole == null
                || "FF9FACAC-C9B3-11E7-9F1A-676EF5535781".equals(currentRole.roleUUID);
    }

    /**
     * Sets only roleName and roleUUID; every permission flag keeps whatever value a new Role has.
     */
    private static Role createDefaultRole() {
        Role role = new Role();
        role.roleName = "店员";
        role.roleUUID = "05AC9D96-99B7-11E5-A26A-6D60D60F6875";
        return role;
    }
}

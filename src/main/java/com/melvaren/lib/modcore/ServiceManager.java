/*
 * Opens a database, runs its upgrade steps and then acts as the factory for the per-database
 * services, handing each one the databasePath passed to the BaseServiceManager constructor;
 * ManifestService and CardDiscountService receive the manager itself instead. Managers for callers
 * come from openServiceManager, because the constructor is private; verifyDatabase and
 * isDatabaseReady open, upgrade and close a throwaway instance. It also keeps the open mode and
 * the logged-in member with a login time in seconds, which getCurrentUserId turns into an id with
 * a fallback. Each getter builds a new service object, so services share no state across calls.
 */
package com.melvaren.lib.modcore;

import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.BookMember;

/**
 * 服务管理&辅助类
 *
 */
@SuppressWarnings("unused")
public class ServiceManager extends BaseServiceManager {

    /**
     * Stored as given to the constructor and only read back through getOpenMode; this class does
     * not interpret the value.
     */
    private int openMode = 0;
    /**
     * Null until setCurrentMember is called; getCurrentMember returns it and getCurrentUserId
     * reads its id.
     */
    private BookMember currentMember;

    /**
     * 登陆的时间戳(秒)
     */
    private int loginTime;

    /**
     * Private, so instances are created only by the static open and verify methods, after their
     * native open succeeds; the path is handed to the superclass constructor.
     */
    private ServiceManager(String databasePath, int openMode) {
        super(databasePath);
        this.openMode = openMode;
    }

    /**
     * 设置当前登录用户的ID
     * @param currentUserId 当前登录用户的ID
     */
    public static native void setCurrentUserId(String currentUserId);

    public static native int getCoreVersion();

    /**
     * 获取数据库种类
     *
     * @param flag 标志
     * @return 数据库种类
     */
    public static native int getDBType(int flag);


    /**
     * 初始化数据库，创建/打开，并升级数据库
     *
     * @param databaseName 数据库名称或路径
     * @param openMode     打开模式
     * @return 实例或null
     */
    @Nullable
    public static ServiceManager openServiceManager(String databaseName, int openMode) {
        // The instance is built only after the native open succeeds; a failed open returns null
        // without constructing anything.
        if (openDatabaseNative(databaseName, openMode)) {
            ServiceManager serviceManager = new ServiceManager(databaseName, openMode);
            // 升级
            int status = serviceManager.getDatabaseService().runUpgrade();
            // A non-zero upgrade status closes the connection opened just above before returning
            // null, so a failed upgrade does not leave the database open; only status 0 yields a
            // manager.
            if (status != 0) {
                serviceManager.closeDatabaseConnection();
                return null;
            }
            return serviceManager;
        }
        return null;
    }

    /**
     * 校验数据库
     * 验证数据库代码版本
     * 升级结构
     * 升级数据版本
     *
     * @param databaseName 数据库名称或路径
     * @param openMode     打开模式
     * @return 成功时true, 其他false
     */
    public static boolean verifyDatabase(String databaseName, int openMode) {
        boolean result = false;
        if (openDatabaseNative(databaseName, openMode)) {
            ServiceManager serviceManager = new ServiceManager(databaseName, openMode);
            // 升级
            DatabaseService databaseService = serviceManager.getDatabaseService();
            //1 代码版本升级
            if (databaseService.runUpgrade() == 0) {
                int version = databaseService.getDatabaseVersion();
                //2 结构升级
                if (databaseService.upgradeStructure() == 0) {
                    //3 数据版本升级，直到失败或无需继续升级
                    int code;
                    // Repeats the data upgrade, each time passing the version read after the
                    // previous pass, and stops when a pass fails or requiresLockUpgrade is false;
                    // e.g. code 0 with requiresLockUpgrade false gives one pass and true, while 0
                    // with requiresLockUpgrade true followed by code 2 gives two passes and false.
                    while ((code = databaseService.upgradeDataVersion(version)) == 0) {
                        version = databaseService.getDatabaseVersion();
                        if (!databaseService.requiresLockUpgrade()) {
                            break;
                        }
                    }
                    // code holds the last upgradeDataVersion result, so the check succeeds only if
                    // the final pass returned 0.
                    result = code == 0;
                }
            }
            // Runs whenever the native open succeeded, whatever the upgrade outcome, because this
            // instance is never handed to the caller.
            serviceManager.closeDatabaseConnection();
        }
        return result;
    }

    /**
     * 验证数据库结构, 是否可用
     * 验证代码版本
     * 升级结构
     *
     * @param databaseName 数据库名称或路径
     * @param openMode     打开模式
     * @return 可用时true, 其他false
     */
    public static boolean isDatabaseReady(String databaseName, int openMode) {
        boolean flag = false;
        // Unlike verifyDatabase, only the code-version and structure upgrades run here, with no
        // data-version loop; flag stays false if the open or either step fails.
        if (openDatabaseNative(databaseName, openMode)) {
            ServiceManager serviceManager = new ServiceManager(databaseName, openMode);
            // 升级
            DatabaseService databaseService = serviceManager.getDatabaseService();
            //1 代码版本升级
            if ((flag = databaseService.runUpgrade() == 0)) {
                //2 结构升级
                flag = databaseService.upgradeStructure() == 0;
            }
            serviceManager.closeDatabaseConnection();
        }
        return flag;
    }

    public int getOpenMode() {
        return openMode;
    }

    public int getDatabaseType() {
        // The String argument selects the private instance overload getDBType(String), not the
        // static getDBType(int) that takes a flag.
        return getDBType(this.databasePath);
    }

    /**
     * 重置数据库
     *
     * @return 清除成功0, 其他失败
     */
    public int resetDatabase() {
        return clearDatabase(this.databasePath);
    }

    /**
     * 检测账目是否平衡
     *
     * @return 0 平衡 其他不平衡
     */
    public int getBalanceStatus() {
        return checkBalance(this.databasePath);
    }

    /**
     * 设置当前登录用户的登录时间戳(秒)
     *
     * @param loginTime 登录时间戳
     */
    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    public int getLoginTime() {
        return loginTime;
    }

    /**
     * 设置当前登录用户
     *
     * @param user 登录用户
     */
    public void setCurrentMember(BookMember user) {
        // Because this method stamps loginTime, a later setLoginTime overrides the stamp, while an
        // earlier setLoginTime is overwritten; integer division drops the milliseconds, e.g. 5999
        // ms becomes 5 s.
        this.currentMember = user;
        // 当前时间戳 精确到秒
        this.loginTime = (int) (System.currentTimeMillis() / 1000);
    }

    @Nullable
    public BookMember getCurrentMember() {
        return currentMember;
    }

    /**
     * 获取当前用户id, 未设置时为"0"
     *
     * @return uuid
     */
    public String getCurrentUserId() {
        String userId = null;
        if (currentMember != null) {
            userId = currentMember.getUserId();
        }
        // Falls back to "0" both when no member is set and when the member's id is null or empty,
        // so callers always receive a non-null id.
        if (userId == null || userId.isEmpty()) {
            userId = "0";
        }
        return userId;
    }

    /**
     * 生成UUID
     *
     * @return uuid字符串
     */
    public static native String generateUUID();

    /**
     * 获取 DatabaseService
     *
     * @return DatabaseService实例
     */
    public DatabaseService getDatabaseService() {
        // A new DatabaseService is built on every call; openServiceManager and both verify methods
        // fetch one and use it at once.
        return new DatabaseService(this.databasePath);
    }

    /**
     * 获取 ManifestService
     *
     * @return ManifestService实例
     */
    public ManifestService getManifestService() {
        return new ManifestService(this);
    }

    /**
     * 获取 FinanceCalculateService
     *
     * @return FinanceCalculateService实例
     */
    public FinanceCalculateService getFinanceCalculateService() {
        return new FinanceCalculateService(this.databasePath);
    }

    /**
     * 获取 ProductService
     *
     * @return ProductService实例
     */
    public ProductService getProductService() {
        return new ProductService(this.databasePath);
    }

    /**
     * 获取 CategoryService
     *
     * @return CategoryService实例
     */
    public CategoryService getCategoryService() {
        return new CategoryService(this.databasePath);
    }

    /**
     * 获取 AccountService
     *
     * @return AccountService实例
     */
    public AccountService getAccountService() {
        return new AccountService(this.databasePath);
    }

    /**
     * 获取 SyncDataOpService
     *
     * @return SyncDataOpService实例
     */
    public SyncDataOpService getSyncDataOpService() {
        return new SyncDataOpService(this.databasePath);
    }

    /**
     * 获取 SKUService
     *
     * @return SKUService实例
     */
    public SKUService getSkuService() {
        return new SKUService(this.databasePath);
    }

    /**
     * 获取 UnitService
     *
     * @return UnitService实例
     */
    public UnitService getUnitService() {
        return new UnitService(this.databasePath);
    }

    /**
     * 获得 QueueService
     *
     * @return QueueService实例
     */
    public QueueService getQueueService() {
        return new QueueService(this.databasePath);
    }

    /**
     * 获得 BookInfoService
     *
     * @return BookInfoService实例
     */
    public BookInfoService getBookInfoService() {
        return new BookInfoService(this.databasePath);
    }

    /**
     * 获得 PermissionService
     *
     * @return PermissionService实例
     */
    public PermissionService getPermissionService() {
        return new PermissionService(this.databasePath);
    }

    /**
     * 获得 ContactsService
     *
     * @return ContactsService实例
     */
    public ContactsService getContactsService() {
        return new ContactsService(this.databasePath);
    }

    public CardDiscountService getCardDiscountService() {
        // Like getManifestService, this passes the manager itself instead of just the path.
        return new CardDiscountService(this);
    }

    /**
     * 获取 WarehouseService
     *
     * @return WarehouseService实例
     */
    public WarehouseService getWarehouseService() {
        return new WarehouseService(this.databasePath);
    }

    /**
     * 获取 DiningTableService
     *
     * @return DiningTableService实例
     */
    public DiningTableService getDiningTableService() {
        return new DiningTableService(this.databasePath);
    }

    /**
     * 获取 TableUsageService
     *
     * @return TableUsageService实例
     */
    public TableUsageService getTableUsageService() {
        return new TableUsageService(this.databasePath);
    }

    /**
     * 获取 PartitionService
     *
     * @return PartitionService 实例
     */
    public PartitionService getPartitionService() {
        return new PartitionService(this.databasePath);
    }

    public PrinterInfoService getPrinterInfoService() {
        return new PrinterInfoService(this.databasePath);
    }

    /**
     * 获得数据库类型
     *
     * @return 数据库类型
     */
    private native int getDBType(String databasePath);

    /**
     * 重置数据库
     *
     * @return 清除成功0, 其他失败
     */
    private native int clearDatabase(String databasePath);

    /**
     * 检测账目是否平衡
     *
     * @return 0 平衡 其他不平衡
     */

    private native int checkBalance(String databasePath);


}

/*
 * Exposes role and book-member storage for one database by passing each public call to a private
 * native method, with the database path stored at construction as the first argument. Role and
 * member objects are turned into long positional argument lists on the way in, and lookups return
 * Role and BookMember objects or arrays built on the native side. The class holds no state beyond
 * the path, so any ordering between calls is left to the caller and the native layer.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;

public class PermissionService {
    /**
     * Set once by the constructor and passed first to every native call, so it selects which
     * database each operation touches.
     */
    private String databasePath;

    /**
     * Package-private, so only code in this package, such as ServiceManager.getPermissionService,
     * can create instances; a null or zero-length path is rejected with a RuntimeException before
     * the field is set.
     */
    PermissionService(String databasePath){
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 保存或更新角色
     * @param r Role
     * @return 成功返回0，其他失败；r为null时返回-1
     */
    public int saveRole(Role r) {
        // A null role is answered here with -1 and never reaches the native side; any other return
        // code comes straight from updateRole.
        if (r == null) {
            return -1;
        }
        // Arguments are matched to updateRole only by position and every permission is a boolean,
        // so swapping two entries still compiles but stores each flag under the other's parameter;
        // note the pairings displayBookMember to displayMember, canModifyUnit to
        // canModifyGoodsUnit, canModifySKU to canModifyGoodsSku, canModifySettlementSrv to
        // canModifySettlementAccount, canModifyStoredCard to canModifyStoredCardType and
        // canModifyCashRegister to canModifyCashier.
        return updateRole(this.databasePath, r.roleUUID, r.roleName, r.canAddPurchaseManifest, r.canAddShipmentManifest, r.canReturnManifest,
                r.canDeleteManifest, r.displayCostPrice, r.displayThisMonthPurchase, r.displayInventory, r.displayThisMonthShipment,
                r.canTransferManifest, r.canAssemblingManifest, r.canDismountManifest, r.canCountManifest, r.displayPurchaseAnalysis,
                r.displayShipmentAnalysis, r.displayProfitAnalysis, r.displayInventoryAnalysis, r.displayCustomerAnalysis,
                r.displayCashAccount,r.displayEWalletAccount,r.displayDebitAccount,r.displayCreditAccount, r.displayCustomer, r.displaySupplier,
                r.displayBookMember, r.canModifyCategory, r.canModifyGoods, r.canModifyUnit, r.canUsePrinter, r.canModifySKU,
                r.canModifySettlementSrv,r.canModifyStoredCard, r.canModifyWarehouse, r.canModifyCashRegister, r.canModifyRole);
    }

    /**
     * 获取默认角色UUID
     * @return 默认角色uuid
     */
    public String getDefaultRoleUuid() {
        return getDefaultRoleUUID(this.databasePath);
    }

    /**
     * 根据uuid查找角色
     * @param roleUuid 角色UUID
     * @return 角色或null
     */
    public Role findRole(String roleUuid) {
        return queryRole(this.databasePath, roleUuid);
    }

    /**
     * 根据角色绑定的用户id查找角色
     * @param userId 用户id
     * @return 角色或null
     */
    public Role findRoleByUserId(String userId) {
        return queryRoleByUserId(this.databasePath, userId);
    }

    /**
     * 创建默认管理员角色
     * @return 角色id
     */
    public String createDefaultManagerRole() {
        return addDefaultManagerRole(this.databasePath);
    }

    /**
     * 查询角色列表
     * @return 角色数组
     */
    public Role[] listRoles() {
        return queryRoleNative(this.databasePath);
    }

    /**
     * 检查并修复用户对应角色权限
     * @param userId 用户ID
     * @param permissionName 权限字段名称
     * @return 状态码
     */
    public int checkPermission(String userId, String permissionName) {
        // The status code is returned as the native checkAndRepairPermission produces it; this
        // wrapper neither validates permissionName nor interprets the result.
        return checkAndRepairPermission(this.databasePath, userId, permissionName);
    }

    /**
     * 查询账本用户
     * @return 用户数组
     */
    public BookMember[] listMembers() {
        return queryBookMemberNative(this.databasePath);
    }

    /**
     * 删除账本用户
     * @param memberId 用户uuid
     * @return 成功返回0，其他失败
     */
    public int removeMember(String memberId) {
        return deleteBookMember(this.databasePath, memberId);
    }

    /**
     * 根据uuid查询账本用户
     * @param memberUuid 用户uuid
     * @return 用户或null
     */
    public BookMember findMember(String memberUuid) {
        return queryBookMember(this.databasePath, memberUuid);
    }

    /**
     * 查询收银员列表
     * @return 用户列表
     */
    public BookMember[] listCashRegisters() {
        return queryCashRegister(this.databasePath);
    }

    /**
     * 创建默认营业员角色
     * @return 角色id
     */
    public String createDefaultSalesClerkRole() {
        return addDefaultSalesClerkRole(this.databasePath);
    }

    /**
     * 添加账本用户
     * @param member 用户实例
     * @return 成功返回0, 其他失败
     */
    public int addMember(BookMember member) {
        // Unlike updateMember, this insert passes no commission rate or salary; member must not be
        // null because its getters are called directly, and the values must follow addBookMember's
        // parameter order position by position.
        return addBookMember(this.databasePath, member.getUserId(),member.getAvatarUrl(),member.getNickname(),
                member.getRoleUUID(), member.getPhone(), member.getProvince(), member.getCity(), member.getRegion(),
                member.getStreet(), member.getSignature(), member.getRemarks(), member.getPost(), member.getStar(),
                member.getEmail(), member.getExtensionPhone(), member.getWeixin(), member.getQq(), member.getType());
    }

    /**
     * 更新账本用户
     * @param member 用户实例
     * @return 成功返回0, 其他失败
     */
    public int updateMember(BookMember member) {
        // Uses the same positional mapping as addMember plus two trailing values, commissionRate
        // and salary, which are read as fields rather than through getters; a null member throws
        // NullPointerException before the native call.
        return updateBookMember(this.databasePath, member.getUserId(),member.getAvatarUrl(),member.getNickname(),
                member.getRoleUUID(), member.getPhone(), member.getProvince(), member.getCity(), member.getRegion(),
                member.getStreet(), member.getSignature(), member.getRemarks(), member.getPost(), member.getStar(),
                member.getEmail(), member.getExtensionPhone(), member.getWeixin(), member.getQq(), member.getType(),
                member.commissionRate, member.salary);
    }

    /**
     * saveRole depends on this parameter order; adding or removing a permission means changing
     * this signature, the call in saveRole and the matching native function together, since the
     * native side is bound by this declaration.
     */
    private native int updateRole(String databasePath, String roleUUID, String roleName,
            boolean canAddPurchaseManifest, boolean canAddShipmentManifest, boolean canReturnManifest, boolean canDeleteManifest,
            boolean displayCostPrice, boolean displayThisMonthPurchase, boolean displayInventory, boolean displayThisMonthShipment,
            boolean canTransferManifest, boolean canAssemblingManifest, boolean canDismountManifest, boolean canCountManifest,
            boolean displayPurchaseAnalysis, boolean displayShipmentAnalysis, boolean displayProfitAnalysis, boolean displayInventoryAnalysis,
            boolean displayCustomerAnalysis, boolean displayCashAccount,boolean displayEWalletAccount,boolean displayDebitAccount,boolean displayCreditAccount,
            boolean displayCustomer, boolean displaySupplier, boolean displayMember,
            boolean canModifyCategory, boolean canModifyGoods, boolean canModifyGoodsUnit, boolean canUsePrinter, boolean canModifyGoodsSku,
            boolean canModifySettlementAccount,boolean canModifyStoredCardType, boolean canModifyWarehouse, boolean canModifyCashier, boolean canModifyRole);
    private native String getDefaultRoleUUID(String databasePath);
    private native int checkAndRepairPermission(String databasePath, String userId, String permissionName);
    private native Role queryRole(String databasePath, String roleUUID);
    private native Role queryRoleByUserId(String databasePath, String userId);
    private native String addDefaultManagerRole(String databasePath);
    private native Role[] queryRoleNative(String databasePath);
    private native BookMember[] queryBookMemberNative(String databasePath);
    private native BookMember[] queryCashRegister(String databasePath);
    private native int deleteBookMember(String databasePath, String userId);
    private native String addDefaultSalesClerkRole(String databasePath);
    private native int addBookMember(String databasePath, String userId,String avatarUrl,String nickName,
            String roleUUID,String phone,String province,String city, String region,String street,String sign,
            String remark,String post,int star,String mail,String extMobile,String weChat,String qq,int type);
    /**
     * Differs from addBookMember only by the trailing int commissionRate and double salary
     * parameters.
     */
    private native int updateBookMember(String databasePath, String userId,String avatarUrl,String nickName,
            String roleUUID,String phone,String province,String city, String region,String street,String sign,
            String remark,String post,int star,String mail,String extMobile,String weChat,String qq,int type,int commissionRate,double salary);
    private native BookMember queryBookMember(String databasePath, String userId);
}

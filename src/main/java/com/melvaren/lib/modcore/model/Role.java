/*
 * Holds one role's name, identifier and 34 permission flags as public mutable fields. Every flag
 * defaults to false, so a freshly constructed role grants nothing until callers switch flags on
 * directly. Instances cross Android component boundaries through the Parcelable contract.
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds a new, separate Role by
 * calling the Parcel constructor, which reads the same fields back in that same order. Later
 * changes to the source object are therefore not seen by a copy that was already unparceled.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 角色实体类
 */
public class Role implements Parcelable {
    /**
     * 角色ID
     */
    public String roleUUID = "";
    /**
     * 角色名称:自定义的角色名称
     */
    public String roleName = "";
    /**
     * 是否允许添加进货单:创建、直接入库
     */
    public boolean canAddPurchaseManifest = false;
    /**
     * 是否允许添加出货单:创建、直接出库
     */
    public boolean canAddShipmentManifest = false;
    /**
     * 是否允许退货:出货单的退货
     */
    public boolean canReturnManifest = false;
    /**
     * 是否允许删除单据:出货单、进货单的删除
     */
    public boolean canDeleteManifest = false;
    /**
     * 成本价:在进货单详情里及其他一切显示进货价的位置正常显示产品成本
     */
    public boolean displayCostPrice = false;
    /**
     * 显示本月进货:进货一级界面是否显示“本月进货”
     */
    public boolean displayThisMonthPurchase = false;
    /**
     * 显示库存:进货一级界面是否显示“库存”
     */
    public boolean displayInventory = false;
    /**
     * 显示本月出货:出货一级界面是否显示“本月出货”
     */
    public boolean displayThisMonthShipment = false;
    /**
     * 是否允许添加调拨单:是否允许添加调拨单
     */
    public boolean canTransferManifest = false;
    /**
     * 是否允许添加成组单:是否允许添加成组单
     */
    public boolean canAssemblingManifest = false;
    /**
     * 是否允许添加拆零单:是否允许添加拆零单
     */
    public boolean canDismountManifest = false;
    /**
     * 是否允许添加盘点单:是否允许添加盘点单
     */
    public boolean canCountManifest = false;
    /**
     * 进货分析:进货分析界面是否显示
     */
    public boolean displayPurchaseAnalysis = false;
    /**
     * 出货分析:出货分析界面是否显示
     */
    public boolean displayShipmentAnalysis = false;
    /**
     * 利润分析:利润分析界面是否显示
     */
    public boolean displayProfitAnalysis = false;
    /**
     * 库存分析:库存分析界面是否显示
     */
    public boolean displayInventoryAnalysis = false;
    /**
     * 客户分析:是否显示客户分析
     */
    public boolean displayCustomerAnalysis = false;
    /**
     * 查看现金账户:查看现金账户
     */
    public boolean displayCashAccount = false;
    /**
     * 查看电子钱包账户:查看电子钱包账户
     */
    public boolean displayEWalletAccount = false;
    /**
     * 查看借入账户:查看借入账户
     */
    public boolean displayDebitAccount = false;
    /**
     * 查看借出账户:查看借出账户
     */
    public boolean displayCreditAccount = false;
    /**
     * 查看客户信息:查看客户信息
     */
    public boolean displayCustomer = false;
    /**
     * 查看供应商信息:查看供应商信息
     */
    public boolean displaySupplier = false;
    /**
     * 查看账簿成员:查看账簿成员
     */
    public boolean displayBookMember = false;
    /**
     * 修改类别:修改类别
     */
    public boolean canModifyCategory = false;
    /**
     * 修改货品:修改货品
     */
    public boolean canModifyGoods = false;
    /**
     * 修改单位:修改单位
     */
    public boolean canModifyUnit = false;
    /**
     * 是否允许使用打印机:是否允许使用打印机
     */
    public boolean canUsePrinter = false;
    /**
     * 修改条形码:修改条形码
     */
    public boolean canModifySKU = false;
    /**
     * 修改结算服务:修改结算服务
     */
    public boolean canModifySettlementSrv = false;
    /**
     * 修改储值卡:修改储值卡
     */
    public boolean canModifyStoredCard = false;
    /**
     * 修改仓库:修改仓库
     */
    public boolean canModifyWarehouse = false;
    /**
     * 修改店铺设备:修改店铺设备
     */
    public boolean canModifyCashRegister = false;
    /**
     * 修改店铺角色：修改店铺角色
     */
    public boolean canModifyRole = false;

    /**
     * Leaves every field at its declared default: empty identifier and name, and every permission
     * off.
     */
    public Role() {
    }

    /**
     * Rebuilds a role from a Parcel produced by writeToParcel. Reads are positional, so this
     * sequence of two strings followed by 34 bytes must match the write sequence exactly.
     * Otherwise every later flag would land in the wrong field, for example a printer permission
     * read as a unit permission.
     */
    protected Role(Parcel in) {
        // readString returns null when a null string was written, so roleUUID and roleName can
        // come back null even though their declared defaults are empty strings.
        roleUUID = in.readString();
        roleName = in.readString();
        // Any nonzero byte counts as true. writeToParcel only writes 1 or 0, so a stored 1
        // restores true and a stored 0 restores false.
        canAddPurchaseManifest = in.readByte() != 0;
        canAddShipmentManifest = in.readByte() != 0;
        canReturnManifest = in.readByte() != 0;
        canDeleteManifest = in.readByte() != 0;
        displayCostPrice = in.readByte() != 0;
        displayThisMonthPurchase = in.readByte() != 0;
        displayInventory = in.readByte() != 0;
        displayThisMonthShipment = in.readByte() != 0;
        canTransferManifest = in.readByte() != 0;
        canAssemblingManifest = in.readByte() != 0;
        canDismountManifest = in.readByte() != 0;
        canCountManifest = in.readByte() != 0;
        displayPurchaseAnalysis = in.readByte() != 0;
        displayShipmentAnalysis = in.readByte() != 0;
        displayProfitAnalysis = in.readByte() != 0;
        displayInventoryAnalysis = in.readByte() != 0;
        displayCustomerAnalysis = in.readByte() != 0;
        displayCashAccount = in.readByte() != 0;
        displayEWalletAccount = in.readByte() != 0;
        displayDebitAccount = in.readByte() != 0;
        displayCreditAccount = in.readByte() != 0;
        displayCustomer = in.readByte() != 0;
        displaySupplier = in.readByte() != 0;
        displayBookMember = in.readByte() != 0;
        canModifyCategory = in.readByte() != 0;
        canModifyGoods = in.readByte() != 0;
        canModifyUnit = in.readByte() != 0;
        canUsePrinter = in.readByte() != 0;
        canModifySKU = in.readByte() != 0;
        canModifySettlementSrv = in.readByte() != 0;
        canModifyStoredCard = in.readByte() != 0;
        canModifyWarehouse = in.readByte() != 0;
        canModifyCashRegister = in.readByte() != 0;
        canModifyRole = in.readByte() != 0;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Output is the same whatever flags says; the flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.roleUUID);
        dest.writeString(this.roleName);
        // Each permission is stored as one byte, 1 for true and 0 for false. Adding a new
        // permission means appending a write here and a matching read at the same position at the
        // end of the Parcel constructor. Inserting it in the middle would shift every flag after
        // it.
        dest.writeByte((byte) (canAddPurchaseManifest ? 1 : 0));
        dest.writeByte((byte) (canAddShipmentManifest ? 1 : 0));
        dest.writeByte((byte) (canReturnManifest ? 1 : 0));
        dest.writeByte((byte) (canDeleteManifest ? 1 : 0));
        dest.writeByte((byte) (displayCostPrice ? 1 : 0));
        dest.writeByte((byte) (displayThisMonthPurchase ? 1 : 0));
        dest.writeByte((byte) (displayInventory ? 1 : 0));
        dest.writeByte((byte) (displayThisMonthShipment ? 1 : 0));
        dest.writeByte((byte) (canTransferManifest ? 1 : 0));
        dest.writeByte((byte) (canAssemblingManifest ? 1 : 0));
        dest.writeByte((byte) (canDismountManifest ? 1 : 0));
        dest.writeByte((byte) (canCountManifest ? 1 : 0));
        dest.writeByte((byte) (displayPurchaseAnalysis ? 1 : 0));
        dest.writeByte((byte) (displayShipmentAnalysis ? 1 : 0));
        dest.writeByte((byte) (displayProfitAnalysis ? 1 : 0));
        dest.writeByte((byte) (displayInventoryAnalysis ? 1 : 0));
        dest.writeByte((byte) (displayCustomerAnalysis ? 1 : 0));
        dest.writeByte((byte) (displayCashAccount ? 1 : 0));
        dest.writeByte((byte) (displayEWalletAccount ? 1 : 0));
        dest.writeByte((byte) (displayDebitAccount ? 1 : 0));
        dest.writeByte((byte) (displayCreditAccount ? 1 : 0));
        dest.writeByte((byte) (displayCustomer ? 1 : 0));
        dest.writeByte((byte) (displaySupplier ? 1 : 0));
        dest.writeByte((byte) (displayBookMember ? 1 : 0));
        dest.writeByte((byte) (canModifyCategory ? 1 : 0));
        dest.writeByte((byte) (canModifyGoods ? 1 : 0));
        dest.writeByte((byte) (canModifyUnit ? 1 : 0));
        dest.writeByte((byte) (canUsePrinter ? 1 : 0));
        dest.writeByte((byte) (canModifySKU ? 1 : 0));
        dest.writeByte((byte) (canModifySettlementSrv ? 1 : 0));
        dest.writeByte((byte) (canModifyStoredCard ? 1 : 0));
        dest.writeByte((byte) (canModifyWarehouse ? 1 : 0));
        dest.writeByte((byte) (canModifyCashRegister ? 1 : 0));
        dest.writeByte((byte) (canModifyRole ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract: the framework calls createFromParcel to rebuild one
     * role and newArray to allocate arrays when unmarshalling typed arrays.
     */
    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new Role[size];
        }
    };
}

package com.melvaren.app.presenter;

import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * Checkout operations on the manifest being settled.
 */
public interface ICheckoutPresenter extends IPresenter {

    /**
     * Must be called with the bound service before any other method.
     */
    void init(ManifestOperateService manifestOp);

    /**
     * Starts shipping the current manifest.
     */
    void startShipment();

    /**
     * 优惠减免
     * @param discount 输入的差额
     */
    void changeManifestDiscount(double discount);

    /**
     * 优惠打折
     * @param actualCash 原价乘以折扣得到的实际支付金额
     * @param discountRate 打折的比例
     */
    void changeManifestDiscount(double actualCash, double discountRate);

    /** 选择完客户/供应商回来调用，改变单据的相关状态.
     * 注意事项 收款状态与交易人在销售、出货、退货、出货收款中为联动模式，下且代收代付中也为联动模式
     * <ul>
     *     <li>当交易人为空的时候收款状态只能是全款或全不款</li>
     *     <li>当交易人为挂账客户的时候，收款状态可以为全款、半款、全不款</li>
     *     <li>当交易人非挂账客户并非空的时候，收款状态只能是全款或全不款</li>
     *     <li>当交易人为挂账供应商的时候，收款状态只能是全不款</li>
     *     <li>当交易人非挂账供应商的时候，收款状态只能是全款</li>
     * </ul>
     * @param chooseSupplierOrCustomer 选择的供应商或客户
     */
    void chooseSupplierOrCustomer(@Nullable Contacts chooseSupplierOrCustomer);

    /**
     * 选择抹零设置
     * @param eraseChangeSettings 抹零设置
     */
    void eraseChange(int eraseChangeSettings);

    /**
     * 设置抹零金额
     * @param eraseChangeAmount
     */
    void setEraseChange(double eraseChangeAmount);

    /**
     * 取消抹零设置
     */
    void unEraseChange();

    /**
     * 挂单
     * @param removeOrderType
     */
    void pendingManifest(boolean removeOrderType);

    /**
     * 挂单
     */
    void pendingManifest();
}

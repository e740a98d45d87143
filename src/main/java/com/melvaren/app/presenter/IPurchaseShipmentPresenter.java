/*
 * Declares editing of a manifest's transactions and header fields. A ManifestOperateService is
 * handed over through init. Transactions can be loaded for inventory detail, repriced, removed or
 * bulk updated from a TransactionBean list, and the remark, date, warehouses and plate number can
 * be read or changed. The manifest is then saved as a transfer manifest.
 */
package com.melvaren.app.presenter;

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;

public interface IPurchaseShipmentPresenter extends IPresenter {

    void init(ManifestOperateService service);

    void loadInventoryDetail(Manifest.ManifestTransaction manifestTransaction);

    void updateManifestTransactionPrice(Manifest.ManifestTransaction manifestTransaction);

    void removeManifestTransaction(Manifest.ManifestTransaction manifestTransaction);

    void changeRemark(String remark);

    void changeManifestDate(long date);

    /**
     * Warehouses are passed as long ids, both here and in the setters.
     */
    long getSourceWarehouse();

    long getTargetWarehouse();

    int getManifestType();

    String getPlateNumber();

    void setSourceWarehouse(long sourceWarehouseId);

    void setTargetWarehouse(long warehouseId);

    void setPlateNumber(String plateNumber);

    String getRemark();

    boolean updateManifestTransaction(List<TransactionBean> transactionBeen);

    void saveTransferManifest();

}

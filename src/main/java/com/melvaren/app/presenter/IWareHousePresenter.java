/*
 * Declares warehouse queries, for all warehouses or one by string id, plus insert, update and
 * delete by id.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Warehouse;

public interface IWareHousePresenter extends IPresenter {

    void queryAllWareHouse();

    void insertWareHouse(Warehouse warehouse);

    void updateWareHouse(Warehouse warehouse);

    void deleteWareHouse(String warehouseId);

    void queryWarehouse(String warehouseId);
}

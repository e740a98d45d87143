package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 仓库接口调用
 */

public interface WarehouseView extends BaseView {
    /**
     * Shows a list of warehouses, showWarehouse shows a single one, and showWarehouseResult reports
     * the result of an add, update or delete.
     */
    void showWarehouses(List<Warehouse> warehouses);
    void showWarehouse(Warehouse warehouse);
    void showWarehouseResult(boolean result, String message);
}

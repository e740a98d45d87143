/*
 * Inventory report operations: loading by warehouse, preparing print data, and toggling the
 * selected row.
 */
package com.melvaren.app.presenter;

/**
 * 定义和库存相关的操作.
 */
public interface IAnalysisInventoryPresenter extends IPresenter {

    /**
     * 查询库存数据
     * @param warehouseId
     */
    void loadInventoryReport(long warehouseId);

    void preparePrintData();

    /**
     * 选择某一条目.若该条目已经选中，则取消该选择.若要取消,可传入<tt>INVALID_POSITION</tt>.
     *
     * @param position
     */
    void selectItem(int position);
}

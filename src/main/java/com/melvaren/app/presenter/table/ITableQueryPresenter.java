/*
 * Presenter contract with three parameterless queries, for all table types, all table regions and
 * all dining tables.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:查询餐台管理详情信息接口
 */

public interface ITableQueryPresenter extends IPresenter {

    void queryAllTableTypes();

    void queryAllTableRegions();

    void queryAllDiningTables();
}

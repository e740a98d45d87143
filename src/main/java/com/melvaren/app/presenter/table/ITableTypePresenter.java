/*
 * Presenter contract for table types: reorder a type list, save a type together with a long named
 * oldSupportTableRegion, and delete a type by its string id.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.TableType;

import java.util.List;

/**
 * Description:餐台类型信息管理接口
 */

public interface ITableTypePresenter extends IPresenter {

    void updateTableTypeSort(List<TableType> typeList);

    void saveTableType(TableType tableType, long oldSupportTableRegion);

    void deleteTableType(String tableTypeId);

}

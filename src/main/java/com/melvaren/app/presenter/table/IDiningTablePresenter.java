/*
 * Presenter contract for dining table changes: save a table under a region id, delete one by
 * string id or several through varargs, and reorder a list with a flag for user-defined sorting.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.DiningTable;

import java.util.List;

/**
 * Description:餐台信息管理接口
 */

public interface IDiningTablePresenter extends IPresenter {

    void saveDiningTable(DiningTable table, long tableRegionId);

    void deleteDiningTable(String tableId);

    void deleteChooseTable(DiningTable... diningTable);

    void updateTableSort(List<DiningTable> tableList,boolean isSortByUserDefine);

}

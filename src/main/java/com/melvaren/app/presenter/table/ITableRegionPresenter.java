/*
 * Presenter contract for table regions: reorder a region list, save a region together with a table
 * type id, and delete a region by its string id.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.TableRegion;

import java.util.List;

/**
 * Description:餐台区域信息管理接口
 */

public interface ITableRegionPresenter extends IPresenter {

    void updateTableRegionSort(List<TableRegion> regionList);

    void saveTableRegion(TableRegion tableRegion, long tableTypeId);

    void deleteTableRegion(String tableRegionId);

}

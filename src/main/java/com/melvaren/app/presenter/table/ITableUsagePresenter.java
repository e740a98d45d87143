/*
 * Presenter contract for table usage: query by table name or for the current table, try to open a
 * table from a TableUsage, and try to change to another table. Release takes an operation type and
 * a @Nullable manifest, so implementations must accept a release with no manifest.
 */
package com.melvaren.app.presenter.table;

import android.support.annotation.Nullable;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;

/**
 * Description:餐台使用情况Presenter接口
 */

public interface ITableUsagePresenter extends IPresenter {

    void queryTableUsage(String tableName);

    void queryCurrentTableUsage();

    void tryOpenTable(TableUsage usage);

    void releaseTable(long opType,@Nullable Manifest manifest);

    void tryChangeTable(long toTableId, long targetRegionId, String toTableName);
}

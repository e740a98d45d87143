/*
 * View contract for table usage: a single usage, a list, an error or a detail, the per-table calls
 * carrying a first-load flag and table UUID.
 */
package com.melvaren.app.view.table;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.List;

public interface TableUsageView extends BaseView {

    void showUsage(boolean isFirst, String tableUUID, TableUsage usage);

    void showUsages(List<TableUsage> tableUsages);

    void showUsageError(boolean isFirst, String tableUUID);

    void showUsageDetail(boolean isFirst, String tableUUID, TableUsage tableUsage);
}

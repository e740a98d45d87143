/*
 * View contract for a dining table screen, fed separately with tables, table regions and table
 * types, each as its own list.
 */
package com.melvaren.app.view.table;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

import java.util.List;

public interface DiningTableView extends BaseView {

    void showTables(List<DiningTable> diningTables);

    void showRegions(List<TableRegion> regions);

    void showTableTypes(List<TableType> tableTypes);

}

/*
 * Shows a list of Warehouse records in an AdapterView, one row per warehouse with its name.
 * setWarehouses copies the given records into the adapter's own list and asks the view to redraw.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.melvaren.app.ui.warehouse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.res.base.AppResources;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：仓库列表适配器
 */

public class WarehouseListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * The adapter owns this list, and setWarehouses copies into it, so later edits to a caller's
     * list don't show until the next setWarehouses call.
     */
    private List<Warehouse> warehouses;

    public WarehouseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        warehouses = new ArrayList<>();
    }

    public Warehouse getWarehouse(int position) {
        return warehouses.get(position);
    }

    /**
     * Passing null makes ArrayList.addAll throw, after the old contents are already cleared.
     */
    public void setWarehouses(List<Warehouse> warehouses) {
        this.warehouses.clear();
        this.warehouses.addAll(warehouses);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return warehouses.size();
    }

    @Override
    public Object getItem(int position) {
        return getWarehouse(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once setWarehouses reorders or
        // replaces the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for reuse; inflating with attachToRoot false
        // lets the AdapterView attach the row itself.
        if (convertView == null) {

            convertView = inflater.inflate(AppResources.LayoutRes.item_warehouse_list_view, parent, false);
            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes2.name_warehouse_item_tv);

            convertView.setTag(holder);
        } else {
            // Recycled rows already carry their holder, which skips the findViewById lookup.
            holder = (ViewHolder) convertView.getTag();
        }

        Warehouse warehouse = getWarehouse(position);

        holder.nameView.setText(warehouse.warehouseName);

        return convertView;
    }

    class ViewHolder {

        TextView nameView;
    }
}

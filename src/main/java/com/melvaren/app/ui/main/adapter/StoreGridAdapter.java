/*
 * Shows one page of a shared store list in a grid, with each adapter instance covering one page of
 * columns stores. Local grid positions are converted to absolute list indices for items, ids and
 * the selection mark. Disabled stores have their icon drawn in grayscale, and the store whose
 * absolute index equals selectedIndex shows a selected mark.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.StoreBean;
import com.melvaren.app.res.main.AppResources;

import java.util.List;

/**
 * 功能: 店铺列表 适配器
 */
public class StoreGridAdapter extends BaseAdapter {

    private Context context;
    private List<StoreBean> stores;
    /**
     * Zero-based page index. Together with columns, it sets the first absolute index as page *
     * columns.
     */
    private int page;
    /**
     * The number of stores per page, despite the name.
     */
    private int columns;
    /**
     * An absolute index into the whole store list, not a position on this page. It is 0 until set,
     * and setSelectedIndex does not redraw by itself.
     */
    private int selectedIndex;
    private ColorMatrixColorFilter grayFilter;

    public StoreGridAdapter(Context context, List<StoreBean> stores, int page, int columns) {
        this.context = context;
        this.stores = stores;
        this.columns = columns;
        this.page = page;

        ColorMatrix cm = new ColorMatrix();
        // A saturation of 0 removes all colour, which gives the grayscale used for disabled
        // stores.
        cm.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(cm);
    }

    public void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }

    @Override
    public int getCount() {
        // 当前页显示的店铺数量
        return (stores.size() > ((page + 1) * (columns))) ? columns : (stores.size() - (page * (columns)));
    }

    @Override
    public Object getItem(int position) {
        // Converts a page position to an absolute index. For example, position 1 on page 2 with 3
        // columns is index 7.
        return stores.get(position + (page * columns));
    }

    @Override
    public long getItemId(int position) {
        return position + (page * columns);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoreViewHolder storeViewHolder = new StoreViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.layout.item_store_grid, parent, false);
            storeViewHolder.icon = (ImageView) convertView.findViewById(AppResources.id.store_grid_icon);
            storeViewHolder.name = (TextView) convertView.findViewById(AppResources.id.store_grid_name);
            storeViewHolder.selectedMark = (ImageView) convertView.findViewById(AppResources.id.store_grid_item_selected);
            convertView.setTag(storeViewHolder);
        } else {
            storeViewHolder = (StoreViewHolder) convertView.getTag();
        }

        // This absolute index is used both to pick the store and to compare against selectedIndex.
        int index = position + (page * columns);
        StoreBean store = stores.get(index);
        storeViewHolder.icon.setImageResource(store.getIconResId());
        // The filter goes on the drawable just set from the resource, and it is cleared for
        // enabled stores so a reused view does not stay gray.
        Drawable drawable = storeViewHolder.icon.getDrawable();
        if (!store.isEnable()) {
            drawable.setColorFilter(grayFilter);
        } else {
            drawable.clearColorFilter();
        }
        storeViewHolder.name.setText(store.getName());
        // Both branches set visibility, so only the selected store's cell shows the mark.
        if (index == selectedIndex) {
            storeViewHolder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            storeViewHolder.selectedMark.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class StoreViewHolder {
        ImageView icon;
        TextView name;
        ImageView selectedMark;
    }

}

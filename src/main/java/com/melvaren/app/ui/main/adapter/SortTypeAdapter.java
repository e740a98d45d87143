/*
 * Lists sort-type names for a pop-up ListView and shows a check icon next to the selected one
 * only. Rows are reused through convertView, with the view holder stored in the view's tag.
 * setSelectedPosition moves the check mark and always triggers a redraw.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.common.CommonResources;

import java.util.List;

/**
 * Description:库存商品列表排序适配器
 */

public class SortTypeAdapter extends BaseAdapter {

    private Context context;
    private List<String> sortTypes;
    /**
     * -1 means nothing is selected, so no row shows the check icon.
     */
    private int selectedPosition = -1;

    public SortTypeAdapter(Context context, List<String> sortTypes) {
        this.context = context;
        this.sortTypes = sortTypes;
    }

    /**
     * 选中位置
     *
     * @param selectedPosition 被选中的位置
     */
    public void setSelectedPosition(int selectedPosition) {
        if (this.selectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition;
        }
        // Runs even when the position is unchanged, so every call refreshes the list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sortTypes != null ? sortTypes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return sortTypes != null ? sortTypes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SortTypeViewHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise the holder stored
        // in the tag is reused.
        if (convertView == null) {
            // Inflated with a null parent, so the row's layout params come from the ListView
            // rather than from the parent.
            convertView = View.inflate(context, CommonResources.layout.item_inventory_sort_type_pop_lv_view, null);
            holder = new SortTypeViewHolder();
            holder.nameText = (TextView) convertView.findViewById(CommonResources.id.sort_type_name_tv);
            holder.checkIcon = (ImageView) convertView.findViewById(CommonResources.id.sort_type_select_iv);
            convertView.setTag(holder);
        } else {
            holder = (SortTypeViewHolder) convertView.getTag();
        }

        holder.nameText.setText(sortTypes.get(position));
        // Both branches set visibility, so a recycled row never keeps a check icon from an earlier
        // position.
        if (selectedPosition == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    class SortTypeViewHolder {

        TextView nameText;
        ImageView checkIcon;
    }
}

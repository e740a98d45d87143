/*
 * Backs an AdapterView list of category names with one highlighted row. setSelectedPosition stores
 * the index and calls notifyDataSetChanged. getView then marks the matching row selected and red
 * and every other row grey. Rows reuse convertView, with a TypeViewHolder kept in the view tag so
 * the TextView is looked up only once per inflated row.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;

import java.util.List;

public class SideTypeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> types;
    /**
     * Starts at 0, so the first row is highlighted until a selection is made. An index matching no
     * row simply highlights nothing.
     */
    private int selectedPosition = 0;

    private boolean greyStyle;

    public SideTypeAdapter(Context context, List<String> types) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.types = types;
        this.greyStyle = false;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public String getType(int position) {
        return types.get(position);
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return getType(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable if the types list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        TypeViewHolder holder;

        if (convertView == null) {
            // greyStyle only affects newly inflated rows. Recycled rows keep whichever layout they
            // were created with.
            if (greyStyle) {
                itemView = inflater.inflate(AppResources.LayoutRes.item_choose_prodect_side_type_grey, parent, false);
            } else {
                itemView = inflater.inflate(AppResources.LayoutRes.item_choose_prodect_side_type, parent, false);
            }
            holder = new TypeViewHolder();
            holder.label = itemView.findViewById(AppResources.IdRes2.choose_product_type_tv);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (TypeViewHolder) convertView.getTag();
        }
        // Both branches set the selected state and the colour because a recycled row may still
        // carry the other state. Colours are opaque ARGB: red for selected, grey otherwise.
        if (position == selectedPosition) {
            holder.label.setSelected(true);
            holder.label.setTextColor(0xFFFF0000);
        } else {
            holder.label.setTextColor(0xFF888888);
            holder.label.setSelected(false);
        }
        holder.label.setText(types.get(position));
        return itemView;
    }

    private class TypeViewHolder {
        TextView label;
    }
}

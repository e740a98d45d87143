/*
 * Backs a legend list that pairs a color swatch with a percentage. Colors and percents are
 * parallel lists filled by the two setters, and getView reads both at the same position. The row
 * count follows percents alone, so colors must hold at least as many entries or getView throws
 * IndexOutOfBoundsException.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.common.res.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 颜色与百分比对应的列表适配器
 */
public class InventoryColorAdapter extends BaseAdapter {

    private Context context;
    private List<Integer> colors = new ArrayList<>();
    private List<Double> percents = new ArrayList<>();

    public InventoryColorAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list have
     * no effect. Neither setter calls notifyDataSetChanged, so the caller must.
     */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setPercents(List<Double> percents) {
        this.percents.clear();
        this.percents.addAll(percents);
    }

    @Override
    public int getCount() {
        return percents.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, AppResources.LayoutRes.item_analysis_inventory_color_view, null);
            holder.colorView = convertView.findViewById(AppResources.IdRes2.analysis_color_view);
            holder.percentText = (TextView) convertView.findViewById(AppResources.IdRes2.analysis_percent_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.colorView.setBackgroundColor(colors.get(position));
        // The value gets two digits and a bare percent sign, so it must already be on a 0–100
        // scale rather than a fraction.
        String percent = NumberUtils.formatNumber(percents.get(position), 2) + "%";
        holder.percentText.setText(percent);

        return convertView;
    }

    /**
     * Caches the two looked-up views on the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {

        View colorView;
        TextView percentText;
    }
}

/*
 * Lists a product's SKU types, one row per type with its values joined by semicolons, followed by
 * one final row that asks the OnAddClickListener to add another spec. The map from type to values
 * supplies the rows. Its keys are copied into skuTypes at construction, and row positions index
 * into that list. View type 0 is a SKU row and view type 1 is the add row.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.resource.values.AppResources;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SkuChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LayoutInflater inflater;

    private Map<String, List<SKUValue>> skuValuesByType;
    /**
     * Key order from the map's keySet, captured once in the constructor.
     */
    private List<String> skuTypes;

    private OnAddClickListener listener;

    public SkuChooseAdapter(Context context, Map<String, List<SKUValue>> skuValuesByType, OnAddClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.skuValuesByType = skuValuesByType;
        this.listener = listener;

        skuTypes = new ArrayList<>();
        skuTypes.addAll(this.skuValuesByType.keySet());
    }

    /**
     * One row per SKU type plus the add row, so an empty map still shows the add row on its own.
     */
    @Override
    public int getItemCount() {
        return skuValuesByType.size() + 1;
    }

    // The last position is the "add" entry
    @Override
    public int getItemViewType(int position) {
        // With two types, positions 0 and 1 get type 0 and position 2 gets type 1.
        return position == skuValuesByType.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind; its label and click handler are set in its holder.
        if (getItemViewType(position) == 0) {
            SkuViewHolder skuHolder = (SkuViewHolder) holder;
            String skuType = skuTypes.get(position);
            List<SKUValue> skuValues = skuValuesByType.get(skuType);
            // The label comes from the first value's getSkuType, not from the map key.
            String name = skuValues.get(0).getSkuType();

            StringBuilder sb = new StringBuilder();
            for (SKUValue value : skuValues) {
                sb.append(value.getSkuValue()).append(";");
            }
            // Drops the trailing separator: values S and M build "S;M;" and show "S;M".
            String value = sb.substring(0, sb.length() - 1);

            skuHolder.skuTypeText.setText(name);
            skuHolder.skuValueText.setText(value);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(AppResources.LayoutRes.item_sku_choose_name, parent, false);
            return new SkuViewHolder(view);
        } else {
            // The add row reuses an existing layout and gets its own label text in
            // AddMoreViewHolder.
            View view = inflater.inflate(AppResources.LayoutRes.item_step_recharge_add_more_view, parent, false);
            return new AddMoreViewHolder(view);
        }
    }

    public class SkuViewHolder extends RecyclerView.ViewHolder {

        TextView skuTypeText;
        TextView skuValueText;

        public SkuViewHolder(View itemView) {
            super(itemView);

            skuTypeText = (TextView) itemView.findViewById(AppResources.IdRes2.name_sku_choose_type_tv);
            skuValueText = (TextView) itemView.findViewById(AppResources.IdRes2.name_sku_choose_value_tv);
        }
    }

    public class AddMoreViewHolder extends RecyclerView.ViewHolder {

        public AddMoreViewHolder(View itemView) {
            super(itemView);

            TextView addText = (TextView) itemView.findViewById(AppResources.IdRes2.ladder_title_tv);
            addText.setText("添加规格");
            CircleDrawableTextView addView = (CircleDrawableTextView) itemView.findViewById(AppResources.IdRes2.ladder_recharge_add_tv);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
    }

    public interface OnAddClickListener {
        void onAddClick();
    }
}

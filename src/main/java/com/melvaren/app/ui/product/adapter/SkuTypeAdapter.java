/*
 * Lists SKU types; a row shows its values as selectable chips once values for that type have been
 * added through addSkuValues. Selection is held in selectedUUIDs: the constructor seeds it with
 * the type and value UUIDs of the preselected values, chip clicks add or remove value UUIDs, and
 * getSelectedSkuValues reads it back against the loaded values. At most five types may have a
 * selected value at once, and onClick undoes a pick that goes past that. Each row's add button and
 * every accepted chip click are reported to OnSkuSelectListener.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.resource.base.AppResources;
import com.melvaren.app.widget.TypeViewGroup;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 商品SKU规格选择adapter。
 */
public class SkuTypeAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<SKUType> skuTypes;
    private HashMap<String, List<SKUValue>> skuValueMap = new HashMap<>();
    private OnSkuSelectListener listener;
    /**
     * Holds both type UUIDs, which only setSkuTypes uses for ordering, and value UUIDs, which
     * drive chip state and the type count.
     */
    private HashSet<String> selectedUUIDs = new HashSet<>();

    public interface OnSkuSelectListener {

        void onSkuTypeAddClick(SKUType skuType);

        void onSkuValueClick(View view, SKUValue skuValue);
    }

    public SkuTypeAdapter(Context context, List<SKUType> types, List<SKUValue> selectedValues) {
        this.inflater = LayoutInflater.from(context);
        for (SKUValue value : selectedValues) {
            selectedUUIDs.add(value.getSkuTypeUUID());
            selectedUUIDs.add(value.getSkuValueUUID());
        }
        setSkuTypes(types);
    }

    /**
     * For each loaded value list, the first selected value adds its type UUID to a set, so the
     * result is the number of distinct types with any selected value. Selected UUIDs whose values
     * are not loaded are not counted.
     */
    private int countSelectedTypes() {
        HashSet<String> selectedSkuType = new HashSet<>();
        Collection<List<SKUValue>> skuValueCollection = skuValueMap.values();
        for (List<SKUValue> skuValues : skuValueCollection) {
            for (SKUValue value : skuValues) {
                if (selectedUUIDs.contains(value.getSkuValueUUID())) {
                    selectedSkuType.add(value.getSkuTypeUUID());
                    break;
                }
            }
        }
        return selectedSkuType.size();
    }

    /**
     * Returns only values present in skuValueMap, in HashMap iteration order.
     */
    public ArrayList<SKUValue> getSelectedSkuValues() {
        ArrayList<SKUValue> selectedValues = new ArrayList<>();

        Collection<List<SKUValue>> skuValueCollection = skuValueMap.values();
        for (List<SKUValue> skuValues : skuValueCollection) {
            for (SKUValue value : skuValues) {
                if (selectedUUIDs.contains(value.getSkuValueUUID())) {
                    selectedValues.add(value);
                }
            }
        }

        return selectedValues;
    }

    public void setOnSkuSelectListener(OnSkuSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the UUID directly, without the five-type check that onClick applies.
     */
    public void selectSkuValue(SKUValue skuValue) {
        selectedUUIDs.add(skuValue.getSkuValueUUID());
        notifyDataSetChanged();
    }

    /**
     * putAll replaces any list already stored for the same type UUID.
     */
    public void addSkuValues(HashMap<String, List<SKUValue>> skuValues) {
        skuValueMap.putAll(skuValues);
        notifyDataSetChanged();
    }

    /**
     * Types whose UUID is in selectedUUIDs move to the front in their original order: types A, B,
     * C with B and C preselected give B, C, A. Only the constructor adds type UUIDs, so later chip
     * clicks do not change this order.
     */
    public void setSkuTypes(List<SKUType> types) {
        skuTypes = new ArrayList<>();
        int index = -1;
        for (SKUType type : types) {
            if (!selectedUUIDs.contains(type.getSkuTypeUUID())) {
                skuTypes.add(type);
            } else {
                skuTypes.add(++index, type);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return skuTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return skuTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkuTypeViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_choose_product_sku_type, parent, false);

            holder = new SkuTypeViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_name_tv);
            holder.selectIv = (ImageView) convertView.findViewById(AppResources.IdRes2.item_select_iv);
            holder.divider = convertView.findViewById(AppResources.IdRes2.item_sku_value_container_divider);
            holder.skuContainer = (ViewGroup) convertView.findViewById(AppResources.IdRes2.item_sku_value_container);
            holder.addButton = (ImageButton) convertView.findViewById(AppResources.IdRes2.item_add_sku_value_btn);
            holder.skuValueGroup = (TypeViewGroup) convertView.findViewById(AppResources.IdRes2.item_sku_value_vg);

            holder.addButton.setOnTouchListener(new TouchFeedbackListener());
            convertView.setTag(holder);
        } else {
            holder = (SkuTypeViewHolder) convertView.getTag();
        }

        final SKUType skuType = skuTypes.get(position);
        final String skuTypeUUID = skuType.getSkuTypeUUID();
        holder.nameTv.setText(skuType.getSkuTypeName());

        // Chips are rebuilt on each bind because the row may be recycled from another type.
        holder.skuValueGroup.removeAllViews();

        List<SKUValue> skuValues = skuValueMap.get(skuTypeUUID);

        // A type with no loaded values hides its select icon, chip area and divider.
        if (skuValues != null) {
            holder.selectIv.setVisibility(View.VISIBLE);
            holder.skuContainer.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);

            for (SKUValue skuValue : skuValues) {
                TextView textView = (TextView) inflater.inflate(
                        AppResources.LayoutRes.item_product_sku_tv_gray_and_red, holder.skuValueGroup, false);
                textView.setText(skuValue.getSkuValue());
                // The value is stored as the view tag so onClick can recover it from the clicked
                // chip.
                textView.setTag(skuValue);
                holder.skuValueGroup.addView(textView);

                if (selectedUUIDs.contains(skuValue.getSkuValueUUID())) {
                    textView.setSelected(true);
                } else {
                    textView.setSelected(false);
                }

                textView.setOnClickListener(this);
            }

        } else {
            holder.selectIv.setVisibility(View.GONE);
            holder.skuContainer.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }

        // The listener is set on each bind so a recycled button reports this row's type.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkuTypeAddClick(skuType);
                }
            }
        });

        return convertView;
    }

    @Override
    public void onClick(View v) {
        SKUValue skuValue = (SKUValue) v.getTag();
        // The chip state is toggled first, and the selection set then follows it.
        v.setSelected(!v.isSelected());

        String skuValueUUID = skuValue.getSkuValueUUID();

        if (v.isSelected()) {
            selectedUUIDs.add(skuValueUUID);
            // With values from five types selected, picking a value of a sixth type makes the
            // count six, so the pick is undone and the listener is not called. Picking another
            // value of an already chosen type keeps the count at five and is allowed.
            if (countSelectedTypes() > 5) {
                selectedUUIDs.remove(skuValueUUID);
                v.setSelected(false);
                ToastUtils.showShortToast(v.getContext(), "最多只能选择5种规格类型");
                return;
            }
        } else {
            // Deselecting is always accepted and always reported.
            selectedUUIDs.remove(skuValueUUID);
        }

        if (listener != null) {
            listener.onSkuValueClick(v, skuValue);
        }

    }

    private class SkuTypeViewHolder {
        TextView nameTv;
        ImageView selectIv;
        View divider;
        ViewGroup skuContainer;
        ImageButton addButton;
        TypeViewGroup skuValueGroup;
    }
}

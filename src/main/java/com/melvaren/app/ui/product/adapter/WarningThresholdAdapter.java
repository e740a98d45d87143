/*
 * Edits a low-stock warning threshold for each item of one product in a RecyclerView. The
 * constructor takes the product's items, or builds one item from the product's own fields when it
 * has none. Each row writes its edits into its item through a text watcher, and buildProduct puts
 * the items back on the product. A row title shows the unit name for multi-unit products,
 * otherwise the SKU value name when SKUs are shown, otherwise the bare product name.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.resource.values.AppResources;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WarningThresholdAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Product product;
    private List<ProductItem> items = new ArrayList<>();

    public WarningThresholdAdapter(Context context, Product product) {
        this.product = product;
        inflater = LayoutInflater.from(context);

        items.clear();
        // A null or empty item array gets one item made from the product's unit, sell price and
        // uuid, with no SKU values.
        if (product.productItems == null || product.productItems.length == 0) {
            // No items yet: use a single item built from the product itself
            ProductItem item = new ProductItem();
            item.unitUUID = this.product.unitUUID;
            item.itemPrice = this.product.sellPrice;
            item.goodsUUID = this.product.uuid;
            item.unitName = this.product.unit;
            item.skuValues = new SKUValue[0];

            items.add(item);
        } else {
            // The list holds the same item objects as the product's array, so threshold edits
            // reach them directly.
            items.addAll(Arrays.asList(this.product.productItems));
        }
    }

    public WarningViewHolder createWarningViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_warning_threshold, parent, false);
        return new WarningViewHolder(view);
    }

    /**
     * Writes the current items into the product and returns that same product object.
     */
    public Product buildProduct() {
        product.productItems = items.toArray(new ProductItem[items.size()]);
        return product;
    }

    public void bindWarningViewHolder(WarningViewHolder holder, int position) {
        final ProductItem item = items.get(position);

        // Multi-unit is checked first, so a multi-unit product with visible SKUs still shows its
        // unit name.
        if (product.isMultiUnitEnable) {
            holder.nameText.setText(product.name + "(" + item.unitName + ")");
        } else if (!product.isSKUHidden) {
            holder.nameText.setText(product.name + "(" + item.getSkuValueDisplayName() + ")");
        } else {
            holder.nameText.setText(product.name);
        }

        // The old watcher is detached before setText; otherwise setting this row's text would be
        // written into the item the recycled holder showed before.
        if (holder.thresholdWatcher != null) {
            holder.warningEdit.removeTextChangedListener(holder.thresholdWatcher);
        }

        // A threshold of 0 means unset and shows an empty field.
        if (item.warningThreshold != 0) {
            holder.warningEdit.setText(String.valueOf(item.warningThreshold));
        } else {
            holder.warningEdit.setText("");
        }

        // The new watcher is bound to this position's item; empty or unparsable text stores 0, so
        // "" gives 0 and "12.5" gives 12.5.
        holder.thresholdWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                double number = 0.0;
                try {
                    number = Double.parseDouble(text);
                } catch (NumberFormatException ignore) {
                }

                item.warningThreshold = number;
            }
        };
        holder.warningEdit.addTextChangedListener(holder.thresholdWatcher);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWarningViewHolder((WarningViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWarningViewHolder(parent, viewType);
    }

    class WarningViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        EditText warningEdit;
        /**
         * The watcher currently attached to warningEdit, kept so the next bind can detach it.
         */
        TextWatcher thresholdWatcher;

        WarningViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(AppResources.IdRes2.item_warning_threshold_name_tv);
            warningEdit = (EditText) itemView.findViewById(AppResources.IdRes2.item_warning_threshold_et);
        }
    }
}

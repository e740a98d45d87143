/*
 * Lays out manufacturing transactions in a single list: finished products (positive count) come
 * first, then one fixed header row, then ingredients (zero or negative count), each kind with its
 * own layout. fillItems builds this order and records the header index. getItemViewType maps each
 * position to one of three types, and getView dispatches to the matching builder. setItems
 * rebuilds the list but does not call notifyDataSetChanged, so the caller must refresh the view.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.common.resource.R;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述：数据适配类。
 */
public class ManufacturingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Reordered copy of the input plus one placeholder header entry; it is rebuilt in place by
     * fillItems.
     */
    private List<Manifest.ManifestTransaction> items = new ArrayList<>();
    /**
     * Index of the placeholder header row, which always equals the number of finished products.
     */
    private int headerPosition;

    /**
     * 加工类型，成品
     */
    private class CuisineViewHolder {
        /**
         * Row views for a finished product, which has no price column.
         */
        ImageView icon;
        TextView name;
        TextView sku;
        TextView count;
    }

    /**
     * 加工类型，配料
     */
    private class BomViewHolder {
        /**
         * Row views for an ingredient, which adds a money view for its price.
         */
        ImageView icon;
        TextView name;
        TextView sku;
        TextView count;
        MoneyTextView price;
    }

    public ManufacturingAdapter(Context context, List<Manifest.ManifestTransaction> transactions) {
        super();

        this.context = context;
        inflater = LayoutInflater.from(this.context);

        // The list is filled here, so getCount already includes the header before the first layout
        // pass.
        fillItems(transactions);
    }

    private View getCuisineView(int position, View convertView, ViewGroup parent) {
        CuisineViewHolder holder;

        if (convertView == null) {
            holder = new CuisineViewHolder();

            convertView = inflater.inflate(R.layout.item_manufacturing_cuisine, parent, false);
            holder.icon = convertView.findViewById(R.id.manufacturing_cuisine_icon_iv);
            holder.name = convertView.findViewById(R.id.manufacturing_cuisine_name_tv);
            holder.sku = convertView.findViewById(R.id.manufacturing_cuisine_sku_tv);
            holder.count = convertView.findViewById(R.id.manufacturing_cuisine_count_tv);

            convertView.setTag(holder);
        } else {
            holder = (CuisineViewHolder) convertView.getTag();
        }

        Manifest.ManifestTransaction cuisine = (Manifest.ManifestTransaction) getItem(position);

        holder.name.setText(cuisine.productName);

        // A null or empty SKU array hides the line rather than showing an empty text.
        SKUValue[] skuValues = cuisine.getSkuValues();
        if (skuValues == null || skuValues.length == 0) {
            holder.sku.setVisibility(View.GONE);
        } else {
            holder.sku.setVisibility(View.VISIBLE);

            // Each value is appended with a trailing "-", and the last character is then dropped:
            // "Red" and "L" give "Red-L-", which becomes "Red-L". The array is known to be
            // non-empty here, so the cut is always in range.
            StringBuilder skuValueBuilder = new StringBuilder();
            for (SKUValue skuValue : skuValues) {
                skuValueBuilder.append(skuValue.getSkuValue()).append("-");
            }

            holder.sku.setText(skuValueBuilder.substring(0, skuValueBuilder.length() - 1));
        }

        String format;

        // Units with decimal digits show two decimals, e.g. 1.5 becomes "1.50"; otherwise %.0f
        // rounds, so 2.6 shows as "3".
        if (cuisine.unitDigits > 0) {
            format = "数量: %1$.2f%2$s";
        } else {
            format = "数量: %1$.0f%2$s";
        }
        holder.count.setText(String.format(Locale.getDefault(), format, cuisine.productCount, cuisine.productUnit));

        String imageName = cuisine.getProductImageName();
        AvatarUtils.loadProductImage(this.context, imageName, holder.icon, R.drawable.icon_manifest_product_default);

        return convertView;
    }

    private View getBomView(int position, View convertView, ViewGroup parent) {
        BomViewHolder holder;

        if (convertView == null) {
            holder = new BomViewHolder();

            convertView = inflater.inflate(R.layout.item_manufacturing_bom, parent, false);
            holder.icon = convertView.findViewById(R.id.bom_icon_iv);
            holder.name = convertView.findViewById(R.id.bom_name_iv);
            holder.sku = convertView.findViewById(R.id.bom_sku_tv);
            holder.count = convertView.findViewById(R.id.bom_count_iv);
            holder.price = convertView.findViewById(R.id.bom_price_iv);

            convertView.setTag(holder);
        } else {
            holder = (BomViewHolder) convertView.getTag();
        }

        Manifest.ManifestTransaction bom = (Manifest.ManifestTransaction) getItem(position);

        holder.name.setText(bom.productName);

        SKUValue[] skuValues = bom.getSkuValues();
        // Same SKU joining as for finished products.
        if (skuValues == null || skuValues.length == 0) {
            holder.sku.setVisibility(View.GONE);
        } else {
            holder.sku.setVisibility(View.VISIBLE);
            StringBuilder skuValueBuilder = new StringBuilder();
            for (SKUValue skuValue : skuValues) {
                skuValueBuilder.append(skuValue.getSkuValue()).append("-");
            }
            holder.sku.setText(skuValueBuilder.substring(0, skuValueBuilder.length() - 1));
        }

        String format;

        if (bom.unitDigits > 0) {
            format = "%1$.2f%2$s";
        } else {
            format = "%1$.0f%2$s";
        }
        // Ingredient counts are zero or negative, so the absolute value is shown: -0.25 with
        // decimal digits prints as "0.25" followed by the unit.
        holder.count.setText(String.format(Locale.getDefault(), format, Math.abs(bom.productCount), bom.productUnit));

        holder.price.setAmount(bom.productPrice);

        String imageName = bom.getProductImageName();
        AvatarUtils.loadProductImage(this.context, imageName, holder.icon, R.drawable.icon_manifest_product_default);

        return convertView;
    }

    /**
     * Each positive-count transaction is inserted at index 0, so products end up in reverse input
     * order. For input [A(+2), B(-1), C(+1)], the loop gives [C, A, B] with cuisineCount 2, and
     * the header then goes to index 2, giving [C, A, header, B]. An empty input yields just
     * [header], at position 0.
     */
    private void fillItems(List<Manifest.ManifestTransaction> transactions) {
        items.clear();

        int cuisineCount = 0;
        for (Manifest.ManifestTransaction transaction : transactions) {
            if (transaction.productCount > 0) {
                // Inserting at the front keeps every product ahead of every ingredient, which is
                // what lets the product count double as the header index.
                items.add(0, transaction);
                ++cuisineCount;
            } else {
                items.add(transaction);
            }
        }

        // The header position is recorded, and getItemViewType maps it to the header type. This
        // header is added even when there are no transactions.
        headerPosition = cuisineCount;
        items.add(cuisineCount, new Manifest.ManifestTransaction());
    }

    /**
     * Rebuilds items and headerPosition; the view only updates after notifyDataSetChanged.
     */
    public void setItems(List<Manifest.ManifestTransaction> transactions) {
        fillItems(transactions);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Manifest.ManifestTransaction transaction = items.get(position);

        // The header position gives the header type; otherwise a positive count means product,
        // and zero or negative means ingredient.
        if (position == headerPosition) {
            // The header index is checked before the count, so the placeholder's own count fields
            // never decide its type.
            return 1;
        }

        if (transaction.productCount > 0) {
            return 0;
        }

        return 2;
    }

    /**
     * Must match the three values returned by getItemViewType (0, 1 and 2), so that the list view
     * hands each builder a recycled view of its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            return getCuisineView(position, convertView, parent);

        } else if (viewType == 2) {
            return getBomView(position, convertView, parent);

        } else {
            // The header row has no data to bind, so a new header layout is inflated on each call.
            return inflater.inflate(R.layout.item_manufacturing_bom_header, parent, false);
        }
    }
}

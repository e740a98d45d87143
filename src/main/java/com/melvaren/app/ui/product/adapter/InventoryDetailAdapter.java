/*
 * Shows one RecyclerView row for each SKU inventory entry of a single InventoryDetail, with the
 * variant name, average cost, shipment price and stock count. The RecyclerView callbacks delegate
 * to createHolder and bindHolder. bindHolder reads the detail given to the constructor on every
 * bind, and the holder looks up its four TextViews once so that binding only sets text and
 * visibility.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.useragent.RolePermissions;

/**
 * @description: 商品详情界面的列表适配器
 */

public class InventoryDetailAdapter extends RecyclerView.Adapter<InventoryDetailAdapter.InventoryViewHolder> {
    private LayoutInflater inflater;
    private InventoryDetail detail;

    public InventoryDetailAdapter(Context context, InventoryDetail detail) {
        inflater = LayoutInflater.from(context);
        this.detail = detail;
    }

    @Override
    public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(InventoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count is read from the detail's SKU array on every call and matches the array
        // that bindHolder indexes by position.
        return detail.getSkuInventories().length;
    }

    public InventoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R2.LayoutRes.item_product_detail_fg_view, parent, false);
        return new InventoryViewHolder(view);
    }

    public void bindHolder(InventoryViewHolder holder, int position) {
        SKUInventory inventory = detail.getSkuInventories()[position];
        String parentUnit = detail.getProductUnit();
        String skuValueName = inventory.getProductSkuValue();
        // The label falls back in order: SKU value name, then product unit, then a fixed label.
        // For example, an empty SKU name with unit "box" shows "box".
        if (!TextUtils.isEmpty(skuValueName)) {
            holder.nameView.setText(skuValueName);
        } else {
            if (!TextUtils.isEmpty(parentUnit)) {
                holder.nameView.setText(parentUnit);
            } else {
                holder.nameView.setText("无规格");
            }
        }
        //店员账号，不显示均价
        if (!RolePermissions.isClerk()) {
            // Visibility is set in both branches because holders are recycled. A row hidden for a
            // clerk would otherwise stay hidden if the role check changed.
            holder.avgPriceView.setVisibility(View.VISIBLE);
            // Both prices are formatted with two decimal digits.
            String avgPrice = NumberUtils.format(inventory.getAverageCostPrice(), 2);
            holder.avgPriceView.setText(avgPrice);
        } else {
            holder.avgPriceView.setVisibility(View.GONE);
        }

        String sellPrice = NumberUtils.format(inventory.getShipmentPrice(), 2);
        holder.sellPriceView.setText(sellPrice);

        // The count uses the product's own digit count, and the unit is appended with no
        // separator. For example, if format(12, 0) gives "12" and the unit is "pcs", the text is
        // "12pcs".
        String countAndUnit = NumberUtils.format(inventory.currentTotalCount, detail.getUnitDigitCount()) + detail.getProductUnit();
        holder.countView.setText(countAndUnit);
    }

    public class InventoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView avgPriceView;
        TextView sellPriceView;
        TextView countView;

        public InventoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R2.IdRes2.name_detail_tv);
            avgPriceView = itemView.findViewById(R2.IdRes2.avg_price_detail_tv);
            sellPriceView = itemView.findViewById(R2.IdRes2.sell_price_detail_tv);
            countView = itemView.findViewById(R2.IdRes2.count_price_detail_tv);
        }
    }
}

/*
 * Shows manifest transactions as RecyclerView rows with an icon, a name, the quantity with its
 * unit and a sorted SKU line. The adapter keeps its own list: setTransactions copies the given
 * array's elements into it and then refreshes, so later writes to the caller's array don't show.
 * onBindViewHolder sorts a copy of each item's SKU values with one shared comparator and joins
 * them with hyphens. It hides the SKU view when an item has no SKU values.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.comparator.SkuValueComparator;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description：迁移流水适配器
 */
public class MigrateAdapter extends RecyclerView.Adapter<MigrateAdapter.MigrateViewHolder> {

    private LayoutInflater inflater;

    /**
     * Starts empty. Only setTransactions changes its contents.
     */
    private List<Manifest.ManifestTransaction> transactions;

    /**
     * Created once and reused on every bind to order SKU values before they are joined.
     */
    private final SkuValueComparator skuComparator;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public MigrateAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.transactions = new ArrayList<>();
        this.skuComparator = new SkuValueComparator();
    }

    /**
     * 创建MigrateViewHolder实例
     *
     * @param parent   父容器
     * @param viewType 视图类型
     *
     * @return MigrateViewHolder holder
     */
    @Override public MigrateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.layout.item_migrate_view, parent, false);
        return new MigrateViewHolder(view);
    }

    /**
     * 绑定数据
     *
     * @param holder    MigrateViewHolder实例
     * @param position  items下标
     */
    @Override public void onBindViewHolder(MigrateViewHolder holder, final int position) {

        Manifest.ManifestTransaction item = transactions.get(position);
        String imageName = item.getProductImageName();
        String productName = item.getProductName();
        double productCount = item.getProductCount();
        String productUnit = item.getProductUnit();
        // The context comes from the row view, since the adapter keeps no Context.
        AvatarUtils.loadImage(holder.icon.getContext(), imageName, holder.icon, AppResources.drawable.icon_product_default);
        holder.nameView.setText(productName);
        // The raw double is concatenated, so whole counts keep a decimal: 3.0 with unit box gives
        // 3.0box. Unit digits are not used here.
        holder.countView.setText(productCount + productUnit);
        SKUValue[] skuValues = item.getSkuValues();
        if (skuValues == null || skuValues.length == 0) {
            holder.skuView.setVisibility(View.GONE);
        } else {
            holder.skuView.setVisibility(View.VISIBLE);
            // Sorting a copy leaves the order of the transaction's own array untouched.
            List<SKUValue> itemSkuValues = new ArrayList<>();
            Collections.addAll(itemSkuValues, skuValues);
            Collections.sort(itemSkuValues, skuComparator);
            StringBuilder builder = new StringBuilder();
            for (SKUValue skuValue : itemSkuValues) {
                builder.append(skuValue.getSkuValue()).append("-");
            }
            // Cuts the last hyphen. The array is non-empty on this branch, so the builder holds at
            // least one, and sorted values red and L give red-L.
            holder.skuView.setText(builder.substring(0, builder.length() - 1));
        }
    }

    /**
     * 设置更新数据
     *
     * @param transactions 流水数据
     */
    public void setTransactions(Manifest.ManifestTransaction[] transactions) {
        // The old size is read before clearing so the range notify covers the rows shown before
        // the swap.
        int size = this.transactions.size();
        this.transactions.clear();
        // Copies the array's elements into the adapter's list and does not keep the array. A null
        // array throws here.
        Collections.addAll(this.transactions, transactions);
        notifyDataSetChanged();
        notifyItemRangeChanged(0, size);
    }

    /**
     * 返回item数量
     *
     * @return 显示的数量
     */
    @Override public int getItemCount() {
        return transactions.size();
    }

    /**
     * Views of one migrate row, found once when the holder is created.
     */
    public class MigrateViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView icon;
        TextView nameView;
        TextView countView;
        TextView skuView;
        public MigrateViewHolder(View itemView) {
            super(itemView);
            icon = (RoundedImageView) itemView.findViewById(AppResources.id.img_migrate_iv);
            nameView = (TextView) itemView.findViewById(AppResources.id.name_migrate_tv);
            countView = (TextView) itemView.findViewById(AppResources.id.count_migrate_tv);
            skuView = (TextView) itemView.findViewById(AppResources.id.sku_name_migrate_adapter_tv);
        }
    }
}

/*
 * Shows one RecyclerView row per transaction with product name, count and unit, and image, using
 * the item_migrate_view layout. The constructor copies the given list, so later changes to the
 * caller's list do not alter the rows. No method changes the copy, so the row count is fixed at
 * construction.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.resource.base.R;
import com.melvaren.lib.modcore.model.Manifest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：搬单列表展示
 */
public class MigrateListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Manifest.ManifestTransaction> transactions;
    private LayoutInflater inflater;

    public MigrateListAdapter(Context context, List<Manifest.ManifestTransaction> transactions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Copies into a new ArrayList; a null argument fails in addAll with NullPointerException.
        this.transactions = new ArrayList<>();
        this.transactions.addAll(transactions);
    }

    @Override
    public MigrateListAdapter.MigrateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_migrate_view, parent, false);
        return new MigrateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MigrateViewHolder handler = (MigrateViewHolder) holder;
        Manifest.ManifestTransaction transaction = transactions.get(position);
        handler.productName.setText(transaction.getProductName());
        // The count always goes through NumberUtils.formatNumber, whatever its unit digits, and
        // the unit is appended directly after it.
        handler.countText.setText(NumberUtils.formatNumber(transaction.getProductCount()) + transaction.getProductUnit());

        String imageName = transaction.getProductImageName();
        // Passes the default product drawable to AvatarUtils along with the image name.
        AvatarUtils.loadImage(context, imageName, handler.productImage,
                R.drawable.icon_product_default);

    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }


    class MigrateViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView productImage;
        TextView productName;
        TextView skuName;
        TextView countText;

        public MigrateViewHolder(View itemView) {
            super(itemView);
            productImage = (RoundedImageView) itemView.findViewById(R.id.img_migrate_iv);
            productName = (TextView) itemView.findViewById(R.id.name_migrate_tv);
            skuName = (TextView) itemView.findViewById(R.id.sku_name_migrate_adapter_tv);
            countText = (TextView) itemView.findViewById(R.id.count_migrate_tv);
            // The SKU label is hidden once, when the holder is created. Binding never shows it
            // again, so reused holders keep it hidden.
            skuName.setVisibility(View.GONE);
        }


    }
}

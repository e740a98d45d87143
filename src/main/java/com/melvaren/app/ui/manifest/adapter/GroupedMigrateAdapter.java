/*
 * Shows one RecyclerView row per key of an ArrayMap of transaction groups. Each row takes its name
 * and image from the group's first transaction and joins the counts of every transaction in the
 * group. Rows map to map indexes through keyAt, so row order follows the ArrayMap's index order.
 * The constructor stores the caller's map itself rather than a copy, so later changes to it appear
 * when rows are next bound.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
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

import java.util.List;

public class GroupedMigrateAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Every list must hold at least one transaction, because binding reads element 0.
     */
    private ArrayMap<String, List<Manifest.ManifestTransaction>> groups;
    private LayoutInflater inflater;

    public GroupedMigrateAdapter(Context context,
                                 ArrayMap<String, List<Manifest.ManifestTransaction>> groups) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public GroupedMigrateAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_migrate_view, parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GroupViewHolder viewHolder = (GroupViewHolder) holder;

        // The position is used as an ArrayMap index to get the key, and the key then fetches that
        // group's list.
        String product = groups.keyAt(position);
        List<Manifest.ManifestTransaction> transactions = groups.get(product);

        // The first transaction supplies the name and image for the whole group.
        Manifest.ManifestTransaction transaction = transactions.get(0);
        viewHolder.productName.setText(transaction.getProductName());
        // The SKU label is hidden on every bind, so a reused holder never shows it.
        viewHolder.skuName.setVisibility(View.GONE);

        // 每个单位的数量用 ";" 连接
        StringBuilder sb = new StringBuilder();
        for (Manifest.ManifestTransaction unitTransaction : transactions) {
            // With zero unit digits the count is cast to int, which drops any fraction. Two such
            // transactions of 3 "box" and 12 "piece" build "3box;12piece;".
            if (unitTransaction.getUnitDigits() == 0) {
                sb.append((int) unitTransaction.getProductCount());
            } else {
                sb.append(NumberUtils.formatNumber(unitTransaction.getProductCount()));
            }
            sb.append(unitTransaction.getProductUnit()).append(";");
        }

        // This removes the trailing ";", so the example above displays as "3box;12piece". If
        // nothing was appended, countText keeps its previous text.
        if (sb.length() > 0) {
            viewHolder.countText.setText(sb.substring(0, sb.length() - 1));
        }

        String imageName = transaction.getProductImageName();
        // Passes the default product drawable to AvatarUtils along with the image name.
        AvatarUtils.loadImage(context, imageName, viewHolder.productImage,
                R.drawable.icon_product_default);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Looks up the row's four views once, when the holder is created.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView productImage;
        TextView productName;
        TextView skuName;
        TextView countText;

        public GroupViewHolder(View itemView) {
            super(itemView);
            productImage = (RoundedImageView) itemView.findViewById(R.id.img_migrate_iv);
            productName = (TextView) itemView.findViewById(R.id.name_migrate_tv);
            skuName = (TextView) itemView.findViewById(R.id.sku_name_migrate_adapter_tv);
            countText = (TextView) itemView.findViewById(R.id.count_migrate_tv);
        }
    }
}

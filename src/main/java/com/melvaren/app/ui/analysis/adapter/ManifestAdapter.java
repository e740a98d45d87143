/*
 * Lists sales manifests as rows showing id, operator, time, a status tag, optional profit figures,
 * a remark line and the final amount. The constructor copies the given list, so later changes to
 * the caller's list do not reach the adapter. getView recycles rows through ManifestViewHolder.
 * Because a recycled row may have shown another manifest, every bind sets the text and visibility
 * of each changing field.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.resources.common.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.OrderProductSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ManifestAdapter extends BaseAdapter {

    private List<Manifest> manifests;
    private Context context;
    /**
     * Month-day and 24-hour time, with no year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
    /**
     * When false, the profit fields are hidden on every row.
     */
    private boolean showProfit = true;

    /**
     * Shows profit unless told otherwise.
     */
    public ManifestAdapter(Context context, List<Manifest> manifests) {
        this(context, manifests, true);
    }

    public ManifestAdapter(Context context, List<Manifest> manifests, boolean showProfit) {
        this.context = context;
        this.manifests = new ArrayList<>();
        this.manifests.addAll(manifests);
        this.showProfit = showProfit;
    }

    public Manifest getManifest(int position) {
        return manifests.get(position);
    }

    @Override
    public int getCount() {
        return manifests.size();
    }

    @Override
    public Object getItem(int position) {
        return getManifest(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManifestViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_custom_manifest, parent, false);
            viewHolder = new ManifestViewHolder();
            viewHolder.customManifestLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes2.custom_manifest_rl);
            viewHolder.manifestIdTv = (TextView) convertView.findViewById(AppResources.IdRes2.manifest_id_tv);
            viewHolder.ordersNameTv = (TextView) convertView.findViewById(AppResources.IdRes2.orders_name_tv);
            viewHolder.timeTv = (TextView) convertView.findViewById(AppResources.IdRes2.time_tv);
            viewHolder.memoTv = (TextView) convertView.findViewById(AppResources.IdRes2.memo_tv);
            viewHolder.priceTv = (MoneyTextView) convertView.findViewById(AppResources.IdRes2.price_tv);
            viewHolder.profitAmountTv = (TextView) convertView.findViewById(AppResources.IdRes2.profit_amount_tv);
            viewHolder.profitRatioTv = (TextView) convertView.findViewById(AppResources.IdRes2.profit_ratio_tv);
            viewHolder.manifestDescTv = (TextView) convertView.findViewById(AppResources.IdRes2.manifest_desc_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ManifestViewHolder) convertView.getTag();
        }

        // Odd rows use the white ripple background and even rows the gray one.
        if (position % 2 != 0) {
            convertView.setBackgroundResource(AppResources.DrawableRes2.background_white_ripple);
        } else {
            convertView.setBackgroundResource(AppResources.DrawableRes2.background_gray_ripple);
        }

        Manifest manifest = manifests.get(position);
        viewHolder.manifestIdTv.setText(manifest.getId());
        viewHolder.ordersNameTv.setText("开单人: " + manifest.getOperator());
        // The manifest time is in seconds; the long literal 1000L keeps the multiplication in long
        // arithmetic and gives the milliseconds Date expects.
        String timeStr = "开单时间: " + dateFormat.format(new Date(manifest.getDateInSecond() * 1000L));
        viewHolder.timeTv.setText(timeStr);
        // Returned takes precedence over unpaid, so a returned unpaid manifest shows only 已退单.
        // With neither, the tag is made invisible, which keeps its space in the layout.
        if (manifest.isReturned()) {
            viewHolder.manifestDescTv.setVisibility(View.VISIBLE);
            viewHolder.manifestDescTv.setText("已退单");
        } else if(!manifest.isHasManifestPayed()) {
            viewHolder.manifestDescTv.setVisibility(View.VISIBLE);
            viewHolder.manifestDescTv.setText("待付款");
        } else {
            viewHolder.manifestDescTv.setVisibility(View.INVISIBLE);
        }

        // Profit is hidden for returned manifests even when showProfit is true.
        if (showProfit && !manifest.isReturned()) {
            viewHolder.profitAmountTv.setVisibility(View.VISIBLE);
            viewHolder.profitRatioTv.setVisibility(View.VISIBLE);
            viewHolder.profitAmountTv.setText(String.format(Locale.getDefault(), "毛利额: ￥%.2f", manifest.profitAmount));
            viewHolder.profitRatioTv.setText("毛利率: " + NumberUtils.formatRatio(manifest.profitRatio));
        } else {
            viewHolder.profitAmountTv.setVisibility(View.INVISIBLE);
            viewHolder.profitRatioTv.setVisibility(View.INVISIBLE);
        }

        String remark = manifest.getManifestRemark();
        // An empty remark is replaced by a summary built from the manifest's transactions when
        // they exist; otherwise the stored remark is shown as is.
        remark = "备注: " + (TextUtils.isEmpty(manifest.getManifestRemark()) && manifest.getManifestTransactions() != null
                        ? OrderProductSummary.buildProductSummary(Arrays.asList(manifest.getManifestTransactions()))
                        : remark);
        viewHolder.memoTv.setText(remark);
        // The shown price comes from calculateFinalAmount rather than a stored field.
        double amount = manifest.calculateFinalAmount();
        viewHolder.priceTv.setAmount(amount);

        return convertView;
    }

    private static class ManifestViewHolder {
        RelativeLayout customManifestLayout;
        TextView ordersNameTv;
        TextView timeTv;
        TextView manifestIdTv;
        TextView memoTv;
        MoneyTextView priceTv;
        TextView profitAmountTv;
        TextView profitRatioTv;
        TextView manifestDescTv;
    }
}

/*
 * Binds each manifest transaction to a recycled row that shows the product name, count with unit,
 * price, SKU text and image. The display mode fixed at construction decides what else appears:
 * modes 0 and 1 show a discount badge, while modes 6 and 7 hide the price and show a point icon
 * that toggles the swipe menu of the list view passed in. setSelectedUuid highlights the count of
 * one product, but it does not refresh the list, so the caller must notify the adapter afterwards.
 * A zero price shows a gift label in every mode.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.ProductSkuUtils;
import com.melvaren.app.ui.resource.R;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 功能描述：单据详情列表的数据适配类。
 */
public class ManifestDetailAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list, held by reference rather than copied, so changes the caller makes show up
     * after the next notifyDataSetChanged.
     */
    private List<Manifest.ManifestTransaction> transactions;
    /**
     * Only 0, 1, 6 and 7 have their own branch in getView; any other value only hides the discount
     * badge.
     */
    private int displayMode;
    /**
     * Swipe list that hosts this adapter; the point-icon clicks in modes 6 and 7 open and close
     * its menu.
     */
    private SwipeMenuListView menuListView;
    /**
     * Product UUID whose count is drawn in highlightColor; null or empty highlights nothing.
     */
    private String selectedUuid;
    /**
     * Both colours are resolved once here, so the per-row binding needs no resource lookups.
     */
    private int normalColor;
    private int highlightColor;

    public ManifestDetailAdapter(Context context, List<Manifest.ManifestTransaction> transactions, int displayMode, SwipeMenuListView menuListView) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.transactions = transactions;
        this.displayMode = displayMode;
        this.menuListView = menuListView;
        this.normalColor = this.context.getResources().getColor(R.color.font_main);
        this.highlightColor = this.context.getResources().getColor(R.color.font_primary);
    }

    /**
     * Only stores the value; rows change colour the next time getView binds them.
     */
    public void setSelectedUuid(String selectedUuid) {
        this.selectedUuid = selectedUuid;
    }

    @Override
    public int getCount() {
        // A null list behaves as an empty one.
        return this.transactions != null ? this.transactions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.transactions != null ? this.transactions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every field of the row is rebound on each call, because a recycled convertView still holds
     * the previous row's values.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DetailViewHolder detailViewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_manifest_detail, parent, false);
            detailViewHolder = new DetailViewHolder();

            detailViewHolder.productIcon = convertView.findViewById(R.id.product_icon_iv);
            detailViewHolder.productName = convertView.findViewById(R.id.product_name_tv);
            detailViewHolder.productCount = convertView.findViewById(R.id.product_count_tv);
            detailViewHolder.productDiscount = convertView.findViewById(R.id.product_discount_tv);
            detailViewHolder.productPrice = convertView.findViewById(R.id.product_price_tv);
            detailViewHolder.productSku = convertView.findViewById(R.id.product_sku_tv);
            detailViewHolder.pointIcon = convertView.findViewById(R.id.point_iv);

            convertView.setTag(detailViewHolder);
        } else {
            detailViewHolder = (DetailViewHolder) convertView.getTag();
        }

        Manifest.ManifestTransaction transaction = this.transactions.get(position);
        detailViewHolder.productName.setText(transaction.getProductName());
        // The count and unit are joined with no space between them, after an "x " prefix; mode 7
        // later overwrites this without the prefix.
        detailViewHolder.productCount.setText("x " + transaction.getProductCount() + transaction.getProductUnit());
        detailViewHolder.productPrice.setAmount(transaction.getProductPrice());

        // Both branches set a colour, so a recycled row that was highlighted returns to the normal
        // colour.
        if (!TextUtils.isEmpty(selectedUuid) && transaction.getProductUUID().equals(selectedUuid))
            detailViewHolder.productCount.setTextColor(highlightColor);
        else
            detailViewHolder.productCount.setTextColor(normalColor);

        // 0、1 显示折扣；6、7 隐藏折扣和价格，显示左滑菜单按钮
        switch (displayMode) {
            case 0:
            case 1: {
                double discount = transaction.getProductDiscount();
                // Only fractions in [0, 1) show a badge: 0.85 shows it, while 1.0 (no discount) or
                // -0.1 hide it.
                if (discount >= 1 || discount < 0) {
                    detailViewHolder.productDiscount.setVisibility(View.GONE);
                } else {
                    detailViewHolder.productDiscount.setVisibility(View.VISIBLE);
                    detailViewHolder.productDiscount.setDiscountContainGift(discount);
                }
                break;
            }

            case 6: {
                detailViewHolder.productDiscount.setVisibility(View.GONE);
                detailViewHolder.productPrice.setVisibility(View.GONE);
                detailViewHolder.pointIcon.setVisibility(View.VISIBLE);

                // The list view counts its header views in item positions, so the adapter position
                // is shifted by them: position 2 with one header opens the menu at 3.
                final int headerViewsCount = menuListView.getHeaderViewsCount();
                final int headerPosition = position + headerViewsCount;

                // A new listener is set on every bind so that it captures this row's position,
                // since the icon view is reused across rows.
                detailViewHolder.pointIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuListView.isMenuOpen()) {
                            // 如果左滑菜单已经打开，则关闭。
                            menuListView.smoothCloseMenu();
                        } else {
                            // 如果左滑菜单没有打开，则打开。
                            menuListView.smoothOpenMenu(headerPosition);
                        }
                    }
                });

                break;
            }

            case 7: {
                detailViewHolder.productDiscount.setVisibility(View.GONE);
                detailViewHolder.productPrice.setVisibility(View.GONE);
                detailViewHolder.pointIcon.setVisibility(View.VISIBLE);
                // Mode 7 shows the bare count and unit, e.g. the count followed directly by its
                // unit, with no "x " prefix.
                detailViewHolder.productCount.setText(transaction.getProductCount() + transaction.getProductUnit());

                detailViewHolder.pointIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuListView.isMenuOpen()) {
                            // 如果左滑菜单已经打开，则关闭。
                            menuListView.closeMenu();
                        } else {
                            // 如果左滑菜单没有打开，则打开。
                            menuListView.smoothOpenMenu(position);
                        }
                    }
                });

                break;
            }

            default: {
                detailViewHolder.productDiscount.setVisibility(View.GONE);
                break;
            }
        }

        // This runs after the switch, so a zero-priced item shows the gift label even in modes
        // where the badge was just hidden.
        if (transaction.getProductPrice() == 0) {
            detailViewHolder.productDiscount.setVisibility(View.VISIBLE);
            detailViewHolder.productDiscount.setText("赠品");
        }

        // The SKU line is always made visible; when there is no SKU text, the no-SKU string is
        // shown instead of an empty line.
        String skuName = ProductSkuUtils.getSkuText(transaction);
        detailViewHolder.productSku.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(skuName)) {
            detailViewHolder.productSku.setText(skuName);
        } else {
            detailViewHolder.productSku.setText(R.string.no_sku);
        }

        String imageName = transaction.getProductImageName();
        // The default drawable is passed so that rows without a usable image still show a product
        // placeholder.
        AvatarUtils.loadProductImage(this.context, imageName, detailViewHolder.productIcon, R.drawable.icon_manifest_product_default);

        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private static class DetailViewHolder {
        ImageView productIcon;
        TextView productName;
        TextView productCount;
        DiscountTextView productDiscount;
        MoneyTextView productPrice;
        TextView productSku;
        ImageView pointIcon;
    }

}

/*
 * Shows one list row per group in an ordered map of transaction lists, inside a swipe-menu list.
 * getCount and getGroupTransactions both index the map by position, so row i always shows the
 * group at map index i. getView reuses rows through a holder stored as the view tag. It fills the
 * icon and name from the group's first transaction, hides the SKU, price and discount views, and
 * joins the count and unit of each transaction into one line. Tapping a row's menu dot toggles the
 * swipe menu of the list given to the constructor.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Description：流水详情适配器
 */

public class GroupedManifestDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Groups of transactions keyed by string. The key is only used to find the list at an index
     * and is never displayed. The map is held by reference, not copied.
     */
    private ArrayMap<String, List<Manifest.ManifestTransaction>> groups;
    /**
     * List whose swipe menus the row dot opens and closes. It must be non-null before any dot is
     * tapped.
     */
    private SwipeMenuListView menuListView;

    /**
     * 构造方法
     *
     * @param context          上下文
     * @param data             数据
     * @param swipeMenuListView 滑动菜单视图
     */
    public GroupedManifestDetailAdapter(Context context,
                                  ArrayMap<String, List<Manifest.ManifestTransaction>> data,
                                  SwipeMenuListView swipeMenuListView) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        groups = data;
        this.menuListView = swipeMenuListView;
    }

    /**
     * 根据下标获取组中的所有元素
     *
     * @param position items中的下标
     *
     * @return List
     */
    public List<Manifest.ManifestTransaction> getGroupTransactions(int position) {
        // Looks up by the map's internal index, not by key. Position must lie between 0 and
        // getCount() - 1.
        String key = this.groups.keyAt(position);
        return this.groups.get(key);
    }

    @Override public int getCount() {
        return groups.size();
    }

    @Override public Object getItem(int i) {
        return getGroupTransactions(i);
    }

    @Override public long getItemId(int i) {
        // The row position doubles as the id, so ids shift when groups are added or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        DetailViewHolder viewHolder;

        // A new row is inflated and its child views are cached in a holder set as the tag. Reused
        // rows take that holder back, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.layout.item_manifest_detail, parent, false);
            viewHolder = new DetailViewHolder();
            viewHolder.icon = (RoundedImageView) convertView.findViewById(AppResources.id.product_icon_iv);
            viewHolder.nameView = (AutofitTextView) convertView.findViewById(AppResources.id.product_name_tv);
            viewHolder.skuView = (TextView) convertView.findViewById(AppResources.id.product_sku_tv);
            viewHolder.priceView = (MoneyTextView) convertView.findViewById(AppResources.id.product_price_tv);
            viewHolder.discountView = (DiscountTextView) convertView.findViewById(AppResources.id.product_discount_tv);
            viewHolder.countView = (TextView) convertView.findViewById(AppResources.id.product_count_tv);
            viewHolder.menuPointView = (ImageView) convertView.findViewById(AppResources.id.point_iv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DetailViewHolder) convertView.getTag();
        }

        List<Manifest.ManifestTransaction> list = getGroupTransactions(position);
        // The group's first transaction supplies the icon and name for the whole row, so each
        // group must hold at least one transaction or get(0) throws.
        Manifest.ManifestTransaction transaction = list.get(0);
        String imageName = transaction.getProductImageName();
        AvatarUtils.loadImage(context, imageName, viewHolder.icon, AppResources.drawable.icon_manifest_product_default);
        viewHolder.nameView.setText(transaction.getProductName());
        // These views are hidden on every bind, so a reused row shows none of them.
        viewHolder.skuView.setVisibility(View.GONE);
        viewHolder.priceView.setVisibility(View.GONE);
        viewHolder.discountView.setVisibility(View.GONE);

        StringBuilder stringBuilder = new StringBuilder();
        for (Manifest.ManifestTransaction manifestTransaction : list) {
            // Zero unit digits cast the count to int to drop the fraction, so 3.0 prints as 3; the
            // cast truncates, so 2.7 prints as 2. Otherwise the double prints as it is, e.g. 1.5.
            if (manifestTransaction.getUnitDigits() == 0) {
                stringBuilder.append((int) manifestTransaction.getProductCount());
            } else {
                stringBuilder.append(manifestTransaction.getProductCount());
            }
            stringBuilder.append(manifestTransaction.getProductUnit()).append(";");
        }
        // Each pass appends a semicolon, and the last one is cut off here. For example, counts 3
        // box and 1.5 kg give 3box;1.5kg.
        if (stringBuilder.toString().length() > 0) {
            viewHolder.countView.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
        }

        // The dot is made visible and its listener replaced on every bind, so the captured
        // position matches the row now shown.
        viewHolder.menuPointView.setVisibility(View.VISIBLE);
        viewHolder.menuPointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the list reports an open menu, the tap only closes it. Otherwise it animates
                // open the menu at this row's position.
                if (menuListView.isMenuOpen()) {
                    menuListView.closeMenu();
                } else {
                    menuListView.smoothOpenMenu(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches one row's child views so rebinding skips findViewById.
     */
    private class DetailViewHolder {
        RoundedImageView icon;

        AutofitTextView nameView;

        TextView skuView;

        MoneyTextView priceView;

        DiscountTextView discountView;

        TextView countView;

        ImageView menuPointView;
    }
}

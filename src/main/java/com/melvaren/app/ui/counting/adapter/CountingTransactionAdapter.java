/*
 * Binds counting transactions to list rows, one item_has_count_view per transaction, reusing
 * recycled rows through a ViewHolder kept in the view tag. It holds its own ArrayList copy of the
 * data, which setTransactions replaces. showMenu is fixed at construction and showProfit can
 * change later; both are read on each bind. Clicking a row's menu icon calls the registered
 * OnItemMenuClickListener with the position and the transaction at that position.
 */
package com.melvaren.app.ui.counting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建描述：[盘点单适配器]
 */

public class CountingTransactionAdapter extends BaseAdapter {

    private Context context;
    private List<CountingTransaction> transactions;
    private LayoutInflater inflater;
    private boolean showMenu;
    private OnItemMenuClickListener itemMenuListener;

    private boolean showProfit;

    /**
     * Copies the given list into its own ArrayList, so a fixed-size list such as the one from
     * Arrays.asList can be passed and later cleared by setTransactions.
     */
    public CountingTransactionAdapter(Context context, List<CountingTransaction> transactionList, boolean menu) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.transactions = new ArrayList<>();
        this.transactions.addAll(transactionList);
        this.showMenu = menu;
    }

    public CountingTransaction getTransaction(int position) {
        return transactions.get(position);
    }

    /**
     * 得到盘点的商品列表
     */
    public List<CountingTransaction> getTransactions() {
        // Returns the live internal list, and changes made through it reach the screen only after
        // notifyDataSetChanged.
        return transactions;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        this.itemMenuListener = listener;
    }

    /**
     * 替换列表数据
     */
    public void setTransactions(List<CountingTransaction> newActivities) {
        // Clears first, so passing null empties the list instead of keeping the old rows.
        this.transactions.clear();
        if (newActivities != null) {
            this.transactions.addAll(newActivities);
        }

        notifyDataSetChanged();
    }

    public void setShowProfit(boolean showProfit) {
        this.showProfit = showProfit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return getTransaction(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Only new rows inflate and look up their views; recycled rows get their holder back from
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R2.LayoutRes.item_has_count_view, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.photoView = (RoundedImageView) convertView.findViewById(R2.IdRes2.photo_product_iv);
            viewHolder.nameView = (TextView) convertView.findViewById(R2.IdRes2.name_product_tv);
            viewHolder.sizeView = (UnitTextView) convertView.findViewById(R2.IdRes2.size_product_tv);
            viewHolder.moneyView = (MoneyTextView) convertView.findViewById(R2.IdRes2.money_product_tv);
            viewHolder.menuView = (ImageView) convertView.findViewById(R2.IdRes2.menu_item_iv);

            viewHolder.skuView = (TextView) convertView.findViewById(R2.IdRes2.sku_name_adapter_tv);
            viewHolder.profitView = (UnitTextView) convertView.findViewById(R2.IdRes2.profit_product_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CountingTransaction transaction = getTransaction(position);

        String productImageName = transaction.productImageName;
        String productName = transaction.productName;
        String unit = transaction.productUnit;
        String skuName = transaction.productSkuValue;

        this.loadProductImage(viewHolder.photoView, productImageName);
        viewHolder.nameView.setText(productName);
        // The after-count is joined directly to the unit text.
        viewHolder.sizeView.setText(transaction.productCountAfter + unit);
        viewHolder.moneyView.setAmount(transaction.averagePriceAfter);

        // The listener is set on every bind because the row may have been recycled from another
        // position. It reads the listener and the transaction at click time, so a listener
        // registered after binding still works.
        viewHolder.menuView.setOnClickListener(v -> {
            if (itemMenuListener != null) {
                CountingTransaction current = transactions.get(position);
                itemMenuListener.onItemMenuClick(position, current);
            }
        });
        // Each optional view is set visible or gone in both branches, since a recycled row keeps
        // whatever state its last item left.
        if (TextUtils.isEmpty(skuName)) {
            viewHolder.skuView.setVisibility(View.GONE);
        } else {
            viewHolder.skuView.setVisibility(View.VISIBLE);
            viewHolder.skuView.setText(skuName);
        }

        if (showMenu) {
            viewHolder.menuView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.menuView.setVisibility(View.GONE);
        }

        if (showProfit) {
            viewHolder.profitView.setVisibility(View.VISIBLE);
            viewHolder.profitView.setTailCharacter(transaction.productUnit);
            // 盈亏 = 盘点后的数量 - 盘点前的数量
            viewHolder.profitView.setText(String.valueOf(transaction.productCountAfter - transaction.productCountBefore));
        } else {
            viewHolder.profitView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void loadProductImage(ImageView imageView, String iconName) {
        // Without an image name the default drawable is set directly; otherwise loading goes to
        // AvatarUtils, which is also handed the default drawable.
        if (!TextUtils.isEmpty(iconName)) {
            AvatarUtils.loadImage(context, iconName, imageView, R2.DrawableRes2.icon_product_default);
        } else {
            imageView.setImageResource(R2.DrawableRes2.icon_product_default);
        }
    }

    class ViewHolder {
        RoundedImageView photoView; // 商品图片
        TextView nameView; // 商品名称
        UnitTextView sizeView; // 盘点后的数量
        MoneyTextView moneyView; // 盘点后的均价
        /**
         * Per-row menu icon, visible only when showMenu is set.
         */
        ImageView menuView;

        /**
         * SKU value, hidden when empty.
         */
        TextView skuView;
        /**
         * Difference of after minus before, negative for a shortage, with the unit as its tail.
         */
        UnitTextView profitView;
    }

    public interface OnItemMenuClickListener {
        void onItemMenuClick(int position, CountingTransaction item);
    }
}

/*
 * Binds an array of transaction wrappers into RecyclerView rows for picking items to return. Each
 * wrapper pairs a manifest transaction with a chosen-count string. onBindViewHolder shows the
 * name, SKU values, bought quantity, unit price and a gift or discount badge. When the chosen
 * count is not "0", it also shows that count with a selected check mark. Row taps are passed by
 * position to an optional ItemClickListener. setTransactions swaps the array without notifying the
 * RecyclerView.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * Description：退货流水列表适配器
 */
public class ManifestReturnAdapter extends RecyclerView.Adapter<ManifestReturnAdapter.ReturnViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts empty, so getItemCount is 0 before data arrives. The constructor or setTransactions
     * may set it to null, which getItemCount treats as zero rows.
     */
    private TransactionBean[] transactions = new TransactionBean[0];
    /**
     * Optional. While it is null, taps on rows do nothing.
     */
    private ItemClickListener listener;

    /**
     * Description：构造方法
     *
     * @param context 上下文实例
     * @param data    数据
     */
    public ManifestReturnAdapter(Context context, TransactionBean[] data) {
        this.context = context;
        this.transactions = data;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Holds one return row's views, looked up once when the holder is created.
     */
    class ReturnViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView checkView;
        ImageView iconView;

        TextView nameView;
        TextView skuView;
        MoneyTextView priceView;

        DiscountTextView discountView;
        TextView countView;

        TextView chosenCountView;

        ReturnViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            checkView = (ImageView) itemView.findViewById(AppResources.id.return_product_check_iv);
            iconView = (ImageView) itemView.findViewById(AppResources.id.return_product_icon_iv);

            nameView = (TextView) itemView.findViewById(AppResources.id.return_product_name_tv);
            skuView = (TextView) itemView.findViewById(AppResources.id.return_product_sku_tv);
            priceView = (MoneyTextView) itemView.findViewById(AppResources.id.return_product_price_tv);

            discountView = (DiscountTextView) itemView.findViewById(AppResources.id.return_product_discount_tv);
            countView = (TextView) itemView.findViewById(AppResources.id.return_product_count_tv);

            chosenCountView = (TextView) itemView.findViewById(AppResources.id.return_product_chosen_count_tv);
        }
    }

    /**
     * Description：创建ReturnViewHolder实例
     *
     * @param parent   viewGroup实例
     * @param viewType 视图类型
     * @return ReturnViewHolder实例
     */
    @Override public ReturnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.layout.item_manifest_return, parent, false);
        return new ReturnViewHolder(view);
    }

    /**
     * Description：设置点击监听回调
     *
     * @param listener 监听回调
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Description：绑定view并设置相关数值
     *
     * @param holder   ReturnViewHolder实例
     * @param position items中的下标
     */
    @Override public void onBindViewHolder(ReturnViewHolder holder, final int position) {

        // The transaction and the chosen count come from the same wrapper. Count must be non-null
        // because equals is called on it below.
        Manifest.ManifestTransaction transaction = transactions[position].getManifestTransaction();
        String count = transactions[position].getCount();

        holder.nameView.setText(transaction.getProductName());
        StringBuilder builder = new StringBuilder();
        SKUValue[] skuValues = transaction.getSkuValues();
        // 显示商品sku
        for (SKUValue skuValue : skuValues) {
            builder.append(skuValue.getSkuValue()).append(";");
        }
        if (TextUtils.isEmpty(builder.toString().trim())) {
            holder.skuView.setVisibility(View.GONE);
        } else {
            holder.skuView.setText(builder.toString().trim());
            holder.skuView.setVisibility(View.VISIBLE);
        }

        // 显示商品购买数量
        String value = NumberUtils.format(transaction.getProductCount(), transaction.getUnitDigits());
        // Shown as x, the formatted quantity and the unit, e.g. "x 2box". The quantity is
        // formatted with the transaction's unit digits.
        holder.countView.setText("x " + value + transaction.getProductUnit());

        // 显示商品单价
        double price = transaction.getProductPrice();
        holder.priceView.setAmount(price);
        double discount = transaction.getProductDiscount();
        // Discounts at or above 1 are clamped to 1.0, so 1.2 hides the badge just as 1 does.
        discount = discount < 1 ? discount : 1.0;
        // A zero price takes precedence over any discount and shows the gift label. Only a priced
        // item with a discount below 1, such as 0.8, shows the discount badge.
        if (price == 0) {
            holder.discountView.setVisibility(View.VISIBLE);
            holder.discountView.setText("赠品");
        } else if (discount < 1.0) {
            // 折扣小于1时显示折扣
            holder.discountView.setVisibility(View.VISIBLE);
            holder.discountView.setDiscount(discount);
        } else {
            holder.discountView.setVisibility(View.GONE);
        }

        // 显示退货数量
        if (count.equals("0")) {
            holder.chosenCountView.setVisibility(View.GONE);
            holder.checkView.setSelected(false);
        } else {
            holder.chosenCountView.setVisibility(View.VISIBLE);
            holder.chosenCountView.setText("已选 x" + count);
            holder.checkView.setSelected(true);
        }

        String imageName = transaction.getProductImageName();

        // A null or empty image name skips loading and sets the default drawable directly.
        if (TextUtils.isEmpty(imageName)) {
            holder.iconView.setImageResource(AppResources.drawable.icon_manifest_product_default);
        } else {
            AvatarUtils.loadImage(context, imageName, holder.iconView, AppResources.drawable.icon_manifest_product_default);
        }

        // The position is captured at bind time, but the listener field is read at tap time, so a
        // listener set after binding still receives clicks.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Description：更新数据
     *
     * @param data 数据
     */
    public void setTransactions(TransactionBean[] data) {
        // Replaces the array by reference without any notify call. The RecyclerView shows the new
        // data only once something else triggers a refresh.
        transactions = data;
    }

    /**
     * Description：items数量
     *
     * @return items数量
     */
    @Override public int getItemCount() {
        // Null data gives zero rows.
        return transactions != null ? transactions.length : 0;
    }

    public interface ItemClickListener {

        /**
         * Description：点击回调
         *
         * @param position 点击的item的position
         */
        void onItemClick(int position);
    }
}

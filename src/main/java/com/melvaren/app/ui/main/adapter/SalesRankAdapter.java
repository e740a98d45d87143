/*
 * Shows products ranked by sales, each with an image, a name and an amount. The amount is labelled
 * as quantity sold or as gross profit, depending on a boolean resource. A flag fixed at
 * construction chooses between a top-three row layout and a top-twenty layout. Only the top-twenty
 * layout has a rank view, where the first three places show icons and later places show their
 * number.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * description:销量排行列表适配器
 */
public class SalesRankAdapter extends RecyclerView.Adapter<SalesRankAdapter.SalesRankViewHolder> {


    private Context context;
    private LayoutInflater inflater;
    private List<SalesRankItem> items;
    /**
     * Fixed once the adapter is built. It decides which layout is inflated, whether rankView is
     * looked up and whether ranks are drawn.
     */
    private boolean showTopTwenty = false;

    public SalesRankAdapter(Context context, List<SalesRankItem> items) {
        this(context, items, false);
    }

    public SalesRankAdapter(Context context, List<SalesRankItem> items, boolean isShowTopTwenty) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself rather than a copy, so replaceItems clears and refills
        // the caller's list too.
        this.items = items;
        this.showTopTwenty = isShowTopTwenty;
    }

    public static class SalesRankItem {

        public Product product;
        /**
         * A sold quantity or a profit in yuan, depending on the show_sales_top boolean resource.
         */
        double amount;

        public SalesRankItem(Product product, double amount) {
            this.product = product;
            this.amount = amount;
        }
    }

    /**
     * 获取指定位置的数据项
     *
     * @param position 列表项位置
     * @return 一个销量对象
     */
    private Object itemAt(int position) {
        return items.get(position);
    }

    /**
     * 新建列表项视图holder
     *
     * @param parent   父视图
     * @param viewType 子项类型
     * @return 列表项视图holder
     */
    public SalesRankViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (showTopTwenty) {
            itemView = inflater.inflate(AppResources.layout.item_sales_top_twenty, parent, false);
        } else {
            itemView = inflater.inflate(AppResources.layout.item_sales_top_three, parent, false);
        }
        return new SalesRankViewHolder(itemView);
    }

    /**
     * 绑定列表项视图
     *
     * @param holder   列表项视图holder
     * @param position 绑定的位置
     */
    public void bindItemViewHolder(SalesRankViewHolder holder, int position) {
        Object object = this.itemAt(position);
        // A null entry leaves the row with whatever a recycled view last showed.
        if (object != null) {
            SalesRankItem salesRankItem = (SalesRankItem) object;

            String imageName = salesRankItem.product.getImageName();
            // 商品图片
            AvatarUtils.displayImage(context, imageName, holder.productImage, AppResources.drawable.icon_product_default);

            //设置名称
            holder.nameView.setText(salesRankItem.product.getName());

            //设置显示金额
            if (context.getResources().getBoolean(AppResources.bool.show_sales_top)) {
                holder.salesView.setText("已售" + NumberUtils.formatNumber(salesRankItem.amount) + salesRankItem.product.unit);
            } else {
                holder.salesView.setText("毛利" + NumberUtils.formatNumber(salesRankItem.amount) + "元");
            }


            // rankView is only looked up when showTopTwenty is true, so it is null in the
            // top-three layout and is skipped here.
            if (showTopTwenty  && holder.rankView != null) {
                // Positions 0 to 2 get a medal background and empty text. Later positions clear
                // the background (0 means no resource) and show their one-based rank, so position
                // 3 reads "4".
                if(position >= 0 && position <= 2){
                    if(position == 0){
                        holder.rankView.setBackgroundResource(AppResources.drawable.icon_sales_top_one);
                    }else if (position == 1){
                        holder.rankView.setBackgroundResource(AppResources.drawable.icon_sales_top_two);
                    }else if (position == 2){
                        holder.rankView.setBackgroundResource(AppResources.drawable.icon_sales_top_three);
                    }
                    holder.rankView.setText("");
                }else {
                    holder.rankView.setBackgroundResource(0);
                    holder.rankView.setText(String.valueOf(position + 1));
                }

            }
        }
    }

    public void replaceItems(List<SalesRankItem> salesRankItems) {
        items.clear();
        items.addAll(salesRankItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SalesRankViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    public SalesRankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * An inner, non-static class, because its constructor reads the adapter's showTopTwenty flag.
     */
    class SalesRankViewHolder extends RecyclerView.ViewHolder {

        ImageView productImage;
        TextView nameView;
        TextView salesView;
        TextView rankView;

        SalesRankViewHolder(View itemView) {
            super(itemView);
            productImage = (ImageView) itemView.findViewById(AppResources.id.item_product_img_iv);
            nameView = (TextView) itemView.findViewById(AppResources.id.item_product_name_tv);
            salesView = (TextView) itemView.findViewById(AppResources.id.item_sales_amount_tv);
            if(showTopTwenty){
                rankView = (TextView) itemView.findViewById(AppResources.id.item_product_rank_tv);
            }
        }
    }
}

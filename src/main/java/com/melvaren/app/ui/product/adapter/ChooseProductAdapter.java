/*
 * Fills product-picker rows in an AdapterView from a list of ChooseProductItem, showing each
 * product's image, name, stock and a price chosen by priceType. getView inflates a row once and
 * caches its child views in a ChooseProductViewHolder stored as the row's tag. It then refills
 * them for whatever position the recycled row now shows. Stock is hidden for Cuisine products, and
 * setItems swaps in a new list and refreshes.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.Cuisine;

import java.util.List;

public class ChooseProductAdapter extends BaseAdapter{

    private List<ChooseProductItem> items;
    private Context context;
    private LayoutInflater inflater;

    private int primaryColor;
    private int grayColor;

    //当前价格模式
    private int priceType;

    /**
     * Both colours are resolved once here and reused by every bind; priceType stays fixed for the
     * adapter's life.
     */
    public ChooseProductAdapter(Context context, int priceType, List<ChooseProductItem> items){
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.priceType = priceType;

        primaryColor = context.getResources().getColor(AppResources.color.primary);
        grayColor = context.getResources().getColor(AppResources.color.font_gray);
    }

    public ChooseProductItem getChooseItem(int position) {
        return items.get(position);
    }

    public void setItems(List<ChooseProductItem> items) {
        // The check compares references, so handing back the same list after changing its contents
        // does not call notifyDataSetChanged.
        if(this.items != items){
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getChooseItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items move and does not identify a
        // product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChooseProductViewHolder viewHolder;
        // A row is inflated only when there is no view to reuse. Otherwise the holder cached in
        // the tag is taken back, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_search_product, parent, false);
            viewHolder = new ChooseProductViewHolder();
            //图片
            viewHolder.iconView = convertView.findViewById(AppResources.IdRes2.product_icon_iv);
            //商品名称
            viewHolder.nameView = convertView.findViewById(AppResources.IdRes2.product_name_tv);
            //库存
            viewHolder.inventoryTitleView = convertView.findViewById(AppResources.IdRes2.product_inventory_title_tv);
            viewHolder.restValueView = convertView.findViewById(AppResources.IdRes2.product_inventory_rest_value_tv);
            //价格
            viewHolder.costPriceView = convertView.findViewById(AppResources.IdRes2.product_cost_price_value_tv);
            //参考价或销售价说明
            viewHolder.priceDescView = convertView.findViewById(AppResources.IdRes2.product_price_desc_tv);

            viewHolder.topLayout = convertView.findViewById(AppResources.IdRes2.product_item_top_rl);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChooseProductViewHolder) convertView.getTag();
        }

        ChooseProductItem productItem = items.get(position);
        // The position tag is rewritten on every bind because the same view is reused for other
        // positions.
        viewHolder.topLayout.setTag(position);
        //名称
        viewHolder.nameView.setText(productItem.product.getName());
        //商品图片
        String imageName = productItem.product.getImageName();
        AvatarUtils.loadImage(context, imageName, viewHolder.iconView, AppResources.DrawableRes2.icon_product_default);

        if (productItem.product instanceof Cuisine) {
            viewHolder.inventoryTitleView.setVisibility(View.GONE);
            viewHolder.restValueView.setVisibility(View.GONE);
        }else{
            viewHolder.inventoryTitleView.setVisibility(View.VISIBLE);
            viewHolder.restValueView.setVisibility(View.VISIBLE);
            //库存
            if (productItem.product.getUnitDigit() == 0) {
                // A unit digit count of 0 selects value type 1, and any other count selects 0.
                viewHolder.restValueView.setValueType(1);
            }else{
                viewHolder.restValueView.setValueType(0);
            }

            // Stock below 10 is drawn in the primary colour, so 9 stands out and 10 is gray. Both
            // branches set a colour, so a recycled row never keeps the previous one.
            if (productItem.stock < 10) {
                viewHolder.restValueView.setTextColor(primaryColor);
            } else {
                viewHolder.restValueView.setTextColor(grayColor);
            }
            viewHolder.restValueView.setTailCharacter(productItem.product.getUnit());
            viewHolder.restValueView.setText(String.valueOf(productItem.stock));
        }
        //价格
        if (priceType == 0) {
            // Price type 0 shows the last purchase price as a reference when it is above 0; any
            // other type shows the selling price.
            if(productItem.product.getLastPurchasePrice() > 0){
                viewHolder.costPriceView.setVisibility(View.VISIBLE);
                viewHolder.costPriceView.setText(String.valueOf(productItem.product.getLastPurchasePrice()));
                viewHolder.priceDescView.setText("参考价:   ");
            }else{
                // INVISIBLE keeps the value's space in the layout, unlike GONE.
                viewHolder.costPriceView.setVisibility(View.INVISIBLE);
                viewHolder.priceDescView.setText("无参考价");
            }
        } else {
            viewHolder.costPriceView.setText(String.valueOf(productItem.product.getSellPrice()));
            viewHolder.priceDescView.setText("销售价");
        }

        return convertView;
    }

    private static class ChooseProductViewHolder {

        ImageView iconView;
        TextView nameView;

        TextView inventoryTitleView;
        UnitTextView restValueView;

        TextView costPriceView;
        TextView priceDescView;

        View topLayout;
    }
}

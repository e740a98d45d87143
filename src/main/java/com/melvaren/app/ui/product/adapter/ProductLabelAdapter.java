/*
 * Shows one row per product in a list view, each with the product's icon, its name and a container
 * that is rebuilt on every bind with one selectable label per ProductItem. Selection is kept in
 * selectedBeans, keyed by item id. A label click only hands its ProductItemBean to
 * OnLabelSelectListener. updateSelection stores or drops a bean and refreshes the list, so a
 * change to a count shows only after that call.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.resource.base.AppResources;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 标签打印页面商品列表适配器
 */
public class ProductLabelAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Product> products = new ArrayList<>();
    /**
     * Holds only beans whose count is above zero, one per ProductItem.itemId across all products.
     */
    private LongSparseArray<ProductItemBean> selectedBeans = new LongSparseArray<>();
    private OnLabelSelectListener listener;

    /**
     * The given products are copied into the adapter's own list.
     */
    public ProductLabelAdapter(Context context, List<Product> products) {
        this.inflater = LayoutInflater.from(context);
        this.products.addAll(products);
    }

    private void bindLabels(final ProductViewHolder holder, Product product) {
        List<ProductItem> productItems = Arrays.asList(product.productItems);

        // Rows are recycled, so the previous product's labels are removed before the new ones are
        // added.
        holder.itemContainer.removeAllViews();

        for (final ProductItem productItem : productItems) {
            RelativeLayout labelLayout = (RelativeLayout) inflater.inflate(AppResources.LayoutRes.item_print_label,
                    holder.itemContainer, false);
            TextView nameAndCount = (TextView) labelLayout.findViewById(AppResources.IdRes2.item_desc_tv);
            ImageView stickIv = (ImageView) labelLayout.findViewById(AppResources.IdRes2.item_select_iv);
            holder.itemContainer.addView(labelLayout);

            String itemName;

            // When SKUs are shown, the name joins the item's SKU values with ", "; otherwise the
            // unit name is used.
            if (!product.isSKUHidden) {
                StringBuilder builder = new StringBuilder();

                List<SKUValue> skuValueList = productItem.skuValues;
                for (SKUValue skuValue : skuValueList) {
                    builder.append(", ").append(skuValue.getSkuValue());
                }

                // substring(2) removes the leading ", "; an item with no SKU values gives an empty
                // string of length zero, which is kept as an empty name.
                itemName = builder.length() == 0 ? "" : builder.toString().substring(2);
            } else {
                itemName = String.format("%s", productItem.unitName);
            }

            final ProductItemBean bean;
            // A stored bean is reused so the listener gets the same object that holds the current
            // count. Otherwise a new bean with count 0 is made on each bind.
            ProductItemBean itemBean = selectedBeans.get(productItem.itemId);
            if (itemBean != null && itemBean.count > 0) {
                bean = itemBean;
                stickIv.setSelected(true);

                SpannableString spannableString = new SpannableString(itemName + "   " + "打印" +
                        (int) itemBean.count + "张");

                int start = itemName.length();
                int end = spannableString.length();

                ForegroundColorSpan span = new ForegroundColorSpan(
                        ContextCompat.getColor(inflater.getContext(), AppResources.color.primary));

                // The span starts at start + 3 to skip the three spaces, so only the "打印N张" part
                // is colored; for itemName "Red" and count 2 the text is "Red   打印2张" and the span
                // runs from 6 to the end.
                spannableString.setSpan(span, start + 3, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameAndCount.setText(spannableString);
            } else {
                bean = new ProductItemBean(productItem, 0);
                stickIv.setSelected(false);
                nameAndCount.setText(itemName);
            }

            labelLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLabelSelected(bean);
                }
            });
        }

    }

    /**
     * Builds a new list of the stored beans in ascending item id order, since LongSparseArray
     * keeps its keys sorted.
     */
    public List<ProductItemBean> getSelectedBeans() {
        List<ProductItemBean> beans = new ArrayList<>();

        for (int i = 0; i < selectedBeans.size(); i++) {
            beans.add(selectedBeans.valueAt(i));
        }
        return beans;
    }

    /**
     * A count above zero adds or replaces the bean for its item id, and zero or less removes it;
     * the whole list then rebinds.
     */
    public void updateSelection(ProductItemBean bean) {
        if (bean.count > 0) {
            selectedBeans.put(bean.productItem.itemId, bean);
        } else {
            selectedBeans.remove(bean.productItem.itemId);
        }

        notifyDataSetChanged();
    }

    public interface OnLabelSelectListener {
        void onLabelSelected(ProductItemBean bean);
    }

    public void setOnLabelSelectListener(OnLabelSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the product list contents without clearing selectedBeans, so selections for item
     * ids that are still present stay marked.
     */
    public void setProducts(List<Product> products) {
        this.products.clear();
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_product_item_list, parent, false);

            holder = new ProductViewHolder();
            holder.iconIv = (ImageView) convertView.findViewById(AppResources.IdRes2.product_icon_iv);
            holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.product_name_tv);
            holder.itemContainer = (LinearLayout)
                    convertView.findViewById(AppResources.IdRes2.product_item_container_ll);

            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }

        Product product = products.get(position);

        holder.nameTv.setText(product.name);

        AvatarUtils.loadImage(parent.getContext(), product.imageName, holder.iconIv,
                AppResources.DrawableRes2.icon_product_default);

        bindLabels(holder, product);

        return convertView;
    }

    private static class ProductViewHolder {
        ImageView iconIv;
        TextView nameTv;
        LinearLayout itemContainer;
    }

}

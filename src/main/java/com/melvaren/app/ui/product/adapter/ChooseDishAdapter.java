/*
 * Shows the products a user can pick in a ListView, with a count for each product and controls
 * that depend on whether the product can be counted directly. Counts live in a map keyed by
 * product uuid. updateCounts rebuilds that map from manifest transactions and redraws, while the
 * plus and minus buttons write a new count into the map and report it to the SkuCountListener.
 * Products with visible SKUs, multiple units or a cuisine property get a read-only count and a
 * spec button in place of plus and minus, and that button reports the item through
 * onProductRemoved. Rows are recycled through a view holder stored as the view's tag.
 */
package com.melvaren.app.ui.product.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.resource.values.AppResources;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.app.ui.product.ShowOriginPicActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.ProductUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseDishAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<ChooseProductItem> items;
    /**
     * Selected count per product uuid; both bind methods read a missing entry as 0.
     */
    private Map<String, Integer> counts = new HashMap<>();
    private ChooseProductFragment.SkuCountListener listener;

    public ChooseDishAdapter(Context context, List<ChooseProductItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Binds a directly countable product: plus is always shown, and minus and the count only when
     * the count is above 0, so a product at 0 shows only plus.
     */
    private void bindSimpleItem(ChooseDishViewHolder holder, ChooseProductItem item) {
        holder.multiSpecText.setVisibility(View.GONE);
        holder.increaseIcon.setVisibility(View.VISIBLE);
        holder.priceText.setText("￥" + item.product.getSellPrice());

        Integer count = counts.get(item.product.getUuid());
        if (count == null) {
            count = 0;
        }
        holder.countText.setText(String.valueOf(count));
        if (count > 0) {
            holder.decreaseIcon.setVisibility(View.VISIBLE);
            holder.countText.setVisibility(View.VISIBLE);
        } else {
            holder.decreaseIcon.setVisibility(View.GONE);
            holder.countText.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a product that needs a spec choice: no plus or minus, the count shown only when above
     * 0, and a price range from ProductUtils instead of a single sell price.
     */
    private void bindMultiSpecItem(ChooseDishViewHolder holder, ChooseProductItem item) {
        holder.increaseIcon.setVisibility(View.GONE);
        holder.decreaseIcon.setVisibility(View.GONE);

        Integer count = counts.get(item.product.getUuid());
        if (count == null) {
            count = 0;
        }
        holder.countText.setText(String.valueOf(count));
        if (count > 0) {
            holder.countText.setVisibility(View.VISIBLE);
        } else {
            holder.countText.setVisibility(View.GONE);
        }

        holder.multiSpecText.setVisibility(View.VISIBLE);

        holder.priceText.setText(ProductUtils.getPriceRangeText(item.product, 2));
    }

    public void setListener(ChooseProductFragment.SkuCountListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference without notifying; nothing redraws until notifyDataSetChanged or
     * updateCounts runs.
     */
    public void setItems(List<ChooseProductItem> items) {
        this.items = items;
    }

    /**
     * Rebuilds counts from scratch, summing transactions that share a product uuid; for example
     * counts 2 and 3 for one uuid give 5. Each count is cast to int before summing, so 1.5 adds 1.
     * A null list leaves every count at 0.
     */
    public void updateCounts(List<Manifest.ManifestTransaction> transactions) {
        counts.clear();

        if (transactions != null) {
            for (Manifest.ManifestTransaction transaction : transactions) {
                String uuid = transaction.getProductUUID();
                int count = (int) transaction.getProductCount();

                if (counts.containsKey(uuid)) {
                    count += counts.get(uuid);
                    counts.put(uuid, count);
                } else {
                    counts.put(uuid, count);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses the position itself as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChooseDishViewHolder holder;
        // A new row inflates the layout and keeps its views in a holder tag, while a recycled row
        // reuses that holder; this is why each bind step below sets every view's state in both
        // branches.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_choose_dish, parent, false);
            holder = new ChooseDishViewHolder();
            holder.productImage = (ImageView) convertView.findViewById(AppResources.IdRes2.choose_dish_product_iv);
            holder.nameText = (TextView) convertView.findViewById(AppResources.IdRes2.choose_dish_name_tv);
            holder.priceText = (TextView) convertView.findViewById(AppResources.IdRes2.choose_dish_price_tv);
            holder.decreaseIcon = (ImageView) convertView.findViewById(AppResources.IdRes2.choose_dish_decrease_iv);
            holder.countText = (TextView) convertView.findViewById(AppResources.IdRes2.choose_dish_count_tv);
            holder.increaseIcon = (ImageView) convertView.findViewById(AppResources.IdRes2.choose_dish_increase_iv);
            holder.multiSpecText = (TextView) convertView.findViewById(AppResources.IdRes2.choose_dish_multi_spec_tv);

            convertView.setTag(holder);
        } else {
            holder = (ChooseDishViewHolder) convertView.getTag();
        }

        final ChooseProductItem item = items.get(position);
        final Product product = item.product;
        holder.nameText.setText(product.getName());

        String imageUrl = product.getImageName();
        AvatarUtils.loadImage(context, imageUrl, holder.productImage,
                AppResources.DrawableRes2.icon_product_default);

        // cuisineProperty stays null for products that are not Cuisine, and the string "[]" is
        // treated the same as having no property.
        String cuisineProperty = null;
        if (product instanceof Cuisine) {
            cuisineProperty = ((Cuisine) product).cuisineProperty;
            if ("[]".equals(cuisineProperty)) {
                cuisineProperty = null;
            }
        }

        // Only plain products can be counted directly; others need a spec choice
        if (product.isSKUHidden && !product.isMultiUnitEnable && TextUtils.isEmpty(cuisineProperty)) {
            bindSimpleItem(holder, item);
        } else {
            bindMultiSpecItem(holder, item);
        }

        // Opens the full-size image only when the product has an image name.
        holder.productImage.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(product.getImageName())) {
                ShowOriginPicActivity.startWithType((Activity) context, product.getUuid(), product.getImageName(), true);
            }
        });
        // Final copy so the click lambdas can read the count this row shows at click time.
        final ChooseDishViewHolder countHolder = holder;
        holder.increaseIcon.setOnClickListener(v -> {
            // A sold-out product only opens a dialog, and its count is left unchanged.
            if (product.hasSoldOut) {
                DialogUtils.showDialogWithButtonListener(context, "", product.name + "已沽清，请重新选择", "确定", null).show();
            } else {
                // The new count is the displayed count plus one, so it relies on countText
                // matching the counts map from the last bind; the text itself changes only when
                // the row is rebound.
                int count = Integer.parseInt(countHolder.countText.getText().toString()) + 1;
                counts.put(product.getUuid(), count);
                if (listener != null) {
                    listener.onPriceChanged(item, count);
                }
            }
        });
        holder.decreaseIcon.setOnClickListener(v -> {
            // Mirrors increase with minus one; the button is visible only when the count is above
            // 0, so the result is never negative from a freshly bound row.
            int count = Integer.parseInt(countHolder.countText.getText().toString()) - 1;
            counts.put(product.getUuid(), count);
            if (listener != null) {
                listener.onPriceChanged(item, count);
            }
        });
        // The spec button passes the whole item to onProductRemoved and changes no count here.
        holder.multiSpecText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProductRemoved(item);
            }
        });

        return convertView;
    }

    private static class ChooseDishViewHolder {
        ImageView productImage;
        TextView nameText;
        TextView priceText;

        ImageView decreaseIcon;
        TextView countText;
        ImageView increaseIcon;

        TextView multiSpecText;
    }
}

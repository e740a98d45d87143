/*
 * Lists each variant (unit or SKU item) of one Product in a RecyclerView, with that variant's bill
 * of materials below it. The constructor fixes the item list, and setBoms supplies a map that
 * bindHolder looks up with the same skuKey used to build it. A variant with materials gets an
 * inflated sub-row per material with swipe edit and delete actions, followed by an "add" row and a
 * divider. A variant without materials shows a clickable header instead. Every user action is
 * forwarded to the BomActionListener set through setListener, which is checked at click time.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.widget.SwipeMenuViewGroup;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 产品Bom列表的适配器
 */

public class ProductBomAdapter extends RecyclerView.Adapter<ProductBomAdapter.BomViewHolder> {
    private Context context;
    private Product product;
    private List<ProductItem> items = new ArrayList<>();
    /**
     * Starts empty, so before setBoms every row binds in the no-BOM state. setBoms only swaps the
     * map, so rows already bound change only after the adapter is notified.
     */
    private HashMap<String, Bom> boms = new HashMap<>();
    private BomActionListener listener;

    private LayoutInflater inflater;

    public ProductBomAdapter(Context context, Product product) {
        this.context = context;
        this.product = product;
        this.inflater = LayoutInflater.from(context);
        this.items.clear();
        // A product without items gets one synthetic item built from its own unit, price and uuid,
        // with no SKU values. Unless ProductItem gives itemId a non-zero default, skuKey keys it
        // as goodsUUID-unitUUID.
        if (product.productItems.length == 0) {
            ProductItem item = new ProductItem();
            item.unitUUID = product.unitUUID;
            item.itemPrice = product.sellPrice;
            item.goodsUUID = product.uuid;
            item.unitName = product.unit;
            item.skuValues = new SKUValue[0];
            items.add(item);
        } else {
            items.addAll(Arrays.asList(product.productItems));
        }
    }

    @Override
    public BomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BomViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(BomActionListener listener) {
        this.listener = listener;
    }

    /**
     * 填充需要用到的BOM
     *
     * @param boms bid = BOM
     */
    public void setBoms(HashMap<String, Bom> boms) {
        this.boms = boms;
    }

    public BomViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_product_bom, parent, false);
        return new BomViewHolder(view);
    }

    public void bindHolder(BomViewHolder holder, int position) {
        final ProductItem item = items.get(position);
        // The suffix priority is: a multi-unit product shows the unit, otherwise a product with
        // visible SKUs shows the SKU display name, otherwise the bare product name is shown. For
        // example, "Cake(box)".
        if (product.isMultiUnitEnable) {
            holder.nameView.setText(product.name + "(" + item.unitName + ")");
        } else if (!product.isSKUHidden) {
            holder.nameView.setText(product.name + "(" + item.getSkuValueDisplayName() + ")");
        } else {
            holder.nameView.setText(product.name);
        }

        final Bom bom = boms.get(skuKey(item));
        // A BOM with zero materials is shown exactly like a missing BOM.
        if (bom != null && bom.materials.length > 0) {
            holder.bomLayout.setVisibility(View.VISIBLE);
            holder.noBomView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.GONE);

            // Clears the add-click listener and the selector background that a recycled holder may
            // carry over from the no-BOM branch.
            holder.titleLayout.setOnClickListener(null);
            holder.titleLayout.setBackgroundColor(context.getResources().getColor(AppResources.color.white));

            // 只保留前三个子视图，其余的重新添加
            int childCount = holder.bomLayout.getChildCount();
            if (childCount > 3) {
                holder.bomLayout.removeViews(3, childCount - 3);
            }
            addBomItems(holder.bomLayout, bom, item);

        } else {
            holder.bomLayout.setVisibility(View.GONE);
            holder.noBomView.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.VISIBLE);
            // Here bom is either null (no map entry) or a BOM with no materials, and that value is
            // what onBomAdd receives.
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBomAdd(item, bom);
                    }
                }
            });
            // Restores the selector background so the clickable header shows press feedback,
            // replacing the white set by the other branch.
            holder.titleLayout.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes2.list_selector));
        }
    }

    // 有itemId时以itemId为key，否则由商品、单位与规格拼接而成
    public static String skuKey(ProductItem item) {
        String key = "";
        if (item.itemId != 0) {
            key = String.valueOf(item.itemId);
        } else {
            key += item.goodsUUID;
            key += "-";
            key += item.unitUUID;
            for (int i = 0; i < item.skuValues.length; i++) {
                key = key + item.skuValues[i].getSkuValueUUID();
                key += ",";
            }
        }
        return key;
    }

    private void addBomItems(ViewGroup parent, final Bom bom, final ProductItem item) {
        // materials and materialCounts are read as parallel arrays: the count for material i is at
        // materialCounts[i].
        for (int i = 0, size = bom.materials.length; i < size; i++) {
            final ProductItem material = bom.materials[i];
            final double count = bom.materialCounts[i];
            View itemView = inflater.inflate(AppResources.LayoutRes.item_bom, parent, false);
            // The root of the material row layout must be a SwipeMenuViewGroup, or this cast
            // throws.
            final SwipeMenuViewGroup v = (SwipeMenuViewGroup) itemView;
            TextView nameView = (TextView) v.findViewById(AppResources.IdRes2.bom_item_name_tv);
            UnitTextView countView = (UnitTextView) v.findViewById(AppResources.IdRes2.bom_item_count_utv);
            TextView updateView = (TextView) v.findViewById(AppResources.IdRes2.bom_item_edit_tv);
            TextView deleteView = (TextView) v.findViewById(AppResources.IdRes2.bom_item_delete_tv);
            String skuNames = material.getSkuValueDisplayName();
            if (TextUtils.isEmpty(skuNames)) {
                nameView.setText(material.goodsName);
            } else {
                nameView.setText(material.goodsName + "(" + skuNames + ")");
            }
            countView.setTailCharacter(material.unitName);
            // String.valueOf on a double always shows a decimal part, so a count of 2 displays as
            // "2.0" before the unit tail.
            countView.setText(String.valueOf(count));
            // add view
            parent.addView(itemView);

            updateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The material and count captured for this sub-row are passed unchanged,
                        // so the listener edits exactly the entry that was displayed.
                        listener.onBomEdit(bom, material, count);
                    }
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the swipe menu before notifying, so the row is not left open if the
                    // listener refreshes the list.
                    v.closeMenu();
                    if (listener != null) {
                        listener.onBomDelete(material.itemId, bom);
                    }
                }
            });
        }
        // The add row always comes after the material sub-rows and is labelled by device type. Its
        // click passes a non-null BOM, unlike the header click in bindHolder.
        View addMoreView = inflater.inflate(AppResources.LayoutRes.item_step_recharge_add_more_view, parent, false);
        TextView addMoreTv = (TextView) addMoreView.findViewById(AppResources.IdRes2.ladder_title_tv);
        if (DeviceTypeChecker.isTypeOne()) {
            addMoreTv.setText("添加原料");
        } else {
            addMoreTv.setText("添加零件");
        }
        parent.addView(addMoreView);
        addMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBomAdd(item, bom);
                }
            }
        });
        // The divider height is the horizontal activity margin in pixels, truncated to an int when
        // the layout params are built.
        float pixelMargin = context.getResources().getDimension(AppResources.dimen.activity_horizontal_margin);
        View divider = new View(context);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) pixelMargin);
        divider.setLayoutParams(ll);
        divider.setBackgroundColor(context.getResources().getColor(AppResources.color.background));
        parent.addView(divider);
    }

    class BomViewHolder extends RecyclerView.ViewHolder {
        LinearLayout titleLayout;
        TextView nameView;
        TextView noBomView;
        LinearLayout bomLayout;
        ImageView arrowView;
        View itemView;

        public BomViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleLayout = (LinearLayout) itemView.findViewById(AppResources.IdRes2.item_bom_title_ll);
            nameView = (TextView) itemView.findViewById(AppResources.IdRes2.item_bom_name_tv);
            noBomView = (TextView) itemView.findViewById(AppResources.IdRes2.item_no_bom_tv);
            bomLayout = (LinearLayout) itemView.findViewById(AppResources.IdRes2.item_boom_ll);
            arrowView = (ImageView) itemView.findViewById(AppResources.IdRes2.item_arrow_iv);
        }
    }

    /**
     * onBomAdd may receive a null BOM from the no-BOM header. onBomDelete receives the material's
     * itemId rather than the material object.
     */
    public interface BomActionListener {
        void onBomAdd(ProductItem goods, Bom bom);

        void onBomDelete(long id, Bom bom);

        void onBomEdit(Bom bom, ProductItem goods, double count);
    }
}

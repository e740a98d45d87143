/*
 * Renders the product-choosing list: one row per ChooseProductItem, with price, stock and
 * chosen-count views shown or hidden according to the integer business type. getView reuses or
 * inflates a row through ViewHolder and fills the shared fields. It then calls bindSkuIndicator,
 * bindSkuPanel and bindUnitInfo in that order, so later binders can override visibility set
 * earlier. Expansion state (expandedPositions, expandedPosition, clickedPosition) and the
 * per-product SKU selections in skuBeans persist across redraws. onClick, the checkbox and the
 * chips change that state, and onClick forwards the final choice to the ProductSelectListener.
 * setProductMap and setProductItemBeans only store data, so the caller must trigger a redraw
 * afterwards.
 */
package com.melvaren.app.ui.product.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.app.ui.product.ShowOriginPicActivity;
import com.melvaren.app.widget.TypeViewGroup;
import com.melvaren.app.widget.VerticalToggleViewGroup;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.SKUValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click listener for the row's top area and for every unit row. Each of those
 * views carries an int[] tag of {position, unitIndex}, which onClick reads back.
 */
public class ChooseProductSkuAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Used for inflation, colors, toasts and dimensions. It is also cast to Activity when the
     * product picture is tapped, so image taps need an Activity context.
     */
    private Context context;
    private LayoutInflater inflater;
    /* 业务类型，决定列表各项的显示方式 */
    private int type;
    /**
     * Position whose top area was clicked most recently. bindSkuPanel passes true to
     * expand/collapse only for this row and then resets it to -1. It starts at the int default of
     * 0.
     */
    private int expandedPosition;
    /**
     * Set by the SKU checkbox listener so that the next bind rebuilds that row's panel even when
     * the panel's tag already matches the position. A value of -1 means no pending rebuild.
     */
    private int clickedPosition = -1;
    /**
     * Read once from a boolean resource in the constructor. It decides whether the top-level
     * inventory title and value are visible on every row.
     */
    private final boolean needShowInventory;
    /**
     * When false, the "choose by stock" checkbox in the SKU panel is hidden, whatever its enabled
     * state.
     */
    private final boolean hasInventoryShow;
    /**
     * When false, getView sets the top price layout's left margin to 0. Because the flag is final,
     * the margin is never restored.
     */
    private final boolean showMarginPrice;
    /**
     * Pixel size of the extra-extra-small padding resource. SKU chips use it vertically and twice
     * it horizontally.
     */
    private int paddingSmall = 0;
    /**
     * Positions, stored as strings, whose stock checkbox is checked. setupSkuViews restores the
     * checkbox from this list. remove(String) removes by value.
     */
    private List<String> checkedPositions = new ArrayList<>();

    /**
     * Positions whose SKU panel is open. These are list indexes, not items, so setChooseItems
     * clears them when the list is replaced.
     */
    private List<Integer> expandedPositions;

    /**
     * In-progress SKU selection per product, keyed by the hashCode of product uuid concatenated
     * with unit uuid. The selection survives panel rebuilds and row recycling, and it is the
     * object handed out when "add" is pressed.
     */
    private SparseArray<SkuBean> skuBeans = new SparseArray<>();

    /**
     * Chosen counts keyed by ProductItem.itemId. Only type 23 reads it, both per unit row and as a
     * sum on single-unit rows.
     */
    private Map<Long, ProductItemBean> productItemBeans = new HashMap<>();

    /**
     * Backing list for getCount/getView. The reference given by the caller is stored, not copied.
     */
    private List<ChooseProductItem> chooseItems;

    /**
     * primaryColor marks stock below its warning value. grayColor is used otherwise.
     */
    private int primaryColor;
    private int grayColor;

    /**
     * Receives final choices from onClick, the SKU add button and notifyItemChosen. It may be
     * null, and every caller checks for that before use.
     */
    private ChooseProductFragment.ProductSelectListener itemListener;

    /**
     * Optional hook consulted for each SKU value while chips are built. A true result adds that
     * value to the product's selection.
     */
    private SkuPreselectFilter skuPreselectFilter;

    /**
     * Products by uuid, used only by type 9 to look up unit ratios when computing stock after
     * merged transactions.
     */
    private Map<String, Product> productMap;

    /**
     * 是否显示拆后单价
     */
    private boolean showSidePrice = false;

    /**
     * Lets the host decide which SKU values start out selected when a product's SKU panel is
     * built.
     */
    public interface SkuPreselectFilter {
        /**
         * 是否预选sku
         *
         * @param product  商品
         * @param skuValue sku
         * @return 如果是true，则预选此sku值。
         */
        boolean shouldPreselect(Product product, SKUValue skuValue);

    }

    /**
     * Reads colors, padding and the three display flags from resources up front, so getView does
     * no resource lookups for them. expandedPosition keeps its default of 0 until the first click.
     */
    public ChooseProductSkuAdapter(
            Context context, int type,
            List<ChooseProductItem> chooseItems,
            SkuPreselectFilter skuPreselectFilter) {

        this.context = context;
        this.type = type;
        this.chooseItems = chooseItems;

        inflater = LayoutInflater.from(context);

        expandedPositions = new ArrayList<>();
        paddingSmall = context.getResources().getDimensionPixelSize(AppResources.dimen.padding_x_x_small);

        primaryColor = ContextCompat.getColor(context, AppResources.color.primary);
        grayColor = ContextCompat.getColor(context, AppResources.color.font_gray);
        this.skuPreselectFilter = skuPreselectFilter;

        productMap = new HashMap<>();

        needShowInventory = this.context.getResources().getBoolean(AppResources.bool.need_show_inventory);
        hasInventoryShow = this.context.getResources().getBoolean(AppResources.bool.has_inventory_show);
        showMarginPrice = this.context.getResources().getBoolean(AppResources.bool.choose_product_list_price_show_need_margin);
    }

    /**
     * Caches the row's view lookups. skuPanel is not looked up at inflation: bindSkuPanel assigns
     * it lazily, and its tag records which position the panel's chips were built for.
     */
    private static class ViewHolder {
        ImageView productIcon;
        TextView productName;
        TextView inventoryTitle;
        UnitTextView inventoryValue;
        TextView sidePrice;
        TextView costPrice;
        TextView priceDesc;
        TextView sidePriceDesc;
        View topLayout;
        ImageView expandButton;
        VerticalToggleViewGroup skuPanel;
        LinearLayout sidePriceLayout;
        UnitTextView chooseCount;
        LinearLayout priceDescLayout;
        LinearLayout unitInfoContainer;
        LinearLayout priceLayout;
        ImageView skuIcon;
        TextView bomDesc;
        UnitTextView manifestSize;
        TextView manifestMoney;
        LinearLayout manifestTitleLayout;
    }

    @Override
    public Object getItem(int position) {

        return getChooseItem(position);
    }

    /**
     * Uses the position as the id, so ids are not stable when the list is replaced or reordered.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getCount() {

        return chooseItems.size();
    }

    /**
     * Binds the shared row views here, then hands off to the SKU and unit binders at the end.
     * Those binders run last, so they may hide or show views this method set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // Inflates and looks up views only for a fresh row. Recycled rows take the holder from the
        // tag, so every field set below must be set on every path to avoid showing another
        // product's state.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.layout.item_choose_product, parent, false);

            holder = new ViewHolder();
            holder.productIcon = (ImageView) convertView.findViewById(AppResources.id.product_icon_iv);
            holder.productName = (TextView) convertView.findViewById(AppResources.id.product_name_tv);
            holder.inventoryTitle = (TextView) convertView.findViewById(AppResources.id.product_inventory_title_tv);
            holder.inventoryValue = (UnitTextView) convertView.findViewById(AppResources.id.product_inventory_rest_value_tv);
            holder.sidePrice = (TextView) convertView.findViewById(AppResources.id.product_side_price_tv);
            holder.costPrice = (TextView) convertView.findViewById(AppResources.id.product_cost_price_value_tv);
            holder.expandButton = (ImageView) convertView.findViewById(AppResources.id.product_increase_iv);
            holder.priceLayout = (LinearLayout) convertView.findViewById(AppResources.id.product_price_ll);
            holder.priceDescLayout = (LinearLayout) convertView.findViewById(AppResources.id.product_price_desc_ll);
            holder.priceDesc = (TextView) convertView.findViewById(AppResources.id.product_price_desc_tv);
            holder.sidePriceDesc = (TextView) convertView.findViewById(AppResources.id.product_side_price_desc_tv);
            holder.topLayout = convertView.findViewById(AppResources.id.product_item_top_rl);
            holder.sidePriceLayout = (LinearLayout) convertView.findViewById(AppResources.id.product_side_price_ll);
            holder.chooseCount = (UnitTextView) convertView.findViewById(AppResources.id.product_choose_count_tv);
            holder.unitInfoContainer = (LinearLayout) convertView.findViewById(AppResources.id.product_unit_info_container_ll);
            holder.manifestSize = (UnitTextView) convertView.findViewById(AppResources.id.size_manifest_inventory_tv);
            holder.manifestMoney = (TextView) convertView.findViewById(AppResources.id.money_manifest_inventory_tv);
            holder.manifestTitleLayout = (LinearLayout) convertView.findViewById(AppResources.id.product_manifest_inventory_title_ly);
            holder.skuIcon = (ImageView) convertView.findViewById(AppResources.id.img_product_sku_iv);
            holder.bomDesc = (TextView) convertView.findViewById(AppResources.id.product_bom_chosen_desc_tv);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Set on each bind, because a recycled row may come from either state.
        if (needShowInventory) {
            holder.inventoryTitle.setVisibility(View.VISIBLE);
            holder.inventoryValue.setVisibility(View.VISIBLE);
        } else {
            holder.inventoryTitle.setVisibility(View.GONE);
            holder.inventoryValue.setVisibility(View.GONE);
        }

        /*不需要边距时把价格布局的左边距去掉。*/
        if (!showMarginPrice) {
            // The cast requires priceLayout's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.priceLayout.getLayoutParams();
            layoutParams.leftMargin = 0;
            holder.priceLayout.setLayoutParams(layoutParams);
        }

        final ChooseProductItem item = chooseItems.get(position);

        // The top area always uses unit index 0. onClick's top-area branch reads only the position
        // slot.
        int[] tag = {position, 0};
        holder.topLayout.setTag(tag);
        holder.topLayout.setOnClickListener(this);

        holder.productName.setText(item.product.getName());

        //显示商品图片
        String imageName = item.product.getImageName();//获取图片的名字
        AvatarUtils.loadImage(context, imageName, holder.productIcon, AppResources.drawable.icon_product_default);
        // Tapping the picture opens the full-size viewer when an image name exists. Cuisine
        // products use startWithType with the extra flag true, and other products use start.
        // Without a name, a short toast is shown.
        holder.productIcon.setOnClickListener((View v) -> {
            if (!TextUtils.isEmpty(item.product.getImageName())) {
                if (item.product instanceof Cuisine) {
                    ShowOriginPicActivity.startWithType((Activity) context, item.product.getUuid(), item.product.getImageName(), true);
                } else {
                    ShowOriginPicActivity.start((Activity) context, item.product.getUuid(), item.product.getImageName());
                }
            } else {
                ToastUtils.showShortToast(context, "此商品暂无图片信息");
            }

        });

        // The value type for stock and chosen count follows the product's unitDigit: 0 selects
        // type 1, and any other digit count selects type 0.
        if (item.product.getUnitDigit() == 0) {
            holder.inventoryValue.setValueType(1);
            holder.chooseCount.setValueType(1);
        } else {
            holder.inventoryValue.setValueType(0);
            holder.chooseCount.setValueType(0);
        }

        holder.inventoryValue.setTailCharacter(item.product.getUnit());
        holder.chooseCount.setTailCharacter(item.product.getUnit());

        //设置和库存报警有关的颜色
        if (isStockWarning(item)) {
            holder.inventoryValue.setTextColor(primaryColor);
        } else {
            holder.inventoryValue.setTextColor(grayColor);
        }

        // item.stock is shown unformatted. The unit suffix comes from setTailCharacter above.
        holder.inventoryValue.setText(String.valueOf(item.stock));

        //是否显示拆后单价
        if (showSidePrice) {
            holder.priceLayout.setVisibility(View.GONE);
            holder.sidePriceLayout.setVisibility(View.VISIBLE);
        } else {
            holder.sidePriceLayout.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.VISIBLE);
        }

        // Type 0 shows last purchase prices. With visible SKUs and a non-empty map, min and max
        // over all map values give either a range or a single price. For example, values 3.5 and 5
        // give min 3.5 and max 5, shown as a "￥min ~ ￥max" range. If isSKUHidden is true, the
        // map's size is never read.
        if (type == 0) {
            HashMap<String, Double> lastPurchasePriceMap = item.product.lastPurchasePriceMap;

            if (!item.product.isSKUHidden && lastPurchasePriceMap.size() > 0) {

                // Starting at MAX_VALUE and -1 means any non-negative price replaces both bounds
                // on the first pass.
                double min = Double.MAX_VALUE;
                double max = -1;
                for (Double aDouble : lastPurchasePriceMap.values()) {
                    if (aDouble < min) {
                        min = aDouble;
                    }
                    if (aDouble > max) {
                        max = aDouble;
                    }
                }

                String minText = NumberUtils.format(min);
                String maxText = NumberUtils.format(max);

                if (min != max) {
                    holder.costPrice.setText("￥" + minText + " ~ ￥" + maxText);
                    holder.sidePrice.setText("￥" + minText + " ~ ￥" + maxText);
                } else {
                    holder.costPrice.setText(String.format("￥%s", minText));
                    holder.sidePrice.setText(String.format("￥%s", minText));
                }
            } else {
                // The fallback shows the raw double through String.valueOf, without the currency
                // sign or NumberUtils formatting.
                holder.costPrice.setText(String.valueOf(item.product.getLastPurchasePrice()));
                holder.sidePrice.setText(String.valueOf(item.product.getLastPurchasePrice()));
            }

            // The price description labels appear only for type 0. The default branch hides them.
            holder.priceDesc.setVisibility(View.VISIBLE);

            holder.sidePriceDesc.setVisibility(View.VISIBLE);

        } else if (type == 6) {

            // Type 6 hides both price layouts. The chosen count appears only when the base unit's
            // count in chooseCountMap is above 0. For multi-unit products, bindUnitInfo hides
            // chooseCount again afterwards.
            holder.sidePriceLayout.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.GONE);

            holder.chooseCount.setVisibility(View.GONE);
            if (item.chooseCountMap.containsKey(item.product.unitUUID)) {
                double chooseCount = item.chooseCountMap.get(item.product.unitUUID);
                if (chooseCount > 0) {
                    holder.chooseCount.setText(String.valueOf(chooseCount));
                    holder.chooseCount.setVisibility(View.VISIBLE);
                }
            }
        } else if (7 == type) {

            // Type 7 binds the top row exactly as type 6 does. The two differ only in onClick and
            // bindUnitInfo.
            holder.sidePriceLayout.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.GONE);

            holder.chooseCount.setVisibility(View.GONE);
            if (item.chooseCountMap.containsKey(item.product.unitUUID)) {
                double chooseCount = item.chooseCountMap.get(item.product.unitUUID);
                if (chooseCount > 0) {
                    holder.chooseCount.setText(String.valueOf(chooseCount));
                    holder.chooseCount.setVisibility(View.VISIBLE);
                }
            }

        } else if (9 == type) {
            // Type 9 shows no top-level price. Stock after merging is computed per unit row in
            // bindUnitInfo.
            holder.sidePriceLayout.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.GONE);

        } else {
            // Any other type shows selling prices. With visible SKUs, the range is taken over the
            // unit items' itemPrice values, falling back to product.sellPrice.
            if (!item.product.isSKUHidden) {

                ProductItem[] productItems = item.product.productItems;

                // Here the selling price serves only as the fallback for unit items whose
                // itemPrice is 0.
                double costPrice = item.product.sellPrice;
                if (productItems.length > 0) {
                    //多单位的时候 保证价格中产品价格属性不会为0
                    double min = Double.MAX_VALUE;//获取最小的价格
                    double max = -1;//获取大的价格
                    for (ProductItem productItem : productItems) {
                        // Writes into the shared ProductItem model, so later readers (type 1 unit
                        // rows use curItem.itemPrice) see the filled price. For example, sellPrice
                        // 10 and items priced [0, 8] become [10, 8], giving min 8 and max 10 and a
                        // range.
                        if (productItem.itemPrice == 0 && costPrice != 0) {
                            productItem.itemPrice = costPrice;
                        }

                        if (productItem.itemPrice < min) {
                            min = productItem.itemPrice;
                        }

                        if (productItem.itemPrice > max) {
                            max = productItem.itemPrice;
                        }
                    }

                    String minText = NumberUtils.format(min);
                    String maxText = NumberUtils.format(max);

                    if (min != max) {
                        //如果最小价格和最大价格不等,就显示最小价格到最大价格之间
                        holder.costPrice.setText("￥" + minText + " ~ ￥" + maxText);
                        holder.sidePrice.setText("￥" + minText + " ~ ￥" + maxText);

                    } else {
                        //如果最小价格和最大价格相等,而且都是0的时候,就显示零售价格
                        if (min == 0) {
                            // Equal bounds of 0 happen only when every itemPrice and sellPrice is
                            // 0, since non-zero sellPrice fills the zeros above.
                            String costPriceText = "￥" + NumberUtils.format(item.product.sellPrice);
                            holder.costPrice.setText(costPriceText);
                            holder.sidePrice.setText(costPriceText);

                        } else {
                            //如果最小价格和最大价格相等,而且又不是0,显示最大或者最小价格
                            holder.costPrice.setText(String.format("￥%s", minText));
                            holder.sidePrice.setText(String.format("￥%s", minText));
                        }

                    }

                } else {
                    //如果没有多单位,直接显示零售价
                    String costPriceText = "" + NumberUtils.format(item.product.sellPrice);
                    // Without unit items the text carries no "￥" sign, unlike the range and
                    // single-price texts above.
                    holder.costPrice.setText(costPriceText);
                    holder.sidePrice.setText(costPriceText);
                }

            } else {
                // With SKUs hidden, the raw getSellPrice double is shown through String.valueOf.
                holder.costPrice.setText(String.valueOf(item.product.getSellPrice()));
                holder.sidePrice.setText(String.valueOf(item.product.getSellPrice()));
            }
            // Both description labels are hidden for every type that reaches the default branch.
            holder.priceDesc.setVisibility(View.GONE);

            holder.sidePriceDesc.setVisibility(View.GONE);
        }

        // The order matters: the indicator sets the expand icon, the panel binder expands or
        // collapses using that state, and bindUnitInfo runs last. For multi-unit products,
        // bindUnitInfo hides the expand button, the description and the top side price again.
        bindSkuIndicator(holder, position);
        bindSkuPanel(convertView, holder, position);
        bindUnitInfo(holder, position);
        return convertView;
    }


    /**
     * Only views given an int[] tag are handled. The top area and unit rows are the only ones this
     * adapter registers.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            int[] pos = (int[]) v.getTag();
            int id = v.getId();
            // A product without usable SKUs (hidden, no bean, or zero values) is reported straight
            // to the listener, except in type 7. A product with SKUs toggles its panel instead.
            if (id == AppResources.id.product_item_top_rl) {
                // Recorded before toggling, so bindSkuPanel passes true to expand or collapse for
                // this row only.
                expandedPosition = pos[0];
                ChooseProductItem item = getChooseItem(pos[0]);

                if (item.product.isSKUHidden() || item.productSkuBean == null || item.productSkuBean.getSkuValueCount() == 0) {
                    if (ChooseProductSkuAdapter.this.type != 7) {
                        if (itemListener != null) {
                            itemListener.onProductChosen(item);
                        }
                    }
                } else {
                    // Multi-unit products with SKUs never toggle a panel. Their choice goes
                    // through the unit rows' clicks.
                    if (item.product.isMultiUnitEnable) {
                        return;
                    }

                    if (expandedPositions.contains(pos[0])) {
                        // Integer.valueOf forces List.remove(Object). With remove(int), position 3
                        // in a one-element list would be treated as an index and throw.
                        expandedPositions.remove(Integer.valueOf(pos[0]));
                        notifyDataSetChanged();

                    } else {
                        expandedPositions.add(Integer.valueOf(pos[0]));
                        notifyDataSetChanged();

                    }
                }

            } else if (id == AppResources.id.product_unit_item_rl) {

                // pos[1] is the loop index into product.productItems. It counts units that types 7
                // and 9 skip, so it always points at the clicked unit.
                ChooseProductItem item = getChooseItem(pos[0]);

                if (itemListener != null) {
                    itemListener.onProductChosenAt(item, pos[1]);
                }

            }
        }

    }

    /**
     * Closes every panel at once. expandedPosition is left as is, so a row equal to it gets
     * collapse(true) on its next bind.
     */
    public void clearExpanded() {
        if (expandedPositions != null) {
            expandedPositions.clear();
            ChooseProductSkuAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Opens a panel programmatically. Because expandedPosition is not set here, bindSkuPanel
     * normally calls expand(false) for it.
     */
    public void expandItem(int position) {
        if (!expandedPositions.contains(position)) {
            expandedPositions.add(position);
            ChooseProductSkuAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * 根据不同的业务类型 显示已选择商品的不同状态.
     */
    private void bindUnitInfo(final ViewHolder holder, final int position) {

        // Rows of multi-unit products get one inflated sub-row per unit, rebuilt on every bind.
        // Other rows restore the top-level views that the multi-unit branch hides and add the type
        // 8 and type 23 summaries.
        final ChooseProductItem item = chooseItems.get(position);
        final Product product = item.product;
        final HashMap<String, Double> chooseCountMap = item.chooseCountMap;
        List<Manifest.ManifestTransaction> transactionList = item.transactionList;

        final ProductItem[] productItems = product.productItems;
        // Only products with multi-unit enabled and at least one unit item take the sub-row path.
        // Products with an empty array use the single-unit layout.
        if (product.isMultiUnitEnable && productItems != null && productItems.length > 0) {
            holder.priceDescLayout.setVisibility(View.GONE);
            holder.sidePriceLayout.setVisibility(View.GONE);

            holder.expandButton.setVisibility(View.GONE);
            holder.chooseCount.setVisibility(View.GONE);
            holder.bomDesc.setVisibility(View.GONE);

            // A recycled row still holds the previous product's unit rows, so they are cleared
            // before new ones are added.
            holder.unitInfoContainer.removeAllViews();

            for (int i = 0; i < product.productItems.length; i++) {

                final ProductItem curItem = productItems[i];

                //类型 7 时跳过默认单位
                if (7 == type && curItem.unitUUID.equals(product.unitUUID)) {
                    continue;
                }
                //类型 9 时只保留默认单位
                if (9 == type && !curItem.unitUUID.equals(product.unitUUID)) {
                    continue;
                }

                // Inflated with attachToRoot false to get the container's layout params, then
                // added explicitly.
                RelativeLayout unitLayout = (RelativeLayout) inflater.inflate(AppResources.layout.item_product_unit_info, holder.unitInfoContainer, false);
                holder.unitInfoContainer.addView(unitLayout);

                TextView nameRatioTv = (TextView) unitLayout.findViewById(AppResources.id.product_unit_name_ratio_tv);
                TextView priceDescTv = (TextView) unitLayout.findViewById(AppResources.id.product_price_desc_tv);
                UnitTextView inventoryTv = (UnitTextView) unitLayout.findViewById(AppResources.id.product_unit_inventory_rest_value_tv);
                TextView chooseCountTv = (TextView) unitLayout.findViewById(AppResources.id.product_unit_choose_count_tv);
                MoneyTextView costPrice = (MoneyTextView) unitLayout.findViewById(AppResources.id.product_unit_cost_price_value_tv);
                MoneyTextView sidePrice = (MoneyTextView) unitLayout.findViewById(AppResources.id.product_unit_side_price_tv);
                TextView priceDesc = (TextView) unitLayout.findViewById(AppResources.id.product_side_price_desc_tv);
                LinearLayout sidePriceLayout = (LinearLayout) unitLayout.findViewById(AppResources.id.product_side_price_ll);
                LinearLayout priceLayout = (LinearLayout) unitLayout.findViewById(AppResources.id.product_price_ll);
                LinearLayout inventoryLayout = (LinearLayout) unitLayout.findViewById(AppResources.id.product_inventory_ly);
                TextView inventoryTitle = (TextView) unitLayout.findViewById(AppResources.id.title_product_unit_inventory_rest_value_tv);

                LinearLayout itemInventoryLayout = (LinearLayout) unitLayout.findViewById(AppResources.id.product_manifest_inventory_item_ly);
                UnitTextView itemSize = (UnitTextView) unitLayout.findViewById(AppResources.id.size_item_inventory_tv);
                MoneyTextView itemMoney = (MoneyTextView) unitLayout.findViewById(AppResources.id.money_item_inventory_tv);
                LinearLayout bottomItemInventoryLayout = (LinearLayout) unitLayout.findViewById(AppResources.id.product_manifest_inventory_item_bottom_ly);
                UnitTextView bottomItemSize = (UnitTextView) unitLayout.findViewById(AppResources.id.size_item_bottom_inventory_tv);
                MoneyTextView bottomItemMoney = (MoneyTextView) unitLayout.findViewById(AppResources.id.money_item_bottom_inventory_tv);
                TextView itemSizeTitle = (TextView) unitLayout.findViewById(AppResources.id.size_item_inventory_title_tv);
                TextView itemMoneyTitle = (TextView) unitLayout.findViewById(AppResources.id.money_item_inventory_title_tv);
                TextView bottomItemSizeTitle = (TextView) unitLayout.findViewById(AppResources.id.size_item_bottom_inventory_title_tv);
                TextView bottomItemMoneyTitle = (TextView) unitLayout.findViewById(AppResources.id.money_item_bottom_inventory_title_tv);

                TextView desc = (TextView) unitLayout.findViewById(AppResources.id.product_bom_chosen_desc_tv);

                // The tag uses the real productItems index i even when earlier units were skipped.
                // onClick relies on this to pass the right unit to onProductChosenAt.
                int[] tag = {position, i};
                unitLayout.setTag(tag);
                unitLayout.setOnClickListener(this);

                // Stays 0 when inventoryMap has no entry for the unit.
                double inventory = 0.0;
                double chooseCount = 0.0;
                String unitName;
                double priceValue;
                String ratioText;
                HashMap<String, Double> lastPurchasePriceMap = product.lastPurchasePriceMap;
                /*当前单位是商品的默认单位*/
                if (curItem.unitUUID.equals(product.unitUUID)) {
                    //如果实时库存的Map中包含该默认单位
                    if (item.inventoryMap.containsKey(product.unitUUID)) {
                        //当前实时库存的数量
                        inventory = item.inventoryMap.get(product.unitUUID).currentTotalCount;
                    }
                    //当前商品单位名称
                    unitName = product.unit;

                    //实时库存的单位
                    inventoryTv.setTailCharacter(product.unit);

                    // The chosen count is formatted with the product's unitDigit and followed by
                    // the base unit name.
                    if (chooseCountMap.containsKey(product.unitUUID)) {
                        chooseCount = chooseCountMap.get(product.unitUUID);
                        chooseCountTv.setText(String.format("%s%s", NumberUtils.formatWithDigits(chooseCount, product.unitDigit), product.unit));
                    }

                    inventoryTv.setText(NumberUtils.formatWithDigits(inventory, product.unitDigit));

                    //因为是商品本身所以比例设为1
                    ratioText = String.format("单%s", product.unit);

                    // The price source depends on type: 1 uses sellPrice, 0 uses the last purchase
                    // price for the base unit or 0 if none is recorded, and every other type uses
                    // 0.
                    if (type == 1) {
                        //销售出库
                        priceValue = product.sellPrice;
                    } else if (type == 0) {
                        //采购入库
                        if (lastPurchasePriceMap.containsKey(product.unitUUID)) {
                            priceValue = lastPurchasePriceMap.get(product.unitUUID);
                        } else {
                            priceValue = 0.0;
                        }
                    } else {
                        priceValue = 0.0;
                    }

                } else {
                    //如果实时库存的Map中包含该单位
                    if (item.inventoryMap.containsKey(curItem.unitUUID)) {
                        //当前实时库存的数量
                        inventory = item.inventoryMap.get(curItem.unitUUID).currentTotalCount;
                    }
                    //当前商品单位名称
                    unitName = curItem.unitName;

                    // For a non-default unit, stock and count carry that unit's own name, and
                    // stock is formatted with the unit's own digit count.
                    inventoryTv.setTailCharacter(curItem.unitName);
                    if (chooseCountMap.containsKey(curItem.unitUUID)) {
                        chooseCount = chooseCountMap.get(curItem.unitUUID);
                        chooseCountTv.setText(String.format("%s%s", NumberUtils.formatWithDigits(chooseCount, product.unitDigit), curItem.unitName));
                    }
                    inventoryTv.setText(NumberUtils.formatWithDigits(inventory, curItem.unitDigits));

                    // The ratio is shown as base units per this unit. With unitDigit 0 it is
                    // truncated to an int, so a ratio of 12 with unit "bottle" and unit name
                    // "case" reads "12bottle/case", and a ratio of 2.5 shows as 2. Otherwise it is
                    // shown with two decimals, for example "2.50bottle/case".
                    if (product.unitDigit == 0) {
                        ratioText = String.format(Locale.getDefault(), "%d%s/%s", (int) curItem.ratio, product.unit, curItem.unitName);
                    } else {
                        ratioText = String.format(Locale.getDefault(), "%.2f%s/%s", curItem.ratio, product.unit, curItem.unitName);
                    }

                    // Type 1 uses this unit's itemPrice, which the default branch of getView may
                    // already have filled from sellPrice.
                    if (type == 1) {
                        //销售出库
                        priceValue = curItem.itemPrice;
                    } else if (type == 0) {
                        //采购入库
                        if (lastPurchasePriceMap.containsKey(curItem.unitUUID)) {
                            priceValue = lastPurchasePriceMap.get(curItem.unitUUID);
                        } else {
                            priceValue = 0.0;
                        }
                    } else {
                        priceValue = 0.0;
                    }

                }

                // May be null when there is no stock record for this unit. hasLowStock returns
                // false in that case.
                InventoryDetail inventoryDetail = item.inventoryMap.get(curItem.unitUUID);

                nameRatioTv.setText(ratioText);

                if (hasLowStock(inventoryDetail)) {
                    inventoryTv.setTextColor(primaryColor);
                } else {
                    inventoryTv.setTextColor(grayColor);
                }

                // Both money views get the same value. Which one shows is decided by showSidePrice
                // just below, and per-type rules may hide both.
                costPrice.setAmount(priceValue);
                sidePrice.setAmount(priceValue);

                if (showSidePrice) {
                    priceLayout.setVisibility(View.GONE);
                    sidePriceLayout.setVisibility(View.VISIBLE);
                } else {
                    sidePriceLayout.setVisibility(View.GONE);
                    priceLayout.setVisibility(View.VISIBLE);
                }

                // Hidden by default on every unit row. Only type 23 with a positive chosen count
                // reveals it.
                desc.setVisibility(View.GONE);

                // Type 1 hides the price descriptions and always shows this unit's inventory.
                if (type == 1) {
                    //销售出库的时候
                    priceDescTv.setVisibility(View.GONE);
                    priceDesc.setVisibility(View.GONE);
                    inventoryTitle.setVisibility(View.VISIBLE);
                    inventoryTv.setVisibility(View.VISIBLE);
                } else if (type == 0) {//采购入库
                    priceDescTv.setVisibility(View.VISIBLE);
                    priceDesc.setVisibility(View.VISIBLE);
                } else if (type == 6) {
                    // Type 6 shows count and stock only once something was chosen for this unit.
                    // The title is relabelled to the plain stock label.
                    if (chooseCount > 0) {
                        chooseCountTv.setVisibility(View.VISIBLE);
                        inventoryTv.setVisibility(View.VISIBLE);
                        inventoryTitle.setText("库存");
                    }
                    sidePriceLayout.setVisibility(View.GONE);
                    priceDescTv.setVisibility(View.GONE);
                    costPrice.setVisibility(View.GONE);
                } else if (7 == type) {
                    // Type 7 shows stock after the split, computed as current stock minus the
                    // count chosen for this unit. For example, inventory 20 and chosen 3 give 17
                    // followed by the unit name. showSidePrice decides whether the text goes into
                    // the bottom block or replaces the normal inventory text.
                    sidePriceLayout.setVisibility(View.GONE);
                    priceLayout.setVisibility(View.GONE);
                    nameRatioTv.setVisibility(View.VISIBLE);
                    inventoryLayout.setVisibility(View.VISIBLE);

                    if (chooseCount > 0) {
                        chooseCountTv.setVisibility(View.VISIBLE);
                        if (showSidePrice) {
                            itemInventoryLayout.setVisibility(View.GONE);
                            bottomItemInventoryLayout.setVisibility(View.VISIBLE);
                            bottomItemSizeTitle.setVisibility(View.VISIBLE);
                            bottomItemSize.setVisibility(View.GONE);
                            bottomItemMoneyTitle.setVisibility(View.GONE);
                            bottomItemMoney.setVisibility(View.GONE);

                            inventoryTv.setVisibility(View.GONE);
                            inventoryTitle.setVisibility(View.GONE);
                            bottomItemSizeTitle.setText("拆后库存" + NumberUtils.format(inventory - chooseCount) + unitName);
                            bottomItemSizeTitle.setTextColor(grayColor);

                        } else {
                            itemInventoryLayout.setVisibility(View.GONE);
                            bottomItemInventoryLayout.setVisibility(View.GONE);
                            inventoryTitle.setVisibility(View.GONE);
                            // The cast needs inventoryTv's parent to be a LinearLayout. The width
                            // is fixed at 100dp whenever this label is shown.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inventoryTv.getLayoutParams();
                            layoutParams.width = DensityUtils.dpToPx(context, 100f);
                            inventoryTv.setLayoutParams(layoutParams);
                            inventoryTv.setText("拆后库存" + NumberUtils.format(inventory - chooseCount) + unitName);
                        }

                    } else {
                        // When nothing is chosen, both detail blocks and the count are hidden,
                        // leaving the ratio and plain stock.
                        itemInventoryLayout.setVisibility(View.GONE);
                        bottomItemInventoryLayout.setVisibility(View.GONE);
                        chooseCountTv.setVisibility(View.GONE);
                    }

                } else if (9 == type) {
                    //拼货商品
                    if (transactionList != null && !transactionList.isEmpty()) {
                        Product manifestProduct = productMap.get(product.uuid);
                        for (Manifest.ManifestTransaction manifestTransaction : transactionList) {
                            inventory = inventory - (getUnitRatio(manifestProduct, manifestTransaction) * manifestTransaction.getProductCount());
                        }

                        String title = "拼后库存" + NumberUtils.format(inventory) + unitName;
                        priceLayout.setVisibility(View.GONE);
                        sidePriceLayout.setVisibility(View.GONE);
                        nameRatioTv.setVisibility(View.GONE);
                        inventoryLayout.setVisibility(View.GONE);
                        if (showSidePrice) {
                            itemInventoryLayout.setVisibility(View.GONE);
                            bottomItemInventoryLayout.setVisibility(View.VISIBLE);
                            bottomItemSizeTitle.setVisibility(View.VISIBLE);
                            bottomItemSize.setVisibility(View.GONE);
                            bottomItemMoneyTitle.setVisibility(View.GONE);
                            bottomItemMoney.setVisibility(View.GONE);
                            bottomItemSizeTitle.setText(title);
                        } else {
                            itemInventoryLayout.setVisibility(View.VISIBLE);
                            itemSizeTitle.setVisibility(View.VISIBLE);
                            itemSize.setVisibility(View.GONE);
                            itemMoneyTitle.setVisibility(View.GONE);
                            itemMoney.setVisibility(View.GONE);
                            itemSizeTitle.setText(title);
                        }

                        // Joins each transaction as count plus unit and a ";". When unitDigits is
                        // 0 the count is cast to int, so 2.0 prints as "2". The trailing ";" is
                        // cut off by the substring; the list is non-empty here, so the length is
                        // at least 1.
                        StringBuilder builder = new StringBuilder();
                        for (Manifest.ManifestTransaction manifestTransaction : transactionList) {
                            if (manifestTransaction.getUnitDigits() == 0) {
                                builder.append((int) manifestTransaction.getProductCount());
                            } else {
                                builder.append(manifestTransaction.getProductCount());
                            }

                            builder.append(manifestTransaction.getProductUnit()).append(";");
                        }
                        //在这个地方设置显示每个多单位的小数量
                        chooseCountTv.setVisibility(View.VISIBLE);
                        chooseCountTv.setText(builder.substring(0, builder.length() - 1));

                    } else {
                        // With no transactions, type 9 shows only the plain stock layout, with no
                        // ratio and no price.
                        priceLayout.setVisibility(View.GONE);
                        sidePriceLayout.setVisibility(View.GONE);
                        nameRatioTv.setVisibility(View.GONE);
                        inventoryLayout.setVisibility(View.VISIBLE);
                        itemInventoryLayout.setVisibility(View.GONE);
                        bottomItemInventoryLayout.setVisibility(View.GONE);

                    }

                } else if (8 == type) {
                    //盘点的类型下
                    sidePriceLayout.setVisibility(View.GONE);
                    // Type 8 (stock counting) hides prices on both the unit row and the top row,
                    // as well as the top-level counting summary. Per-unit results appear instead.
                    priceLayout.setVisibility(View.GONE);
                    holder.sidePriceLayout.setVisibility(View.GONE);
                    holder.priceLayout.setVisibility(View.GONE);
                    holder.manifestTitleLayout.setVisibility(View.GONE);

                    //设置获取到盘点数据
                    List<CountingTransaction> skuCountingList = item.countTransMap.get(curItem.unitUUID);

                    //当盘点集合不为空的时候
                    if (skuCountingList != null && !skuCountingList.isEmpty()) {
                        // A counting list exists for this unit, so the plain inventory row is
                        // replaced by the result block. showSidePrice picks the top or bottom
                        // block.
                        inventoryLayout.setVisibility(View.GONE);
                        if (showSidePrice) {
                            itemInventoryLayout.setVisibility(View.GONE);
                            bottomItemInventoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            itemInventoryLayout.setVisibility(View.VISIBLE);
                            bottomItemInventoryLayout.setVisibility(View.GONE);
                        }

                        // Only the first record whose non-empty unitUUID matches this unit,
                        // ignoring case, fills the texts. Later matches are skipped by the break.
                        for (CountingTransaction stockCheckTrans : skuCountingList) {
                            if (!TextUtils.isEmpty(stockCheckTrans.unitUUID)) {
                                if (stockCheckTrans.unitUUID.equalsIgnoreCase(curItem.unitUUID)) {
                                    // The after-count double is concatenated raw with the unit,
                                    // for example 12.0 and "kg" give "12.0kg".
                                    String info = stockCheckTrans.productCountAfter + stockCheckTrans.productUnit;
                                    itemSize.setText(info);
                                    itemMoney.setAmount(stockCheckTrans.averagePriceAfter);

                                    bottomItemSize.setText(info);
                                    bottomItemMoney.setAmount(stockCheckTrans.averagePriceAfter);
                                    break;
                                }
                            }
                        }
                    } else {
                        inventoryLayout.setVisibility(View.VISIBLE);
                        itemInventoryLayout.setVisibility(View.GONE);
                        bottomItemInventoryLayout.setVisibility(View.GONE);

                    }

                } else if (9 != type && 7 != type) {
                    //其它的商品类型
                    if (23 == type) {

                        // Type 23 hides the inventory blocks and prices. It shows a "chosen" label
                        // when productItemBeans holds a positive count for this unit's itemId.
                        itemInventoryLayout.setVisibility(View.GONE);
                        sidePriceLayout.setVisibility(View.GONE);
                        priceLayout.setVisibility(View.GONE);
                        bottomItemInventoryLayout.setVisibility(View.GONE);

                        if (productItemBeans.containsKey(curItem.itemId)) {
                            double chosenCount = productItemBeans.get(curItem.itemId).count;
                            if (chosenCount > 0) {
                                // Uses the unit's own digit count, so 2 digits turn 1.5 into
                                // "1.50".
                                String countStr = formatNumber(chosenCount, curItem.unitDigits);
                                desc.setVisibility(View.VISIBLE);
                                desc.setText("已选择" + countStr + curItem.unitName);
                            }
                        }
                    }
                } else {
                    holder.priceLayout.setVisibility(View.GONE);
                }
            }

            // Shown only after all sub-rows are built. The single-unit branch hides it, so
            // recycled rows never keep stale unit rows visible.
            holder.unitInfoContainer.setVisibility(View.VISIBLE);

        } else {
            // Undoes what the multi-unit branch hid, since this row view may have shown a
            // multi-unit product before.
            holder.unitInfoContainer.setVisibility(View.GONE);
            holder.priceDescLayout.setVisibility(View.VISIBLE);
            holder.sidePrice.setVisibility(View.VISIBLE);

            holder.expandButton.setVisibility(View.VISIBLE);
            holder.bomDesc.setVisibility(View.GONE);

            // Type 8 on a single-unit row totals the after-count of every counting record for the
            // base unit and spans their average prices. For example, counts 5 and 10 at prices 3
            // and 4 show 15.0 plus the unit, and a "￥3.00~￥4.00" range. The unit name comes from
            // the first record.
            if (8 == type) {
                //盘点的类型
                holder.sidePriceLayout.setVisibility(View.GONE);
                holder.priceLayout.setVisibility(View.GONE);

                List<CountingTransaction> skuCountingList = item.countTransMap.get(product.unitUUID);

                if (skuCountingList != null && !skuCountingList.isEmpty()) {
                    holder.manifestTitleLayout.setVisibility(View.VISIBLE);

                    double totalSize = 0.0;
                    double minPrice = Double.MAX_VALUE;
                    double maxPrice = 0;
                    for (CountingTransaction stockCheckTrans : skuCountingList) {
                        totalSize += stockCheckTrans.productCountAfter;
                        if (minPrice > stockCheckTrans.averagePriceAfter) {
                            minPrice = stockCheckTrans.averagePriceAfter;
                        }

                        if (maxPrice < stockCheckTrans.averagePriceAfter) {
                            maxPrice = stockCheckTrans.averagePriceAfter;
                        }
                    }

                    String unitName = skuCountingList.get(0).productUnit;
                    // totalSize is a double formatted with %s, so whole numbers keep a ".0"
                    // suffix.
                    holder.manifestSize.setText(String.format("%s%s", totalSize, unitName));

                    String maxPriceString = NumberUtils.formatWithDigits(maxPrice, 2);
                    String minPriceString = NumberUtils.formatWithDigits(minPrice, 2);

                    if (minPrice != maxPrice) {
                        holder.manifestMoney.setText("￥" + minPriceString + "~￥" + maxPriceString);
                    } else {
                        holder.manifestMoney.setText(String.format("￥%s", minPriceString));
                    }

                } else {
                    holder.manifestTitleLayout.setVisibility(View.GONE);
                }

            } else if (23 == type) {

                // Type 23 sums the chosen counts of all the product's unit items that appear in
                // productItemBeans. A positive total is shown with the base unit and the
                // single-item suffix, formatted with the product's unitDigit.
                holder.priceLayout.setVisibility(View.GONE);
                holder.sidePriceLayout.setVisibility(View.GONE);
                holder.manifestTitleLayout.setVisibility(View.GONE);

                if (productItems != null && productItems.length > 0 && productItemBeans.size() > 0) {
                    double allChosenCount = 0.0;
                    for (ProductItem productItem : productItems) {
                        if (productItemBeans.containsKey(productItem.itemId)) {
                            allChosenCount += productItemBeans.get(productItem.itemId).count;
                        }
                    }
                    if (allChosenCount > 0) {
                        String countStr = formatNumber(allChosenCount, product.unitDigit);
                        holder.bomDesc.setVisibility(View.VISIBLE);
                        holder.bomDesc.setText("已选择" + countStr + product.unit + "单品");
                    }
                }

            }
        }
    }

    /**
     * 格式化数字
     */
    private String formatNumber(double value, int decimal) {
        // Builds a DecimalFormat pattern with exactly decimal zero digits after the point: 0 gives
        // "0" and 2 gives "0.00". For example, 3.456 with 2 gives "3.46", and 2.7 with 0 gives
        // "3".
        StringBuilder builder = new StringBuilder("0");
        if (decimal != 0) {
            builder.append(".");
            for (int i = 0; i < decimal; i++) {
                builder.append("0");
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(builder.toString());
        return decimalFormat.format(value);
    }

    /*获得多单位的商品转换比*/
    private double getUnitRatio(Product product, Manifest.ManifestTransaction manifestTransaction) {
        // Returns the ratio of the first unit item whose unitUUID matches the transaction's unit,
        // ignoring case. With no items or no match it returns 1, so the quantity counts as base
        // units.
        ProductItem[] productItems = product.productItems;
        if (productItems != null) {
            for (ProductItem productItem : productItems) {
                if (productItem.unitUUID.equalsIgnoreCase(manifestTransaction.getProductUnitUUID())) {
                    return productItem.ratio;
                }
            }
        }
        return 1;
    }

    /**
     * 收集实时库存中出现过的 SKU 值.
     */
    private Set<String> getSkuValueSet(InventoryDetail inventoryDetail) {

        // Collects every part of each SKU inventory's value string split on "-". For example,
        // "red-XL" and "red-M" give {"red", "XL", "M"}, with duplicates merged and order lost.
        Set<String> stringSet = new HashSet<>();

        SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();
        for (SKUInventory skuInventory : skuInventories) {
            String skuValue = skuInventory.getProductSkuValue();
            String[] skuValues = skuValue.split("-");
            List<String> list = Arrays.asList(skuValues);
            stringSet.addAll(list);
        }

        return stringSet;
    }

    /**
     * Opens or closes the SKU panel for expanded positions. Chips are rebuilt only when needed, so
     * the selection state shown on the chips isn't recreated on every scroll.
     */
    private void bindSkuPanel(View convertView, final ViewHolder holder, final int position) {

        final ChooseProductItem item = chooseItems.get(position);

        if (expandedPositions.contains(position)) {

            // The panel is rebuilt when the checkbox changed this row, when the holder has no
            // panel yet, or when its panel was built for another position because the row view was
            // recycled.
            if (clickedPosition == position
                    || holder.skuPanel == null
                    || holder.skuPanel.getTag() == null
                    || (int) holder.skuPanel.getTag() != position) {

                holder.skuPanel = (VerticalToggleViewGroup) convertView.findViewById(AppResources.id.choose_product_sku_extra);
                holder.skuPanel.setTag(position);

                setupSkuViews(holder.skuPanel, item, position);

                clickedPosition = -1;
            }

            // Passes true only on the bind right after this row's top area was clicked. Resetting
            // to -1 makes later rebinds pass false.
            if (expandedPosition == position) {

                expandedPosition = -1;
                holder.skuPanel.expand(true);

            } else {
                holder.skuPanel.expand(false);
            }

        } else if (holder.skuPanel != null) {

            // A row no longer expanded collapses with true only right after its own click. Rows
            // that never had a panel are skipped.
            if (expandedPosition == position) {

                expandedPosition = -1;

                holder.skuPanel.collapse(true);

            } else {
                holder.skuPanel.collapse(false);

            }
        }
    }

    /**
     * Builds one panel: the stock checkbox, the add button, and one chip group per SKU type. All
     * of them read and write the same SkuBean kept in skuBeans for this product and unit.
     */
    private void setupSkuViews(View skuPanel, final ChooseProductItem item, final int position) {

        final String uuid = item.product.getUuid();
        final String unitUUID = item.product.getUnitUUID();

        // The key combines product and unit uuids, so the same product keeps one selection across
        // positions and rebuilds.
        final String tagId = uuid + unitUUID;
        final SkuBean skuBean;
        if (skuBeans.get(tagId.hashCode()) == null) {
            skuBean = new SkuBean();
            skuBeans.put(tagId.hashCode(), skuBean);
        } else {
            skuBean = skuBeans.get(tagId.hashCode());
        }

        CheckBox checkBox = (CheckBox) skuPanel.findViewById(AppResources.id.choose_product_sku_choose_sku_cb);
        final SkuBean productSkuBean = item.productSkuBean;

        boolean isSingleValueGroup = isSingleValueSku(productSkuBean);

        // The checkbox is usable only when the row has non-zero stock and at least one SKU type
        // offers more than one value. Otherwise it stays visible but disabled.
        if ((item.stock != 0) && !isSingleValueGroup) {
            checkBox.setEnabled(true);
            checkBox.setVisibility(View.VISIBLE);
            // The listener is removed before restoring the checked state, so setChecked does not
            // rerun the selection logic and reset skuBean.
            checkBox.setOnCheckedChangeListener(null);
            if (checkedPositions.contains(String.valueOf(position))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // Checking replaces the selection with every product SKU value that appears in the
            // base unit's stock, then records the position. If inventoryMap is null or empty,
            // nothing is recorded, so the rebuild shows the box unchecked again.
            checkBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
                // Forces bindSkuPanel to rebuild this row's chips, so they reflect the new
                // selection after notifyDataSetChanged.
                clickedPosition = position;

                if (isChecked) {

                    if (item.inventoryMap != null && !item.inventoryMap.isEmpty()) {

                        skuBean.clear();

                        // inventoryMap.get(unitUUID) must have an entry for the product's base
                        // unit here, because getSkuValueSet reads it directly.
                        Set<String> skuValueSet = getSkuValueSet(item.inventoryMap.get(unitUUID));

                        List<String> productSkuTypeUUIDList = productSkuBean.getSkuTypeUUIDList();

                        for (String skuTypeUUID : productSkuTypeUUIDList) {
                            List<SKUValue> skuValues = productSkuBean.getSkuValueList(skuTypeUUID);
                            if (skuValues != null) {
                                for (SKUValue skuValue : skuValues) {
                                    // Values are matched by their display string against the
                                    // "-"-separated parts of the stock records.
                                    if (skuValueSet.contains(skuValue.getSkuValue())) {
                                        skuBean.add(skuTypeUUID, skuValue);
                                    }
                                }
                            }
                        }

                        checkedPositions.add(String.valueOf(position));
                    }

                } else {
                    // Unchecking clears the whole selection, including any chips the user picked
                    // by hand.
                    checkedPositions.remove(String.valueOf(position));
                    skuBean.clear();
                }

                ChooseProductSkuAdapter.this.notifyDataSetChanged();

            });

        } else {
            checkBox.setEnabled(false);
        }

        // Applied after the branch above, so this resource flag hides the checkbox even when it
        // was enabled and shown.
        if (!hasInventoryShow) {
            checkBox.setVisibility(View.GONE);
        }

        View addButton = skuPanel.findViewById(AppResources.id.choose_product_sku_add);
        addButton.setOnTouchListener(new TouchFeedbackListener());
        addButton.setOnClickListener((View v) -> {
            if (itemListener != null) {

                // Requires every SKU type to have at least one selected value. For example, with 2
                // types and only a color picked, the selected type count is 1 and not 2, so a
                // toast appears. On success, a new item carrying the same skuBean instance is
                // sent.
                int skuTypeCount = productSkuBean.getSkuTypeCount();
                int selectedSkuTypeCount = skuBean.getSkuTypeCount();
                int skuValueCount = skuBean.getSkuValueCount();
                if (selectedSkuTypeCount == skuTypeCount && skuValueCount >= skuTypeCount) {
                    ChooseProductItem skuItem = new ChooseProductItem(item.product);
                    skuItem.productSkuBean = skuBean;
                    itemListener.onProductChosen(skuItem);
                } else {
                    ToastUtils.showShortToast(context, "每个规格至少选择一个属性");
                }
            }
        });

        ViewGroup skuValuesContainer = (ViewGroup) skuPanel.findViewById(AppResources.id.choose_product_sku_container);
        // Old chip groups are dropped, because this runs again whenever the panel is rebuilt.
        skuValuesContainer.removeAllViews();

        List<String> productSkuTypeUUIDList = productSkuBean.getSkuTypeUUIDList();

        for (int s = 0; s < productSkuTypeUUIDList.size(); s++) {
            final String skuTypeUUID = productSkuTypeUUIDList.get(s);
            List<SKUValue> skuValues = productSkuBean.getSkuValueList(skuTypeUUID);
            if (skuValues != null && skuValues.size() > 0) {
                View typeAndValuesLayout = inflater.inflate(AppResources.layout.item_sku_type_and_value_list_with_dash, skuValuesContainer, false);
                TextView skuTypeName = (TextView) typeAndValuesLayout.findViewById(AppResources.id.sku_type_tv);
                // The type's display name is taken from its first value.
                skuTypeName.setText(skuValues.get(0).getSkuType());
                TypeViewGroup skuItemsContainer = (TypeViewGroup) typeAndValuesLayout.findViewById(AppResources.id.sku_value_vg);
                skuValuesContainer.addView(typeAndValuesLayout);

                // A type with a single value always gets that value selected. Other values are
                // selected only when the preselect filter accepts them. This runs on every
                // rebuild.
                boolean singleValue = skuValues.size() == 1;
                for (final SKUValue skuValue : skuValues) {

                    if ((skuPreselectFilter != null) && skuPreselectFilter.shouldPreselect(item.product, skuValue)) {
                        skuBean.add(skuTypeUUID, skuValue);
                    } else if (singleValue) {
                        skuBean.add(skuTypeUUID, skuValue);
                    }

                    // Inflated against the outer container for layout params, but added to the
                    // type's own chip group below.
                    TextView skuItemView = (TextView) inflater.inflate(AppResources.layout.item_product_sku_tv_gray_and_blue, skuValuesContainer, false);
                    skuItemView.setPadding(paddingSmall * 2, paddingSmall, paddingSmall * 2, paddingSmall);
                    skuItemView.setText(skuValue.getSkuValue());
                    if (skuBean.contains(skuTypeUUID, skuValue)) {
                        skuItemView.setSelected(true);
                    } else {
                        skuItemView.setSelected(false);
                    }
                    // A tap flips the chip and mirrors the change into skuBean without
                    // notifyDataSetChanged, so only this chip's view changes until the next
                    // rebuild.
                    skuItemView.setOnClickListener((View v) -> {
                        v.setSelected(!v.isSelected());
                        if (v.isSelected()) {
                            skuBean.add(skuTypeUUID, skuValue);
                        } else {
                            skuBean.remove(skuTypeUUID, skuValue);
                        }
                    });
                    skuItemsContainer.addView(skuItemView);
                }
            }
        }
    }

    /**
     * 设置展开按钮的图标和 SKU 标记.
     */
    private void bindSkuIndicator(ViewHolder holder, int position) {

        // Uses the same "no usable SKUs" test as onClick. Such rows show the plain add icon and no
        // SKU marker, and any leftover panel from a recycled row is hidden.
        ChooseProductItem item = chooseItems.get(position);

        if (item.product.isSKUHidden() || item.productSkuBean == null || item.productSkuBean.getSkuValueCount() == 0) {

            if (holder.skuPanel != null) {
                holder.skuPanel.setVisibility(View.GONE);
            }

            holder.expandButton.setImageResource(AppResources.drawable.add_goods_btn_add);
            holder.skuIcon.setVisibility(View.GONE);

        } else {
            // The open or closed arrow follows expandedPositions, which onClick, expandItem,
            // clearExpanded and setChooseItems update.
            if (expandedPositions.contains(position)) {
                holder.expandButton.setImageResource(AppResources.drawable.select_sku_list_btn_open);
            } else {
                holder.expandButton.setImageResource(AppResources.drawable.select_sku_list_btn_close);
            }
            holder.skuIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断是否sku组是唯一选项.
     */
    private boolean isSingleValueSku(SkuBean productSkuBean) {
        // Returns false as soon as any SKU type lists more than one value. A null bean, no types,
        // or at most one value per type give true. For example, color {red} with size {S, M} is
        // false.
        if (productSkuBean != null) {
            List<String> productSkuTypeUUIDList = productSkuBean.getSkuTypeUUIDList();
            for (String skuTypeUUID : productSkuTypeUUIDList) {
                List<SKUValue> skuValues = productSkuBean.getSkuValueList(skuTypeUUID);
                if (skuValues != null) {
                    if (skuValues.size() > 1) {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * 返回指定位置的 ChooseProductItem.
     */
    public ChooseProductItem getChooseItem(int position) {
        return chooseItems.get(position);
    }

    /**
     * 返回 选择商品项目.
     */
    public List<ChooseProductItem> getChooseItems() {
        // Returns the live list, so changes made by the caller show on the next redraw.
        return chooseItems;
    }

    /**
     * 商品项目向外部发送 选择状态改变 通知.
     */
    public void notifyItemChosen(ChooseProductItem item) {
        // Lets code outside the list report a choice through the same listener, doing nothing when
        // none is set.
        if (null != itemListener) {
            itemListener.onProductChosen(item);
        }
    }

    /**
     * 设置商品选择监听.
     */
    public void setItemListener(ChooseProductFragment.ProductSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    //判断库存报警
    private boolean isStockWarning(ChooseProductItem item) {
        // Multi-unit products never warn at the top level; only their unit rows are coloured.
        // Single-unit products check the base unit's stock record.
        if (!item.product.isMultiUnitEnable) {
            return hasLowStock(item.inventoryMap.get(item.product.unitUUID));
        } else {
            return false;
        }
    }

    //判断库存报警
    private boolean hasLowStock(InventoryDetail inventoryDetail) {
        // True when any SKU inventory is below its warning value, for example 3 below 5. A null
        // detail or an empty SKU array gives false.
        if (inventoryDetail != null) {
            SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();
            for (SKUInventory skuInventory : skuInventories) {
                if (skuInventory.currentTotalCount < skuInventory.warningValue) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置各单品已选择的数量
     */
    public void setProductItemBeans(HashMap<Long, ProductItemBean> productItemBeans) {
        // Copies the entries into the adapter's own map without refreshing, so the caller must
        // redraw for type 23 counts to change.
        this.productItemBeans.clear();
        this.productItemBeans.putAll(productItemBeans);
    }

    /**
     * 设置商品.
     */
    public void setChooseItems(List<ChooseProductItem> chooseItems) {
        // Positions in expandedPositions refer to the old list, so they are cleared.
        // checkedPositions and skuBeans are kept.
        this.chooseItems = chooseItems;

        if (expandedPositions != null) {
            expandedPositions.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 设置商品信息,用于计算拼后库存.
     *
     * @param productMap key:商品 uuid
     */
    public void setProductMap(Map<String, Product> productMap) {
        // Copies entries into the adapter's own map without refreshing. Type 9 rows read it only
        // on their next bind.
        this.productMap.clear();
        this.productMap.putAll(productMap);
    }

    /**
     * Redraws only when the value actually changes, since every row's price and inventory layout
     * depends on it.
     */
    public void setShowSidePrice(boolean showSidePrice) {
        if (this.showSidePrice != showSidePrice) {
            this.showSidePrice = showSidePrice;
            notifyDataSetChanged();
        }
    }
}

/*
 * Shows a list of stocked products, each row with an image, a name, an average cost price, a stock
 * count with its unit, a low-stock colour and a marker for products that have an SKU UUID. The
 * adapter keeps its own copy of the rows, and replaceItems swaps that copy's contents and redraws
 * every row. RecyclerView calls onCreateViewHolder and onBindViewHolder, which pass straight to
 * createItemViewHolder and bindItem. Tapping the image opens the full picture, and tapping the row
 * hands that row's item to the registered listener.
 */
package com.melvaren.app.ui.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.product.ShowOriginPicActivity;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;

import java.util.ArrayList;
import java.util.List;

/**
 * description:存货商品列表适配器
 */
public class InventoryProductAdapter extends RecyclerView.Adapter<InventoryProductAdapter.InventoryViewHolder> {

    /**
     * Used to get resources and to start the picture screen, so it must be an Activity if image
     * taps are to work.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter and filled only through the constructor and replaceItems.
     */
    private List<PinYinInventoryDetail> items;
    /**
     * Stock text colour used when no SKU is below its warning value.
     */
    private int grayColor;
    /**
     * Stock text colour used when at least one SKU is below its warning value.
     */
    private int primaryColor;

    public InventoryProductAdapter(Context context, List<PinYinInventoryDetail> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Copies the caller's entries into a new list, so that a later replaceItems clears only
        // the adapter's list and not the caller's.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        // Both colours are read once here rather than on every bind.
        grayColor = this.context.getResources().getColor(R2.ColorRes.font_gray);
        primaryColor = this.context.getResources().getColor(R2.ColorRes.font_primary);
    }

    @Override
    public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(InventoryViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // The list is created in the constructor, so the null check only guards against a later
        // reassignment.
        return items != null ? items.size() : 0;
    }

    /**
     * Stays null until setOnItemActionListener is called, and row taps do nothing while it is
     * null.
     */
    private ItemActionListener itemListener;

    public interface ItemActionListener {

        /**
         * Receives the wrapper item for the tapped row, not its raw InventoryDetail.
         */
        void onItemAction(PinYinInventoryDetail itemAtPosition);
    }

    /**
     * Holds the row's views, found once when the row is inflated, so each bind avoids repeated
     * findViewById calls.
     */
    class InventoryViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView iconView;
        TextView nameView;
        MMRTextView priceHintView;
        MoneyTextView costPriceView;
        TextView stockPromptView;
        UnitTextView stockView;
        ImageView skuIconView;

        public InventoryViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            iconView = (ImageView) itemView.findViewById(R2.IdRes2.item_inventory_icon_iv);
            nameView = (TextView) itemView.findViewById(R2.IdRes2.item_inventory_name_tv);
            priceHintView = (MMRTextView) itemView.findViewById(R2.IdRes2.item_inventory_price_prompt_tv);
            costPriceView = (MoneyTextView) itemView.findViewById(R2.IdRes2.item_inventory_cost_price_tv);
            stockPromptView = (TextView) itemView.findViewById(R2.IdRes2.item_inventory_stock_prompt_tv);
            stockView = (UnitTextView) itemView.findViewById(R2.IdRes2.item_inventory_stock_tv);
            skuIconView = (ImageView) itemView.findViewById(R2.IdRes2.img_sku_iv);
        }
    }

    public void setOnItemActionListener(ItemActionListener itemActionListener) {
        this.itemListener = itemActionListener;
    }

    /**
     * 新建列表项视图holder
     *
     * @param parent   父视图
     * @param viewType 子项类型
     * @return 列表项视图holder
     */
    public InventoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView attaches the row view itself.
        View itemView = inflater.inflate(R2.LayoutRes.item_inventory_product, parent, false);

        return new InventoryViewHolder(itemView);
    }

    /**
     * 绑定列表项视图
     *
     * @param holder   列表项视图holder
     * @param position 绑定的位置
     */
    public void bindItem(InventoryViewHolder holder, final int position) {

        // 设置显示内容
        final PinYinInventoryDetail pinYinInventoryDetail = items.get(position);
        // The name, cost, unit, image and SKU UUID come from the raw detail, but the stock count
        // comes from the wrapper.
        final InventoryDetail inventoryDetail = pinYinInventoryDetail.getRawDetail();
        holder.nameView.setText(inventoryDetail.getProductName());

        holder.costPriceView.setAmount(inventoryDetail.getAverageCostPrice());
        //价格和成本均价权限一致
        holder.priceHintView.setCheckPermission(5);
        holder.costPriceView.setCheckPermission(5);

        // 库存
        double stock = pinYinInventoryDetail.getProductStockCount();
        final String unit = inventoryDetail.getProductUnit();
        holder.stockView.setTailCharacter(unit);
        // Decides between showing whole numbers and two decimals by scaling to hundredths, with
        // the int cast dropping anything finer. For example, 3.0 gives 300 and 300 % 100 is 0, so
        // setKeepNumber(0) is used; 2.5 gives 250 and 250 % 100 is 50, so setKeepNumber(2) is
        // used.
        int stockHundredths = (int) (stock * 100);
        if (stockHundredths % 100 == 0) {
            holder.stockView.setKeepNumber(0);
            holder.stockView.setText(String.valueOf(stock));
        } else {
            holder.stockView.setKeepNumber(2);
            holder.stockView.setText(String.valueOf(stock));
        }

        holder.stockPromptView.setText("库存");
        // Both branches set a colour, so a recycled row never keeps the colour of a previous
        // product.
        if (hasLowStock(inventoryDetail)) {
            holder.stockView.setTextColor(primaryColor);
        } else {
            holder.stockView.setTextColor(grayColor);
        }


        // The SKU marker is shown only when the SKU UUID is non-empty, and otherwise it is removed
        // from the layout.
        if (StringUtils.isNotEmpty(pinYinInventoryDetail.getRawDetail().getProductSKUUUID())) {
            holder.skuIconView.setVisibility(View.VISIBLE);
        } else {
            holder.skuIconView.setVisibility(View.GONE);
        }
        final String imageName = inventoryDetail.getProductImageName();
        // Shows the default product icon when the image cannot be displayed.
        AvatarUtils.displayImage(context, imageName, holder.iconView, R2.DrawableRes2.icon_product_default);
        // 图片点击事件
        holder.iconView.setOnClickListener(v -> {
            // With no image name there is nothing full-size to open, so the tap is ignored.
            if (!TextUtils.isEmpty(imageName)) {
                String productUUID = inventoryDetail.getProductUUID();
                // The cast means this adapter must be built with an Activity context.
                ShowOriginPicActivity.start((Activity) context, productUUID, imageName);
            }
        });

        // The listener is read when the tap happens, not when the row is bound, so a listener set
        // after binding still gets the taps.
        holder.rootView.setOnClickListener(v -> {
            if (itemListener != null) {
                // Uses the position captured when the row was bound.
                PinYinInventoryDetail itemAtPosition = items.get(position);
                itemListener.onItemAction(itemAtPosition);
            }
        });
    }

    public void replaceItems(List<PinYinInventoryDetail> inventoryDetails) {
        items.clear();
        items.addAll(inventoryDetails);
        // Redraws every row, because no finer change information is kept.
        notifyDataSetChanged();
    }

    /**
     * 商品是否存在过低的警戒库存
     *
     * @param inventoryDetail 存货进销详情
     * @return 是否存在过低的警戒库存
     */
    private boolean hasLowStock(InventoryDetail inventoryDetail) {
        // A null detail counts as not low. Otherwise the method returns true at the first SKU
        // whose current total is strictly below its warning value. For example, a count of 4
        // against a warning of 5 is low, but a count of 5 against 5 is not.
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
}

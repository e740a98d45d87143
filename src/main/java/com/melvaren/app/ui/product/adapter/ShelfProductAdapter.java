/*
 * Shows a product's variants as rows to be put on shelf. Each row has a name, optional stock,
 * price, unit or SKU text, combined shop count, shelf price and a checkbox. Checking a box sets
 * the item's onShelf flag and records its position in selectedPositions, and the listener is told
 * the new selection count and any row click. Items are copied into the adapter's own list at
 * construction and on setItems, but the item objects are shared, so onShelf changes reach the
 * caller's objects too.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvaren.app.bean.ShelfProductItem;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShelfProductAdapter extends RecyclerView.Adapter<ShelfProductAdapter.ShelfProductViewHolder>{

    private Context context;
    private Product product;
    private List<ShelfProductItem> items;
    private ShelfSelectionListener listener;
    /**
     * Holds positions of rows seen as on shelf while binding or when a box is toggled, so an
     * on-shelf item whose row was never bound is not counted.
     */
    private Set<Integer> selectedPositions;
    private boolean hideInventory;

    public ShelfProductAdapter(Context context,Product product, List<ShelfProductItem> items, boolean hideInventory){
        this.context = context;
        this.product = product;
        this.items = new ArrayList<>();
        this.items.addAll(items);
        selectedPositions = new HashSet<>();
        this.hideInventory = hideInventory;
    }

    @Override
    public ShelfProductAdapter.ShelfProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_product_shelf, parent, false);
        return new ShelfProductAdapter.ShelfProductViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ShelfProductAdapter.ShelfProductViewHolder holder, int position) {
        ShelfProductItem productItem = items.get(position);
        holder.nameView.setText(productItem.name);
        if(hideInventory){
            holder.stockView.setVisibility(View.GONE);
        }else {
            holder.stockView.setVisibility(View.VISIBLE);
            holder.stockView.setHeaderCharacter("库存:");
            holder.stockView.setKeepNumber(productItem.unitDigits);
            holder.stockView.setTailCharacter(productItem.unitName);
            holder.stockView.setText(String.valueOf(productItem.inventory));
        }
        holder.priceView.setText(context.getResources().getString(AppResources.StringRes.local_product_price, productItem.price));
        // Multi-unit products show the unit name. Otherwise the SKU values are listed unless the
        // product hides them, so values 红 and L read " 红;L;", keeping the leading space and
        // trailing separator.
        if (product.isMultiUnitEnable) {
            holder.skuView.setVisibility(View.VISIBLE);
            holder.skuView.setText(context.getResources().getString(AppResources.StringRes.local_product_unit, productItem.unitName));
        } else if (!product.isSKUHidden) {
            holder.skuView.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder(" ");
            for (SKUValue value : productItem.skuValues) {
                builder.append(value.getSkuValue()).append(";");
            }
            holder.skuView.setText(context.getResources().getString(AppResources.StringRes.local_product_sku, builder.toString()));
        } else {
            holder.skuView.setVisibility(View.GONE);
        }

        holder.shopStockView.setTailCharacter(productItem.unitName);
        // Shop and shelf counts are summed, and a total of 99999 or more is shown as "*", for
        // example 99990 plus 9.
        if(productItem.shopCount + productItem.shelfCount >= 99999){
            holder.shopStockView.setText("*");
        }else {
            holder.shopStockView.setText(String.valueOf(productItem.shopCount + productItem.shelfCount));
        }

        holder.shopPriceView.setAmount(productItem.shelfPrice);

        // The listener is attached before setChecked below so a recycled row starts cleanly:
        // setChecked then fires this new listener when the state changes. The bound position is
        // also recorded below, so a box whose state does not change is still counted.
        holder.chooseBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                // Positions captured from binding; setItems clears the set when it replaces the list.
                selectedPositions.add(position);
                // The flag is set on the shared item object, so getItems and the caller's own
                // references see the choice.
                productItem.onShelf = 1;
            }else {
                selectedPositions.remove(position);
                productItem.onShelf = 0;
            }
            // The count reported is the set's size, so it covers only positions recorded so far.
            if(listener != null){
                listener.onSelectionChanged(selectedPositions.size());
            }
        });

        // onShelf 1 means selected; any other value clears both the box and the recorded position.
        if(productItem.onShelf == 1){
            selectedPositions.add(position);
            holder.chooseBox.setChecked(true);
        }else{
            selectedPositions.remove(position);
            holder.chooseBox.setChecked(false);
        }

        // The click reports the position and item captured when this row was bound.
        holder.itemView.setOnClickListener(view -> {
            if(listener != null){
                listener.onItemClick(position, productItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns the adapter's internal list itself, whose items carry the onShelf choices.
     */
    public List<ShelfProductItem> getItems(){
        return items;
    }

    public void setListener(ShelfSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The list is refilled in place and the selection is cleared, since old positions may point at
     * different items. The set is rebuilt as rows bind again, and the listener is not called here.
     */
    public void setItems(List<ShelfProductItem> items) {
        this.items.clear();
        this.items.addAll(items);
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    class ShelfProductViewHolder extends RecyclerView.ViewHolder{
        View itemView;
        TextView nameView;
        //库存
        UnitTextView stockView;
        TextView skuView;
        TextView priceView;

        UnitTextView shopStockView;
        MoneyTextView shopPriceView;
        CheckBox chooseBox;

        ShelfProductViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(AppResources.IdRes2.shelf_product_name_tv);
            stockView = itemView.findViewById(AppResources.IdRes2.shelf_product_count_tv);
            priceView = itemView.findViewById(AppResources.IdRes2.shelf_product_price_tv);
            skuView = itemView.findViewById(AppResources.IdRes2.shelf_product_sku_tv);
            shopStockView = itemView.findViewById(AppResources.IdRes2.shelf_product_shop_count_tv);
            shopPriceView = itemView.findViewById(AppResources.IdRes2.shelf_product_shop_price_tv);
            chooseBox = itemView.findViewById(AppResources.IdRes2.shelf_product_choose_cb);
        }
    }

    /**
     * onSelectionChanged receives the selection count after each checkbox change, and onItemClick
     * receives a tapped row's position and item.
     */
    public interface ShelfSelectionListener{
        void onSelectionChanged(int selectedCount);
        void onItemClick(int position, ShelfProductItem productItem);
    }
}

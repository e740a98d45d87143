/*
 * Edits one value per row for a product: prices when priceMode is set, bar codes otherwise. Rows
 * come from SKU value combinations when hasSkuValues is set, and from productItems otherwise. The
 * constructor fills prices or barCodes with each row's starting value, and onBindViewHolder writes
 * it into an EditText. Each text change posts a PriceUpdateTask that writes the typed text back
 * into the same list by row position; in the non-SKU case it also copies the value into the
 * matching ProductItem, changing productItems in place. The scan icon reports its row to
 * OnPositionClickListener, and setBarCode stores a code for a given row.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.resource.base.AppResources;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PriceBarCodeAdapter extends RecyclerView.Adapter<PriceBarCodeAdapter.PriceBarCodeViewHolder> {

    private LayoutInflater inflater;
    private boolean priceMode;
    private boolean hasSkuValues;
    private ProductItem[] productItems;
    private List<List<SKUValue>> skuValueLists;
    private Product product;

    /**
     * Handler() is bound to the looper of the thread that creates the adapter, so the delayed
     * update tasks run on that thread.
     */
    private Handler handler = new Handler();
    private OnPositionClickListener listener;
    /**
     * The constructor fills only the list for the current mode and leaves the other empty, so each
     * list is indexed only while its own mode is active.
     */
    private List<Double> prices;
    private List<String> barCodes;

    public interface OnPositionClickListener {
        void onPositionClick(int position);
    }

    public class PriceBarCodeViewHolder extends RecyclerView.ViewHolder {

        TextView titleTv;
        EditText editText;
        ImageView scanIv;

        public PriceBarCodeViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(AppResources.IdRes2.title_single_tv);
            editText = itemView.findViewById(AppResources.IdRes2.price_bar_code_single_et);
            scanIv = itemView.findViewById(AppResources.IdRes2.scan_single_iv);

            // priceMode is read when a holder is created; bar code rows switch to plain text
            // input, while price rows keep the input type set in the layout.
            if (!priceMode) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // The watcher also fires when onBindViewHolder calls setText, so every bind posts a
            // task that writes the shown text back into the list.
            editText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The position is captured when the text changes, so the delayed task still
                    // targets the row that was edited even if this holder is rebound before it
                    // runs.
                    int position = getLayoutPosition();
                    String input = s.toString().trim();
                    PriceUpdateTask task = new PriceUpdateTask(position, input);
                    // Each change posts its own task 300 ms later and no earlier task is removed;
                    // tasks run in post order, so once typing stops the last one leaves the final
                    // text in the list.
                    handler.postDelayed(task, 300);
                }
            });

            scanIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    if (listener != null) {
                        listener.onPositionClick(position);
                    }
                }
            });
        }

    }

    /**
     * Carries one row position and its trimmed text from the watcher to the list update, and runs
     * on the handler after the delay.
     */
    private class PriceUpdateTask implements Runnable {

        private int position;
        private String text;

        public PriceUpdateTask(int position, String text) {
            this.position = position;
            this.text = text;
        }

        @Override
        public void run() {
            if (priceMode) {
                setPrice(position, text);
                // In SKU mode rows do not map one-to-one onto productItems, so only the lists are
                // updated and results are read through getPrices or getBarCodes.
                if (!hasSkuValues) {
                    productItems[position].itemPrice = prices.get(position);
                }
            } else {
                barCodes.set(position, text);
                if (!hasSkuValues) {
                    productItems[position].itemBarCode = barCodes.get(position);
                }
            }
        }
    }

    /**
     * productItems is stored as given, not copied, so the writes done by PriceUpdateTask in
     * non-SKU mode land in the caller's array.
     */
    public PriceBarCodeAdapter(Context context, boolean priceMode, boolean hasSkuValues, Product product,
                               List<List<SKUValue>> skuValueLists, ProductItem[] productItems) {

        inflater = LayoutInflater.from(context);

        this.priceMode = priceMode;
        this.hasSkuValues = hasSkuValues;

        this.productItems = productItems;

        this.product = product;

        prices = new ArrayList<>();
        barCodes = new ArrayList<>();

        // In SKU mode each row i is one combination of SKU values. Its starting value comes from
        // the first ProductItem holding all of that combination's UUIDs, or is 0 or "" when none
        // matches; because i rises by one per loop, add(i, ...) simply appends.
        if (hasSkuValues) {
            if (skuValueLists != null) {
                // The outer list is copied, so later changes to the caller's list do not change
                // the row count; the inner value lists are still shared.
                this.skuValueLists = new ArrayList<>();
                this.skuValueLists.addAll(skuValueLists);

                for (int i = 0; i < skuValueLists.size(); i++) {
                    List<SKUValue> skuValues = skuValueLists.get(i);

                    String[] skuValueUUIDs = new String[skuValues.size()];
                    for (int j = 0; j < skuValueUUIDs.length; j++) {
                        skuValueUUIDs[j] = skuValues.get(j).getSkuValueUUID();
                    }

                    ProductItem productItem = findProductItem(skuValueUUIDs);

                    if (priceMode) {
                        if (productItem == null) {
                            prices.add(i, 0D);
                        } else {
                            prices.add(i, productItem.itemPrice);
                        }
                    } else {
                        if (productItem == null) {
                            barCodes.add(i, "");
                        } else {
                            barCodes.add(i, productItem.itemBarCode);
                        }
                    }

                }
            }
        } else {
            if (priceMode) {
                if (productItems != null) {
                    for (ProductItem item : productItems) {
                        prices.add(item.itemPrice);
                    }
                }
            } else {
                if (productItems != null) {
                    for (ProductItem item : productItems) {
                        barCodes.add(item.itemBarCode);
                    }
                }
            }
        }

    }

    /**
     * Returns the first item whose skuUUIDs contain every given UUID. Extra UUIDs on the item are
     * allowed, so {"a"} matches an item holding {"a","b"}, and an empty array matches the first
     * item. Returns null when nothing matches or productItems is null.
     */
    private ProductItem findProductItem(String[] skuValueUUIDs) {
        if (productItems != null) {
            for (ProductItem item : productItems) {
                List<String> skuValueUUIDList = Arrays.asList(item.skuUUIDs);

                boolean flag = true;

                for (String skuValueUUID : skuValueUUIDs) {
                    if (!skuValueUUIDList.contains(skuValueUUID)) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public PriceBarCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(AppResources.LayoutRes.item_sell_price_bar_code, parent, false);

        return new PriceBarCodeViewHolder(itemView);
    }

    /**
     * Joins the value names with ";" and drops the trailing separator, so "Red" and "XL" give
     * "Red;XL".
     */
    private void bindSkuValueTitle(PriceBarCodeViewHolder holder, List<SKUValue> skuValues) {
        StringBuilder builder = new StringBuilder();
        for (SKUValue value : skuValues) {
            builder.append(value.getSkuValue()).append(";");
        }

        String title = builder.substring(0, builder.length() - 1);
        holder.titleTv.setText(title);
    }

    @Override
    public void onBindViewHolder(PriceBarCodeViewHolder holder, int position) {
        if (hasSkuValues) {
            List<SKUValue> skuValues = skuValueLists.get(position);
            if (priceMode) {
                holder.scanIv.setVisibility(View.GONE);
                holder.editText.setHint("￥0.00");

                // A zero price is shown as empty text so the hint appears instead.
                if (prices.get(position) == 0) {
                    holder.editText.setText("");
                } else {
                    String price = String.valueOf(prices.get(position));

                    // Whole numbers lose the ".0" that String.valueOf adds: 12.0 becomes "12",
                    // while 12.5 stays "12.5".
                    if (!TextUtils.isEmpty(price) && price.matches("\\d+\\.(0)*")) {
                        price = price.substring(0, price.indexOf("."));
                    }
                    holder.editText.setText(price);
                }

                bindSkuValueTitle(holder, skuValues);

            } else {
                holder.scanIv.setVisibility(View.VISIBLE);
                holder.editText.setHint("请输入或者扫描条码");

                if (TextUtils.isEmpty(barCodes.get(position))) {
                    holder.editText.setText("");
                } else {
                    holder.editText.setText(barCodes.get(position));
                }

                bindSkuValueTitle(holder, skuValues);
            }
        } else {
            if (priceMode) {
                holder.scanIv.setVisibility(View.GONE);
                holder.editText.setHint("￥0.00");

                if (prices.get(position) == 0) {
                    holder.editText.setText("");
                } else {
                    String price = String.valueOf(prices.get(position));

                    if (!TextUtils.isEmpty(price) && price.matches("\\d+\\.(0)*")) {
                        price = price.substring(0, price.indexOf("."));
                    }
                    holder.editText.setText(price);
                }

                // The title is "1" + unit name + "(" + ratio + product unit + ")". With unitName
                // "box", ratio 12.0 and unit "pcs" it reads "1box(12pcs)"; the ratio is written as
                // an int when it has no fraction.
                ProductItem item = productItems[position];
                StringBuilder builder = new StringBuilder();
                builder.append("1").append(item.unitName).append("(");
                if (String.valueOf(item.ratio).matches("\\d+\\.(0)*")) {
                    builder.append((int) item.ratio);
                } else {
                    builder.append(item.ratio);
                }
                builder.append(product.unit).append(")");

                holder.titleTv.setText(builder.toString());

            } else {
                holder.scanIv.setVisibility(View.VISIBLE);
                holder.editText.setHint("请输入或者扫描条码");

                String barCode = barCodes.get(position);
                if (TextUtils.isEmpty(barCode)) {
                    holder.editText.setText("");
                } else {
                    holder.editText.setText(barCode);
                }

                ProductItem item = productItems[position];
                StringBuilder builder = new StringBuilder();
                // Same title as the price case but without the leading "1", e.g. "box(12pcs)".
                builder.append(item.unitName).append("(");
                if (String.valueOf(item.ratio).matches("\\d+\\.(0)*")) {
                    builder.append((int) item.ratio);
                } else {
                    builder.append(item.ratio);
                }

                builder.append(product.unit).append(")");
                holder.titleTv.setText(builder.toString());
            }
        }
    }

    /**
     * Empty text stores 0. Text that Double.parseDouble rejects leaves the previous value in place
     * and only prints the stack trace.
     */
    private void setPrice(int position, String text) {
        if (TextUtils.isEmpty(text)) {
            prices.set(position, 0D);
        } else {
            try {
                double price = Double.parseDouble(text);
                prices.set(position, price);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnPositionClickListener(OnPositionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the code and rebinds the row. Rebinding sets the text, which posts an update task
     * that, in non-SKU mode, also copies the code into the ProductItem.
     */
    public void setBarCode(int position, String barCode) {
        barCodes.set(position, barCode);
        notifyItemChanged(position);
    }

    /**
     * The row count follows the same mode split as the constructor, and a null source gives zero
     * rows.
     */
    @Override
    public int getItemCount() {
        if (hasSkuValues) {
            if (skuValueLists != null) {
                return skuValueLists.size();
            } else {
                return 0;
            }
        } else {
            if (productItems != null) {
                return productItems.length;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the live list that update tasks write into, not a copy.
     */
    public List<Double> getPrices() {
        return prices;
    }

    public List<String> getBarCodes() {
        return barCodes;
    }

    public ProductItem[] getProductItems() {
        return productItems;
    }

    /**
     * Copies values index by index into the existing list, so the argument must not be longer than
     * the current row count; rows past its size keep their values.
     */
    public void setPrices(List<Double> prices) {
        for (int i = 0; i < prices.size(); i++) {
            this.prices.set(i, prices.get(i));
        }
        notifyItemRangeChanged(0, prices.size());
    }

    public void setBarCodes(List<String> barCodes) {
        for (int i = 0; i < barCodes.size(); i++) {
            this.barCodes.set(i, barCodes.get(i));
        }
        notifyItemRangeChanged(0, barCodes.size());
    }
}

/*
 * Backs a RecyclerView of unit rows for one product; each row is a manifest transaction, and a
 * keypad edits the count of the selected row. The keypad calls share inputBuffer and
 * selectedPosition, and each count change is written to the selected transaction and redraws that
 * row. appendDigit caps the count so that, once the other rows' counts are converted through their
 * ratios, the total stays within the inventory's current total count. Tapping a row moves the
 * selection, clears the typed text and informs the listener.
 */
package com.melvaren.app.widget.assembling;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.resource.common.AppResources;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组装拆卸商品单位适配器。
 */
public class AssemblingAdapter extends RecyclerView.Adapter {

    private Context context;

    private Product product;
    private InventoryDetail inventoryDetail;

    private LayoutInflater inflater;

    /**
     * Defaults to 0, so the first row is selected before any tap; clearInput, deleteLastDigit and
     * appendDigit all write to the transaction at this index, which throws if the list is empty.
     */
    private int selectedPosition;
    /**
     * Holds the keypad text for the selected row only; it is emptied by clearInput and whenever
     * another row is tapped.
     */
    private StringBuilder inputBuffer;

    private OnProductSelectListener listener;

    private List<Manifest.ManifestTransaction> transactions;
    /**
     * Ratio lookup keyed by the exact unit UUID string and filled once in the constructor; a unit
     * with no matching product item maps to null.
     */
    private Map<String, ProductItem> itemMap;

    private int selectedColor;
    private int normalColor;

    public AssemblingAdapter(Context context, Product product, InventoryDetail inventoryDetail,
                             List<Manifest.ManifestTransaction> transactions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectedColor = ContextCompat.getColor(context, AppResources.color.keyboard_choose);
        this.normalColor = ContextCompat.getColor(context, AppResources.color.white);
        this.inputBuffer = new StringBuilder();
        this.itemMap = new HashMap<>();
        this.product = product;
        this.inventoryDetail = inventoryDetail;
        this.transactions = new ArrayList<>();
        // The adapter keeps its own list of clone() results, so later additions to or removals
        // from the caller's list do not change the rows.
        for (Manifest.ManifestTransaction transaction : transactions) {
            this.transactions.add(transaction.clone());
            ProductItem productItem = findProductItem(transaction);
            itemMap.put(transaction.getProductUnitUUID(), productItem);
        }
    }

    /**
     * Writes the count to the selected transaction and rebinds only that row, so its size and
     * ratio texts refresh.
     */
    private void setSelectedCount(double selectedCount) {
        this.transactions.get(selectedPosition).setProductCount(selectedCount);
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public AssemblingViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.widget_assembling_keyboard_item_view,
                parent, false);
        return new AssemblingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AssemblingAdapter.AssemblingViewHolder assemblingViewHolder = (AssemblingViewHolder) holder;
        bindItem(assemblingViewHolder, position);
    }

    public void bindItem(AssemblingViewHolder viewHolder, int position) {
        Manifest.ManifestTransaction transaction = transactions.get(position);
        ProductItem item = findProductItem(transaction);
        if (item != null) {
            double size = transaction.getProductCount();
            // A double concatenates with its decimal part, so a count of 2 shows as "2.0" followed
            // by the unit text.
            viewHolder.sizeText.setText(size + transaction.getProductUnit());

            viewHolder.ratioText.setTailCharacter(product.unit);
            // Converts the row count to the product's base unit, so a count of 2 with a ratio of
            // 12 shows 24.0.
            double ratio = item.ratio * size;
            viewHolder.ratioText.setText(ratio + product.unit);
        }

        // 设置背景颜色
        if (selectedPosition == position) {
            viewHolder.background.setBackgroundColor(selectedColor);
            viewHolder.chooseIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.background.setBackgroundColor(normalColor);
            viewHolder.chooseIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans the product's items linearly by unit UUID, ignoring case, and returns the first match
     * or null when none matches.
     */
    public ProductItem findProductItem(Manifest.ManifestTransaction transaction) {
        ProductItem result = null;

        for (ProductItem item : product.productItems) {
            if (item.unitUUID.equalsIgnoreCase(transaction.getProductUnitUUID())) {
                result = item;
                break;
            }
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Adds at most one decimal point and prefixes 0 on empty input, so "" becomes "0."; the
     * selected count is not updated here.
     */
    public void appendDecimalPoint() {
        String text = inputBuffer.toString().trim();
        if (!text.contains(".")) {
            if (text.length() == 0) {
                inputBuffer.append("0");
            }
            inputBuffer.append(".");
        }
    }

    public void clearInput() {
        inputBuffer.delete(0, inputBuffer.length());
        setSelectedCount(0);
    }

    public void deleteLastDigit() {
        String text = inputBuffer.toString().trim();
        if (!TextUtils.isEmpty(text)) {
            // Deletes by the trimmed text's length and then drops any trailing decimal point, so
            // "3.5" becomes "3" and the count is reparsed as 3; a buffer left empty sets the count
            // to 0.
            inputBuffer.deleteCharAt(text.length() - 1);
            if (inputBuffer.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.') {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            }
            text = inputBuffer.toString().trim();
            setSelectedCount(TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text));
        } else {
            // With nothing typed, delete still resets the selected count to 0.
            setSelectedCount(0);
        }
    }

    public void appendDigit(int digit) {
        // Saved so that the catch can trim the buffer back and discard only this digit when
        // parsing or the ratio lookup throws.
        int oldLength = inputBuffer.length();

        try {

            String text = inputBuffer.toString().trim();
            // 小数点后面最多两位数字
            if (text.matches("\\d*\\.\\d{2,}")) {
                // Once two decimals exist, as in "3.25", further digits are ignored and the count
                // is left untouched.
                return;
            }

            inputBuffer.append(digit);

            double count = Double.parseDouble(inputBuffer.toString().trim());

            // 不能出现库存不足的情况
            double totalCount = inventoryDetail.currentTotalCount;
            Manifest.ManifestTransaction selectedTransaction = transactions.get(selectedPosition);

            // Computes the stock left for the selected unit: the inventory total minus every other
            // row's count times its ratio. Rows that share the selected UUID, including the
            // selected row itself, are skipped. Example: a total of 100 with another row at 2 × 12
            // leaves 76.
            for (Manifest.ManifestTransaction tmn : transactions) {
                if (tmn.getProductUnitUUID().equalsIgnoreCase(selectedTransaction.getProductUnitUUID())) {
                    continue;
                }
                ProductItem productItem = itemMap.get(tmn.getProductUnitUUID());
                double productCount = tmn.getProductCount();
                totalCount -= (productCount * productItem.ratio);
            }

            // 当小数点位数不为0时，根据库存计算组合单位大小
            ProductItem productItem = itemMap.get(selectedTransaction.getProductUnitUUID());
            int unitDigits = productItem.unitDigits;
            if (unitDigits != 0) {
                // A fractional unit caps at the remaining stock divided by the ratio, rounded down
                // to 2 places. For example, 76 / 12 = 6.33. The cap never exceeds the exact
                // quotient.
                double size = totalCount / productItem.ratio;

                size = NumberUtils.floorToDecimals(size, 2);
                if (count > size) {
                    //　先清空输入框、设置最大组装大小
                    if (inputBuffer.length() > 0) {
                        inputBuffer.delete(0, inputBuffer.length());
                    }

                    // The buffer is replaced by the cap's double text, such as "6.33", so further
                    // keystrokes continue from the capped value.
                    inputBuffer.append(size);
                    setSelectedCount(size);
                } else {
                    setSelectedCount(count);
                }
            } else {  // 当小数点位数为0时，根据库存计算组合单位大小

                // Whole units only: the quotient is truncated, so 76 / 12 gives 6, and typing 7
                // replaces the buffer with "6" and sets the count to 6.
                int size = (int) (totalCount / productItem.ratio);

                if (count > size) {
                    //　先清空输入框、设置最大组装大小
                    if (inputBuffer.length() > 0) {
                        inputBuffer.delete(0, inputBuffer.length());
                    }
                    inputBuffer.append(size);

                    setSelectedCount(size);
                } else {
                    setSelectedCount(count);
                }
            }

        } catch (Exception e) {
            // drop the keystroke
            inputBuffer.setLength(oldLength);
        }
    }

    /**
     * Optional; without a listener, taps still move the selection.
     */
    public void setOnSelectListener(OnProductSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 60dp converted to pixels for the current display density.
     */
    public int getItemWidth() {
        return DensityUtils.dipToPx(context, 60);
    }

    /**
     * Returns the adapter's live list, so it reflects every keypad edit made so far.
     */
    public List<Manifest.ManifestTransaction> getTransactions() {
        return transactions;
    }

    /**
     * 组装拆卸相应选项的选中事件
     */
    public interface OnProductSelectListener {
        /**
         * 商品项被选中事件。
         */
        void onProductSelected(ProductItem productItem);
    }

    /**
     * 组装拆卸相应选项的ViewHolder。
     */
    public class AssemblingViewHolder extends RecyclerView.ViewHolder {

        LinearLayout background;
        TextView sizeText;
        UnitTextView ratioText;
        ImageView chooseIcon;

        public AssemblingViewHolder(View itemView) {
            super(itemView);
            background = (LinearLayout) itemView.findViewById(
                    AppResources.IdRes.background_assembling_ly);
            sizeText = (TextView) itemView.findViewById(
                    AppResources.IdRes.size_assembling_tv);
            ratioText = (UnitTextView) itemView.findViewById(
                    AppResources.IdRes.ratio_assembling_utv);
            chooseIcon = (ImageView) itemView.findViewById(
                    AppResources.IdRes.choose_assembling_iv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing, so the typed text
                    // stays intact.
                    int oldSelectedPosition = selectedPosition;
                    int currentPosition = getLayoutPosition();
                    if (oldSelectedPosition == currentPosition) {
                        return;
                    }

                    selectedPosition = currentPosition;

                    // Once the text is cleared, the next digit starts a new number for the new
                    // row; the row's existing count stays until then.
                    if (inputBuffer.length() > 0) {
                        //　先清空输入框
                        inputBuffer.delete(0, inputBuffer.length());
                    }

                    if (listener != null) {

                        Manifest.ManifestTransaction transaction =
                                transactions.get(currentPosition);
                        // The item may be null when no product item matches the row's UUID, and
                        // the listener receives it as is.
                        ProductItem productItem = findProductItem(transaction);
                        listener.onProductSelected(productItem);
                    }

                    // Both rows are rebound, so the highlight and check icon move from the old row
                    // to the new one.
                    notifyItemChanged(oldSelectedPosition);
                    notifyItemChanged(selectedPosition);
                }
            });
        }

    }

}

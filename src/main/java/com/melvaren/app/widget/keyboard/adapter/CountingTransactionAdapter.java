/*
 * Backs a list of stock counting rows in which each row's count cell or price cell can be edited
 * from a numeric keypad. Tapping a cell records selectedPosition and selectedColumn and empties
 * inputBuffer. appendDigit, appendDot, deleteDigit and clearInput edit that buffer, and each value
 * change goes through updateCount, which writes into the selected CountingTransaction and rebinds
 * its row. bindItem turns each transaction into text, showing either the unit price or count times
 * unit price depending on isShowPrice, and draws the highlight for the selected cell. The list is
 * copied, but the transaction objects are shared with the caller and changed in place.
 */
package com.melvaren.app.widget.keyboard.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CountingTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 可编辑数量和价格的列表项.
 * appSettings.isShowPrice() 为真时价格列显示单价, 否则显示单价乘以数量的总额.
 */
public class CountingTransactionAdapter extends RecyclerView.Adapter {

    private List<CountingTransaction> transactions;

    /**
     * Row selected before the latest tap, so both the old and the new row can be redrawn;
     * NO_POSITION until the first tap.
     */
    private int lastSelectedPosition;
    /**
     * Starts at 0, so keypad input edits the first row before any tap; updateCount needs this to
     * be a valid index.
     */
    private int selectedPosition;
    /**
     * 0 edits the count cell, 1 the price cell.
     */
    private int selectedColumn;

    private int primaryColor;
    private int mainFontColor;
    private int grayFontColor;
    private int chooseColor;
    private int whiteColor;

    /**
     * Text typed since the current cell was selected; it starts empty, so the first digit replaces
     * the stored value.
     */
    private StringBuilder inputBuffer;
    private final MmrPrefs appSettings;

    private LayoutInflater inflater;
    private Context context;

    /**
     * View of the most recently created row, kept so getItemHeight can measure a row.
     */
    private View itemView;

    public CountingTransactionAdapter(Context context, List<CountingTransaction> transactionList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        transactions = new ArrayList<>();
        transactions.clear();
        // The copy keeps later changes to the caller's list from shifting rows, while edits to
        // each transaction still reach the caller's objects.
        transactions.addAll(transactionList);

        lastSelectedPosition = RecyclerView.NO_POSITION;
        selectedPosition = 0;
        selectedColumn = 0;

        primaryColor = ContextCompat.getColor(context, R2.color.primary);
        mainFontColor = ContextCompat.getColor(context, R2.color.font_main);
        grayFontColor = ContextCompat.getColor(context, R2.color.font_gray);
        chooseColor = ContextCompat.getColor(context, R2.color.keyboard_choose);
        whiteColor = ContextCompat.getColor(context, R2.color.white);

        inputBuffer = new StringBuilder();

        appSettings = new MmrPrefs(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * 追加点
     */
    public void appendDot() {

        try {
            String text = inputBuffer.toString().trim();

            // Adds a point once, with a leading zero on empty input: "" becomes "0." and "12"
            // becomes "12."; the stored value is not updated until the next digit.
            if (!text.contains(".")) {
                if (text.length() == 0) {
                    inputBuffer.append("0");
                }
                inputBuffer.append(".");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 追加数字
     *
     * @param digit 需要追加的数字
     */
    public void appendDigit(int digit) {

        try {
            String text = inputBuffer.toString().trim();

            // Two checks run on the buffer before the new digit: "4.25" already has two decimals
            // and is refused; "1234567" has seven integer digits and is refused with a toast, so
            // whole numbers stop at 9999999.
            if (text.matches("\\d*\\.\\d{2,}")) {
                return;
            }

            if (text.matches("\\d{7,}")) {
                ToastUtils.showShortToast(context, "输入的数值不能大于1千万");
                return;
            }

            inputBuffer.append(digit);
            // The value is parsed from the whole buffer, so "12." plus 5 stores 12.5; any parse or
            // index failure is caught and only logged.
            updateCount(Double.parseDouble(inputBuffer.toString().trim()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充数据
     *
     * @param holder   列表项的ViewHolder
     * @param position 位置
     */
    public void bindItem(ItemViewHolder holder, int position) {

        //规格, 数量, 平均单价, 平均成本
        CountingTransaction transaction = transactions.get(position);
        String sku = transaction.productSkuValue;
        String unit = transaction.productUnit;
        double countBefore = transaction.productCountBefore;
        double countAfter = transaction.productCountAfter;
        double averagePriceBefore = transaction.averagePriceBefore;
        double averagePriceAfter = transaction.averagePriceAfter;

        String averagePriceBeforeString = NumberUtils.formatNumber(averagePriceBefore, 2);
        // Both costs multiply by the count after counting, and Math.abs makes them non-negative.
        String costBeforeString = NumberUtils.formatNumber(Math.abs(averagePriceBefore * countAfter), 2);
        String averagePriceAfterString = NumberUtils.formatNumber(averagePriceAfter, 2);
        String costAfterString = NumberUtils.formatNumber(Math.abs(averagePriceAfter * countAfter), 2);

        // With isShowPrice the price cell shows unit prices, and without it totals, which is what
        // updateCount expects to be typed in each mode.
        if (appSettings.isShowPrice()) {
            costBeforeString = averagePriceBeforeString;
        }

        if (!appSettings.isShowPrice()) {
            averagePriceAfterString = costAfterString;
        }

        if (TextUtils.isEmpty(sku)) {
            holder.nameView.setText("无规格");
        } else {
            holder.nameView.setText(sku);
        }

        holder.countView.setTailCharacter(unit);
        holder.countView.setText(String.valueOf(countAfter));

        // When the count did not grow, the before price is shown in gray and averagePriceAfter is
        // reset from the formatted before price on every bind; for example, a count going from 10
        // to 8 keeps the before unit price.
        if (countBefore >= countAfter) {
            holder.priceView.setText(costBeforeString);
            holder.priceView.setTextColor(grayFontColor);

            try {
                transaction.averagePriceAfter = Double.parseDouble(averagePriceBeforeString);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            holder.priceView.setText(averagePriceAfterString);

            // The price highlight applies only when the count grew, since only then is the after
            // price shown.
            if (selectedPosition == position && selectedColumn == 1) {
                holder.priceView.setTextColor(primaryColor);
            } else {
                holder.priceView.setTextColor(mainFontColor);
            }
        }

        // Background, check icon and count color depend only on the selection, so a gray price
        // cell can still carry the check icon.
        if (selectedPosition != position) {
            holder.countView.setTextColor(mainFontColor);
            // 默认
            holder.countLayout.setBackgroundColor(whiteColor);
            holder.priceLayout.setBackgroundColor(whiteColor);
            holder.countCheckIcon.setVisibility(View.GONE);
            holder.priceCheckIcon.setVisibility(View.GONE);
        } else {

            if (selectedColumn == 0) {
                holder.countView.setTextColor(primaryColor);
                holder.countLayout.setBackgroundColor(chooseColor);
                holder.priceLayout.setBackgroundColor(whiteColor);
                holder.countCheckIcon.setVisibility(View.VISIBLE);
                holder.priceCheckIcon.setVisibility(View.GONE);
            } else {
                holder.countView.setTextColor(mainFontColor);
                holder.countLayout.setBackgroundColor(whiteColor);
                holder.priceLayout.setBackgroundColor(chooseColor);
                holder.countCheckIcon.setVisibility(View.GONE);
                holder.priceCheckIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 删除数字
     */
    public void deleteDigit() {

        try {
            String text = inputBuffer.toString().trim();
            double value = 0;

            if (!TextUtils.isEmpty(text)) {
                // Example: "12.5" loses the 5 and then the trailing point, leaving "12" and value
                // 12; "7" becomes empty and stores 0.
                inputBuffer.deleteCharAt(text.length() - 1);

                if (inputBuffer.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.') {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }

                String remaining = inputBuffer.toString().trim();
                value = !TextUtils.isEmpty(remaining) ? Double.parseDouble(remaining) : 0;
            } else {
                // With nothing typed, delete sets the selected cell to 0 instead of editing the
                // stored value.
                updateCount(0);
                return;
            }

            updateCount(value);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空输入的数字
     */
    public void clearInput() {
        // Unlike the other input methods there is no catch here, so this needs at least one row
        // for transactions.get to succeed.
        inputBuffer.delete(0, inputBuffer.length());
        updateCount(0);
    }

    /**
     * 获取列表中数据.
     */
    public List<CountingTransaction> getTransactions() {
        // Returns the internal list itself, so its transactions carry the edits made by
        // updateCount and bindItem.
        return transactions;
    }

    /**
     * @return 某个view的高度int值
     */
    public int getItemHeight() {
        // itemView is null until onCreateViewHolder has run; getHeight is 0 before layout, so the
        // measured height is used then, and that may also be 0.
        int height = itemView.getHeight();

        if (height == 0) {
            height = itemView.getMeasuredHeight();
        }

        return height;
    }

    /**
     * 根据键盘输入修改当前选中项的数量或价格
     *
     * @param value 键盘输入的值
     */
    private void updateCount(double value) {
        CountingTransaction transaction = transactions.get(selectedPosition);

        if (selectedColumn == 0) {
            transaction.productCountAfter = value;
        } else {
            if (appSettings.isShowPrice()) {
                transaction.averagePriceAfter = value;
            } else {
                // In total mode the typed value is a total and is stored as a unit price: 30 over
                // a count of 4 gives 7.5, and a count of 0 stores 0 instead of dividing. A later
                // count change keeps 7.5, so 5 units show a total of 37.5.
                if (transaction.productCountAfter == 0) {
                    transaction.averagePriceAfter = 0;
                } else {
                    transaction.averagePriceAfter = value / transaction.productCountAfter;
                }
            }
        }

        // Rebinding the row redraws the new value and reapplies the countBefore rule in bindItem.
        notifyItemChanged(selectedPosition);
    }

    /**
     * 创建列表项
     */
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Every new holder overwrites itemView, so getItemHeight measures the last row created.
        itemView = inflater.inflate(R2.layout.widget_num_keyboard_item_product, parent, false);
        return new ItemViewHolder(itemView);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        UnitTextView countView;
        ImageView countCheckIcon;

        TextView priceView;
        ImageView priceCheckIcon;

        RelativeLayout countLayout;
        RelativeLayout priceLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R2.id.name_product_tv);
            countView = (UnitTextView) itemView.findViewById(R2.id.next_inventory_utv);
            countCheckIcon = (ImageView) itemView.findViewById(R2.id.next_choose_iv);

            priceView = (TextView) itemView.findViewById(R2.id.price_inventory_tv);
            priceCheckIcon = (ImageView) itemView.findViewById(R2.id.price_choose_iv);

            countLayout = (RelativeLayout) itemView.findViewById(R2.id.next_inventory_rl);
            priceLayout = (RelativeLayout) itemView.findViewById(R2.id.price_inventory_rl);

            countLayout.setOnClickListener(this);
            priceLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            // Any cell tap, even on the same cell, empties the buffer so typing starts a new
            // value.
            if (inputBuffer.length() > 0) {
                inputBuffer.delete(0, inputBuffer.length());
            }

            int position = getLayoutPosition();

            if (viewId == R2.id.next_inventory_rl) {
                lastSelectedPosition = selectedPosition;
                selectedPosition = position;
                selectedColumn = 0;
            } else if (viewId == R2.id.price_inventory_rl) {
                lastSelectedPosition = selectedPosition;
                selectedPosition = position;
                selectedColumn = 1;
            }

            // A tap on the other cell of the same row needs one rebind; moving to a new row
            // rebinds both, clearing the old highlight.
            if (lastSelectedPosition == selectedPosition) {
                notifyItemChanged(lastSelectedPosition);
            } else {
                notifyItemChanged(lastSelectedPosition);
                notifyItemChanged(selectedPosition);
            }
        }
    }
}

/*
 * Lists counting transactions for a stock count and lets a number pad enter either the counted
 * difference or a price for the highlighted row. Taps on a row's count or price area pick the row
 * and field through selectedPosition and selectedField. The pad methods build a number in
 * inputBuffer, and applyValue writes it straight onto that transaction, after which bindItem
 * redraws the row. The entered results are read back from the transactions that getItems returns.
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

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.CountingTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 仓库管理盘点时RecyclerView的Adapter
 */
public class InventoryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<CountingTransaction> items;
    /**
     * Overwritten by each createHolder call with the newest row; getItemHeight needs at least one
     * holder to exist.
     */
    private View itemView;

    // 记录上一次获取等焦点的项目位置
    private int previousPosition;
    //当前选中的项目的位置
    private int selectedPosition;
    //当前选中的项目中,具体的列是哪一个
    private int selectedField;

    // 字段被选中时的字体颜色
    private int primaryColor;
    // 字段未被选中时的字体颜色
    private int fontMainColor;

    /**
     * Text colour of the price, used whether or not the row is highlighted.
     */
    private final int grayColor;
    //字段背景被选中时的颜色
    private final int chooseColor;
    // 字段未被选中时的背景颜色
    private final int whiteColor;

    //字符队列,用来进行数字输入
    private StringBuilder inputBuffer;

    public InventoryAdapter(Context context, List<CountingTransaction> items) {
        inflater = LayoutInflater.from(context);
        // Only the list is copied; its CountingTransaction objects are the caller's own, so
        // applyValue and bindItem change them in place.
        this.items = new ArrayList<>();
        this.items.clear();
        this.items.addAll(items);

        // Selection starts on the count field of the first row.
        this.previousPosition = -1;
        this.selectedPosition = 0;
        this.selectedField = 0;

        this.primaryColor = ContextCompat.getColor(context, R2.ColorRes.primary);
        this.fontMainColor = ContextCompat.getColor(context, R2.ColorRes.font_main);
        this.grayColor = ContextCompat.getColor(context, R2.ColorRes.font_gray);
        this.chooseColor = ContextCompat.getColor(context, R2.ColorRes.keyboard_choose);
        this.whiteColor = ContextCompat.getColor(context, R2.ColorRes.white);

        this.inputBuffer = new StringBuilder();
    }

    public int getItemHeight() {
        // A view that has not been laid out has height 0, so the measured height is used then.
        int height = itemView.getHeight();
        return height == 0 ? itemView.getMeasuredHeight() : height;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public InventoryViewHolder createHolder(ViewGroup parent, int viewType) {
        itemView = inflater.inflate(R2.LayoutRes.widget_num_keyboard_item_product, parent, false);
        return new InventoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((InventoryViewHolder) holder, position);
    }

    public void bindItem(InventoryViewHolder holder, final int position) {
        CountingTransaction item = items.get(position);
        String name = item.productSkuValue;
        double beforeCount = item.productCountBefore;
        double afterCount = item.productCountAfter;
        String unit = item.productUnit;
        String cost = NumberUtils.formatDecimal(item.averagePriceBefore, 2);

        if (TextUtils.isEmpty(name)) {
            holder.nameView.setText("无规格");
        } else {
            holder.nameView.setText(name);
        }
        holder.countView.setTailCharacter(unit);
        // Shows before minus after, which is the value applyValue was given. With
        // productCountBefore 10, entering 3 sets productCountAfter to 7, and this shows "3.0"
        // through String.valueOf.
        holder.countView.setText(String.valueOf(beforeCount - afterCount));
        holder.priceView.setText(cost);
        holder.priceView.setTextColor(grayColor);

        // The formatted before-price is parsed back and written into averagePriceAfter on every
        // bind; a parse failure only logs and leaves the field as it was.
        try {
            item.averagePriceAfter = Double.parseDouble(cost);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The price row is hidden on every bind, whether or not the row is selected.
        holder.priceRow.setVisibility(View.GONE);

        // Rows other than the highlighted one get plain colours and no arrows, then return early.
        if (selectedPosition != position) {
            holder.countView.setTextColor(fontMainColor);
            holder.countRow.setBackgroundColor(whiteColor);
            holder.priceRow.setBackgroundColor(whiteColor);
            holder.countArrow.setVisibility(View.GONE);
            holder.priceArrow.setVisibility(View.GONE);
            return;
        }

        // Field 0 highlights the count row; any other field highlights the price row.
        if (selectedField == 0) {
            holder.countView.setTextColor(primaryColor);
            holder.countRow.setBackgroundColor(chooseColor);
            holder.priceRow.setBackgroundColor(whiteColor);

            holder.countArrow.setVisibility(View.VISIBLE);
            holder.priceArrow.setVisibility(View.GONE);
        } else {
            holder.countView.setTextColor(fontMainColor);
            holder.countRow.setBackgroundColor(whiteColor);
            holder.priceRow.setBackgroundColor(chooseColor);

            holder.countArrow.setVisibility(View.GONE);
            holder.priceArrow.setVisibility(View.VISIBLE);
        }
    }

    /****
     * 数字以及小数点的输入
     */
    public void appendDigit(int digit) {
        try {
            String oldNumstr = inputBuffer.toString().trim();
            String reg = "\\d*\\.\\d{2,}";
            // Only a third decimal place is refused: "1.25" matches reg and the digit is dropped.
            // Unlike the assemble pad, there is no limit on integer digits. Accepted digits are
            // parsed and applied at once.
            if (!oldNumstr.matches(reg)) {
                inputBuffer.append(digit);
                double newNum = Double.parseDouble(inputBuffer.toString().trim());
                applyValue(newNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the buffer changes, so nothing is applied until the next digit; "" becomes "0." and a
     * second point is ignored.
     */
    public void appendDecimalPoint() {
        try {
            String oldNumstr = inputBuffer.toString().trim();
            if (!oldNumstr.contains(".")) {
                if (oldNumstr.length() == 0) {
                    inputBuffer.append("0");
                }
                inputBuffer.append(".");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /****
     * 清除或者删除的功能
     */
    public void deleteLast() {
        double newNum;
        try {
            String oldNumString = inputBuffer.toString().trim();
            if (!TextUtils.isEmpty(oldNumString)) {
                inputBuffer.deleteCharAt(oldNumString.length() - 1);//删除一个字符

                // A trailing point is also removed, so "4.5" becomes "4"; an empty result, or an
                // empty buffer to begin with, applies 0.
                if (inputBuffer.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.') {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);//删除小数点
                }

                String newNumString = inputBuffer.toString().trim();
                newNum = (TextUtils.isEmpty(newNumString)) ? 0 : (Double.parseDouble(newNumString));
                applyValue(newNum);
            } else {
                applyValue(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applying 0 to the count field makes productCountAfter equal productCountBefore.
     */
    public void clearInput() {
        inputBuffer.delete(0, inputBuffer.length());
        applyValue(0);
    }

    private void applyValue(double value) {
        CountingTransaction item = items.get(selectedPosition);
        if (selectedField == 0) {
            // The typed number is the difference, not the new stock: before 10 and value 3 give
            // after 7.
            item.productCountAfter = item.productCountBefore - value;
        } else if (1 == selectedField) {
            item.averagePriceAfter = value;
        }
        notifyItemChanged(selectedPosition);
    }

    /**
     * Returns the adapter's own list, whose transactions hold the applied values.
     */
    public List<CountingTransaction> getItems() {
        return items;
    }


    class InventoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        UnitTextView countView;
        TextView priceView;
        ImageView countArrow;
        ImageView priceArrow;
        RelativeLayout countRow;
        RelativeLayout priceRow;

        public InventoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R2.IdRes2.name_product_tv);
            countView = (UnitTextView) itemView.findViewById(R2.IdRes2.next_inventory_utv);
            countArrow = (ImageView) itemView.findViewById(R2.IdRes2.next_choose_iv);
            priceView = (TextView) itemView.findViewById(R2.IdRes2.price_inventory_tv);
            priceArrow = (ImageView) itemView.findViewById(R2.IdRes2.price_choose_iv);
            countRow = (RelativeLayout) itemView.findViewById(R2.IdRes2.next_inventory_rl);
            priceRow = (RelativeLayout) itemView.findViewById(R2.IdRes2.price_inventory_rl);
            countRow.setOnClickListener(this);
            priceRow.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The buffer is emptied on every tap, even on the field already highlighted, so the
            // next digit starts a new number.
            int id = v.getId();

            //用户选定之前项目后得到很新的位置,需要清楚现在的inputBuffer而后保持同步
            if (inputBuffer.length() > 0) {
                inputBuffer.delete(0, inputBuffer.length());
            }

            // getLayoutPosition gives the row's place as laid out at the time of the tap.
            int position = getLayoutPosition();
            if (id == R2.IdRes2.next_inventory_rl) {
                previousPosition = selectedPosition;
                selectedPosition = position;
                selectedField = 0;
            } else if (id == R2.IdRes2.price_inventory_rl) {
                previousPosition = selectedPosition;
                selectedPosition = position;
                selectedField = 1;
            }
            // When the tap stays in the same row, such as moving from count to price, one rebind
            // redraws both fields; otherwise the old and new rows are each rebound.
            if (previousPosition == selectedPosition) {
                notifyItemChanged(previousPosition);
            } else {
                notifyItemChanged(previousPosition);
                notifyItemChanged(selectedPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

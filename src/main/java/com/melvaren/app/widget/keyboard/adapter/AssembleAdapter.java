/*
 * Shows one row per product item and lets an on-screen number pad fill in the quantity of the
 * highlighted row. A tap on a row's count moves the highlight there. The pad methods build a
 * number in inputBuffer, and updateItem writes it into pendingMap for the highlighted item, which
 * bindItem then shows. Edits stay in pendingMap until saveChanges copies them into the map the
 * caller supplied. selectedPosition and inputBuffer are shared by all of these, so the buffer is
 * emptied whenever the highlight moves to another row.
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
import android.widget.TextView;

import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.ProductItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssembleAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;

    private List<ProductItem> items;
    // 真正意义上的Item集合
    private HashMap<Long, ProductItemBean> selectedMap;
    // 用于缓存选择过后的结果
    private HashMap<Long, ProductItemBean> pendingMap;

    /**
     * Each createHolder call overwrites this with the newly inflated row, and getItemHeight reads
     * it, so that method works only after at least one holder has been created.
     */
    private View itemView;
    // 当前的items位置
    private int selectedPosition;
    /**
     * Starts at -1 and is set only in the click listener, just before the old and new rows are
     * rebound.
     */
    private int previousPosition;

    // 字段被选中时的字体颜色
    private int primaryColor;
    // 字段未被选中时的字体颜色
    private int fontMainColor;
    //字段被选中时的颜色
    private int chooseColor;
    // 字段未被选中时的背景颜色
    private int whiteColor;

    //字符队列,用来进行数字输入
    private StringBuilder inputBuffer;

    /**
     * Only the list is copied. selectedMap keeps the caller's own map, which saveChanges later
     * rewrites. pendingMap gets a copy of its entries, so edits leave the caller's map untouched
     * until saveChanges. The first row starts highlighted.
     */
    public AssembleAdapter(Context context, List<ProductItem> items, HashMap<Long, ProductItemBean> selectedMap) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = new ArrayList<>();
        this.items.clear();
        this.items.addAll(items);

        //初始化集合
        this.selectedMap = selectedMap;
        this.pendingMap = new HashMap<>();
        this.pendingMap.putAll(this.selectedMap);

        this.previousPosition = -1;
        this.selectedPosition = 0;

        this.inputBuffer = new StringBuilder();

        this.primaryColor = ContextCompat.getColor(context, R2.ColorRes.primary);
        this.fontMainColor = ContextCompat.getColor(context, R2.ColorRes.font_main);
        this.chooseColor = ContextCompat.getColor(context, R2.ColorRes.keyboard_choose);
        this.whiteColor = ContextCompat.getColor(context, R2.ColorRes.white);
    }

    // 列表项高度的获取
    public int getItemHeight() {
        // A view that has not been laid out yet reports a height of 0, so the measured height is
        // returned in that case.
        int height = itemView.getHeight();
        return height == 0 ? itemView.getMeasuredHeight() : height;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AssembleViewHolder createHolder(ViewGroup parent, int viewType) {
        itemView = inflater.inflate(R2.LayoutRes.widget_product_assemble_keyboard_item, parent, false);
        return new AssembleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AssembleViewHolder) holder, position);
    }

    public void bindItem(AssembleViewHolder holder, final int position) {
        final ProductItem item = items.get(position);
        String name = item.getSkuValueDisplayName();
        String unitName = item.unitName;

        if (TextUtils.isEmpty(name)) {
            holder.nameView.setText("无规格");
        } else {
            holder.nameView.setText(name);
        }
        holder.countView.setTailCharacter(unitName);
        // The count comes from pendingMap, so unsaved edits show up; an item with no entry there,
        // including one cleared to zero, shows 0.
        ProductItemBean itemBean = pendingMap.get(item.itemId);
        if (itemBean != null) {
            holder.countView.setText(String.valueOf(pendingMap.get(item.itemId).count));
        } else {
            holder.countView.setText("0");
        }

        if (selectedPosition == position) {
            holder.countView.setTextColor(primaryColor);
            holder.countView.setBackgroundColor(chooseColor);
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setTextColor(fontMainColor);
            holder.countView.setBackgroundColor(whiteColor);
            holder.arrowView.setVisibility(View.GONE);
        }

        // The listener keeps the position from this bind, and rebinding both rows through
        // notifyItemChanged refreshes their colours and arrows. A tap on the row already
        // highlighted does nothing and keeps its half-typed input. A tap on another row empties
        // the buffer, so the first digit typed there replaces that item's count instead of
        // extending it.
        holder.countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != selectedPosition) {
                    if (inputBuffer.length() > 0) {
                        inputBuffer.delete(0, inputBuffer.length());
                    }
                    previousPosition = selectedPosition;
                    selectedPosition = position;

                    //刷新界面的显示
                    notifyItemChanged(previousPosition);
                    notifyItemChanged(selectedPosition);
                }
            }
        });
    }


    class AssembleViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        UnitTextView countView;
        ImageView arrowView;

        public AssembleViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R2.IdRes2.assemble_item_name_tv);
            countView = (UnitTextView) itemView.findViewById(R2.IdRes2.assemble_item_count_utv);
            arrowView = (ImageView) itemView.findViewById(R2.IdRes2.assemble_item_arrow_tv);
        }
    }

    /****
     * 数字和小数点的输入
     */
    public void appendDigit(int digit) {
        try {
            // Both patterns test the text before the new digit is added and must match all of it.
            // reg stops a third decimal place: "3.25" matches, so another digit is dropped.
            // regNine stops an eighth integer digit with a toast: "1234567" matches, but
            // "1234567." does not, so decimals may still follow.
            String oldNumStr = inputBuffer.toString().trim();
            String reg = "\\d*\\.\\d{2,}";
            String regNine = "\\d{7,}";
            if (oldNumStr.matches(reg)) {
                return;
            } else if (oldNumStr.matches(regNine)) {
                ToastUtils.showShortToast(context, "输入的数值不能大于1千万");
                return;
            }

            // Each accepted digit is parsed and stored at once, e.g. buffer "0." plus 5 stores 0.5
            // for the highlighted item.
            inputBuffer.append(digit);
            double newNum = Double.parseDouble(inputBuffer.toString().trim());
            updateItem(newNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the buffer, so the shown count updates with the next digit; an empty buffer
     * becomes "0." and a second point is ignored.
     */
    public void appendDecimalPoint() {
        try {
            String oldNumStr = inputBuffer.toString().trim();
            if (!oldNumStr.contains(".")) {
                if (oldNumStr.length() == 0) {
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
        String newNumStr;
        try {
            String oldNumStr = inputBuffer.toString().trim();
            if (!TextUtils.isEmpty(oldNumStr)) {
                inputBuffer.deleteCharAt(oldNumStr.length() - 1);

                // A point left at the end is dropped as well, so deleting from "2.5" leaves "2"
                // and stores 2.
                if (inputBuffer.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.') {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                newNumStr = inputBuffer.toString().trim();
                newNum = (TextUtils.isEmpty(newNumStr)) ? 0 : Double.parseDouble(newNumStr);
                updateItem(newNum);
            } else {
                // With nothing typed, delete still stores 0, which removes the item's pending
                // entry.
                updateItem(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearInput() {
        inputBuffer.delete(0, inputBuffer.length());
        updateItem(0);
    }

    /**
     * Acts on the item at selectedPosition. A non-zero value replaces its pendingMap entry with a
     * new bean, and 0 removes the entry, so zero quantities are never kept.
     */
    private void updateItem(double value) {
        ProductItem item = items.get(selectedPosition);
        if (value != 0) {
            ProductItemBean bean = new ProductItemBean(item, value);
            pendingMap.put(item.itemId, bean);
        } else {
            pendingMap.remove(item.itemId);
        }
        notifyItemChanged(selectedPosition);
    }

    // 保存当前改变
    public void saveChanges() {
        // Clearing first means items removed from pendingMap also disappear from the caller's map,
        // rather than keeping their old entries.
        selectedMap.clear();
        selectedMap.putAll(pendingMap);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

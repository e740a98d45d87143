/*
 * Shows a full-screen dropdown of classification labels in a FlowLayout with one label
 * highlighted, and reports the tapped label to a listener. setClassifications builds one TextView
 * per string and always starts with index 0 highlighted. A tap swaps the highlight from the old
 * child to the new one, updates selectedIndex, notifies the listener and dismisses. clearSelection
 * resets the highlight by rebuilding from the stored list.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.common.res.R;
import com.melvaren.app.dialog.DensityUtils;

import java.util.List;

/**
 * Description: 商品分类排序弹出窗口
 */

public class SortClassificationPopup {

    private Context context;

    private View contentView;
    private PopupWindow popupWindow;
    private View emptyView;
    private FlowLayout flowLayout;

    private List<String> classifications;
    /**
     * Index of the highlighted child; it doubles as a FlowLayout child index, so children must
     * stay in list order.
     */
    private int selectedIndex = 0;

    private OnClassificationSelectListener selectListener;

    public SortClassificationPopup(Context context) {
        this.context = context;

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {
        contentView = View.inflate(context, R.layout.common_sort_classification_pop_view, null);
        flowLayout = (FlowLayout) contentView.findViewById(R.id.common_sort_type_classification_fl);
        emptyView = contentView.findViewById(R.id.common_sort_type_classification_empty_view);
    }

    private void initPopup() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable background = new ColorDrawable(0x60000000);
        popupWindow.setBackgroundDrawable(background);
        // 8dp of spacing in both directions between labels.
        flowLayout.setSpacing(DensityUtils.dpToPx(context, 8),
                DensityUtils.dpToPx(context, 8));
    }

    private void bindListeners() {
        emptyView.setOnClickListener(v -> popupWindow.dismiss());
    }

    private void refresh() {
        List<String> items = this.classifications;
        // Setting the field to null defeats the reference check in setClassifications so the same
        // list is rebuilt.
        this.classifications = null;
        setClassifications(items);
    }

    public void clearSelection() {
        // Rebuilds only when a label other than the first is highlighted, since a rebuild always
        // highlights index 0.
        if (selectedIndex != 0) {
            selectedIndex = 0;
            refresh();
        }
    }

    /**
     * 显示
     */
    public void show(View parent) {
        if (parent != null) {
            popupWindow.showAsDropDown(parent);
        }
    }

    /**
     * 隐藏监听器
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    /**
     * 设置分类选择监听
     */
    public void setOnSelectListener(OnClassificationSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setClassifications(List<String> classifications) {

        // Passing the list already shown does nothing, including keeping the current highlight.
        if (classifications == this.classifications) {
            return;
        }

        this.classifications = classifications;

        flowLayout.removeAllViews();

        // Reset before the loop so the first label is drawn highlighted and the rest in gray.
        selectedIndex = 0;

        for (int i = 0; i < this.classifications.size(); i++) {
            String classification = this.classifications.get(i);

            TextView itemText = new TextView(context);
            itemText.setText(this.classifications.get(i));
            itemText.setGravity(Gravity.CENTER);

            if (i != selectedIndex) {// 是否被选中
                itemText.setBackgroundResource(R.drawable.inventory_white);
                itemText.setTextColor(Color.rgb(128, 128, 128));
            } else {
                itemText.setBackgroundResource(R.drawable.inventory_button_select);
                itemText.setTextColor(Color.WHITE);
            }

            int horizontalPadding = DensityUtils.dpToPx(context, 15);
            itemText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            // The single-argument setTextSize uses sp units.
            itemText.setTextSize(14);

            // Copied to a final local so the lambda keeps this label's own index.
            final int index = i;
            itemText.setOnClickListener(v -> {
                // Looks up the old highlight by selectedIndex, so the highlight moves without
                // rebuilding; for example tapping index 2 while 0 is highlighted greys child 0,
                // highlights child 2 and stores 2.
                TextView oldSelected = (TextView) flowLayout.getChildAt(selectedIndex);
                oldSelected.setBackgroundResource(R.drawable.inventory_white);
                oldSelected.setTextColor(Color.rgb(128, 128, 128));

                TextView newSelected = (TextView) flowLayout.getChildAt(index);
                newSelected.setBackgroundResource(R.drawable.inventory_button_select);
                newSelected.setTextColor(Color.WHITE);

                selectedIndex = index;
                if (selectListener != null) {
                    selectListener.onClassificationSelected(index, classification);
                }
                popupWindow.dismiss();
            });

            flowLayout.addView(itemText);
        }
    }

    /**
     * 分类选择监听器
     */
    public interface OnClassificationSelectListener {

        void onClassificationSelected(int index, String classification);
    }
}

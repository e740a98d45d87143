/*
 * Shows a full-screen popup below an anchor with 14 selectable sales figures, each a text view,
 * plus an empty area. Tapping a figure maps its view id to a fixed index from 0 to 13, reports
 * that index to the optional listener and dismisses. Tapping the empty area only dismisses. The
 * index order matches the order in valueViews, so the two must be changed together.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.resources.report.R;

public class SaleIndexPopup implements View.OnClickListener {

    private PopupWindow popupWindow;

    /**
     * 上下文
     */
    private Context context;
    /**
     * 布局加载器
     */
    private LayoutInflater inflater;
    /**
     * 布局
     */
    private View contentView;
    /**
     * 值组件列表
     */
    private TextView[] valueViews;
    /**
     * 空View
     */
    private View emptyView;
    /**
     * 监听器
     */
    private OnIndexSelectedListener listener;

    public SaleIndexPopup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {

        contentView = inflater.inflate(R.layout.custom_sale_index_choose_pop_view, null);

        // The array index of each view equals the index onClick reports for it, so entries 0 to 13
        // must stay in the same order as the id chain there.
        valueViews = new TextView[14];

        valueViews[0] = (TextView) contentView.findViewById(R.id.custom_pop_total_sale_amount);
        valueViews[1] = (TextView) contentView.findViewById(R.id.custom_pop_total_manifest_count);
        valueViews[2] = (TextView) contentView.findViewById(R.id.custom_pop_sale_amount_ratio);
        valueViews[3] = (TextView) contentView.findViewById(R.id.custom_pop_net_sale_amount);
        valueViews[4] = (TextView) contentView.findViewById(R.id.custom_pop_net_sale_manifest_count);
        valueViews[5] = (TextView) contentView.findViewById(R.id.custom_pop_net_sale_amount_ratio);
        valueViews[6] = (TextView) contentView.findViewById(R.id.custom_pop_total_credit_sale_amount);
        valueViews[7] = (TextView) contentView.findViewById(R.id.custom_pop_total_ar_amount);
        valueViews[8] = (TextView) contentView.findViewById(R.id.custom_pop_total_profit_amount);
        valueViews[9] = (TextView) contentView.findViewById(R.id.custom_pop_profit_ratio);
        valueViews[10] = (TextView) contentView.findViewById(R.id.custom_pop_total_return_amount);
        valueViews[11] = (TextView) contentView.findViewById(R.id.custom_pop_total_return_manifest_count);
        valueViews[12] = (TextView) contentView.findViewById(R.id.custom_pop_return_amount_ratio);
        valueViews[13] = (TextView) contentView.findViewById(R.id.custom_pop_manifest_return_amount);
        emptyView = contentView.findViewById(R.id.custom_pop_empty_view);

    }

    private void initPopup() {

        // Fills the screen, so taps outside the figures reach emptyView.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setFocusable(true);
        // An empty background drawable is paired with focusable on the window.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    private void bindListeners() {
        // All 14 figure views share this class's onClick, which tells them apart by view id.
        for (TextView valueView : valueViews) {
            valueView.setOnClickListener(this);
        }

        // Dismisses without telling the listener, so nothing is selected.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Drops the window below the anchor; unlike the filter popup, there is no null check on the
     * anchor.
     */
    public void show(View dropView) {
        popupWindow.showAsDropDown(dropView);
    }

    public void setOnIndexSelectedListener(OnIndexSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int selectedIndex;
        int id = v.getId();

        // Each id maps to the position of its view in valueViews.
        if (id == R.id.custom_pop_total_sale_amount) {
            selectedIndex = 0;
        } else if (id == R.id.custom_pop_total_manifest_count) {
            selectedIndex = 1;
        } else if (id == R.id.custom_pop_sale_amount_ratio) {
            selectedIndex = 2;
        } else if (id == R.id.custom_pop_net_sale_amount) {
            selectedIndex = 3;
        } else if (id == R.id.custom_pop_net_sale_manifest_count) {
            selectedIndex = 4;
        } else if (id == R.id.custom_pop_net_sale_amount_ratio) {
            selectedIndex = 5;
        } else if (id == R.id.custom_pop_total_credit_sale_amount) {
            selectedIndex = 6;
        } else if (id == R.id.custom_pop_total_ar_amount) {
            selectedIndex = 7;
        } else if (id == R.id.custom_pop_total_profit_amount) {
            selectedIndex = 8;
        } else if (id == R.id.custom_pop_profit_ratio) {
            selectedIndex = 9;
        } else if (id == R.id.custom_pop_total_return_amount) {
            selectedIndex = 10;
        } else if (id == R.id.custom_pop_total_return_manifest_count) {
            selectedIndex = 11;
        } else if (id == R.id.custom_pop_return_amount_ratio) {
            selectedIndex = 12;
        } else if (id == R.id.custom_pop_manifest_return_amount) {
            selectedIndex = 13;
        } else {
            // Any other id falls back to index 0, the same as the first figure.
            selectedIndex = 0;
        }

        // The listener is optional; without one, a tap only closes the popup.
        if (listener != null) {
            listener.onIndexSelected(selectedIndex);
        }

        popupWindow.dismiss();
    }


    /**
     * 经营数据索引选择监听器
     */
    public interface OnIndexSelectedListener {

        /**
         * 当索引被选择时回调
         *
         * @param selectedIndex 所选择的索引
         */
        void onIndexSelected(int selectedIndex);

    }
}

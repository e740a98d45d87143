/*
 * Wraps a ListView of sort options in a dropdown popup that dims the screen under it and closes on
 * a tap on its empty area. setItems builds a new SortTypeAdapter each time with a chosen row, and
 * the select methods move that row on whatever adapter is attached. Row clicks go straight to the
 * listener the caller supplies through setOnItemClickListener.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melvaren.app.common.res.R;
import com.melvaren.app.ui.main.adapter.SortTypeAdapter;

import java.util.List;

public class SortTypePopup implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;

    private PopupWindow popupWindow;
    private ListView listView;

    private View contentView;
    private View emptyView;

    public SortTypePopup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {
        contentView = inflater.inflate(R.layout.fragment_inventory_sort_type_pop_view, null);
        listView = (ListView) contentView.findViewById(R.id.sort_list_popup_window_lv);
        emptyView = contentView.findViewById(R.id.fragment_inventory_sort_type_pop_empty_view);
    }

    private void initPopup() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable background = new ColorDrawable(0x60000000);
        popupWindow.setBackgroundDrawable(background);
    }

    private void bindListeners() {
        emptyView.setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * 选中最后一项
     */
    public void selectLastItem() {
        // The adapter is null until setItems has run, and then it is always a SortTypeAdapter, so
        // the cast holds. With 5 rows this selects position 4.
        SortTypeAdapter adapter = (SortTypeAdapter) listView.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setSelectedPosition(adapter.getCount() - 1);
        }
    }

    /**
     * 选中第几项
     * @param position 第几项
     */
    public void selectItem(int position) {
        SortTypeAdapter adapter = (SortTypeAdapter) listView.getAdapter();
        // Only checks that the list is non-empty; the position is passed on without a range check.
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setSelectedPosition(position);
        }
    }

    public void show(View parent) {
        if (parent != null) {
            popupWindow.showAsDropDown(parent);
        }
    }

    /**
     * 列表选择监听器
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 隐藏监听器
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * 设置内容
     */
    public void setItems(List<String> items, int selectedPosition) {
        // A fresh adapter per call, so any selection set on the old adapter is dropped and
        // replaced by selectedPosition.
        SortTypeAdapter adapter = new SortTypeAdapter(context, items);
        adapter.setSelectedPosition(selectedPosition);
        listView.setAdapter(adapter);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Dismisses only for the empty view's id; every other view is ignored.
        if (v.getId() == R.id.fragment_inventory_sort_type_pop_empty_view) {
            popupWindow.dismiss();
        }
    }

}

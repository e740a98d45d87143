/*
 * Shows a list of strings as a drop-down popup and reports the tapped string. selectedIndex starts
 * at 0, so the first row is checked at first and tapping it again reports nothing. The adapter
 * reads selectedIndex to draw the check mark. onItemClick changes it only when a listener is set
 * and a different row was tapped, and it dismisses the popup on every tap.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.res.common.ColorRes;

public class TypeSelectPopup implements AdapterView.OnItemClickListener {

    private PopupWindow popupWindow;

    private LayoutInflater inflater;

    private String[] items;

    private ListView listView;

    private OnTypeSelectListener listener;

    private int selectedIndex = 0;

    /**
     * The list view must exist before initPopup, because the popup window uses it as its content.
     */
    public TypeSelectPopup(Context context, String[] items, OnTypeSelectListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        initListView(context);
        initPopup();
    }

    private void initPopup() {
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // The window background is transparent, so the only visible fill is the list's own white
        // background.
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(transparent);
    }

    private void initListView(Context context) {
        listView = new ListView(context);
        listView.setAdapter(new TypeAdapter());
        listView.setDivider(context.getResources().getDrawable(ColorRes.drawable.list_divider));
        listView.setBackgroundColor(context.getResources().getColor(ColorRes.color.white));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(this);
    }

    /**
     * A null anchor does nothing, so the popup is not shown.
     */
    public void showAsDropDown(View anchor) {
        if (anchor != null) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener the selection is not moved either. Re-tapping the checked row reports
        // nothing, but the popup still closes.
        if (listener != null && this.selectedIndex != position) {
            this.selectedIndex = position;
            listener.onTypeSelected(this.items[position]);
        }
        popupWindow.dismiss();
    }

    public interface OnTypeSelectListener {
        void onTypeSelected(String type);
    }

    private class TypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null item array shows an empty list instead of failing.
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(ColorRes.layout.item_type_list, viewGroup, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(ColorRes.id.type_list_name_tv);
                holder.checkedIcon = (ImageView) view.findViewById(ColorRes.id.type_list_checked_iv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.nameText.setText(items[i]);
            // Recycled rows carry the last row's state, so both the icon and the text's selected
            // flag are reset on every bind.
            if (selectedIndex == i) {
                holder.checkedIcon.setVisibility(View.VISIBLE);
                holder.nameText.setSelected(true);
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
                holder.nameText.setSelected(false);
            }
            return view;
        }
    }

    private class ViewHolder {
        TextView nameText;
        ImageView checkedIcon;
    }
}

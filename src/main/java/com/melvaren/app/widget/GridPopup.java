/*
 * Shows a list of strings as a grid in a full-screen popup dropped below an anchor view. The item
 * at the selected index is drawn in the primary color and all others in the main font color. show
 * stores the selected index, refreshes the adapter and sizes the window to the anchor's width. The
 * adapter reads the shared items list and selectedIndex each time it binds a cell. Tapping an item
 * reports its position and closes, while tapping the empty area only closes.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.resources.common.R;

import java.util.List;

public class GridPopup {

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
     * 选择列表
     */
    private List<String> items;
    /**
     * 集合适配器
     */
    private GridAdapter adapter;
    /**
     * 网格视图
     */
    private GridView gridView;
    /**
     * 空View
     */
    private View emptyView;
    /**
     * 监听器
     */
    private OnItemSelectedListener listener;
    /**
     * 选择
     */
    private int selectedIndex;
    /**
     * 正常颜色值
     */
    private int normalColor;

    public GridPopup(Context context, List<String> items) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.items = items;

        // Read once here so getView can reuse it for every unselected cell.
        normalColor = this.context.getResources().getColor(R.color.font_main);

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {
        contentView = inflater.inflate(R.layout.widget_popup_grid_view, null);

        gridView = (GridView) contentView.findViewById(R.id.popup_grid_view);
        emptyView = contentView.findViewById(R.id.popup_empty_view);
    }

    private void initPopup() {

        adapter = new GridAdapter();

        gridView.setAdapter(adapter);

        // Covers the whole screen, so a tap outside the grid lands on emptyView.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setFocusable(true);
        // An empty background drawable is set together with focusable, so the window stays
        // focusable behind a see-through backdrop.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    private void bindListeners() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no listener, an item tap does nothing and the popup stays open.
                if (listener != null) {
                    listener.onItemSelected(position);
                    popupWindow.dismiss();
                }
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 显示
     *
     * @param dropView      目标View
     * @param selectedIndex 当前标注索引位置
     */
    public void show(View dropView, int selectedIndex) {
        // Must be stored before notifyDataSetChanged so the rebinding cells compare against the
        // new index; an index outside the list highlights nothing.
        this.selectedIndex = selectedIndex;
        adapter.notifyDataSetChanged();

        // Sets the window width to the anchor's width. The window is still full height, so the
        // grid area matches the anchor's width.
        popupWindow.setWidth(dropView.getWidth());
        popupWindow.showAsDropDown(dropView);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Reads GridPopup's items and selectedIndex directly, so any change to either shows up on the
     * next notifyDataSetChanged.
     */
    private class GridAdapter extends BaseAdapter {

        private class ViewHolder {
            public TextView nameView;
        }

        public GridAdapter() {
        }

        /**
         * 获取节点文本
         *
         * @param position 节点位置
         * @return 文本
         */
        public String getItemText(int position) {
            return GridPopup.this.items.get(position);
        }

        @Override
        public int getCount() {
            return GridPopup.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a cell only when there is no recycled view; otherwise it reuses the holder
            // stored in the view's tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_choose_prodect_grid_type, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.grid_popup_item_name_tv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set a color because a recycled cell may still carry the highlight from
            // an earlier position.
            if (position == selectedIndex) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.primary));
            } else {
                holder.nameView.setTextColor(normalColor);
            }

            holder.nameView.setText(GridPopup.this.items.get(position));

            return convertView;
        }
    }

    public interface OnItemSelectedListener {
        /**
         * 当有条目被选择时回调
         *
         * @param position 被选择条目位置
         */
        void onItemSelected(int position);
    }
}

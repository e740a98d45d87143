/*
 * Builds a full-screen popup that slides a titled list of text rows up from the bottom of the
 * window and reports the tapped row. The constructor inflates the layout, wraps it in a focusable
 * PopupWindow, applies the optional title and wires the clicks, in that order, because each step
 * uses views found by the one before. Rows come from setItems or updateItems, which create the
 * private MenuAdapter on first use and afterwards swap its data in place. A row tap or a tap on
 * the background view dismisses the popup, and a row tap also sends its position and text to the
 * OnMenuItemClickListener.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.ui.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 弹出菜单(ListView)
 */

public class PopupMenu {

    private Context context;
    private LayoutInflater inflater;

    private PopupWindow popupWindow;
    private MenuAdapter adapter;

    private View contentView;
    private View backgroundView;
    private ListView listView;
    private RelativeLayout titleLayout;
    private TextView titleView;

    /**
     * Read only when a row is tapped, so it can be set or replaced at any time before or after
     * show.
     */
    private OnMenuItemClickListener itemClickListener;

    /**
     * @param context 上下文
     */
    public PopupMenu(Context context) {
        // Passes an empty title, which setTitle treats as no title and hides the title bar.
        this(context, "");
    }

    /**
     * @param context 上下文
     * @param title 顶部标题，为空则不显示
     */
    public PopupMenu(Context context, String title) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        initViews();
        initPopup();

        // Must follow initViews, since titleView and titleLayout are null before it runs.
        setTitle(title);

        bindListeners();
    }

    /**
     * Both null and "" hide the whole title bar with GONE, so the list moves up into its space;
     * any other text shows it.
     */
    private void setTitle(String title) {
        titleView.setText(title);
        if (TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        // Inflated with no parent because the view becomes the PopupWindow's root, which sets its
        // size to MATCH_PARENT in both directions.
        contentView = inflater.inflate(R.layout.widget_popup_menu_list, null);
        backgroundView = contentView.findViewById(R.id.popup_menu_background);
        titleLayout = (RelativeLayout) contentView.findViewById(R.id.popup_menu_title_rl);
        titleView = (TextView) contentView.findViewById(R.id.popup_menu_title_tv);
        listView = (ListView) contentView.findViewById(R.id.popup_menu_lv);
    }

    /**
     * 初始化弹出popUpWindow
     */
    private void initPopup() {
        // The popup fills the whole window, so the background view inside the layout is what the
        // user taps outside the menu, not space outside the popup.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // -1 asks PopupWindow for its default animation style.
        popupWindow.setAnimationStyle(-1);
        //只有设置了背景事件才会起作用
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background view fills the area around the list, so tapping anywhere outside
                // the rows closes the menu.
                popupWindow.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, then reports; the listener gets the row text read from the
                // adapter by the same position.
                popupWindow.dismiss();

                if (itemClickListener != null) {
                    itemClickListener.onItemSelected(position, adapter.getItemText(position));
                }
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * 在窗口底部弹出菜单
     *
     * @param parent 用于获取所在窗口的视图
     */
    public void show(View parent) {
        // The parent view only tells the popup which window to attach to; the popup is placed at
        // the window's bottom edge with no offset.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置列表选择监听事件
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        // Replaces the row listener set in bindListeners, so after this call a row tap neither
        // dismisses the popup nor reaches the OnMenuItemClickListener.
        listView.setOnItemClickListener(itemClickListener);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * A null list becomes an empty list, and the enabled count equals the list size, so every row
     * is shown as enabled.
     */
    public void setItems(List<String> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        updateItems(items, items.size());
    }

    /**
     * 设置菜单内容
     */
    public void updateItems(List<String> menus, int enable) {
        if (adapter == null) {
            adapter = new MenuAdapter(menus, enable);
            // Only the first call attaches an adapter; later calls reuse it and notify the
            // ListView so it redraws with the new data.
            listView.setAdapter(adapter);
        } else {
            adapter.setData(menus, enable);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves the menu strings as rows, marking the first enabledCount rows as enabled and greying
     * out the rest.
     */
    private class MenuAdapter extends BaseAdapter {

        private List<String> items;
        private int enabledCount;

        public MenuAdapter(List<String> items, int enabledCount) {
            setData(items, enabledCount);
        }

        public String getItemText(int position) {
            return items.get(position);
        }

        public void setData(List<String> items, int enabledCount) {
            this.items = items;
            this.enabledCount = enabledCount;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when the ListView has none to reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_popup_menu, parent, false);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.popup_menu_item_tv);
                viewHolder.divider = convertView.findViewById(R.id.popup_menu_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(getItemText(position));

            // Colour is set on both branches because a recycled row may still have the other
            // colour from an earlier position.
            if (!isEnabled(position)) {
                viewHolder.textView.setTextColor(context.getResources().getColor(R.color.disable));
            } else {
                viewHolder.textView.setTextColor(context.getResources().getColor(R.color.font_main));
            }

            // 非最后一个item显示分割线
            viewHolder.divider.setVisibility(position == getCount()-1 ? View.GONE : View.VISIBLE);

            return convertView;
        }

        /**
         * 指定哪些为可用样式。
         * @param position 位置
         * @return position 小于 enabledCount 时可用，否则为不可用样式。
         */
        @Override
        public boolean isEnabled(int position) {
            // ListView treats positions at or past enabledCount as disabled; a negative count
            // disables every row.
            return position < enabledCount;
        }

        public class ViewHolder {
            TextView textView;
            View divider;
        }
    }

    /**
     * 菜单选择监听器
     */
    public interface OnMenuItemClickListener {

        void onItemSelected(int position, String text);
    }
}

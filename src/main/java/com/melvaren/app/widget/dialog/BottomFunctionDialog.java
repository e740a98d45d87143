/*
 * Shows a bottom-anchored dialog listing rows that each pair an icon with a name. The caller
 * passes the title, parallel name and icon arrays and a listener through setFunctions before the
 * dialog is created, because onCreateDialog reads those fields to bind the title and
 * FunctionAdapter. A tap on a row hands that row's name to the listener. onResume pins the window
 * to the bottom of the screen and stretches it to the display width. A row with an empty name is
 * shown as a disabled spacer with no divider.
 */
package com.melvaren.app.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.res.common.R;

/**
 * 底部弹出的功能选择对话框
 */
public class BottomFunctionDialog extends DialogFragment {

    /* 标题标签 */
    private TextView titleView;

    /* 功能列表 */
    private ListView listView;

    /* 功能对应名称 */
    private String[] functionNames;

    /* 功能对应图标 */
    private int[] functionIcons;

    /* inflater */
    private LayoutInflater inflater;

    /* 功能监听器 */
    private OnFunctionClickListener listener;

    /* 对话框的窗口 */
    private Window window;

    /* 标题 */
    private String title;

    /**
     * 设置功能
     *
     * @param title     标题
     * @param names     名字列表
     * @param icons     图标列表
     * @param listener  监听器
     */
    public void setFunctions(String title, String[] names, int[] icons, OnFunctionClickListener listener) {
        // Stores references without copying. Calling this after onCreateDialog does not reset the
        // title or swap in new arrays, because those were bound when the dialog was created.
        this.title = title;
        this.functionNames = names;
        this.functionIcons = icons;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because FunctionAdapter.getView inflates its rows with this inflater.
        inflater = getActivity().getLayoutInflater();

        View inflateView = inflater.inflate(R.layout.dialog_bottom_function, null);

        // The custom view is set on the builder, and its children are looked up afterwards on the
        // same inflated view.
        Dialog bottomDialog = new AlertDialog.Builder(getActivity(), R.style.BottomDialogStyle).setView(inflateView).create();

        titleView = (TextView) inflateView.findViewById(R.id.bottom_title_tv);
        listView = (ListView) inflateView.findViewById(R.id.bottom_function_lv);

        // The window is kept so that onResume can adjust its gravity and width once the dialog
        // exists.
        window = bottomDialog.getWindow();

        titleView.setText(title);
        FunctionAdapter adapter = new FunctionAdapter(functionNames, functionIcons);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes functionNames directly. Empty-name rows are reported
                    // disabled through isEnabled, and ListView uses that to skip their clicks.
                    listener.onFunctionSelected(functionNames[position]);
                }
            }
        });

        return bottomDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Placed in onResume because onCreateDialog has already run by then, so window is set.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is made as wide as the display, and its height is left as the layout gives
        // it.
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(lp);
    }

    /**
     * 功能选择监听器
     */
    public interface OnFunctionClickListener {
        /**
         * 选择回调
         *
         * @param functionName 选择的功能名称
         */
        void onFunctionSelected(String functionName);
    }

    /**
     * Binds the outer class's name and icon arrays by position, and turns empty names into spacer
     * rows.
     */
    private class FunctionAdapter extends BaseAdapter {

        String[] names;
        int[] icons;

        FunctionAdapter(String[] names, int[] icons) {
            this.names = names;
            this.icons = icons;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position instead of treating
            // every row as clickable.
            return false;
        }

        @Override
        public int getCount() {
            // Counts the shorter of the two arrays. For example, 5 names and 4 icons give 4 rows,
            // and a null array in either place gives 0 rows.
            if (names != null && icons != null) {
                return Math.min(names.length, icons.length);
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // New rows cache their child views in a ViewHolder stored as the view's tag, and
                // recycled rows read that holder back instead of searching again.
                convertView = inflater.inflate(R.layout.item_function, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.function_icon_iv);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.function_title_tv);
                viewHolder.dividerView = convertView.findViewById(R.id.function_divider);
                viewHolder.rootView = convertView.findViewById(R.id.function_root);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleView.setText(names[position]);
            viewHolder.iconView.setImageResource(icons[position]);

            // An empty name makes a spacer row with no divider and a flat white background; a
            // named row gets the divider and the pressed-state selector.
            if (TextUtils.isEmpty(names[position])) {
                viewHolder.dividerView.setVisibility(View.GONE);
                //列表选中状态的颜色
                viewHolder.rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
                //列表选中状态的颜色
                viewHolder.rootView.setBackgroundResource(R.drawable.list_selector);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Must agree with the spacer styling in getView: an empty-name row cannot be clicked.
            return !TextUtils.isEmpty(names[position]);
        }
    }

    /**
     * Holds the four child views of one row so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        /* 图标 */
        ImageView iconView;

        /* 文字 */
        TextView titleView;

        /* 分隔线 */
        View dividerView;

        /* 根布局 */
        View rootView;
    }


}

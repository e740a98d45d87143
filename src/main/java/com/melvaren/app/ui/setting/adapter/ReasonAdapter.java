/*
 * Backs the editable reason list: each row is an EditText plus a delete button bound to one entry
 * of an internal ArrayList. Typing writes straight back into that list through a per-row
 * TextWatcher, the delete button removes the entry, and addEmptyReason appends a blank row.
 * getReasons hands the owner a filtered copy for saving.
 */
package com.melvaren.app.ui.setting.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melvaren.app.common.res.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 退货原因适配器
 */

public class ReasonAdapter extends BaseAdapter {

    /**
     * The adapter's own mutable copy; callers pass lists from Arrays.asList, which are fixed-size,
     * so copying lets rows be added and removed.
     */
    private List<String> reasons;

    private LayoutInflater inflater;

    public ReasonAdapter(Context context, List<String> names) {
        reasons = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        reasons.addAll(names);
    }

    /**
     * Returns a new list without null or empty entries and leaves the backing list untouched; for
     * example ["a", "", "b"] yields ["a", "b"], while whitespace-only text is kept.
     */
    public List<String> getReasons() {
        List<String> nameList = new ArrayList<>();
        nameList.addAll(reasons);
        Iterator<String> iterator = nameList.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            if (TextUtils.isEmpty(s)) {
                iterator.remove();
            }
        }
        return nameList;
    }

    public void setReasons(List<String> reasons) {
        this.reasons.clear();
        this.reasons.addAll(reasons);
        notifyDataSetChanged();
    }

    /**
     * The blank row stays in the backing list so it can be edited, but getReasons leaves it out
     * while it is still empty.
     */
    public void addEmptyReason(){
        reasons.add("");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sku_value, parent, false);
            holder = new ViewHolder();
            holder.nameEditText = (EditText) convertView.findViewById(R.id.item_name_et);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.sku_value_item_delete_btn);
            convertView.setBackgroundResource(R.color.white);
            holder.nameEditText.setHint("输入退单原因");
            convertView.setTag(holder);
        } else {
            // A recycled row still carries the watcher for the position it showed before; removing
            // it first stops the setText below from writing this row's text into that old
            // position.
            holder = (ViewHolder) convertView.getTag();
            TextWatcher textWatcher = (TextWatcher) holder.nameEditText.getTag();
            holder.nameEditText.removeTextChangedListener(textWatcher);
        }

        String name = reasons.get(position);
        holder.nameEditText.setText(name);

        // Each binding gets a fresh watcher that captures this position; it is kept in the
        // EditText's tag so the next recycle can detach it.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                reasons.set(position, s.toString());
            }
        };

        holder.nameEditText.addTextChangedListener(textWatcher);
        holder.nameEditText.setTag(textWatcher);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry at the position captured when the row was bound, then redraws,
                // which rebinds every row to its new index.
                reasons.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        EditText nameEditText;
        ImageButton deleteButton;
    }
}

/*
 * Backs a list of editable SKU values, one row per SKUValue with an EditText and a delete button.
 * Typing writes straight into the bound SKUValue through a per-row TextWatcher. Losing focus puts
 * back the bound text when a saved value (one with a UUID) was left empty. The last row, if empty,
 * takes focus and opens the soft keyboard. Deleting is handed to an OnDeleteListener, and the
 * shown rows change only when setSkuValues is called.
 */
package com.melvaren.app.ui.sku.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melvaren.app.res.generated.R;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;

/**
 * SKU属性值Adapter。
 */
public class SkuValueAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The adapter's own list, but its elements are the caller's SKUValue objects, so edits made in
     * rows change those objects for the caller too.
     */
    private List<SKUValue> skuValues;
    private OnDeleteListener deleteListener;
    private InputMethodManager inputMethodManager;

    public SkuValueAdapter(Context context, List<SKUValue> skuValues) {
        this.inflater = LayoutInflater.from(context);
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.skuValues = new ArrayList<>();
        // Only the references are copied, so later adds or removes on the caller's list are not
        // seen until setSkuValues is called.
        this.skuValues.addAll(skuValues);
    }

    /**
     * 设置当属性值删除时的回调。
     *
     * @param listener 删除属性值时的回调
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * 设置sku属性值列表。
     *
     * @param skuValues sku属性值列表
     */
    public void setSkuValues(List<SKUValue> skuValues) {
        // Replaces the contents in place, so the list reference never changes;
        // notifyDataSetChanged then makes the visible rows bind again through getView.
        this.skuValues.clear();
        this.skuValues.addAll(skuValues);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return skuValues.size();
    }

    @Override
    public Object getItem(int position) {
        return skuValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move after a value is deleted and are not stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sku_value, parent, false);
            holder = new ViewHolder();
            holder.editText = (EditText) convertView.findViewById(R.id.item_name_et);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.sku_value_item_delete_btn);
            convertView.setBackgroundResource(R.color.white);
            holder.editText.setHint(R.string.property_hint);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still has the previous item's watcher in the EditText tag. Removing
            // it before setText below keeps the new item's text from being written into the old
            // SKUValue.
            TextWatcher textWatcher = (TextWatcher) holder.editText.getTag();
            holder.editText.removeTextChangedListener(textWatcher);
        }

        SKUValue skuValue = skuValues.get(position);
        // Runs before the new watcher is added, so binding does not trigger a write back.
        holder.editText.setText(skuValue.getSkuValue());

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the SKUValue always holds the current text, empty text
                // included.
                skuValue.setSkuValue(s.toString());
            }
        };
        holder.editText.addTextChangedListener(watcher);
        // The tag keeps this watcher so the next rebind of this row can remove it.
        holder.editText.setTag(watcher);

        // Captured at bind time, so a restore brings back the text from the last getView, not
        // necessarily the stored value.
        final String originalValue = skuValue.getSkuValue();
        final ViewHolder currentHolder = holder;
        holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 不允许已保存的属性为空。
                if (!hasFocus && !TextUtils.isEmpty(skuValue.getSkuValueUUID()) && TextUtils.isEmpty(skuValue.getSkuValue())) {
                    // Only values with a non-empty UUID are restored; a new, unsaved value may
                    // stay empty. setText also fires the watcher, which writes originalValue
                    // again.
                    skuValue.setSkuValue(originalValue);
                    currentHolder.editText.setText(originalValue);
                }
            }
        });

        // Example: after a blank value is appended as the last item, its row gets focus; a filled
        // last row does not.
        if (position == getCount() - 1 && TextUtils.isEmpty(holder.editText.getText().toString())) {
            holder.editText.requestFocus();
            // 延时 200 毫秒再打开软键盘。
            currentHolder.editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(currentHolder.editText, 0);
                }
            }, 200L);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    // Passes the bound object itself. The adapter removes nothing, so the listener
                    // must supply an updated list through setSkuValues.
                    deleteListener.onDelete(skuValue);
                }
            }
        });

        return convertView;
    }

    /**
     * 当用户删除当前sku属性值的时候将会被调用。
     */
    public interface OnDeleteListener {

        /**
         * 当用户删除当前sku属性值的时候将会被调用。
         *
         * @param skuName 被删除的属性值。
         */
        void onDelete(SKUValue skuName);
    }

    /**
     * Stored in the row view's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        EditText editText;
        ImageButton deleteButton;
    }
}

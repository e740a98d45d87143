/*
 * Shows an editable list of assistant units for one product in a swipe-menu RecyclerView. Each row
 * pairs an assistant unit with a conversion ratio to the product's main unit. The adapter owns its
 * own copy of the ProductItem list, and rows write ratio edits straight back into those items,
 * which the host reads through getItems. Choosing a unit is a round trip: a row click reports its
 * position and current unit name to the OnUnitClickListener, and the host answers by calling
 * setUnit. addItem and removeItem change the list and send the matching RecyclerView
 * notifications.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.resource.values.AppResources;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.Unit;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description:辅助单位
 */

public class AssistUnitAdapter extends SwipeMenuAdapter {

    private LayoutInflater inflater;
    private List<ProductItem> items;
    /**
     * Main unit name, copied from the product once at construction and shown on every row.
     */
    private String unit;
    private Product product;

    public AssistUnitAdapter(Context context, Product product, List<ProductItem> items) {
        inflater = LayoutInflater.from(context);
        this.product = product;
        this.unit = product.unit;
        // Copies the caller's items into a new list, so adding or removing rows does not change
        // the caller's list object.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    /**
     * Supplies only the row content; SwipeMenuAdapter wraps it with the swipe menu and then passes
     * the result to onCompatCreateViewHolder.
     */
    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return inflater.inflate(AppResources.LayoutRes.item_unit_assist, parent, false);
    }

    public AssistUnitViewHolder createAssistViewHolder(View assistView, int viewType) {
        return new AssistUnitViewHolder(assistView);
    }

    public List<ProductItem> getItems() {
        return items;
    }

    /**
     * Appends an empty item tied to this product's uuid; its unit and ratio stay unset until the
     * user fills them in.
     */
    public void addItem() {
        ProductItem item = new ProductItem();
        item.goodsUUID = product.uuid;
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * The range change after the removal rebinds every later row because each title is numbered
     * from its position; after removing row 0 of three, the old second row must show 辅单位1 instead
     * of 辅单位2.
     */
    public void removeItem(int position) {
        if (position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);

            notifyItemRangeChanged(position, items.size() - position);
        }
    }

    /**
     * Receives the unit the host chose after onUnitClick, stores its uuid and name on the item,
     * and rebinds that row so the unit and size texts refresh.
     */
    public void setUnit(int position, Unit unit) {
        ProductItem item = items.get(position);
        item.unitUUID = unit.getUuid();
        item.unitName = unit.getName();
        notifyItemChanged(position);
    }

    public interface OnUnitClickListener {

        void onUnitClick(int position, String selectedUnitName);
    }

    private OnUnitClickListener listener;

    public void setListener(OnUnitClickListener listener) {
        this.listener = listener;
    }

    /**
     * Fills one row from the item at position; the title number is position + 1, so position 0
     * shows 辅单位1.
     */
    public void bindAssistViewHolder(AssistUnitViewHolder holder, int position) {
        holder.titleText.setText(String.format(Locale.CHINA, "辅单位%d", position + 1));
        ProductItem item = items.get(position);

        String unitName = item.unitName;
        holder.unitText.setText(unitName);
        if (!TextUtils.isEmpty(unitName)) {
            holder.sizeText.setText(String.format(Locale.CHINA, "1%s", unitName));
        } else {
            holder.sizeText.setText("");
        }
        // binding stays true while the ratio text is set, so the holder's text watcher ignores
        // this programmatic change and does not write it back into the item.
        holder.binding = true;
        // A ratio of 0 means unset and shows an empty field, the same value the watcher stores for
        // empty text.
        if (item.ratio == 0) {
            holder.sizeEdit.setText("");
        } else {
            String s = String.valueOf(item.ratio);
            // Drop a fraction made of zeros only
            if (s.matches("\\d+\\.(0)*")) {
                // For example 2.0 formats as "2.0", matches, and is cut to "2"; 2.5 does not match
                // and is shown unchanged.
                s = s.substring(0, s.indexOf("."));
            }
            holder.sizeEdit.setText(s);
        }
        holder.binding = false;
        holder.mainUnitText.setText(unit);
    }

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View assistView, int viewType) {
        return createAssistViewHolder(assistView, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAssistViewHolder(((AssistUnitViewHolder) holder), position);
    }

    /**
     * Listeners are attached once here and look up their item through getLayoutPosition when an
     * event fires, so they still reach the right item after rows shift.
     */
    public class AssistUnitViewHolder extends RecyclerView.ViewHolder {

        LinearLayout assistUnitLayout;

        TextView titleText, unitText, sizeText, mainUnitText;
        EditText sizeEdit;
        /**
         * True only while bindAssistViewHolder sets the ratio text.
         */
        boolean binding;

        public AssistUnitViewHolder(View assistView) {
            super(assistView);

            assistUnitLayout = (LinearLayout) assistView.findViewById(AppResources.IdRes2.assist_unit_ly);
            titleText = (TextView) assistView.findViewById(AppResources.IdRes2.title_assist_unit_tv);
            unitText = (TextView) assistView.findViewById(AppResources.IdRes2.unit_assist_tv);
            sizeText = (TextView) assistView.findViewById(AppResources.IdRes2.size_assist_unit_tv);
            sizeEdit = (EditText) assistView.findViewById(AppResources.IdRes2.size_main_unit_et);
            mainUnitText = (TextView) assistView.findViewById(AppResources.IdRes2.unit_main_tv);

            assistUnitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    String selectedUnitName = items.get(position).unitName;

                    if (listener != null) {
                        listener.onUnitClick(position, selectedUnitName);
                    }
                }
            });

            sizeEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString().trim();
                    // Checked before the position is read, so text set during binding is never
                    // saved into an item.
                    if (binding) {
                        return;
                    }

                    int position = getLayoutPosition();
                    ProductItem item = items.get(position);

                    // Empty text clears the ratio to 0; text that does not parse leaves the
                    // previous ratio unchanged and only prints the stack trace.
                    if (TextUtils.isEmpty(text)) {
                        item.ratio = 0;
                    } else {
                        try {
                            item.ratio = Double.parseDouble(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}

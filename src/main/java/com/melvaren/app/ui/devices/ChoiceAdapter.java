/*
 * Shows a checklist of strings with an extra select-all row at position 0, so list position p
 * shows items[p - 1]. The selection is kept as zero-based indices into items in selectedPositions,
 * and getSelectedPositions returns that same list, not a copy. A single item's check change
 * updates the list and rebinds only the header, and only when the count crosses the all-selected
 * boundary. The header toggle fills or clears the list and rebinds every row. Every check listener
 * acts only while the box is pressed, so the setChecked calls made during binding don't change the
 * selection.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvaren.app.ui.res.R;

import java.util.ArrayList;

/**
 * <p>描述：打印机选择适配器</p>
 */
public class ChoiceAdapter extends RecyclerView.Adapter {

    private String[] items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Zero-based indices into items; the contains checks before each add keep them free of
     * duplicates.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    public ChoiceAdapter(String[] items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChoiceItem((ChoiceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // One row more than there are items, for the select-all header; null items give no rows at
        // all.
        return items != null ? items.length + 1 : 0;
    }


    /**
     * viewType is ignored; every row, header included, uses the same layout.
     */
    public ChoiceViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_printer_choose, parent, false);

        return new ChoiceViewHolder(view);
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }


    public void bindChoiceItem(final ChoiceViewHolder holder, final int position) {
        if (position == 0) {
            holder.labelTv.setText("全选");
            // The header is checked only when every item index is in the selection.
            if (selectedPositions.size() == items.length) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked during a later bind runs while the listener from the row's
                    // previous bind is still attached; the isPressed test keeps that stale
                    // listener from editing the selection.
                    boolean pressed = buttonView.isPressed();
                    if (pressed) {
                        if (isChecked) {
                            for (int j = 0; j < items.length; j++) {
                                if (!selectedPositions.contains(j)) {
                                    selectedPositions.add(j);
                                }
                            }
                        } else {
                            selectedPositions.clear();
                        }

                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            if (selectedPositions.contains(position - 1)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }


            String item = items[position - 1];
            holder.labelTv.setText(item);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean pressed = buttonView.isPressed();
                    if (pressed) {
                        if (isChecked) {
                            // With 3 items and 2 selected, checking the third makes the size 3 and
                            // rebinds the header as checked. Unchecking one of the three drops the
                            // size to 2 (length - 1) and rebinds it as unchecked.
                            if (!selectedPositions.contains(position - 1)) {
                                selectedPositions.add(position - 1);
                                if (selectedPositions.size() == items.length) {
                                    notifyItemChanged(0);
                                }
                            }
                        } else {
                            // Integer.valueOf makes this call remove(Object), which removes the
                            // index value, instead of remove(int), which would remove by list
                            // position.
                            selectedPositions.remove(Integer.valueOf(position - 1));
                            if (selectedPositions.size() == items.length - 1) {
                                notifyItemChanged(0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the label and checkbox of one row; every row uses the same two widgets.
     */
    class ChoiceViewHolder extends RecyclerView.ViewHolder {

        TextView labelTv;
        CheckBox checkBox;

        public ChoiceViewHolder(View itemView) {
            super(itemView);

            labelTv = (TextView) itemView.findViewById(R.id.item_printer_choose_tv);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_printer_choose_cb);
        }
    }

}

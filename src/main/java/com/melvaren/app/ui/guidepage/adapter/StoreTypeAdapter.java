/*
 * Backs a single-choice RecyclerView of fifteen store types. The constructor loads fifteen icons
 * from drawables and fifteen names from a string array. selectedPosition starts at 0, so the first
 * type is preselected. Tapping a row moves the check mark by notifying the old row and the new
 * row. getSelectedName reports the current choice.
 */
package com.melvaren.app.ui.guidepage.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.generated.res.R;

public class StoreTypeAdapter extends RecyclerView.Adapter {

    private Context context;
    private final LayoutInflater inflater;

    private String[] names;
    /**
     * Parallel to names and indexed by the same position. bindHolder reads both arrays with the
     * item position, and getItemCount uses names.length, so the two arrays must keep the same
     * length.
     */
    private BitmapDrawable[] icons;
    /**
     * Starts at 0, which preselects the first row before any tap.
     */
    private int selectedPosition = 0;

    public StoreTypeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        loadStoreTypeIcons();
        loadStoreTypeNames();
    }

    private void loadStoreTypeNames() {
        Resources resources = context.getResources();
        // Reads the first fifteen entries of the array. If the array has fewer entries,
        // getStringArray indexing throws ArrayIndexOutOfBoundsException during construction.
        names = new String[]{resources.getStringArray(R.array.store_type_name)[0],
                resources.getStringArray(R.array.store_type_name)[1],
                resources.getStringArray(R.array.store_type_name)[2],
                resources.getStringArray(R.array.store_type_name)[3],
                resources.getStringArray(R.array.store_type_name)[4],
                resources.getStringArray(R.array.store_type_name)[5],
                resources.getStringArray(R.array.store_type_name)[6],
                resources.getStringArray(R.array.store_type_name)[7],
                resources.getStringArray(R.array.store_type_name)[8],
                resources.getStringArray(R.array.store_type_name)[9],
                resources.getStringArray(R.array.store_type_name)[10],
                resources.getStringArray(R.array.store_type_name)[11],
                resources.getStringArray(R.array.store_type_name)[12],
                resources.getStringArray(R.array.store_type_name)[13],
                resources.getStringArray(R.array.store_type_name)[14]};
    }

    private void loadStoreTypeIcons() {
        Resources resources = context.getResources();
        // Each drawable is cast to BitmapDrawable. A resource that is not a bitmap would throw
        // ClassCastException here.
        icons = new BitmapDrawable[]{(BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype1),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype2),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype3),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype4),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype5),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype6),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype7),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype8),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype9),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype10),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype11),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype12),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype13),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype14),
                (BitmapDrawable) resources.getDrawable(R.drawable.ic_guidepage_storetype15)};
    }

    public String getSelectedName() {
        // Returns null only when selectedPosition is outside 0 to names.length - 1. In this class
        // it starts at 0 and is set only from a tapped layout position other than NO_POSITION.
        if (selectedPosition >= 0 && selectedPosition < names.length) {
            return names[selectedPosition];
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on createHolder being the only source of holders for this adapter.
        bindHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_guide_choose_type, null);
        return new ViewHolder(view);
    }

    public void bindHolder(ViewHolder holder, int position) {
        BitmapDrawable drawable = icons[position];
        holder.iconView.setImageDrawable(drawable);

        String name = names[position];
        holder.nameView.setText(name);

        // Visibility is set in both branches because holders are recycled. A reused holder could
        // otherwise keep a check mark from another row.
        if (selectedPosition != position) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        ImageView checkView;
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.item_guide_choose_type_store_icon_iv);
            checkView = (ImageView) itemView.findViewById(R.id.item_guide_choose_type_choose_iv);
            nameView = (TextView) itemView.findViewById(R.id.item_guide_choose_type_store_name_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position may be NO_POSITION (-1) during layout changes; such a tap is
                    // ignored so the current selection stays.
                    int position = getLayoutPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Tapping the row that is already selected does nothing. For example, with 0
                    // selected, a tap on row 3 sets previous to 0 and selectedPosition to 3. Both
                    // rows rebind, and the check moves from 0 to 3.
                    if (selectedPosition != position) {
                        int previous = selectedPosition;

                        selectedPosition = position;
                        StoreTypeAdapter.this.notifyItemChanged(previous);
                        StoreTypeAdapter.this.notifyItemChanged(selectedPosition);
                    }
                }
            });
        }
    }
}

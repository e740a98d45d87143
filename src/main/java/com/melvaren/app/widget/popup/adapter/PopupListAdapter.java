/*
 * RecyclerView adapter for the popup list, with one row per text and an icon shown only where a
 * drawable exists at that position. Both lists are copied at construction. The most recently
 * created row view is kept so the popup can read a row's height for its vertical sizing. Clicking
 * a row reports its layout position and text to OnItemClickListener.
 */
package com.melvaren.app.widget.popup.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.widget.ColorRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:弹出列表适配器
 */
public class PopupListAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<Drawable> drawables;
    private List<String> texts;
    private OnItemClickListener itemClickListener;
    private boolean horizontal;

    // 记录最后创建的item，用于计算RecyclerView高度
    private View lastItemView;

    public PopupListAdapter(Context context, List<Drawable> drawables, @NonNull List<String> texts, boolean isHorizontal) {
        this.inflater = LayoutInflater.from(context);
        this.horizontal = isHorizontal;

        // Copies the lists, so later changes to the caller's lists don't change the row count or
        // contents.
        this.drawables = new ArrayList<>();
        this.texts = new ArrayList<>();

        if (drawables != null) {
            this.drawables.addAll(drawables);
        }
        this.texts.addAll(texts);
    }

    /**
     * Returns 0 until a row has been created and laid out. The popup multiplies this value by the
     * item count, which assumes all rows are the same height.
     */
    public int getContentHeight() {
        return lastItemView != null ? lastItemView.getHeight() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    public ItemViewHolder createItem(ViewGroup parent, int viewType) {
        View itemView;
        if (horizontal) {
            itemView = inflater.inflate(ColorRes.Layout.item_horizontal_list_pop_window, parent, false);
        } else {
            itemView = inflater.inflate(ColorRes.Layout.item_vertical_list_pop_window, parent, false);
        }
        lastItemView = itemView;
        return new ItemViewHolder(itemView);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        Drawable drawable = null;
        // When drawables is shorter than texts, or an entry is null, the icon for that row is
        // hidden.
        if (position < drawables.size()) {
            drawable = drawables.get(position);
        }

        if (drawable == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(drawable);
        }

        String text = texts.get(position);
        holder.label.setText(text);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(ColorRes.Id.item_pop_iv);
            label = (TextView) itemView.findViewById(ColorRes.Id.item_pop_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // The row's current layout position is used to look up its text from the
                        // copied list.
                        int position = getLayoutPosition();
                        String text = texts.get(position);
                        itemClickListener.onClick(position, text);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onClick(int position, String label);
    }
}

/*
 * Lays out a grid of fixed-size cash-type cells, each pairing the account at a position with the
 * icon at the same index. Only positions present in both lists are shown. One position at a time
 * is marked selected: the caller sets it with selectPosition and names which rows to redraw, and
 * binding gives the selected cell a circular background and a color filter. Tapping a cell passes
 * the account at that layout position to the listener.
 */
package com.melvaren.app.ui.account.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;
import com.melvaren.lib.modcore.model.Account;

import java.util.List;

/**
 * Description:余额调整界面的现金类型选择适配器
 */

public class CashTypeAdapter extends RecyclerView.Adapter {

    private List<Account> accounts;

    private int itemWidth;
    private int itemHeight;

    private CashTypeClickListener listener;
    /**
     * -1 means nothing is selected, since no bound position is negative.
     */
    private int selectedPosition = -1;
    private List<Integer> iconResIds;
    private final ColorMatrixColorFilter grayFilter;

    public CashTypeAdapter(List<Integer> iconResIds, List<Account> accounts, int itemWidth, int itemHeight) {
        this.iconResIds = iconResIds;
        this.accounts = accounts;

        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;

        ColorMatrix cm = new ColorMatrix();
        // Multiplies red, green, blue and alpha by 2, with results clamped to the channel maximum.
        cm.setScale(2, 2, 2, 2);

        grayFilter = new ColorMatrixColorFilter(cm);
    }

    public CashTypeHolder createCashTypeHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(AppResources.LayoutRes.item_type_other_cash_view, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Overrides the inflated size so every cell matches the dimensions passed to the
        // constructor.
        params.width = itemWidth;
        params.height = itemHeight;
        view.setLayoutParams(params);

        return new CashTypeHolder(view);
    }

    /**
     * Only the listed positions are redrawn, so callers pass both the old and the new selection;
     * selectPosition(3, 1, 3) moves the selection from 1 to 3. Indexes outside the account list
     * are skipped.
     */
    public void selectPosition(int position, int... changePositions) {
        selectedPosition = position;

        for (int index : changePositions) {
            if (index >= 0 && index < accounts.size()) {
                notifyItemChanged(index);
            }
        }
    }

    public void setOnCashTypeClickListener(CashTypeClickListener listener) {
        this.listener = listener;
    }

    public void bindCashType(CashTypeHolder holder, int position) {
        // These guards keep binding from throwing if one list is shorter, although getItemCount
        // already limits positions to the shorter list.
        if (position < accounts.size()) {
            Account account = accounts.get(position);
            holder.nameView.setText(account.getAccountName());
        }

        if (position < iconResIds.size() && position >= 0) {
            holder.iconView.setImageResource(iconResIds.get(position));
        }

        if (selectedPosition == position) {
            holder.backgroundView.setBackgroundResource(AppResources.DrawableRes2.shape_circle_primary);
            holder.iconView.setColorFilter(grayFilter);
        } else {
            // Both the background and the filter are reset because holders are reused and may
            // still carry the selected look.
            holder.backgroundView.setBackgroundResource(0);
            holder.iconView.setColorFilter(null);
        }
    }

    @Override
    public int getItemCount() {
        // Extra entries in the longer list are never shown; 5 accounts and 3 icons give 3 cells.
        return Math.min(accounts.size(), iconResIds.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCashType((CashTypeHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCashTypeHolder(parent, viewType);
    }

    public interface CashTypeClickListener {
        void onCashTypeClick(Account account);
    }

    public class CashTypeHolder extends RecyclerView.ViewHolder {

        RelativeLayout backgroundView;
        ImageView iconView;
        TextView nameView;

        public CashTypeHolder(View itemView) {
            super(itemView);

            backgroundView = (RelativeLayout) itemView.findViewById(AppResources.IdRes2.background_icon_rl);
            iconView = (ImageView) itemView.findViewById(AppResources.IdRes2.icon_type_other_cash_iv);
            nameView = (TextView) itemView.findViewById(AppResources.IdRes2.name_type_other_cash_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The layout position indexes accounts directly, in the same order binding
                        // used.
                        int position = getLayoutPosition();
                        Account account = accounts.get(position);

                        listener.onCashTypeClick(account);
                    }
                }
            });
        }
    }
}

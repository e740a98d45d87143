/*
 * Shows one row per ContactCardBalance with a coloured initial badge, the contact's name and
 * phone, and the card balance. Row clicks are reported to OnBalanceClickListener with the
 * contact's uuid. onCreateViewHolder and onBindViewHolder delegate to the public
 * createBalanceViewHolder and bindBalance, so the list has a single view type.
 */
package com.melvaren.app.ui.storedcard.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.bean.ContactCardBalance;
import com.melvaren.app.generated.resource.AppResources;
import com.melvaren.app.widget.drawables.DrawableUtils;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.ArrayList;
import java.util.List;

public class StoredCardBalanceAdapter extends RecyclerView.Adapter {

    /**
     * Badge backgrounds from DrawableUtils, reused in a cycle by row position.
     */
    private Drawable[] backgrounds;
    private LayoutInflater inflater;

    private List<ContactCardBalance> balances;
    private OnBalanceClickListener listener;

    /**
     * Resolved once in the constructor; primaryColor marks a positive balance and fontColor any
     * other.
     */
    private int primaryColor;
    private int fontColor;

    /**
     * data is copied into a new list, so later additions to the caller's list are not seen by this
     * adapter.
     */
    public StoredCardBalanceAdapter(Context context, List<ContactCardBalance> data) {
        this.inflater = LayoutInflater.from(context);
        this.balances = new ArrayList<>();
        this.balances.addAll(data);

        this.backgrounds = DrawableUtils.getColorfulDrawables(context);

        Resources resources = context.getResources();
        this.primaryColor = resources.getColor(AppResources.color.primary);
        this.fontColor = resources.getColor(AppResources.color.font_main);

    }

    public BalanceViewHolder createBalanceViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_balance_view, parent, false);
        return new BalanceViewHolder(view);
    }

    public void bindBalance(final BalanceViewHolder holder, int position) {
        final ContactCardBalance balance = balances.get(position);

        final Contacts contacts = balance.getContacts();
        StoredValueCardBalance cardBalance = balance.getCardBalance();

        // 设置背景
        int index = position % backgrounds.length;
        // Row position modulo the number of drawables picks the badge: with 5 drawables, row 7
        // uses index 2, so adjacent rows differ and colours repeat down the list.
        holder.nameIcon.setBackgroundDrawable(backgrounds[index]);
        // 设置名字
        holder.nameIcon.setText(contacts.getName());
        holder.nameText.setText(contacts.getName());
        // 设置电话
        holder.phoneText.setText(contacts.getPhone());

        // 设置金额
        double amount = cardBalance.incomeBalance - cardBalance.outcomeBalance;
        // Balance is income minus outcome: 120 in and 45 out gives 75, coloured with primaryColor,
        // while 0 or a negative result uses fontColor.
        holder.amountText.setAmount(amount);
        if (amount > 0) {
            holder.amountText.setTextColor(primaryColor);
        } else {
            holder.amountText.setTextColor(fontColor);
        }

        // The listener field and getLayoutPosition are read when clicked, so a listener set after
        // binding still receives clicks; the uuid comes from the contact captured at bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBalanceClick(holder.getLayoutPosition(), contacts.getUuid());
                }
            }
        });

    }

    public void setOnBalanceClickListener(OnBalanceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBalance((BalanceViewHolder) holder, position);
    }

    /**
     * viewType is passed through, but createBalanceViewHolder does not use it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBalanceViewHolder(parent, viewType);
    }

    /**
     * 储值卡余额视图holder
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText, phoneText;
        private MoneyTextView amountText;

        private CircleDrawableTextView nameIcon;

        public BalanceViewHolder(View itemView) {
            super(itemView);

            this.nameIcon = (CircleDrawableTextView) itemView.findViewById(AppResources.IdRes2.item_balance_name_iv);
            this.nameText = (TextView) itemView.findViewById(AppResources.IdRes2.item_balance_name_tv);
            this.phoneText = (TextView) itemView.findViewById(AppResources.IdRes2.item_balance_phone_tv);
            this.amountText = (MoneyTextView) itemView.findViewById(AppResources.IdRes2.item_balance_amount_tv);
        }
    }

    public interface OnBalanceClickListener {

        void onBalanceClick(int position, String uuid);

    }

}

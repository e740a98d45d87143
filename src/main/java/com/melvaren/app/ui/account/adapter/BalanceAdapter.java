/*
 * Shows one row per account balance in a RecyclerView and pairs each balance with a book member
 * when one is known. setBalances and setMembers fill two collections, and bindBalanceView joins
 * them by looking up the second space-separated token of the account name in the member map keyed
 * by userId. Rows with a match show the avatar, name and phone. Other rows fall back to a default
 * avatar and the raw token. Taps hand the row's balance, stored as the view tag, to the registered
 * listener.
 */
package com.melvaren.app.ui.account.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description:备用金余额界面适配器
 */

public class BalanceAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private BalanceClickListener listener;
    private List<AccountBalance> balances = new ArrayList<>();
    /**
     * Keyed by BookMember.userId; a later member with the same userId replaces an earlier one.
     */
    private HashMap<String, BookMember> membersMap = new HashMap<>();

    /**
     * Resolved once from resources in the constructor; positive amounts use the first color, and
     * zero and negative amounts use the second.
     */
    private final int positiveColor;
    private final int negativeColor;

    public BalanceAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        positiveColor = context.getResources().getColor(AppResources.color.primary);
        negativeColor = context.getResources().getColor(AppResources.color.font_main);
    }

    public BalanceHolder createBalanceHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_pay_advance, parent, false);

        return new BalanceHolder(view);
    }

    public BookMember findMember(AccountBalance balance) {
        String accountName = balance.getAccountName();
        // Precondition: the name must contain at least two space-separated tokens, or indexing [1]
        // throws; for "a b c" the key is "b".
        String[] arrays = accountName.split(" ");
        String memberName = arrays[1];

        return membersMap.get(memberName);
    }

    public void setOnBalanceClickListener(BalanceClickListener listener) {
        this.listener = listener;
    }

    public void bindBalanceView(BalanceHolder holder, int position) {
        AccountBalance balance = balances.get(position);
        // The tag is what the click listener in BalanceHolder receives, so it must be set on every
        // bind because holders are recycled.
        holder.itemView.setTag(balance);

        String accountName = balance.getAccountName();
        String[] arrays = accountName.split(" ");
        String userId = arrays[1];
        BookMember member = membersMap.get(userId);

        double amount = balance.getBalance();

        if (member != null) {
            int avatarResId = AvatarUtils.getAvatarResId(holder.avatarView.getContext(), member.getAvatarUrl());
            // A result of 0 means no drawable was resolved, since 0 is never a valid resource id.
            if (avatarResId == 0) {
                avatarResId = AppResources.DrawableRes2.avatar_default;
            }
            holder.avatarView.setImageResource(avatarResId);

            holder.nameView.setText(member.getDisplayName());
            holder.phoneView.setText(member.getPhone());
            holder.phoneView.setVisibility(View.VISIBLE);
        } else {
            holder.avatarView.setImageResource(AppResources.DrawableRes2.avatar_default);
            holder.nameView.setText(userId);
            // Hidden rather than left alone so that a recycled row that had a member does not keep
            // showing that member's phone.
            holder.phoneView.setVisibility(View.GONE);
        }

        holder.amountView.setAmount(amount);
        if (amount > 0) {
            holder.amountView.setTextColor(positiveColor);
        } else {
            holder.amountView.setTextColor(negativeColor);
        }

    }

    public void setBalances(List<AccountBalance> balances) {
        this.balances.clear();
        this.balances.addAll(balances);

        notifyDataSetChanged();
    }

    public void setMembers(BookMember[] members) {
        // Cleared first so that members missing from the new array stop matching; rows rebind
        // because names and avatars depend on this map.
        this.membersMap.clear();

        for (BookMember member : members) {
            membersMap.put(member.userId, member);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBalanceView((BalanceHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBalanceHolder(parent, viewType);
    }

    public interface BalanceClickListener {
        void onBalanceClick(View view, Object tag);
    }

    public class BalanceHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nameView;
        private TextView phoneView;
        private MoneyTextView amountView;

        public BalanceHolder(View itemView) {
            super(itemView);

            avatarView = (ImageView) itemView.findViewById(AppResources.IdRes2.item_balance_name_iv);
            nameView = (TextView) itemView.findViewById(AppResources.IdRes2.item_balance_name_tv);
            phoneView = (TextView) itemView.findViewById(AppResources.IdRes2.item_balance_phone_tv);
            amountView = (MoneyTextView) itemView.findViewById(AppResources.IdRes2.item_balance_amount_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Object tag = v.getTag();
                        listener.onBalanceClick(v, tag);
                    }
                }
            });
        }
    }

}

/*
 * Backs a ListView of amounts per counterparty, with one row per CounterPartyARAP. Each row shows
 * the amount, a description built from merged contact data, and a pending-document count whose
 * wording depends on the type fixed at construction. Views are recycled through a DebtHolder kept
 * as the row tag.
 */
package com.melvaren.app.ui.account.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CounterPartyARAP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:待收/待付界面适配器
 */

public class DebtAdapter extends BaseAdapter {

    private List<CounterPartyARAP> arapList;
    private LayoutInflater inflater;
    /**
     * Accumulates across putContacts calls and is keyed by counterparty UUID.
     */
    private HashMap<String, Contacts> contactsMap = new HashMap<>();

    /**
     * arap的类型
     */
    private int type;

    public DebtAdapter(Context context, List<CounterPartyARAP> arapList, int type) {
        this.arapList = arapList;
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    public CounterPartyARAP getDebt(int position) {
        // A null list yields null here, but getCount then reports 0, so the list never asks for
        // rows.
        return arapList == null ? null : arapList.get(position);
    }

    public void putContacts(Map<String, Contacts> contactsMap) {
        // Merges rather than replaces: existing entries stay, and entries with the same key are
        // overwritten.
        this.contactsMap.putAll(contactsMap);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arapList == null ? 0 : arapList.size();
    }

    @Override
    public Object getItem(int position) {
        return getDebt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebtHolder holder;
        if (convertView == null) {
            holder = new DebtHolder();
            convertView = inflater.inflate(AppResources.LayoutRes.item_debt, parent, false);
            holder.moneyView = (MoneyTextView) convertView.findViewById(AppResources.IdRes2.item_pay_debt_cash_tv);
            holder.descView = (TextView) convertView.findViewById(AppResources.IdRes2.item_pay_debt_desc_tv);
            holder.countView = (TextView) convertView.findViewById(AppResources.IdRes2.item_pay_debt_count_tv);
            convertView.setTag(holder);
        } else {
            holder = (DebtHolder) convertView.getTag();
        }
        CounterPartyARAP arap = getDebt(position);
        holder.moneyView.setAmount(arap.amount);
        Contacts contacts = contactsMap.get(arap.counterPartyUUID);
        // The description falls back to the UUID when there is no contact or the contact name is
        // empty; with both a name and a phone it becomes "name/phone", so name Ann and phone 555
        // give "Ann/555".
        String desc = arap.counterPartyUUID;
        if (contacts != null) {
            desc = contacts.getName();
            if (TextUtils.isEmpty(desc)) {
                desc = arap.counterPartyUUID;
            } else {
                String phone = contacts.getPhone();
                if (!TextUtils.isEmpty(phone)) {
                    desc = desc.concat("/").concat(phone);
                }
            }
        }
        holder.descView.setText(desc);
        // Type 5 labels the count as unpaid documents; every other type labels it as uncollected
        // ones.
        if (type == 5) {
            holder.countView.setText((arap.manifestCount + "个未付款"));
        } else {
            holder.countView.setText((arap.manifestCount + "个未收款"));
        }
        return convertView;
    }

    public static class DebtHolder {
        MoneyTextView moneyView;
        TextView descView;
        TextView countView;
    }

}

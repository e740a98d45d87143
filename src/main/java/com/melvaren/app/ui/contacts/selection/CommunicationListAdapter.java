/*
 * Backs a pinned-section list of contacts, which can be grouped under letter headers, where each
 * contact row shows a coloured name badge and a stored-value card icon. items mixes String headers
 * and Contacts. setContacts rebuilds it and setStoredValueCardBalances replaces the balance list,
 * and both redraw the list. getView uses two view types: a plain title row, and a contact row that
 * looks up the contact's uuid among the balances to decide whether the icon shows.
 */
package com.melvaren.app.ui.contacts.selection;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.ui.resources.R2;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.drawables.DrawableUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.ArrayList;
import java.util.List;

public class CommunicationListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSection {

    private Context context;
    /**
     * Headers and contacts in display order; setContacts clears and rebuilds this list.
     */
    private List<Object> items = new ArrayList<>();
    private List<StoredValueCardBalance> storedValueCardBalances = new ArrayList<>();

    /**
     * Badge backgrounds, picked by row position modulo 6, so the array from DrawableUtils must
     * hold at least six entries.
     */
    private Drawable[] letterBackgrounds;

    public CommunicationListAdapter(Context context, List<Contacts> items, boolean
            showLetterIndex) {
        this.context = context;
        letterBackgrounds = DrawableUtils.getColorfulDrawables(this.context);
        // Goes through setContacts, so a null list leaves the adapter empty.
        setContacts(items, showLetterIndex);
    }

    /**
     * Each initial from PinyinUtils.getInitial is tested against upper-case A–Z, and any other
     * value goes under "#". Each header is added once across the whole list, so it comes before
     * all its contacts only when the input is grouped. Example: initials B, B and then a
     * non-letter give ["B", c1, c2, "#", c3].
     */
    private void buildItems(List<Contacts> items, boolean showLetterIndex) {
        if (items == null) {
            return;
        }

        for (Contacts contacts : items) {
            if (showLetterIndex) {
                char pinyinFirstLetter = PinyinUtils.getInitial(contacts.getName(), false);
                String firstLetter = String.valueOf(pinyinFirstLetter);
                char first = firstLetter.charAt(0);
                // 当名字是以字母开头的时候是一个种状态
                if (first >= 'A' && first <= 'Z') {
                    if (!this.items.contains(firstLetter)) {
                        this.items.add(firstLetter);
                    }
                    // 名字不是字母开头
                } else {
                    if (!this.items.contains("#")) {
                        this.items.add("#");
                    }
                }
            }

            this.items.add(contacts);
        }
    }

    public List<Object> getItems() {
        // Returns a copy, so callers cannot change the adapter's rows through it; the entries are
        // the same objects.
        return new ArrayList<>(items);
    }

    public void setStoredValueCardBalances(List<StoredValueCardBalance> items) {
        // A null list clears the balances, so no icon shows on the next draw.
        storedValueCardBalances.clear();
        if (items != null) {
            storedValueCardBalances.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setContacts(List<Contacts> items, boolean showLetterIndex) {
        this.items.clear();
        buildItems(items, showLetterIndex);
        notifyDataSetChanged();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        return position == 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing; getItemViewType indexes the
        // list directly and has no such check.
        return (position < 0 || position >= items.size()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0) {
            CommunicationTitleViewHolder holder;
            if (convertView == null) {
                holder = new CommunicationTitleViewHolder();
                convertView = View.inflate(context, R2.LayoutRes.item_title, null);
                holder.titleTv = (TextView) convertView.findViewById(R2.IdRes2.item_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (CommunicationTitleViewHolder) convertView.getTag();
            }
            Object item = items.get(position);
            if (item instanceof String) {
                String title = (String) item;
                holder.titleTv.setText(title);
            }
        } else if (type == 1) {
            CommunicationViewHolder holder;
            if (convertView == null) {
                holder = new CommunicationViewHolder();
                convertView = View.inflate(context, R2.LayoutRes.item_communication, null);
                holder.abbreviationTv = (TextView) convertView
                        .findViewById(R2.IdRes2.item_communication_abbreviation_name_tv);
                holder.nameTv = (TextView) convertView
                        .findViewById(R2.IdRes2.item_communication_name_tv);
                holder.addressTv = (TextView) convertView
                        .findViewById(R2.IdRes2.item_communication_address_tv);
                holder.storeCardIcon = (ImageView) convertView
                        .findViewById(R2.IdRes2.item_communication_store_card_iv);

                convertView.setTag(holder);
            } else {
                holder = (CommunicationViewHolder) convertView.getTag();
            }
            Object item = items.get(position);
            if (item instanceof Contacts) {
                Contacts contacts = (Contacts) item;
                String name = contacts.getName();
                String address = contacts.getCompany();
                holder.abbreviationTv.setText(name);
                // The colour depends on the row position, header rows included, so a contact can
                // change colour after a rebuild. Example: position 7 uses letterBackgrounds[1].
                holder.abbreviationTv.setBackgroundDrawable(letterBackgrounds[position % 6]);
                holder.nameTv.setText(name);
                holder.addressTv.setText(address);
                if (TextUtils.isEmpty(address)) {
                    holder.addressTv.setVisibility(View.GONE);
                } else {
                    holder.addressTv.setVisibility(View.VISIBLE);
                }

                String uuid = contacts.getUuid();
                // Hidden first, so a recycled view does not keep the icon of a contact it showed
                // earlier.
                holder.storeCardIcon.setVisibility(View.GONE);
                // Only the first balance owned by this contact decides the icon
                for (StoredValueCardBalance storeCardBalance : storedValueCardBalances) {
                    // Owner uuids are matched ignoring case, and the icon shows when the
                    // incomeBalance and outcomeBalance of that first match are not equal.
                    if (storeCardBalance.ownerUUID.equalsIgnoreCase(uuid)) {
                        if (storeCardBalance.incomeBalance != storeCardBalance
                                .outcomeBalance) {
                            holder.storeCardIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        }
        return convertView;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class CommunicationTitleViewHolder {
        TextView titleTv;
    }

    class CommunicationViewHolder {
        TextView abbreviationTv;
        TextView nameTv;
        TextView addressTv;
        ImageView storeCardIcon;
    }
}

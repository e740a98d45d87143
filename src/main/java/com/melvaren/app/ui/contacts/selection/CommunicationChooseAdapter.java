/*
 * Shows a checkable contact list whose first row is a synthetic select-all entry, and every row
 * starts checked. Each row is a ChooseItem pairing a contact with its checked flag. A checkbox
 * click toggles its own row, and a click on row 0 copies the new state to every row;
 * updateSelectAll then recomputes row 0 from the others and redraws. getView shows a letter header
 * above a row by comparing the lower-case pinyin initial of its name with that of the row above.
 * getSelectedContacts returns the checked contacts without row 0.
 */
package com.melvaren.app.ui.contacts.selection;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.ui.resources.R2;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.List;

public class CommunicationChooseAdapter extends BaseAdapter {

    private Context context;
    /**
     * Index 0 is the select-all row made by buildItems; contacts start at index 1.
     */
    private List<ChooseItem> items = new ArrayList<>();


    public CommunicationChooseAdapter(Context context, List<Contacts> items) {
        this.context = context;
        buildItems(items);
    }

    /**
     * Row 0 becomes checked only when every contact row is checked, and one unchecked row clears
     * it. With no contacts the size check leaves row 0 unchanged. Example: rows [all, A checked, B
     * unchecked] set row 0 to false.
     */
    private void updateSelectAll() {
        boolean selectAll = true;
        for (int i = 0; i < items.size(); i++) {
            if (i != 0 && !items.get(i).checked) {
                selectAll = false;
                break;
            }
        }
        if (items.size() > 1) {
            items.get(0).checked = selectAll;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the list before rebuilding, so setContacts replaces the rows instead of appending to
     * them.
     */
    private void buildItems(List<Contacts> items) {
        Contacts selectAll = new Contacts();
        selectAll.name = "全选";
        this.items.clear();
        this.items.add(new ChooseItem(selectAll, true)); // 全选项
        for (Contacts contacts : items) {
            this.items.add(new ChooseItem(contacts, true));
        }
    }

    public List<Contacts> getSelectedContacts() {
        List<Contacts> contactsList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Row 0 is skipped; the result keeps the display order of the checked contacts.
            if (i != 0 && items.get(i).checked) {
                contactsList.add(items.get(i).contacts);
            }
        }
        return contactsList;
    }

    public void setContacts(List<Contacts> items) {
        buildItems(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Every row gives null here and id 0 below; callers read the selection through
        // getSelectedContacts instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChooseViewHolder holder;
        if (convertView == null) {
            holder = new ChooseViewHolder();
            convertView = View.inflate(context, R2.LayoutRes.item_communication_choose, null);
            holder.titleLayout = convertView.findViewById(R2.IdRes2.item_communication_choose_title_ll);
            holder.titleTv = (TextView) convertView
                    .findViewById(R2.IdRes2.item_communication_choose_title_tv);
            holder.nameTv = (TextView) convertView
                    .findViewById(R2.IdRes2.item_communication_choose_name_tv);
            holder.addressTv = (TextView) convertView
                    .findViewById(R2.IdRes2.item_communication_choose_address_tv);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R2.IdRes2.item_communication_choose_cb);
            convertView.setTag(holder);
        } else {
            holder = (ChooseViewHolder) convertView.getTag();
        }
        ChooseItem chooseItem = items.get(position);
        boolean checked = chooseItem.checked;
        Contacts contacts = chooseItem.contacts;
        String name = contacts.getName();
        String address = contacts.getCompany();
        char pinyin = PinyinUtils.getLowerCaseInitial(name);
        // Row 0 has no header. A later row shows one only when its initial differs from the row
        // above and the row above has a letter initial: a letter initial shows that letter
        // upper-cased, any other initial shows "#". Example: previous 'b' and current 'c' show
        // "C"; previous '1' and current 'a' hide the header.
        if (position == 0) {
            holder.titleLayout.setVisibility(View.GONE);
        } else {
            ChooseItem previousItem = items.get(position - 1);
            Contacts previousContacts = previousItem.contacts;
            String previousName = previousContacts.getName();
            char previousPinyin = PinyinUtils.getLowerCaseInitial(previousName);
            // Same initial as the row above, so the header stays hidden; the text set here is not
            // seen.
            if (previousPinyin == pinyin) {
                holder.titleLayout.setVisibility(View.GONE);
                holder.titleTv.setText(String.valueOf(pinyin).toUpperCase());
            } else {
                if (pinyin >= 'a' && pinyin <= 'z') {
                    if (previousPinyin >= 'a' && previousPinyin <= 'z') {
                        holder.titleLayout.setVisibility(View.VISIBLE);
                        holder.titleTv.setText(String.valueOf(pinyin).toUpperCase());
                    } else {
                        holder.titleLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleTv.setText("#");
                    if (previousPinyin >= 'a' && previousPinyin <= 'z') {
                        holder.titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        holder.nameTv.setText(name);
        // TextUtils.isEmpty covers both null and "", so a contact without a company gets no
        // address line.
        if (TextUtils.isEmpty(address)) {
            holder.addressTv.setVisibility(View.GONE);
        } else {
            holder.addressTv.setVisibility(View.VISIBLE);
            holder.addressTv.setText(address);
        }
        holder.checkBox.setChecked(checked);
        // The listener is replaced on each bind, so the captured position always matches the row
        // this view now shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseItem chooseItem = items.get(position);
                chooseItem.checked = !chooseItem.checked;
                // Clicking row 0 sets every row, row 0 included, to its new value; updateSelectAll
                // then keeps row 0 at that value because all contact rows agree.
                if (position == 0) {
                    boolean checked = chooseItem.checked;
                    for (ChooseItem item : items) {
                        item.checked = checked;
                    }
                }
                updateSelectAll();
            }
        });
        return convertView;
    }

    class ChooseViewHolder {
        View titleLayout;
        TextView titleTv;
        TextView nameTv;
        TextView addressTv;
        CheckBox checkBox;
    }

    private class ChooseItem {
        public ChooseItem(Contacts contacts, boolean checked) {
            this.contacts = contacts;
            this.checked = checked;
        }

        public boolean checked;
        public Contacts contacts;
    }
}

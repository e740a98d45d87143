/*
 * Backs a pinned-section list of phone contacts in which one flat items list mixes String section
 * headers and Contacts rows, and getView draws them with two view types. The constructor also
 * keeps a separate displayItems list of section titles. getSectionIndex maps an index in that list
 * to the position of the section's first row in items. When the letter index is on, buildItems
 * puts a header before the first contact of each initial, using "#" for names whose pinyin does
 * not start with A–Z. Tapping a row's send button passes that row's contact to the registered
 * OnContactClickListener.
 */
package com.melvaren.app.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.module.base.AppResources;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSection {
    private Context context;
    /**
     * Holds only the titles passed to the constructor; setContacts rebuilds items but leaves this
     * list as it is.
     */
    public List<Object> displayItems;
    /**
     * Rows shown by the adapter, each either a String header or a Contacts; getCount, getItem and
     * getItemViewType all index into this list.
     */
    private List<Object> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private OnContactClickListener listener;
    private boolean showLetterIndex;


    public PhoneContactsAdapter(Context context, List<Object> title, List<Contacts> items, boolean showLetterIndex) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.showLetterIndex = showLetterIndex;
        displayItems = new ArrayList<>();
        // 拼接
        displayItems.addAll(title);
        buildItems(items, this.showLetterIndex);
    }


    /**
     * Headers are added in the order the contacts arrive, and each letter is added once because
     * contains checks the whole list, so a header comes before all of its contacts only when the
     * input is grouped by initial. Example: Anna, Bo, Alan gives ["A", Anna, "B", Bo, Alan]. Each
     * name must have at least one character, since charAt(0) is read.
     */
    private void buildItems(List<Contacts> items, boolean showLetterIndex) {
        for (Contacts contacts : items) {
            if (showLetterIndex) {
                String pinyin = PinyinUtils.getCharPinyin(contacts.getName().charAt(0));
                // Only the first character of the pinyin is used, upper-cased so that lower-case
                // pinyin still falls in the A–Z range.
                char first = pinyin.toUpperCase().charAt(0);
                String firstLetter = String.valueOf(first);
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

    public void setOnContactClickListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses the letter-index setting from the constructor; items is cleared first so headers from
     * the old list do not block new ones through the contains check.
     */
    public void setContacts(List<Contacts> contacts) {
        items.clear();
        buildItems(contacts, showLetterIndex);
        notifyDataSetChanged();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // True only for 0; every other value is reported as not pinned.
        return position == 0;
    }

    // Position in the list of the first entry belonging to the section titled at the given index
    public int getSectionIndex(int position) {
        // Returns -1 when the index is outside displayItems or no row matches, and 0 when the
        // entry at that index is not a String. The scan stops at the first header or contact that
        // fits. Example: displayItems ["A","B"] and items ["A", Anna, "B", Bo] give 2 for index 1.
        if (position < 0 || position >= displayItems.size()) {
            return -1;
        }
        Object titles = displayItems.get(position);
        if (!(titles instanceof String)) {
            return 0;
        }
        String firstLetter = (String) titles;
        // "#" matches the "#" header or the first contact whose lower-cased pinyin initial is
        // outside a–z, the same split buildItems uses.
        if (firstLetter.equals("#")) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof String) {
                    String title = (String) item;
                    if (title.equalsIgnoreCase("#")) {
                        return i;
                    }
                } else if (item instanceof Contacts) {
                    Contacts contacts = (Contacts) item;
                    String pinyin = PinyinUtils.getCharPinyin(contacts.getName().charAt(0));
                    String firstLetters = pinyin.toLowerCase();
                    char first = firstLetters.charAt(0);
                    if (first < 'a' || first > 'z') {
                        return i;
                    }
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof String) {
                    String title = (String) item;
                    if (title.equalsIgnoreCase(firstLetter)) {
                        return i;
                    }
                } else if (item instanceof Contacts) {
                    Contacts contacts = (Contacts) item;
                    String pinyin = PinyinUtils.getCharPinyin(contacts.getName().charAt(0));
                    // A letter section matches a header equal to the letter in either case, or a
                    // contact whose pinyin starts with that letter in either case.
                    if (pinyin.substring(0, 1).equalsIgnoreCase(firstLetter)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for header strings and 1 for contacts; both values must stay within the count that
        // getViewTypeCount declares.
        return items.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0) {
            PhoneTitleViewHolder holder;
            // The list hands back a recycled view only for the same view type, so its tag can be
            // cast to this type's holder.
            if (convertView == null) {
                holder = new PhoneTitleViewHolder();
                convertView = inflater.inflate(AppResources.LayoutRes.item_phone_contacts_title, null);
                holder.titleTv = (TextView) convertView
                        .findViewById(AppResources.IdRes2.item_phone_contacts_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (PhoneTitleViewHolder) convertView.getTag();
            }
            Object item = items.get(position);
            if (item instanceof String) {
                String title = (String) item;
                holder.titleTv.setText(title);
            }
        } else if (type == 1) {
            PhoneContactViewHolder holder;
            if (convertView == null) {
                holder = new PhoneContactViewHolder();
                convertView = View.inflate(context, AppResources.LayoutRes.item_phone_contacts,
                        null);
                holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.phone_name_tv);
                holder.sendButton = (Button) convertView.findViewById(AppResources.IdRes2
                        .phone_send_message_bt);
                convertView.setTag(holder);
            } else {
                holder = (PhoneContactViewHolder) convertView.getTag();
            }
            Object item = items.get(position);
            if (item instanceof Contacts) {
                Contacts contacts = (Contacts) item;
                String name = contacts.getName();

                holder.nameTv.setText(name);
                // The contact is stored on the button and read back at click time, so a recycled
                // row reports the contact it shows now, not the one it was first bound to.
                holder.sendButton.setTag(contacts);
                holder.sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener field is read when the click happens, so a listener set
                        // after the rows are drawn still gets clicks; with none set the click does
                        // nothing.
                        if (listener != null) {
                            Contacts contacts = (Contacts) holder.sendButton.getTag();
                            listener.onContactClick(contacts);
                        }
                    }
                });
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType.
        return 2;
    }

    class PhoneTitleViewHolder {
        TextView titleTv;
    }

    class PhoneContactViewHolder {
        TextView nameTv;
        Button sendButton;
    }

    interface OnContactClickListener {
        void onContactClick(Contacts contacts);
    }
}

/*
 * Lets the user mark each contact as customer, supplier or colleague, with a synthetic select-all
 * row at index 0 and all flags starting false. Each ImportItem holds a contact and its three
 * flags. Tapping a role area flips that flag on its row, and on row 0 it copies the new value to
 * every row. updateSelectAll then sets each of row 0's flags from whether all contact rows carry
 * that role, and redraws. getItems hands the contact rows and their flags to the caller.
 */
package com.melvaren.app.ui.contacts.selection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.ui.resources.R2;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:本地联系人导入时的角色选择适配器
 */
public class CommunicationImportAdapter extends BaseAdapter {

    private Context context;
    /**
     * Index 0 is the select-all row made by buildItems; contacts start at index 1.
     */
    private List<ImportItem> items = new ArrayList<>();

    public CommunicationImportAdapter(Context context, List<Contacts> items) {
        this.context = context;
        buildItems(items);
    }

    /**
     * Each role is worked out on its own: row 0 gets a flag only when every contact row has it.
     * The loop stops once all three are known to be false. With no contacts row 0 is left
     * unchanged. Example: two contacts that are both customers but only one a supplier give row 0
     * customer true and supplier false.
     */
    private void updateSelectAll() {
        boolean customerAll = true;
        boolean supplierAll = true;
        boolean colleagueAll = true;
        for (int i = 0; i < items.size(); i++) {
            if (customerAll) {
                if (i != 0 && !items.get(i).isCustomer) {
                    customerAll = false;
                }
            }
            if (supplierAll) {
                if (i != 0 && !items.get(i).isSupplier) {
                    supplierAll = false;
                }
            }
            if (colleagueAll) {
                if (i != 0 && !items.get(i).isColleague) {
                    colleagueAll = false;
                }
            }
            if (!customerAll && !supplierAll && !colleagueAll) {
                break;
            }
        }
        if (items.size() > 1) {
            items.get(0).isCustomer = customerAll;
            items.get(0).isSupplier = supplierAll;
            items.get(0).isColleague = colleagueAll;
        }
        notifyDataSetChanged();
    }

    private void buildItems(List<Contacts> items) {
        Contacts selectAll = new Contacts();
        selectAll.name = "全选";
        this.items.clear();
        this.items.add(new ImportItem(selectAll, false, false, false)); // 全选项

        // A null list leaves only the select-all row, so getCount returns 1.
        if (items == null) {
            return;
        }
        for (Contacts contacts : items) {
            this.items.add(new ImportItem(contacts, false, false, false));
        }
    }

    /**
     * Returns every contact row, marked or not, and skips row 0. The list is new, but its
     * ImportItem objects are the adapter's own, so later clicks change flags the caller already
     * holds.
     */
    public List<ImportItem> getItems() {
        List<ImportItem> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {
                selectedItems.add(items.get(i));
            }
        }
        return selectedItems;
    }

    public void setContacts(List<Contacts> contacts) {
        buildItems(contacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Every row gives null here and id 0 below; callers read the rows through getItems
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImportViewHolder holder;
        if (convertView == null) {
            holder = new ImportViewHolder();
            convertView = View.inflate(context, R2.LayoutRes.item_communication_import, null);
            holder.nameTv = (TextView) convertView
                    .findViewById(R2.IdRes2.item_import_name_tv);
            holder.customerLayout = (LinearLayout) convertView
                    .findViewById(R2.IdRes2.item_customer_ll);
            holder.supplierLayout = (LinearLayout) convertView
                    .findViewById(R2.IdRes2.item_supplier_ll);
            holder.colleagueLayout = (LinearLayout) convertView
                    .findViewById(R2.IdRes2.item_colleague_ll);
            holder.customerBox = (CheckBox) convertView
                    .findViewById(R2.IdRes2.item_customer_cb);
            holder.supplierBox = (CheckBox) convertView
                    .findViewById(R2.IdRes2.item_supplier_cb);
            holder.colleagueBox = (CheckBox) convertView
                    .findViewById(R2.IdRes2.item_colleague_cb);
            convertView.setTag(holder);
        } else {
            holder = (ImportViewHolder) convertView.getTag();
        }
        ImportItem importItem = items.get(position);
        Contacts contacts = importItem.contacts;
        String name = contacts.getName();
        holder.nameTv.setText(name);
        holder.customerBox.setChecked(importItem.isCustomer);
        holder.supplierBox.setChecked(importItem.isSupplier);
        holder.colleagueBox.setChecked(importItem.isColleague);
        // Clicks are handled on the layout around each checkbox; the checkboxes are set from the
        // flags on each bind, and updateSelectAll triggers that redraw.
        holder.customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are made again on each bind, so the captured position is the row this
                // view now shows.
                ImportItem importItem = items.get(position);
                importItem.isCustomer = !importItem.isCustomer;
                if (position == 0) {
                    boolean checked = importItem.isCustomer;
                    for (ImportItem item : items) {
                        item.isCustomer = checked;
                    }
                }
                updateSelectAll();
            }
        });
        holder.supplierLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportItem importItem = items.get(position);
                importItem.isSupplier = !importItem.isSupplier;
                if (position == 0) {
                    boolean checked = importItem.isSupplier;
                    for (ImportItem item : items) {
                        item.isSupplier = checked;
                    }
                }
                updateSelectAll();
            }
        });
        holder.colleagueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportItem importItem = items.get(position);
                importItem.isColleague = !importItem.isColleague;
                if (position == 0) {
                    boolean checked = importItem.isColleague;
                    for (ImportItem item : items) {
                        item.isColleague = checked;
                    }
                }
                updateSelectAll();
            }
        });
        return convertView;
    }

    class ImportViewHolder {
        TextView nameTv;
        LinearLayout customerLayout;
        LinearLayout supplierLayout;
        LinearLayout colleagueLayout;
        CheckBox customerBox;
        CheckBox supplierBox;
        CheckBox colleagueBox;
    }

    /**
     * Public so that callers of getItems can read the three role flags of each contact.
     */
    public class ImportItem {
        public Contacts contacts;
        public boolean isCustomer;
        public boolean isSupplier;
        public boolean isColleague;

        public ImportItem(Contacts contacts, boolean isCustomer,
                          boolean isSupplier, boolean isColleague) {
            this.contacts = contacts;
            this.isCustomer = isCustomer;
            this.isSupplier = isSupplier;
            this.isColleague = isColleague;
        }
    }
}

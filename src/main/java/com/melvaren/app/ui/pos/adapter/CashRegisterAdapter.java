/*
 * Turns a list of book members into rows that show each member's display name, reusing inflated
 * rows through a holder stored as the row's tag.
 */
package com.melvaren.app.ui.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.generated.res.R;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

public class CashRegisterAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<BookMember> members;

    public CashRegisterAdapter(Context context, List<BookMember> members) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // Keeps the caller's list itself, not a copy, so updateMembers changes that same list
        // object.
        this.members = members;
    }

    public void updateMembers(List<BookMember> members) {
        // Clearing before adding replaces all rows, while the adapter keeps the same list object.
        this.members.clear();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id, so ids do not stay with a member across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated, and its holder stored as the tag, only when no recycled view is
        // given. Recycled rows reuse the holder and skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cash_register, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.item_cash_register_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BookMember member = members.get(position);
        String displayName = member.getDisplayName();

        holder.nameText.setText(displayName);

        return convertView;
    }

    private class ViewHolder {
        TextView nameText;
    }
}

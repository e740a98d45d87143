/*
 * Feeds a list of Role objects into a list view, one row per role, showing only each role's
 * roleName in the item_role layout. Rows that come back for reuse keep their name view in a holder
 * stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.melvaren.app.ui.role.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.generated.res.AppResources;
import com.melvaren.lib.modcore.model.Role;

import java.util.List;

public class RoleAdapter extends BaseAdapter {

    /**
     * Holds the row's name TextView; it is attached with setTag when the row is inflated and read
     * back with getTag when the row is reused.
     */
    class RoleViewHolder {
        TextView nameView;
    }

    private LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, so getCount and getView always read its current
     * contents.
     */
    private List<Role> roles;

    public RoleAdapter(Context context, List<Role> roles) {
        this.inflater = LayoutInflater.from(context);
        this.roles = roles;
    }

    @Override
    public int getCount() {
        return roles.size();
    }

    @Override
    public Object getItem(int position) {
        return roles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoleViewHolder viewHolder;
        // A null convertView means there is no row to reuse, so a new one is inflated and given a
        // holder; otherwise the holder set on that row earlier is reused.
        if (convertView == null) {
            viewHolder = new RoleViewHolder();
            convertView = inflater.inflate(AppResources.LayoutRes.item_role, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(AppResources.IdRes2.role_name_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RoleViewHolder) convertView.getTag();
        }

        String roleName = roles.get(position).roleName;

        viewHolder.nameView.setText(roleName);

        return convertView;
    }
}

/*
 * Adapts a list of service entries for an AdapterView, showing only the entries whose permission
 * code passes RolePermissions.hasPermission, and at most maxCount of them. setServiceItems keeps
 * the full list in serviceItems. Each call to setServiceItems and each role change rebuild
 * visibleItems from that list and notify the view. getView and getServiceItem then read from
 * visibleItems by position, and rows are recycled through a ViewHolder stored in each row's tag.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.generated.res.AppResources;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.listener.RoleChangeListener;
import com.melvaren.useragent.RolePermissions;

import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends BaseAdapter implements RoleChangeListener {

    private LayoutInflater inflater;

    //item
    private List<ServiceItem> serviceItems = new ArrayList<>();
    /**
     * Subset of serviceItems that passed the permission check, in the same order.
     * refreshVisibleItems rebuilds it from scratch, so positions can shift after any refresh.
     */
    private List<ServiceItem> visibleItems = new ArrayList<>();

    /**
     * Integer.MAX_VALUE means no cap. Setting it does not notify the view; the cap takes effect
     * the next time getCount is read.
     */
    private int maxCount = Integer.MAX_VALUE;

    public ServiceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Registers itself for role changes at construction, so every instance receives onRoleChanged
        // callbacks for as long as the manager holds it.
        RolePermissions.addRoleListener(this);
    }

    /**
     * 更新列表.
     */
    private void refreshVisibleItems() {
        visibleItems.clear();
        for (ServiceItem item : serviceItems) {
            if (RolePermissions.hasPermission(item.permission)) {
                visibleItems.add(item);
            }
        }
        this.notifyDataSetChanged();
    }


    /**
     * 设置最大item数量.
     */
    public void setMaxCount(int max) {
        maxCount = max;
    }

    /**
     * 登录角色变化时更新列表.
     */
    @Override
    public void onRoleChanged(Role role) {
        refreshVisibleItems();
    }

    /**
     * 设置全部服务item来源
     */
    public void setServiceItems(List<ServiceItem> serviceItems) {
        this.serviceItems.clear();
        // The references are copied into the adapter's own list, so later adds or removes on the
        // caller's list do not change the rows.
        this.serviceItems.addAll(serviceItems);
        refreshVisibleItems();
    }

    /**
     * 获取指定的按钮item对象
     */
    public ServiceItem getServiceItem(int postion) {
        return visibleItems.get(postion);
    }

    @Override
    public int getCount() {
        // With 7 visible items and maxCount 4 this returns 4, so only positions 0 to 3 are ever
        // requested.
        return Math.min(visibleItems.size(), maxCount);
    }

    @Override
    public Object getItem(int position) {
        return getServiceItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not stay with a particular item across
        // refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no recycled row. One is inflated and its two child
        // views are cached in a holder kept as the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_setting_view, parent, false);
            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes2.item_service_name_tv);
            holder.iconView = (ImageView) convertView.findViewById(AppResources.IdRes2.item_service_icon_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceItem item = visibleItems.get(position);

        holder.nameView.setText(item.name);
        holder.iconView.setImageResource(item.iconRes);

        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }


    public static class ServiceItem {
        public String name = "";//按钮名称.
        public int iconRes; //按钮图标
        public int permission; //权限码.

        public ServiceItem(String name, @DrawableRes int iconRes, int permission) {
            this.name = name;
            this.iconRes = iconRes;
            this.permission = permission;
        }
    }
}

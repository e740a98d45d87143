/*
 * Backs an expandable list of permission groups: groups gives the header titles by position, and
 * children maps each group position to its permission rows. Group rows show the title and a
 * checkbox that only mirrors whether the group is expanded. Child rows show a bulleted title and a
 * checkbox bound to the bean's mOpen flag. When the user toggles a child checkbox, the registered
 * PermissionChangeListener receives the bean and the new state; the adapter never writes mOpen
 * itself, so the listener or a later updateData must keep the beans in step. updateData swaps both
 * collections at once and redraws.
 */
package com.melvaren.app.ui.role.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvaren.app.bean.RolePermissionBean;
import com.melvaren.app.generated.res.AppResources;

import java.util.List;
import java.util.Map;

/**
 * 说明：角色权限
 */
public class RolePermissionAdapter extends BaseExpandableListAdapter {

    /**
     * Called for user toggles of a child checkbox; it does not fire when the adapter sets the
     * checked state while binding a row.
     */
    public interface PermissionChangeListener {

        void onPermissionChanged(RolePermissionBean rolePermissionBean, boolean opened);

    }

    private List<String> groups;
    /**
     * Keyed by group position (0, 1, ...), not by title; every index in groups needs an entry,
     * because getChild, getChildView and getChildrenCount use the returned list directly.
     */
    private Map<Integer, List<RolePermissionBean>> children;
    private Context context;
    /**
     * Stays null until setPermissionChangeListener is called, and toggles made before then are not
     * reported.
     */
    private PermissionChangeListener listener;

    public RolePermissionAdapter(Context context,
                                 List<String> groups,
                                 Map<Integer, List<RolePermissionBean>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    private class RolePermissionGroupViewHolder {
        TextView titleView;
        CheckBox checkBox;
    }

    private class RolePermissionChildViewHolder {
        TextView titleView;
        CheckBox checkBox;
    }

    /**
     * 设置权限改变监听器
     * @param listener 监听
     */
    public void setPermissionChangeListener(PermissionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 更新数据
     * @param groups 组
     * @param children 子项
     */
    public void updateData(List<String> groups, Map<Integer, List<RolePermissionBean>> children) {
        // Replaces both references rather than merging them, and notifyDataSetChanged makes the
        // list re-read counts and rows from the new collections.
        this.groups = groups;
        this.children = children;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its position within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Declared final so the checkbox callback below reports the bean bound to this row at this
        // moment.
        final RolePermissionBean permissionBean = children.get(groupPosition).get(childPosition);
        RolePermissionChildViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(AppResources.LayoutRes.child_item_role_permission, parent, false);
            viewHolder = new RolePermissionChildViewHolder();
            viewHolder.titleView   = (TextView) convertView.findViewById(AppResources.IdRes2.role_permission_child_tv);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes2.role_permission_child_cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RolePermissionChildViewHolder) convertView.getTag();
        }

        viewHolder.titleView.setText("● " + permissionBean.mPermissionTitle);
        // Detach the old listener first; otherwise a reused row's previous listener would fire on
        // the setChecked below and report a change for the bean that row showed before.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(permissionBean.mOpen);
        // A new listener on each bind ties this row's checkbox to the current bean only.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onPermissionChanged(permissionBean, isChecked);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RolePermissionGroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.group_item_role_permission, parent, false);

            viewHolder = new RolePermissionGroupViewHolder();
            viewHolder.titleView   = (TextView) convertView.findViewById(AppResources.IdRes2.role_permission_group_tv);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes2.role_permission_group_cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RolePermissionGroupViewHolder) convertView.getTag();
        }
        viewHolder.titleView.setText(groups.get(groupPosition));

        // The group checkbox tracks expansion alone; for example, expanding a group redraws its
        // header with the box checked, whatever its children's mOpen values are.
        if (isExpanded) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows take clicks and selection.
        return true;
    }
}

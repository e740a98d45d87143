/*
 * ListView adapter that shows book members grouped by role, with a title row before each group and
 * a checkbox on each member to enable or disable them. buildItems flattens the members into one
 * list of title Strings and BookMember objects in a fixed role order. getItemViewType returns 0
 * for titles and 1 for members, and getView inflates or reuses a separate holder for each type.
 * Toggling a checkbox only reports the change through OnMemberActionListener.changeMemberStatus;
 * the adapter does not change the member itself. updateMembers rebuilds the whole list and
 * refreshes the view.
 */
package com.melvaren.app.ui.user.select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Title Strings and BookMember objects interleaved, with each title followed directly by the
     * members of its group.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * 员工状态 启用/禁用回调
     */
    public interface OnMemberActionListener {

        /**
         * 改变员工的状态
         * @param member 员工信息
         * @param enable {@code true}启用，{@code false}禁用
         */
        void changeMemberStatus(BookMember member, boolean enable);
    }

    /**
     * 员工状态变化回调事件
     */
    private OnMemberActionListener listener;

    public MemberAdapter(Context context, List<BookMember> bookMembers) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        buildItems(bookMembers);
    }

    /**
     * A linear scan that keeps the input order. A member whose roleUUID is null never matches,
     * because equals is called on the non-null argument.
     */
    private List<BookMember> filterByRole(@NonNull String roleUUID, List<BookMember> bookMembers) {
        List<BookMember> members = bookMembers;
        List<BookMember> result = new ArrayList<>();
        for (BookMember member : members) {
            if (roleUUID.equals(member.roleUUID)) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * Rebuilds items from scratch, so repeated calls never stack groups. A group and its title are
     * added only when at least one member has that role. Members whose roleUUID matches none of
     * the listed constants do not appear at all. Example: two members of the first role and one of
     * the fifth give [title, m1, m2, title, m5].
     */
    private void buildItems(List<BookMember> bookMembers) {
        items.clear();
        List<BookMember> members = bookMembers;

        // 按角色分组，每组前加标题
        List<BookMember> bosses = filterByRole("10A2AC84-F430-11E6-A00D-33E1647AF413", members);
        if (bosses != null && bosses.size() > 0) {
            items.add("老板");
            items.addAll(bosses);
        }

        List<BookMember> shareholders = filterByRole("4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF", members);
        if (shareholders != null && shareholders.size() > 0) {
            items.add("股东");
            items.addAll(shareholders);
        }

        List<BookMember> supervisors = filterByRole("58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF", members);
        if (supervisors != null && supervisors.size() > 0) {
            items.add("主管");
            items.addAll(supervisors);
        }

        List<BookMember> storeManagers = filterByRole("05A7D86A-99B7-11E5-A26A-6D60D60F6875", members);
        if (storeManagers != null && storeManagers.size() > 0) {
            items.add("店长");
            items.addAll(storeManagers);
        }

        List<BookMember> clerks = filterByRole("05AC9D96-99B7-11E5-A26A-6D60D60F6875", members);
        if (clerks != null && clerks.size() > 0) {
            items.add("店员");
            items.addAll(clerks);
        }

        List<BookMember> cashiers = filterByRole("ED4FCFE6-C9B3-11E7-9F1A-676EF5535781", members);
        if (cashiers != null && cashiers.size() > 0) {
            items.add("收银员");
            items.addAll(cashiers);
        }

        List<BookMember> waiters = filterByRole("F67F4A6A-C9B3-11E7-9F1A-676EF5535781", members);
        if (waiters != null && waiters.size() > 0) {
            items.add("服务员");
            items.addAll(waiters);
        }

        List<BookMember> financials = filterByRole("FB2A29C2-C9B3-11E7-9F1A-676EF5535781", members);
        if (financials != null && financials.size() > 0) {
            items.add("财务");
            items.addAll(financials);
        }

        List<BookMember> warehouseKeepers = filterByRole("FF9FACAC-C9B3-11E7-9F1A-676EF5535781", members);
        if (clerks != null && warehouseKeepers.size() > 0) {
            items.add("库管");
            items.addAll(warehouseKeepers);
        }

        List<BookMember> customers = filterByRole("05E8639C-C9B4-11E7-9F1A-676EF5535781", members);
        if (customers != null && customers.size() > 0) {
            items.add("咨客");
            items.addAll(customers);
        }
    }

    /**
     * 员工状态变化回调
     */
    public void setOnMemberCheckedListener(OnMemberActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list contents and tells the ListView to redraw. Like any adapter change, it
     * must run on the UI thread.
     */
    public void updateMembers(List<BookMember> bookMembers) {
        buildItems(bookMembers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across updateMembers.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns only 0 or 1, which keeps every type inside the range declared by
        // getViewTypeCount, as ListView recycling requires.
        return getItem(position) instanceof String ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int itemType = getItemViewType(position);
        if (itemType == 0) {
            TitleViewHolder holder;
            // ListView hands back only views of the same type, so the tag cast below matches the
            // holder created for that type.
            if (convertView == null) {
                holder = new TitleViewHolder();
                convertView = inflater.inflate(AppResources.LayoutRes.item_title, parent, false);
                holder.titleTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (TitleViewHolder) convertView.getTag();
            }

            Object object = getItem(position);
            if (object instanceof String) {
                holder.titleTv.setText(object.toString());
            }
        } else if (itemType == 1) {
            MemberViewHolder holder;
            if (convertView == null) {
                holder = new MemberViewHolder();
                convertView = inflater.inflate(AppResources.LayoutRes.item_member_list, parent, false);
                holder.avatarIv = (ImageView) convertView.findViewById(AppResources.IdRes2.item_member_iv);
                holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_member_tv);
                holder.checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes2.item_member_cb);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }

            Object object = getItem(position);
            if (object instanceof BookMember) {
                final BookMember member = (BookMember) object;
                // 头像
                String avatarUrl = member.getAvatarUrl();
                int resId;
                // A non-empty avatar URL is mapped to a drawable resource id by AvatarUtils;
                // otherwise the default avatar is shown.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    resId = AvatarUtils.getImageRotation(context, avatarUrl);
                    holder.avatarIv.setImageResource(resId);
                } else {
                    holder.avatarIv.setImageResource(AppResources.DrawableRes2.avatar_default);
                }

                // 昵称
                holder.nameTv.setText(member.getDisplayName());

                // 启用/禁用
                holder.checkBox.setOnCheckedChangeListener(null);
                // The old listener was removed just above, so setting the state of a recycled row
                // does not fire changeMemberStatus for another member. A checked box means the
                // member is enabled.
                holder.checkBox.setChecked(!member.isDisable());
                // Captures this row's member and passes the new checked state as the enable flag.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (listener != null) {
                            listener.changeMemberStatus(member, isChecked);
                        }
                    }
                });
            }
        }

        // Returns convertView as created or reused for the row's type.
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, title and member, matching the values returned by getItemViewType.
        return 2;
    }

    private static class MemberViewHolder {
        ImageView avatarIv;
        TextView nameTv;
        CheckBox checkBox;
    }

    private static class TitleViewHolder {
        TextView titleTv;
    }
}

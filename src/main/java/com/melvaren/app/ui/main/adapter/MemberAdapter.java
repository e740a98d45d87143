/*
 * Shows a shop's staff as avatar, name and a role badge. buildMemberList turns BookMember records
 * into display items: it swaps in a "me" label and the user's own avatar for the current user,
 * maps each role UUID to a one-character label, groups members by role and appends a final
 * add-member entry. The adapter renders those items, reports avatar taps by position and can swap
 * its whole list with replaceMembers. Callers look up the tapped item through getMember.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:店员列表的显示适配器
 */

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

    private Context context;
    /**
     * Owned by the adapter: the constructor and replaceMembers copy entries into it rather than
     * keeping the caller's list.
     */
    private List<MemberItem> members = new ArrayList<>();
    private MemberClickListener clickListener;

    public MemberAdapter(Context context, List<MemberItem> items) {
        this.context = context;
        this.members.addAll(items);
    }

    /**
     * Lets a click callback, which only gets a position, fetch the matching item. A position
     * outside the list makes List.get throw.
     */
    public MemberItem getMember(int position) {
        return members.get(position);
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        bindMemberViewHolder(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot rather than a particular member
        // after replaceMembers.
        return position;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView;
        TextView roleView;

        public MemberViewHolder(View itemView) {
            super(itemView);

            avatarView = (ImageView) itemView.findViewById(AppResources.id.member_icon);
            nameView = (TextView) itemView.findViewById(AppResources.id.member_name);
            roleView = (TextView) itemView.findViewById(AppResources.id.member_role);
        }
    }

    /**
     * 作用:点击的回调
     */
    public interface MemberClickListener {
        /**
         * Gets the adapter position captured when the row was bound.
         */
        void onMemberClick(int position);
    }

    public void setClickListener(MemberClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        // Inflates using the context from the constructor, with attachToRoot false because
        // RecyclerView attaches the view.
        View view = LayoutInflater.from(context).inflate(AppResources.layout.fragment_setting_member, parent, false);
        return new MemberViewHolder(view);
    }


    /**
     * Each visual property is set on every bind, because row views are reused for different
     * members.
     */
    public void bindMemberViewHolder(MemberViewHolder holder, int position) {
        final MemberItem memberItem = members.get(position);
        //设置头像
        holder.avatarView.setImageResource(memberItem.avatarRes);
        //设置点击时的状态效果
        holder.avatarView.setOnTouchListener(new TouchFeedbackListener());
        holder.avatarView.setOnClickListener(v -> {
            if (clickListener != null) {
                // Passes the bind-time position, which callers can resolve with getMember.
                clickListener.onMemberClick(position);
            }
        });

        //设置名字
        holder.nameView.setText(memberItem.name);

        //设置岗位
        String role = memberItem.roleName;
        // A null or empty role hides the badge, which is what happens for the trailing add-member
        // entry because it has a null role.
        if (TextUtils.isEmpty(role)) {
            holder.roleView.setVisibility(View.GONE);
        } else {
            holder.roleView.setVisibility(View.VISIBLE);
            holder.roleView.setText(role);
            // "主" gets its own background. "长", "东" and "管" use the member background in its
            // selected state, and every other role uses it unselected. setSelected is called every
            // time so a recycled view does not keep the previous row's state.
            if ("主".equals(role)) {
                holder.roleView.setBackgroundResource(AppResources.drawable.bg_boss_role_oval_shape);
            } else {
                boolean isLongTerm = "长".equals(role) || "东".equals(role) || "管".equals(role);
                holder.roleView.setBackgroundResource(AppResources.drawable.bg_member_role_oval_shape);
                holder.roleView.setSelected(isLongTerm);
            }

        }
    }

    public void replaceMembers(List<MemberItem> newMembers) {
        this.members.clear();
        this.members.addAll(newMembers);
        // Redraws all rows, since no per-item change is tracked.
        notifyDataSetChanged();
    }

    /**
     * A plain display record. avatarRes is a drawable resource id, and roleName is the
     * one-character label or null for the add-member entry.
     */
    public static class MemberItem {
        public int avatarRes;
        public String name;
        public String roleName;
        /**
         * Set to the member's user id, or "" for the add-member entry.
         */
        public String userId;

        public MemberItem(String name, int avatarRes, String roleName, String userId) {
            this.name = name;
            this.avatarRes = avatarRes;
            this.roleName = roleName;
            this.userId = userId;
        }

        /**
         * 通过头像的Url获取图片资源的id
         *
         * @param context   执行环境
         * @param avatarUrl 头像URL
         * @return 返回图片资源id
         */
        private static int resolveAvatarRes(Context context, String avatarUrl) {
            // An empty or null URL gives the default avatar. Otherwise AvatarUtils maps the URL to
            // a resource id.
            return !TextUtils.isEmpty(avatarUrl) ? AvatarUtils.getAvatarResId(context, avatarUrl) : AppResources.drawable.avatar_default;
        }

        /**
         * Maps a role UUID to its one-character label. A null or empty UUID, and any UUID not
         * listed, falls back to "员", the same label as the explicit member case.
         */
        private static String toRoleName(String roleUUid) {
            String role;
            if (TextUtils.isEmpty(roleUUid)) {
                role = "员";
            } else {
                switch (roleUUid) {
                    case "10A2AC84-F430-11E6-A00D-33E1647AF413":
                        role = "主";
                        break;
                    case "05A7D86A-99B7-11E5-A26A-6D60D60F6875":
                        role = "长";
                        break;
                    case "4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF":
                        role = "东";
                        break;
                    case "58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF":
                        role = "管";
                        break;
                    case "05AC9D96-99B7-11E5-A26A-6D60D60F6875":
                        role = "员";
                        break;
                    case "ED4FCFE6-C9B3-11E7-9F1A-676EF5535781":
                        role = "银";
                        break;
                    case "F67F4A6A-C9B3-11E7-9F1A-676EF5535781":
                        role = "服";
                        break;
                    case "FB2A29C2-C9B3-11E7-9F1A-676EF5535781":
                        role = "财";
                        break;
                    case "FF9FACAC-C9B3-11E7-9F1A-676EF5535781":
                        role = "库";
                        break;
                    case "05E8639C-C9B4-11E7-9F1A-676EF5535781":
                        role = "咨";
                        break;
                    default:
                        role = "员";
                }
            }
            return role;
        }

        /**
         * 构建成员列表显示
         *
         * @param context 执行环境
         * @param members 成员角色列表
         * @param me      当前用户
         * @return 返回适用于列表显示的成员列表
         */
        public static List<MemberItem> buildMemberList(Context context, BookMember[] members, UserInfo me) {
            // Returns an empty list, without even the add-member entry, when members or me is
            // null.
            List<MemberItem> items = new ArrayList<>();
            if (members != null && me != null) {
                List<MemberItem> bossList = new ArrayList<>();
                List<MemberItem> leaderList = new ArrayList<>();
                List<MemberItem> memberList = new ArrayList<>();
                List<MemberItem> directorList = new ArrayList<>();
                List<MemberItem> managerList = new ArrayList<>();
                for (BookMember member : members) {
                    String name = member.getDisplayName();
                    // The current user is matched by user id. That user's row shows the "me"
                    // string and the avatar from the UserInfo, not from the BookMember.
                    if (member.getUserId().equals(me.getUserId())) {
                        name = context.getString(AppResources.string.me);
                    }
                    int avatarRes = member.getUserId().equals(me.getUserId()) ? resolveAvatarRes(context, me.getAvatarUrl())
                            : resolveAvatarRes(context, member.avatarUrl);
                    // Each member becomes exactly one item, and the switch below only decides
                    // which bucket it goes into.
                    MemberItem item = new MemberItem(name, avatarRes, toRoleName(member.roleUUID), member.userId);

                    // These are the same UUIDs used in toRoleName. Any UUID not listed here,
                    // including null, falls into memberList.
                    if ("10A2AC84-F430-11E6-A00D-33E1647AF413".equals(member.roleUUID)) {//显示主
                        bossList.add(item);
                    } else if ("05A7D86A-99B7-11E5-A26A-6D60D60F6875".equals(member.roleUUID)) {//显示长
                        leaderList.add(item);
                    } else if ("4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(member.roleUUID)) {//显示东
                        directorList.add(item);
                    } else if ("58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(member.roleUUID)) {//显示管
                        managerList.add(item);
                    } else {
                        memberList.add(item);
                    }
                }
                //主在前面,其次是东和管,长在其后
                items.addAll(bossList);
                // Members keep their input order within each bucket. For example, an input of [员
                // A, 长 B, 主 C, 东 D] becomes [C, D, B, A], followed by the add-member entry.
                items.addAll(directorList);
                items.addAll(managerList);
                items.addAll(leaderList);
                items.addAll(memberList);
                String findMore = context.getString(AppResources.string.find_member);
                // The trailing entry uses the add-member button drawable, a null role so its badge
                // is hidden, and an empty user id.
                MemberItem moreItem = new MemberItem(findMore, AppResources.drawable.btn_add_member, null, "");
                items.add(moreItem);
            }
            return items;
        }
    }
}

/*
 * Member editing contract. One call delivers the BookMember with its Role and three flags:
 * password set, host, and current member. Another call reports the save outcome, and setEnabled
 * passes a single boolean.
 */
package com.melvaren.app.callback.member;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;

public interface MemberEditView extends BaseView {

    /**
     * 显示权限信息
     */
    void showMemberRole(BookMember member, Role role, boolean hasPassword, boolean isHost, boolean isCurrentMember);

    /**
     * 显示修改结果
     */
    void showSaveResult(boolean success, String message);

    void setEnabled(boolean enabled);
}

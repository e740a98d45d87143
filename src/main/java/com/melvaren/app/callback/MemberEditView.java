/*
 * A single callback that opens member editing, with a create-mode flag, members to exclude, a
 * message and a permission string.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

/**
 * 成员编辑接口调用
 */

public interface MemberEditView extends BaseView {
    void showMemberEdit(BookMember member, String message, boolean createMode
            , List<BookMember> excludes, String permission);
}

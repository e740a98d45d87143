/*
 * Callbacks for choosing among book members: the selectable list and an error text.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

/**
 * 账本成员选择列表接口调用
 */

public interface BookMemberSelectView extends BaseView {
    void showMembers(List<BookMember> members);
    void showError(String error);

}

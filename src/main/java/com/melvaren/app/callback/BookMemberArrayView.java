/*
 * Member callbacks that take a plain array rather than a List, plus a boxed Boolean save switch.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookMember;

/**
 * 账本成员列表接口调用
 */

public interface BookMemberArrayView extends BaseView {
    void setSaveEnabled(Boolean isEnable);
    void showMembers(BookMember[] members);
}

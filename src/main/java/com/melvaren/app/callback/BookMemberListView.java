/*
 * Callbacks for a member list screen. They cover the members as a List, separate error and message
 * texts, progress, and a boxed Boolean submit switch.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

/**
 * 账本成员接口调用
 */

public interface BookMemberListView extends BaseView {
    void showMembers(List<BookMember> members);

    void showError(String error);

    void showMessage(String message);

    void showProgress();

    void setSubmitEnabled(Boolean isEnable);
}

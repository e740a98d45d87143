/*
 * Callbacks for picking contacts: the contacts list, a single boolean loading toggle rather than
 * paired methods, and an error text.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

/**
 * 联系人选择接口调用
 */

public interface ContactsSelectView extends BaseView {

    void showContacts(List<Contacts> contactsList);

    void setLoading(boolean show);

    void showError(String error);
}

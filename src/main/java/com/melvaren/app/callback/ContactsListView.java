/*
 * Callbacks for a contacts list screen: show or hide progress, and display the loaded contacts.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

/**
 * 联系人列表接口调用
 */

public interface ContactsListView extends BaseView {

    void showProgress();

    void hideProgress();

    void showContacts(List<Contacts> contactsList);
}

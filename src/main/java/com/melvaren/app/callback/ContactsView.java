/*
 * Callbacks for a contacts screen: the contact list, an error text and a progress indicator.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

/**
 * 联系人接口调用
 */

public interface ContactsView extends BaseView {

    void showError(String error);

    void showContacts(List<Contacts> contacts);

    void showProgress();
}

/*
 * Declares keyword search over contacts and sorting of a given list of contacts.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

public interface IPhoneListsPresenter extends IPresenter {

    void searchContacts(String keyword);

    void sortContactsList(List<Contacts> contacts);
}

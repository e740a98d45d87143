/*
 * Contract for saving a trading contact together with a file, or deleting one.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Contacts;

import java.io.File;

public interface IContactsEditorPresenter extends IPresenter {

    /**
     * 保存编辑交易人.
     */
    void saveContacts(Contacts contacts, File checkFile);

    /**
     * Overload that also passes an icon value for the contact.
     */
    void saveContacts(Contacts contacts, File checkFile, String contactIcon);

    /**
     * 删除交易人.
     */
    void deleteContacts(Contacts contacts);
}

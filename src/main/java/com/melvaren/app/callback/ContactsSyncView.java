/*
 * Callbacks that report contact sync results, with separate lists for imported and exported
 * contacts.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

/**
 * 联系人同步接口调用
 */

public interface ContactsSyncView extends BaseView {

    void showImported(List<Contacts> contacts);

    void showExported(List<Contacts> contacts);
}

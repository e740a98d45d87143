/*
 * Holds a name-sorted copy of imported contacts and filters it by keyword, with a short debounce.
 * sortContactsList sorts the given list, shows it, and stores it as the search base.
 * searchContacts posts a delayed message and replaces any pending one. The Handler then calls
 * handleMessage, which passes the matches to showExported.
 */
package com.melvaren.app.presenter.impl;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.ContactsSyncView;
import com.melvaren.app.comparator.ContactsNameComparator;
import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IPhoneListsPresenter;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneListsPresenter extends AbsPresenter implements IPhoneListsPresenter {

    private static final int MESSAGE_CODE_SEARCH = 0;
    /**
     * Debounce delay in milliseconds.
     */
    private static final int MESSAGE_DELAY = 200;
    private ContactsSyncView mView;
    private List<Contacts> mContactsList;
    private Handler mHandler;


    public PhoneListsPresenter(@NonNull ContactsSyncView baseView) {
        super(baseView);
        this.mContactsList = new ArrayList<>();
        // The Handler is held strongly by mHandler so it lives as long as this presenter.
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PhoneListsPresenter.this.handleMessage(msg);
            }
        };
        this.mView = baseView;
    }

    /**
     * 处理handler发送过来的搜索消息，按名字或拼音筛选联系人
     */
    private void handleMessage(Message msg) {
        if (msg.what == MESSAGE_CODE_SEARCH && msg.obj instanceof String) {
            String keywords = (String) msg.obj;
            final List<Contacts> resultContacts = new ArrayList<>();
            // Matching is a case-sensitive substring test on the name and on its pinyin. An empty
            // keyword matches every contact, because contains("") is true.
            for (Contacts contracts : mContactsList) {
                String name = contracts.getName();
                String pyLowerCase = PinyinUtils.getPinyin(name);
                if (name.contains(keywords) || pyLowerCase.contains(keywords)) {
                    resultContacts.add(contracts);
                }
            }
            if (mView != null) {
                mView.showExported(resultContacts);
            }
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void searchContacts(String keywords) {
        // Dropping the pending search means typing "a", "ab", "abc" less than 200 ms apart runs
        // only the "abc" search.
        mHandler.removeMessages(MESSAGE_CODE_SEARCH);
        Message msg = Message.obtain(mHandler, MESSAGE_CODE_SEARCH);
        msg.obj = keywords;
        mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
    }

    @Override
    public void sortContactsList(List<Contacts> list) {
        mContactsList.clear();
        // The caller's list is sorted in place, and that same order is what later searches walk
        // through.
        Collections.sort(list, new ContactsNameComparator(true));
        if (mView != null) {
            mView.showImported(list);
        }
        // Searches made before the first sortContactsList call find nothing, since the base list
        // starts empty.
        mContactsList.addAll(list);
    }
}

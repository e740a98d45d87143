/*
 * Prepares the contact list for the view: initContactList sorts the contacts, splits them by role,
 * keeps only the roles the user has permission for, removes duplicates and sorts again. Each sort
 * also copies its result into a backup list, and searchContact and importContact work from that
 * backup, so they see contacts only after initContactList has run. touchLetterChange maps an
 * index-bar letter to the first matching row to scroll to, and initCardBalance redisplays the
 * stored contacts with their card balances.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.comparator.ContactComparator;
import com.melvaren.app.util.PinyinUtil;
import com.melvaren.app.view.IContactsListView;
import com.melvaren.app.presenter.IContactsListPresenter;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.useragent.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactsListPresenter extends BasePresenter implements IContactsListPresenter {

    private IContactsListView mView;

    private List<Contacts> mAllContactList;
    private List<StoredValueCardBalance> mCardBalanceList;
    private List<Contacts> mContactsBackupList = new ArrayList<>();

    public ContactsListPresenter(@NonNull IContactsListView view) {
        super(view);
        mView = view;
    }

    @Override
    public void initCardBalance(List<StoredValueCardBalance> contactBalance) {
        mCardBalanceList = contactBalance;
        if (mView != null) {
            mView.showContacts(mAllContactList, mCardBalanceList);
        }
    }

    @Override
    public void initContactList(List<Contacts> contacts) {
        // The caller's list is kept rather than copied, so the clears and refills below change the
        // list that was passed in.
        mAllContactList = contacts;
        //1.将联系人按拼音a-z排序
        sortContactListByName();

        //2.将联系人按照角色分成三份，并按照拼音a-z排序
        List<Contacts> customerList = getRelationshipContactList("客户");
        // A contact holding several roles lands in several of these lists, which is why duplicates
        // are removed after merging.
        List<Contacts> supplierList = getRelationshipContactList("供应商");
        // These sizes are later sent to the view as per-role counts, taken before permission
        // filtering and deduplication.
        List<Contacts> colleagueList = getRelationshipContactList("同事");

        //3.将联系人列表清空
        mAllContactList.clear();

        //4.依次把有权限查看的客户、供应商、同事列表加入到mAllContactList中去
        if (PermissionChecker.hasPermission(22)) {
            // The role lists were built before the clear, so they still hold their contacts; each
            // is added only if its permission check passes.
            mAllContactList.addAll(customerList);
        }
        if (PermissionChecker.hasPermission(23)) {
            mAllContactList.addAll(supplierList);
        }
        if (PermissionChecker.hasPermission(24)) {
            mAllContactList.addAll(colleagueList);
        }
        //5.将包含重复数据的列表变为set集合中，去重之后再变回到mAllContactList
        HashSet<Contacts> contactSet = new HashSet<>(mAllContactList);
        // Deduplication relies on the equality of Contacts; the set has no order, so the list is
        // sorted again below, which also makes the backup hold this permitted, deduplicated list.
        mAllContactList.clear();
        mAllContactList.addAll(contactSet);

        //6.再将mAllContactList按照按照拼音a-z排序
        sortContactListByName();

        //7.更新数据到视图上
        mView.showContactList(mAllContactList, customerList.size(), supplierList.size(),
                colleagueList.size());
    }

    @Override
    public void touchLetterChange(int letterIndex, List<Object> contacts, List<Object> sections) {
        // 将索引转换成对应的位置
        if (letterIndex < 0 || letterIndex >= sections.size()) {
            // Out-of-range indexes return without scrolling.
            return;
        }

        // A section that is not a String scrolls to position 0.
        int position = 0;
        Object section = sections.get(letterIndex);
        if (section instanceof String) {
            String letter = (String) section;
            // 找不到对应的联系人时为-1
            position = -1;

            if (!letter.equals("#")) {
                for (int i = 0; i < contacts.size(); i++) {

                    // 拼音
                    Object object = contacts.get(i);
                    // An entry that is neither a Contacts nor a String is treated as starting with
                    // 'a'. The first letter of the pinyin is compared case-insensitively: with
                    // sections ["A", "B", "#"] and index 1, the first row whose pinyin starts with
                    // b or B is chosen.
                    char firstChar = 'a';
                    if (object instanceof Contacts) {
                        firstChar = ((Contacts) object).getName().charAt(0);
                    } else if (object instanceof String) {
                        firstChar = ((String) object).charAt(0);
                    }
                    String pinyin = PinyinUtil.toPinyin(firstChar);
                    String pinyinFirst = pinyin.substring(0, 1);

                    // 拼音首字母为传过来的字母
                    if (pinyinFirst.equalsIgnoreCase(letter)) {
                        position = i;
                        break;
                    } else {
                        position = -1;
                    }
                }
            } else {
                // The '#' section scrolls to the first row whose lowercased pinyin does not begin
                // with a letter from a to z.
                for (int i = 0; i < contacts.size(); i++) {
                    Object object = contacts.get(i);
                    char firstChar = 'a';
                    if (object instanceof Contacts) {
                        firstChar = ((Contacts) object).getName().charAt(0);
                    } else if (object instanceof String) {
                        firstChar = ((String) object).charAt(0);
                    }

                    // 拼音
                    String pinyin = PinyinUtil.toPinyin(firstChar);
                    char firstSpell = pinyin.toLowerCase().charAt(0);
                    if ((firstSpell < 'a') || (firstSpell > 'z')) {
                        position = i;
                        break;
                    } else {
                        position = -1;
                    }
                }
            }
        }
        mView.scrollToLetter(position);
    }

    @Override
    public void searchContact(String contactKey) {
        if (mAllContactList != null) {

            // 1. 先清除全部内容项
            mAllContactList.clear();

            // 2. 如果查询的内容为空的时候, 显示全部联系人
            mAllContactList.addAll(mContactsBackupList);

            // 3. 依据查询条件来查询数据
            if (!TextUtils.isEmpty(contactKey)) {
                // Each search restarts from the backup, so filters never compound, and removing
                // through the iterator avoids a ConcurrentModificationException during the loop.
                // Matching is a case-sensitive substring test on the name, and also on the company
                // when it is non-empty.
                Iterator<Contacts> iterator = mAllContactList.iterator();
                while (iterator.hasNext()) {
                    Contacts contact = iterator.next();
                    String name = contact.getName();
                    String company = contact.getCompany();
                    if (TextUtils.isEmpty(company)) {
                        if (!name.contains(contactKey)) {
                            iterator.remove();
                        }
                    } else {
                        // 从全部数据中删除不满足查询条件的数据
                        if (!name.contains(contactKey) && !company.contains(contactKey)) {
                            iterator.remove();
                        }
                    }
                }
            }

            if (mView != null) {
                mView.showSearchResults(mAllContactList);
            }
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void importContact() {
        // Imports from the backup, which holds the latest sorted list rather than the current
        // search results.
        mView.importContacts(mContactsBackupList);
    }

    /**
     * 获取指定角色的联系人列表
     *
     * @param roleName 角色的名字
     * @return 返回roleName对应的联系人列表
     */
    private List<Contacts> getRelationshipContactList(String roleName) {
        List<Contacts> contacts = new ArrayList<>();
        for (Contacts contact : mAllContactList) {
            String[] relationships = contact.getRelationships();
            // The role test is a substring search over the array's text form: ["客户", "同事"] becomes
            // "[客户, 同事]", which contains "客户".
            if (Arrays.toString(relationships).contains(roleName)) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * 将联系列表按照拼音的顺序a-z排列
     */
    private void sortContactListByName() {
        // An empty list skips the sort, but the backup is still replaced, so a role allowed no
        // contacts cannot search or import the unfiltered list of the first sort.
        if (!mAllContactList.isEmpty()) {
            ContactComparator nameComparator = new ContactComparator(true);
            Collections.sort(mAllContactList, nameComparator);
        }
        mContactsBackupList.clear();
        mContactsBackupList.addAll(mAllContactList);
    }
}

/*
 * Loads the device's contacts in the background and hands the view those that have both a name and
 * a phone number. queryPhoneContacts first checks READ_CONTACTS. If it is missing, the permissions
 * are requested and no query runs. If it is granted, a QueryPhoneTask is started, unless one is
 * already running. The task reads each raw contact id and then that contact's data rows, and
 * onPostExecute delivers the list on the main thread. onDestroyView cancels the task and clears
 * mContactsView, so no result reaches a destroyed view.
 */
package com.melvaren.app.presenter.impl;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melvaren.app.callback.ContactsView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IPhoneContactsPresenter;
import com.melvaren.lib.modcore.model.Contacts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机联系人列表
 */

public class PhoneContactsPresenter extends AbsPresenter implements IPhoneContactsPresenter {

    /**
     * Cleared by onDestroyView; every use checks it for null, because the task may finish after
     * the view is gone.
     */
    private ContactsView mContactsView;
    private QueryPhoneTask mQueryPhoneTask;

    /**
     * The task reads this from its background thread; if the context has been collected by then,
     * the task returns an empty list instead of querying.
     */
    private WeakReference<Context> mContextReference;

    public PhoneContactsPresenter(@NonNull ContactsView contactsView) {
        super(contactsView);
        this.mContactsView = contactsView;
        // mContext is read after super(...), so it is the context the base constructor set up from
        // the view.
        this.mContextReference = new WeakReference<>(mContext);
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt the query, and a cancelled AsyncTask never calls
        // onPostExecute, so showContacts is not reached.
        if (mQueryPhoneTask != null) {
            mQueryPhoneTask.cancel(true);
            mQueryPhoneTask = null;
        }
        mContactsView = null;
        super.onDestroyView();
    }

    @Override
    public void queryPhoneContacts(int requestCode) {
        if (mContactsView != null) {

            Fragment fragment = null;
            // When the view is a Fragment, the request goes through the fragment so that the
            // fragment's own onRequestPermissionsResult receives the answer.
            if (mContactsView instanceof Fragment) {
                fragment = (Fragment) mContactsView;
            }

            // Only READ_CONTACTS decides whether to query; READ_PHONE_STATE is requested alongside
            // it but is not checked here.
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.READ_CONTACTS)) {
                    // When the user refused before, the view's showProgress tells why the
                    // permission is wanted, and the permission is then asked for again.
                    mContactsView.showProgress();
                }
                //定义权限列表
                String[] permissions = new String[]{
                        Manifest.permission.READ_CONTACTS,              //读取联系人
                        Manifest.permission.READ_PHONE_STATE            //读取设备基本信息权限
                };
                // requestCode is passed through unchanged so the permission result can be matched
                // to this request.
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
                }
            } else {
                // Only a RUNNING task blocks a new query; a finished task cannot be executed
                // again, so each accepted call builds a fresh instance.
                if (mQueryPhoneTask != null && mQueryPhoneTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (mContactsView != null) {
                        mContactsView.showError("正在加载中...");
                    }
                } else {
                    mQueryPhoneTask = new QueryPhoneTask();
                    mQueryPhoneTask.execute();
                }
            }
        }
    }

    /**
     * A non-static inner class, so it reads the presenter's mContextReference and mContactsView
     * directly.
     */
    class QueryPhoneTask extends AsyncTask<Void, Void, List<Contacts>> {

        private Context phoneContext;

        @Override
        protected List<Contacts> doInBackground(Void... params) {
            List<Contacts> phoneList = new ArrayList<>();

            // 得到手机通讯录联系人信息
            phoneContext = mContextReference.get();
            if (phoneContext != null) {
                ContentResolver resolver = phoneContext.getContentResolver();

                Uri rawContacts = ContactsContract.RawContacts.CONTENT_URI;

                // 获取手机联系人，只查询 _id 列
                Cursor phoneCursor = resolver.query(rawContacts, new String[]{"_id"}, null, null, null);
                // One data query is issued per raw contact, and each raw contact yields at most
                // one Contacts entry.
                if (phoneCursor != null) {
                    // 遍历手机联系人
                    while (phoneCursor.moveToNext()) {

                        // 根据raw_contacts表的id获取相应的联系人的信息
                        Uri dataUri = Uri.withAppendedPath(rawContacts, phoneCursor.getInt(0) + "/data");
                        // 从data表中获取联系人的名字、电话、公司等信息
                        // projection:要检索的参数 ：mimetype获取数据类型、data1获取具体数据
                        Cursor dataCursor = resolver.query(dataUri, new String[]{"data1", "mimetype"}, null, null, null);
                        if (dataCursor != null) {

                            // 每行数据的类型不确定，只能逐行根据数据类型判断
                            Contacts contacts = new Contacts();
                            // If a contact has several rows of the same kind, each later row
                            // overwrites the earlier one, so the last phone, name or company read
                            // wins.
                            while (dataCursor.moveToNext()) {
                                // 获取数据及其类型
                                String data = dataCursor.getString(0);
                                String type = dataCursor.getString(1);

                                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                                    // Dashes and spaces are stripped, e.g. "138-0000 1111" becomes
                                    // "13800001111".
                                    contacts.setPhone(data.replaceAll("-", "").replace(" ", ""));
                                } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                                    contacts.setName(data);
                                } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                                    contacts.setCompany(data);
                                }
                            }
                            dataCursor.close();
                            String phone = contacts.getPhone();
                            String name = contacts.getName();
                            // Entries missing a phone or a name are dropped, so a contact with
                            // only a company never reaches the view.
                            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)) {
                                //加入到集合
                                phoneList.add(contacts);
                            }
                        }
                    }
                    phoneCursor.close();
                }
            }
            // Empty rather than null when the context is gone or the cursor is null, so
            // showContacts always receives a list.
            return phoneList;
        }

        @Override
        protected void onPostExecute(List<Contacts> contactsList) {
            super.onPostExecute(contactsList);

            if (mContactsView != null) {
                mContactsView.showContacts(contactsList);
            }
        }
    }

}

/*
 * Lets the user pick phone contacts to import. launch stores the contacts to exclude in a static
 * list, and the activity then asks for permission to read contacts. Once permission is granted, a
 * background task reads every raw contact, keeps those that have both a name and a phone number,
 * drops the excluded ones and sorts by name into a list of its own, and when it ends fills
 * allContacts and filteredContacts from it on the main thread. Typing a search rebuilds
 * filteredContacts from allContacts, and touching the side bar scrolls to the
 * first contact whose name's pinyin initial matches. The finish button sends the adapter's
 * selection to CommunicationImportActivity and closes this screen once it returns RESULT_OK.
 */
package com.melvaren.app.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.comparator.ContactsNameComparator;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.contacts.selection.CommunicationChooseAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SearchView;
import com.melvaren.app.widget.SideBar;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 选择联系人Activity
 */
public class CommunicationChooseActivity extends BaseActivity implements SideBar.OnTouchChangedListener {

    /**
     * 所有联系人列表
     */
    private List<Contacts> allContacts;

    /**
     * 过滤后的联系人列表
     */
    private List<Contacts> filteredContacts;

    /* 显示联系人的ListView控件 */
    private ListView listView;

    /* 输入框控件 */
    private SearchView searchView;

    /* 侧边栏 */
    private SideBar sideBar;

    /* 控制listView的Adapter */
    private CommunicationChooseAdapter adapter;

    /* 加载联系人的任务 */
    private LoadContactsTask loadTask;

    /* 上下文 */
    private Context context;

    /* 加载时需排除的联系人 */
    private static List<Contacts> selectedContacts = new ArrayList<>();

    /**
     * The exclusions travel through the static selectedContacts list rather than the Intent. They
     * replace any earlier contents, are read by LoadContactsTask, and are cleared in onDestroy
     * unless the screen is only being built again for a configuration change.
     */
    public static void launch(Context context, List<Contacts> contactsList) {
        Intent intent = new Intent(context, CommunicationChooseActivity.class);
        selectedContacts.clear();
        selectedContacts.addAll(contactsList);
        context.startActivity(intent);
    }

    /**
     * Both lists exist from construction and are only filled on the main thread when loading
     * finishes, so search and side-bar touches before that work on empty lists.
     */
    public CommunicationChooseActivity() {
        filteredContacts = new ArrayList<>();
        allContacts = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_communication_choose);
        context = this;
        findWidget();
        initWidget();
        setListener();
        // Contacts are loaded only from onPermissionGranted, so without the grant the list stays
        // empty.
        requestPermission(Manifest.permission.READ_CONTACTS, "请授权允许应用读取您的联系人");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R2.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        // Emptied so exclusions from this launch do not carry into the next one; a screen built
        // again for a configuration change loads with them once more.
        if (!isChangingConfigurations()) {
            selectedContacts.clear();
        }
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;

        if (item.getItemId() == R2.IdRes.menu_item_finished) {
            isSelected = true;
            List<Contacts> contacts = adapter.getSelectedContacts();

            if (contacts.size() > 0) {
                // Request code 1 must match the check in onActivityResult. With nothing selected,
                // a toast is shown instead and the screen stays open.
                CommunicationImportActivity.launch(this, 1, contacts);
            } else {
                ToastUtils.showShortToast(this, "请选择要导入的联系人");
            }
        } else {
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the import screen closes this one; any other result leaves the user
        // here to keep choosing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPermissionGranted(String[] permission) {
        super.onPermissionGranted(permission);
        loadTask = new LoadContactsTask();
        loadTask.execute();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        searchView = (SearchView) findViewById(R2.IdRes.activity_communication_choose_search_layout);
        listView = (ListView) findViewById(R2.IdRes.communication_choose_lv);
        sideBar = (SideBar) findViewById(R2.IdRes.choose_sideBar);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getString(R2.StringRes.choose_contact));
        searchView.setHint(R2.StringRes.input_contacts_info);
        searchView.setCancelBtnVisible(false);
    }

    @Override
    protected void setListener() {
        sideBar.setOnTouchChangedListener(this);
        searchView.setOnSearchViewClickListener(searchListener);
    }

    @Override
    public void onTouchChanged(int position) {
        // Touches that slide past either end of the side bar give out-of-range positions and are
        // ignored.
        if (position < 0 || position >= sideBar.getSlideBarItemList().size()) {
            return;
        }

        Object sideBarItem = sideBar.getSlideBarItemList().get(position);
        // A side-bar item that is not a String scrolls to the top of the list.
        if (!(sideBarItem instanceof String)) {
            listView.setSelection(0);
            return;
        }
        String positionStr = (String) sideBarItem;

        int index = -1;
        // "#" finds the first contact whose lowercased pinyin initial is outside a to z, such as a
        // name starting with a digit. charAt(0) is safe because loading drops contacts with empty
        // names.
        if ("#".equals(positionStr)) {
            for (int i = 0; i < filteredContacts.size(); i++) {
                String contactName = filteredContacts.get(i).getName();
                char c = PinyinUtils.getCharPinyin(contactName.charAt(0)).toLowerCase().charAt(0);
                if (c < 'a' || c > 'z') {
                    index = i;
                    break;
                }
            }
        } else {
            // A letter matches the first character of the name's pinyin, ignoring case, so
            // touching "Z" stops at a name whose pinyin starts with "z".
            for (int i = 0; i < filteredContacts.size(); i++) {
                String contactName = filteredContacts.get(i).getName();
                String firstCharPinyin = PinyinUtils.getCharPinyin(contactName.charAt(0)).substring(0, 1);
                if (firstCharPinyin.equalsIgnoreCase(positionStr)) {
                    index = i;
                    break;
                }
            }
        }

        // When no contact has that initial, the list keeps its current scroll position.
        if (index != -1) {
            listView.setSelection(index);
        }
    }

    private SearchView.OnSearchViewClickListener searchListener = new SearchView.OnSearchViewClickListener() {
        @Override
        public void notifySearch(String key) {
            // Refilled from allContacts on every change, so deleting characters widens the result
            // again. A contact stays when the key is a case-sensitive substring of its name, or of
            // its company when that is non-empty.
            filteredContacts.clear();
            filteredContacts.addAll(allContacts);
            if (!TextUtils.isEmpty(key)) {
                Iterator<Contacts> iterator = filteredContacts.iterator();
                while (iterator.hasNext()) {
                    Contacts contacts = iterator.next();
                    String name = contacts.getName();
                    String company = contacts.getCompany();
                    if (!TextUtils.isEmpty(company)) {
                        if (!name.contains(key) && !company.contains(key)) {
                            iterator.remove();
                        }
                    } else {
                        if (!name.contains(key)) {
                            iterator.remove();
                        }
                    }
                }
            }
            // The adapter is null until the first load finishes, so typing earlier only shows a
            // toast, although filteredContacts has already been filtered.
            if (adapter == null) {
                ToastUtils.showShortToast(context, "加载中，请稍候");
            } else {
                adapter.setContacts(filteredContacts);
            }
        }

        @Override
        public void cancelSearch() {
        }
    };

    /**
     * 读取联系人信息的异步任务类
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        /* 进度提示Dialog */
        private Dialog loadingDialog;

        /* 后台读取的联系人，结束时在主线程填入allContacts和filteredContacts */
        private List<Contacts> loadedContacts = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialogHelper.showLoadingDialog(context, "正在加载...");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // 获得系统联系人
            ContentResolver resolver = getContentResolver();

            // 联系人表URI
            Uri contactsUri = ContactsContract.RawContacts.CONTENT_URI;

            // 从联系人表中找出主键_id字段
            String[] contactsProjection = new String[]{ContactsContract.Contacts._ID};

            // 从数据表中找出数据值和Mimetype
            String[] dataProjection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Data.MIMETYPE
            };

            // 遍历联系人表
            Cursor contactsCursor = resolver.query(contactsUri, contactsProjection, null, null, null);
            // With no cursor the task ends early, and onPostExecute still attaches an empty
            // adapter.
            if (contactsCursor == null) {
                return null;
            }

            while (contactsCursor.moveToNext()) {
                // 取得_id的值
                int _id = contactsCursor.getInt(0);

                // Builds the data URI of one raw contact, for example raw_contacts/42/data. The
                // Phone.NUMBER column is the generic data1 column, so it also holds the name or
                // company value on rows of other mime types.
                Uri uri = Uri.withAppendedPath(contactsUri, _id + "/data");

                Cursor dataCursor = resolver.query(uri, dataProjection, null, null, null);

                if (dataCursor == null) {
                    continue;
                }

                Contacts contacts = new Contacts();

                while (dataCursor.moveToNext()) {

                    String value = dataCursor.getString(0);
                    String mimeType = dataCursor.getString(1);

                    // Every data row of a type overwrites the previous one, so only the last phone
                    // number read is kept.
                    if ("vnd.android.cursor.item/phone_v2".equalsIgnoreCase(mimeType)) {
                        contacts.setPhone(value);
                    } else if ("vnd.android.cursor.item/name".equalsIgnoreCase(mimeType)) {
                        contacts.setName(value);
                    } else if ("vnd.android.cursor.item/organization".equalsIgnoreCase(mimeType)) {
                        contacts.setCompany(value);
                    }

                }
                dataCursor.close();

                String phone = contacts.getPhone();
                String name = contacts.getName();
                // Skipping contacts without a phone or name guarantees that the exclusion loop and
                // the side bar never see a null or empty name or phone.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(name)) {
                    continue;
                }

                // Results are collected into the task's own loadedContacts, which is later sorted
                // and copied into allContacts and filteredContacts on the main thread.
                loadedContacts.add(contacts);
            }
            contactsCursor.close();

            Iterator<Contacts> iterator = loadedContacts.iterator();
            while (iterator.hasNext()) {
                Contacts contacts = iterator.next();
                String name = contacts.getName();
                String phone = contacts.getPhone();

                // A loaded contact is dropped when both its name and phone equal, ignoring case,
                // those of any contact passed to launch.
                for (Contacts cs : selectedContacts) {
                    String csName = cs.getName();
                    String csPhone = cs.getPhone();
                    if (name.equalsIgnoreCase(csName) && phone.equalsIgnoreCase(csPhone)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            // 排序
            Collections.sort(loadedContacts, new ContactsNameComparator(true));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // allContacts keeps the full sorted result, so searches can always start again from
            // it.
            allContacts.clear();
            allContacts.addAll(loadedContacts);
            filteredContacts.clear();
            filteredContacts.addAll(loadedContacts);
            // The first finished load creates the adapter; a later load hands the new list to the
            // existing one.
            if (adapter == null) {
                adapter = new CommunicationChooseAdapter(context, filteredContacts);
                listView.setAdapter(adapter);
            } else {
                adapter.setContacts(filteredContacts);
            }
            DialogUtils.dismissDialog(loadingDialog);
        }
    }
}

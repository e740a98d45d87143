/*
 * Shows the contacts picked in the chooser and lets the user mark each one as customer, supplier
 * or colleague before saving. launch packs them into the Intent as a Parcelable array under
 * "contact_list" and starts for a result, and initWidget reads that array back into contacts. The
 * finish button requires every row to have at least one relation. A background task then inserts
 * each contact, with its relation names, into the app's contacts provider, sets RESULT_OK and
 * finishes, which makes the chooser close as well.
 */
package com.melvaren.app.ui.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.contacts.selection.CommunicationImportAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 导入联系人界面
 */
public class CommunicationImportActivity extends BaseActivity {

    /**
     * 待导入的联系人
     */
    private List<Contacts> contacts;

    /**
     * 显示联系人的ListView控件
     */
    private ListView listView;

    /**
     * 控制listView的Adapter
     */
    private CommunicationImportAdapter adapter;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 保存任务
     */
    private SaveContactsTask saveTask;

    /**
     * The list becomes an array because the Intent carries it as a Parcelable array. requestCode
     * comes back to the caller in onActivityResult.
     */
    public static void launch(Activity activity, int requestCode, List<Contacts> contactsList) {
        Intent intent = new Intent(activity, CommunicationImportActivity.class);
        Contacts[] contacts = contactsList.toArray(new Contacts[contactsList.size()]);
        intent.putExtra("contact_list", contacts);
        activity.startActivityForResult(intent, requestCode);
    }

    public CommunicationImportActivity() {
        contacts = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_communication_import);
        context = this;
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R2.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled whatever its status, so its dialog and finish do not run after the
        // screen is gone.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;

        if (item.getItemId() == R2.IdRes.menu_item_finished) {
            isSelected = true;

            List<CommunicationImportAdapter.ImportItem> list = adapter.getItems();
            // 确认每个联系人都设置了关系
            Iterator<CommunicationImportAdapter.ImportItem> iterator = (list).iterator();
            while (iterator.hasNext()) {
                CommunicationImportAdapter.ImportItem importItem = iterator.next();
                // The first row without any relation stops the save with a toast naming that
                // contact, and nothing is inserted.
                boolean isRel = importItem.isCustomer || importItem.isSupplier || importItem.isColleague;
                if (isRel) {
                    continue;
                }
                String name = importItem.contacts.name;
                ToastUtils.showShortToast(context, name + "没有设置关系");
                return true;
            }

            // A second tap while a save is running is ignored, so contacts are not inserted twice.
            if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                saveTask = new SaveContactsTask(context, list);
                saveTask.execute();
            }

        } else {
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        listView = (ListView) findViewById(R2.IdRes.contacts_lv);
        // This adapter starts with no contacts and is replaced in initWidget, which runs next
        // while the adapter field is still null.
        CommunicationImportAdapter commuAdapter = new CommunicationImportAdapter(context, null);
        listView.setAdapter(commuAdapter);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getString(R2.StringRes.communication));

        // A missing extra leaves the list empty, and array elements that are not Contacts are
        // skipped.
        Parcelable[] parcelables = this.getIntent().getParcelableArrayExtra("contact_list");
        contacts.clear();
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                if (parcelable instanceof Contacts) {
                    contacts.add((Contacts) parcelable);
                }
            }
        }
        if (adapter == null) {
            adapter = new CommunicationImportAdapter(context, contacts);
            listView.setAdapter(adapter);
        } else {
            adapter.setContacts(contacts);
        }
    }

    class SaveContactsTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private List<CommunicationImportAdapter.ImportItem> contactList;
        private Dialog dialog;

        public SaveContactsTask(Context context, List<CommunicationImportAdapter.ImportItem> contactList) {
            this.context = context;
            this.contactList = contactList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = LoadingDialogHelper.showLoadingDialog(CommunicationImportActivity.this.context, "正在保存");
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return saveContacts();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            showSaveResult(isSuccess);
        }

        /**
         * Runs off the main thread, inserting one provider row per item. It always returns true
         * once the loop ends.
         */
        protected Boolean saveContacts() {

            ContentResolver resolver = context.getContentResolver();
            Uri uri = ProviderContracts.Contacts.getContactsUri(context.getPackageName());

            // One list is reused and cleared for each item. A customer who is also a colleague
            // gets the customer and colleague strings in that order.
            List<String> relations = new ArrayList<>();
            for (CommunicationImportAdapter.ImportItem importItem : contactList) {
                relations.clear();
                if (importItem.isCustomer) {
                    relations.add(getString(R2.StringRes.customer));
                }
                if (importItem.isSupplier) {
                    relations.add(getString(R2.StringRes.supplier));
                }
                if (importItem.isColleague) {
                    relations.add(getString(R2.StringRes.colleague));
                }
                String[] relationship = relations.toArray(new String[relations.size()]);
                importItem.contacts.setRelationships(relationship);
                ContentValues values = ModelValues.toContactsValues(importItem.contacts);
                resolver.insert(uri, values);
            }

            return true;
        }

        /**
         * Always closes the loading dialog, reports RESULT_OK and finishes, whatever the value of
         * isSuccess.
         */
        protected void showSaveResult(Boolean isSuccess) {
            DialogUtils.dismissDialog(dialog);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}

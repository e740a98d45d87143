/*
 * Lists the phone's own contacts so the user can send one an invitation code. onCreate binds the
 * widgets, shows a loading dialog and asks contactsPresenter for contacts, then wires the side bar
 * and the search box. The contacts presenter hands the list back through showContacts, which
 * passes it to phoneListsPresenter for sorting. showImported builds the adapter and showExported
 * replaces its data. Search edits, side-bar touches and contact clicks go to phoneListsPresenter,
 * the adapter and inviteMemberPresenter respectively. The single loadingDialog field is reused for
 * both loading and sending, and every result callback dismisses it.
 */
package com.melvaren.app.ui.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ContactsSyncView;
import com.melvaren.app.callback.ContactsView;
import com.melvaren.app.callback.ResultStateView;
import com.melvaren.app.common.res.R;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IInviteBookMemberPresenter;
import com.melvaren.app.presenter.IPhoneContactsPresenter;
import com.melvaren.app.presenter.IPhoneListsPresenter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.SideBar;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.List;

/**
 * 手机上存在的联系人列表
 */
public class PhoneContactListActivity extends BaseActivity implements ContactsView, ContactsSyncView, ResultStateView, PhoneContactsAdapter.OnContactClickListener,
        SideBar.OnTouchChangedListener {

    private EditText searchEditText;

    private PinnedSectionListView contactListView;
    private SideBar sideBar;

    /**
     * The three presenters are used directly and are not assigned in this class.
     */
    IPhoneContactsPresenter contactsPresenter;
    IPhoneListsPresenter phoneListsPresenter;
    IInviteBookMemberPresenter inviteMemberPresenter;

    private PhoneContactsAdapter contactAdapter;

    private Dialog loadingDialog;

    public static void launch(@NonNull Context context) {
        Intent intent = new Intent(context, PhoneContactListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        contactListView = (PinnedSectionListView) findViewById(R.id.phone_contact_lv);
        sideBar = (SideBar) findViewById(R.id.phone_contact_sideBar);
        searchEditText = (EditText) findViewById(R.id.phone_contact_list_search_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("手机联系人");

        // The dialog stays up until one of the result callbacks dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog
                (mContext, getResources().getString(R.string.loading));

        //加载列表
        contactsPresenter.queryPhoneContacts(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contact_list);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the one handled here: a grant retries the query with argument 0, and
        // any other outcome goes through showProgress. Other codes go to the superclass.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //有读取联系人权限
                contactsPresenter.queryPhoneContacts(0);
            } else {
                //拒绝读取联系人权限
                showProgress();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Despite its name, this shows advice to grant the contacts permission and closes the loading
     * dialog; it is also called when permission is denied.
     */
    @Override
    public void showProgress() {
        ToastUtils.showShortToast(mContext, "建议您授权读取联系人权限以便更加合理的管店");
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    protected void setListener() {
        super.setListener();
        sideBar.setOnTouchChangedListener(this);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
    }

    @Override
    public void onTouchChanged(int position) {
        // Touches before showImported has built the adapter are ignored.
        if (contactAdapter == null) {
            return;
        }
        // The adapter maps a side-bar position to a list position, and the list jumps to it.
        int index = contactAdapter.getSectionIndex(position);
        contactListView.setSelection(index);
    }

    @Override
    public void onContactClick(Contacts contacts) {
        // Replaces the dialog reference with a sending dialog, which showResult or showError
        // dismisses.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在发送...");
        inviteMemberPresenter.sendInviteMessageCode(contacts.getPhone());
    }

    @Override
    public void showError(String error) {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    public void showContacts(List<Contacts> contactsList) {
        // The raw list is not shown here; it is handed to phoneListsPresenter for sorting.
        DialogUtils.dismissDialog(loadingDialog);
        phoneListsPresenter.sortContactsList(contactsList);
    }

    @Override
    public void showResult(boolean success, String error) {
        DialogUtils.dismissDialog(loadingDialog);
        if (success) {
            ToastUtils.showShortToast(mContext, "验证码发送成功");
        } else {
            ToastUtils.showShortToast(mContext, "验证码发送失败 : " + error);
        }
    }

    @Override
    public void showImported(List<Contacts> contactsList) {
        // The adapter takes its sections from the side bar's items. A new adapter is built on each
        // call, with this activity as its click listener.
        contactAdapter = new PhoneContactsAdapter(mContext, sideBar.getSlideBarItemList(), contactsList, true);
        contactAdapter.setOnContactClickListener(this);
        contactListView.setAdapter(contactAdapter);
    }

    @Override
    public void showExported(List<Contacts> contactsList) {
        // Updates are ignored until showImported has created the adapter.
        if (null != contactAdapter) {
            contactAdapter.setContacts(contactsList);
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only afterTextChanged acts: each edit sends the trimmed text as a new search.
            phoneListsPresenter.searchContacts(s.toString().trim());
        }
    }
}

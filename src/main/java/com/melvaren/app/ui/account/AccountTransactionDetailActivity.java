/*
 * Shows a single AccountTransaction passed in the "key.accountTransaction" extra. Amount,
 * description, memo and time are filled directly in initWidget. The contact and operator rows are
 * filled later, when the two presenters answer through showContacts and showMembers. Each of those
 * rows is hidden when there is nothing to show.
 */
package com.melvaren.app.ui.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.callback.ContactsSelectView;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.presenter.IContactPresenter;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 现金明细界面
 */

public class AccountTransactionDetailActivity extends BaseActivity implements BookMemberArrayView, ContactsSelectView {

    /**
     * Resolves the operator id into a member; the answer arrives in showMembers.
     */
    private IBookMemberPresenter bookMemberPresenter;
    /**
     * Looks up the counterparty by UUID; the answer arrives in showContacts.
     */
    private IContactPresenter contactPresenter;

    private MoneyTextView amountTv;
    private TextView typeTv;
    private LinearLayout contactLl;
    private TextView contactTv;
    private LinearLayout operatorLl;
    private TextView operatorTv;
    private TextView timeTv;
    private LinearLayout remarkLl;
    private TextView remarkTv;

    public static void start(Context context, AccountTransaction data) {
        Intent intent = new Intent(context, AccountTransactionDetailActivity.class);
        intent.putExtra("key.accountTransaction", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_transaction_detail);
        findWidget();
        initWidget();
        setListener();
    }


    @Override
    protected void findWidget() {
        super.findWidget();
        amountTv = (MoneyTextView) findViewById(R.id.amount_transaction_detail_tv);
        typeTv = (TextView) findViewById(R.id.type_transaction_detail_tv);
        contactLl = (LinearLayout) findViewById(R.id.contact_transaction_detail_ll);
        contactTv = (TextView) findViewById(R.id.contact_transaction_detail_tv);
        operatorLl = (LinearLayout) findViewById(R.id.operator_transaction_detail_ll);
        operatorTv = (TextView) findViewById(R.id.operator_transaction_detail_tv);
        timeTv = (TextView) findViewById(R.id.time_transaction_detail_tv);
        remarkLl = (LinearLayout) findViewById(R.id.remark_transaction_detail_ly);
        remarkTv = (TextView) findViewById(R.id.remark_transaction_detail_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("现金明细");

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Parcelable parcelable = intent.getParcelableExtra("key.accountTransaction");
        // A missing extra, or one of another type, leaves every field at its layout default.
        if (parcelable instanceof AccountTransaction) {
            AccountTransaction accountTransaction = (AccountTransaction) parcelable;

            double amount = accountTransaction.amount;
            String contactUUID = accountTransaction.counterPartyUUID;
            long operatorId = accountTransaction.operatorID;
            int time = accountTransaction.manifestTime;

            amountTv.setAmount(amount);
            // Only positive amounts take the primary colour; zero and negative amounts keep the
            // layout colour.
            if (amount > 0) {
                Resources res = getResources();
                int color = res.getColor(R.color.primary);
                amountTv.setTextColor(color);
            }
            typeTv.setText(accountTransaction.description);

            // With no counterparty UUID the contact row is hidden without a lookup. Otherwise the
            // row stays until showContacts fills or hides it.
            if (TextUtils.isEmpty(contactUUID)) {
                contactLl.setVisibility(View.GONE);
            } else {
                contactPresenter.queryContact(contactUUID);
            }

            // Operator id 0 is treated as no operator and skips the member lookup.
            if (operatorId == 0) {
                operatorLl.setVisibility(View.GONE);
            } else {
                bookMemberPresenter.loadOneBookMember(String.valueOf(operatorId));
            }

            if (!TextUtils.isEmpty(accountTransaction.memo)) {
                remarkLl.setVisibility(View.VISIBLE);
                remarkTv.setText(accountTransaction.memo);
            } else {
                remarkLl.setVisibility(View.GONE);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
            // manifestTime holds seconds. Multiplying by 1000L makes the product a long, because
            // int arithmetic would overflow for any value above 2,147,483 seconds.
            String dateText = sdf.format(new Date(time * 1000L));
            timeTv.setText(dateText);
        }
    }

    /**
     * Required by the implemented callback interfaces; this screen takes no action.
     */
    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void showContacts(List<Contacts> contactList) {
        // Anything but exactly one match hides the row, so zero or several matches show nothing.
        if (contactList == null || contactList.size() != 1) {
            contactLl.setVisibility(View.GONE);
            return;
        }

        Contacts contact = contactList.get(0);
        String name = contact.getName();
        String phone = contact.getPhone();
        // Joined only to test whether name and phone are both empty. The text shown is the name
        // alone when the phone is empty, otherwise "name/phone", for example "A/123".
        String contactText = name.concat(phone);
        if (TextUtils.isEmpty(contactText)) {
            contactLl.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(phone)) {
                contactText = name;
            } else {
                contactText = name + "/" + phone;
            }
            contactTv.setText(contactText);
        }

    }

    @Override
    public void showMembers(BookMember[] bookMembers) {
        if (bookMembers == null || bookMembers.length == 0) {
            operatorLl.setVisibility(View.GONE);
            return;
        }

        // Only the first member is used. The first nonempty value of nickname, phone, remarks and
        // user id is shown, and the row is hidden when all four are empty.
        BookMember bookMember = bookMembers[0];
        String nickname = bookMember.getNickname();
        String phone = bookMember.getPhone();
        String remarks = bookMember.getRemarks();
        String userID = bookMember.getUserId();
        if (!TextUtils.isEmpty(nickname)) {
            operatorTv.setText(nickname);
        } else if (!TextUtils.isEmpty(phone)) {
            operatorTv.setText(phone);
        } else if (!TextUtils.isEmpty(remarks)) {
            operatorTv.setText(remarks);
        } else if (!TextUtils.isEmpty(userID)) {
            operatorTv.setText(userID);
        } else {
            operatorLl.setVisibility(View.GONE);
        }
    }

    /**
     * Required by the implemented callback interfaces; this screen takes no action.
     */
    @Override
    public void setSaveEnabled(Boolean isEnabled) {

    }

    @Override
    public void showError(String error) {

    }
}

/*
 * Takes payment on credit, or refunds a return, through whichever BroadcastResultService it is
 * given, and keeps a TransactionView in step with that service. For a ManifestOperateService,
 * payCredit needs a counterparty with a UUID, records a Payment of the paid amount and starts a
 * manifest sync. For a ReturnService it refunds the full calculated amount. Results and changes
 * arrive as local broadcasts that refresh the amount, the contact or the whole payment view.
 * searchContacts matches a phone number and name against a contact list that is loaded from the
 * provider once and then cached.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.transaction.TransactionView;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.ICreditPayPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreditPayPresenter extends AbsPresenter implements ICreditPayPresenter {

    private TransactionView mView;
    private BroadcastResultService mService;
    /**
     * Loaded on the first search with an 11-character phone and reused by every later search
     * without reloading.
     */
    private List<Contacts> mAllContactsList;

    public CreditPayPresenter(@NonNull TransactionView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init(BroadcastResultService service) {
        this.mService = service;
        // initView reads the service at once, so init must run before the view can show a payment.
        initView();
    }

    @Override
    public void payCredit() {
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ManifestOperateService) {

                ManifestOperateService service = (ManifestOperateService) mService;

                Contacts contacts = service.getContacts();
                // A missing contact, or one with an empty UUID, records no payment and clears the
                // transaction screen instead.
                if (contacts != null && !TextUtils.isEmpty(contacts.getUuid())) {
                    Payment payment = new Payment();
                    payment.amount = service.getPaidAmount();
                    // The payment UUID depends only on whether the operation type is 0; every
                    // other type gets the second id.
                    if (service.getOperationType() == 0) {
                        payment.paymentUUID = "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8";
                    } else {
                        payment.paymentUUID = "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C";
                    }

                    // addPayment comes before syncManifest, so the sync starts after the payment
                    // is on the service.
                    service.addPayment(payment);

                    //启动同步
                    ManifestSync.syncManifest(mContext, service);

                } else {
                    if (this.mView != null) {
                        this.mView.clearTransaction();
                    }
                }
            } else if (this.mService instanceof ReturnService){

                // 退款
                ReturnService service = (ReturnService) this.mService;

                // The refund uses the amount the service calculates itself, and the payment id is
                // set to an empty string before the refund starts.
                service.setRefundAmount(service.calculateRefundAmount());

                service.setPaymentId("");
                service.startRefund();

            }
        }

    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The base class sees every broadcast even after the view is gone; only the handling below
        // is skipped then.
        super.onLocalReceive(intent);
        if (this.mView != null) {

            String action = intent.getAction();
            if ("action.addManifestFinished".equals(action)) {
                Manifest returnManifest = intent.getParcelableExtra("extra.manifest");
                String payResult = intent.getStringExtra("extra.resultDesc");
                this.mView.showTransaction(returnManifest, payResult);
            } else if ("action.manifestChanged".equals(action) || "action.paymentChanged".equals(action) || "action.returnManifestUpdate".equals(action)) {

                // For a ManifestOperateService only the amount is refreshed; any other service,
                // such as a ReturnService, rebuilds the whole payment view through initView.
                if (this.mService instanceof ManifestOperateService) {
                    ManifestOperateService service = (ManifestOperateService) this.mService;
                    double paidAmount = service.getPaidAmount();
                    this.mView.showAmount(paidAmount);
                } else {
                    initView();
                }



            } else if ("action.counterPartyChanged".equals(action)) {
                if (this.mService instanceof ManifestOperateService) {
                    ManifestOperateService service = (ManifestOperateService) this.mService;
                    Contacts contacts = service.getContacts();
                    this.mView.showContact(contacts);
                } else {
                    initView();
                }

            } else if ("action.partReturnManifest".equals(action)) {
                String payResult = intent.getStringExtra("extra.resultDesc");
                // A partial-return result carries no manifest, so null is passed along with the
                // description.
                this.mView.showTransaction(null, payResult);
            }
        }

    }

    @Override
    public void onDestroyView() {
        this.mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        super.registerLocalReceivers();
        return new String[]{
                "action.addManifestFinished",
                "action.manifestChanged",
                "action.counterPartyChanged",
                "action.paymentChanged",
                "action.returnManifestUpdate",
                "action.partReturnManifest"
        };
    }

    /**
     * Both service kinds map onto the same showPayment call: on a ReturnService, the manifest type
     * and the calculated refund are passed in the operation type and amount positions.
     */
    private void initView() {
        if (this.mView != null && this.mService != null) {

            if (this.mService instanceof ManifestOperateService) {
                ManifestOperateService service = (ManifestOperateService) this.mService;
                int operationType = service.getOperationType();
                double paidAmount = service.getPaidAmount();
                Contacts contacts = service.getContacts();
                this.mView.showPayment(operationType, paidAmount, contacts);
            } else if (this.mService instanceof ReturnService) {
                ReturnService service = (ReturnService) this.mService;
                int operationType = service.getManifestType();
                double paidAmount = service.calculateRefundAmount();
                Contacts contacts = service.getCounterParty();
                this.mView.showPayment(operationType, paidAmount, contacts);
            }
        }
    }

    @Override
    public void searchContacts(String contactPhone, String contactName) {

        Contacts curContacts = null;
        // A phone that is empty or not exactly 11 characters skips the lookup and leaves
        // curContacts null.
        if (!TextUtils.isEmpty(contactPhone) && contactPhone.length() == 11) {

            //获取联系人，如果联系人列表为空，去数据库加载
            if (this.mAllContactsList == null) {
                this.mAllContactsList = loadAllContactsList();
            }

            if (this.mAllContactsList != null) {

                for (Contacts contacts : mAllContactsList) {
                    // The name is matched as a substring of Arrays.toString of the relationships.
                    // For example, relationships {"A", "BC"} give "[A, BC]", which contains "B"
                    // and also "A, B"; an empty name matches any contact with that phone.
                    if (contacts.getPhone().equals(contactPhone) && Arrays.toString(contacts.getRelationships()).contains(contactName)) {
                        curContacts = contacts;
                        break;
                    }
                }
            }
        }
        // A failed search still replaces the service's contact, since setContacts turns null into
        // a new empty Contacts.
        setContacts(curContacts);
    }

    private void setContacts(Contacts contacts) {
        // Only a ManifestOperateService stores contacts; with a ReturnService or no service the
        // call does nothing.
        if (this.mService instanceof ManifestOperateService) {

            ManifestOperateService service = (ManifestOperateService) this.mService;
            if (contacts == null) {
                contacts = new Contacts();
            }

            service.setContacts(contacts);
        }
    }

    /**
     * 加载所有联系人
     *
     * @return 联系人列表
     */
    private List<Contacts> loadAllContactsList() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = ProviderContracts.Contacts.getContactsUri(mContext.getPackageName());
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        List<Contacts> contactsList;
        // A null cursor yields an empty list, which is still cached, so later searches do not
        // query the provider again.
        if (cursor != null) {
            contactsList = CursorModelParser.parseContacts(cursor);
            cursor.close();
        } else {
            contactsList = new ArrayList<>();
        }

        return contactsList;
    }
}

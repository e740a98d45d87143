/*
 * Loads one contact for ContactsDetailPresenter.View, along with its stored-card balance and
 * whether stored-card management may open; it also deletes the contact. queryContact must succeed
 * first: its callback stores the contact in contacts and then calls calcBalance. deleteContacts,
 * canIShowStoreCard, calcBalance and onEvent all throw through the Kotlin check if contacts is
 * still unset. balance caches the last fetched balance; calcBalance queries only while it is null,
 * and onEvent clears it on certain Manifest events. All data comes from a ContactsProvider created
 * lazily from mContext on first use.
 */
package com.melvaren.app.ui.contacts;

import io.reactivex.functions.Consumer;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.provider.ContactsProvider;

import org.greenrobot.eventbus.Subscribe;

public final class ContactsDetailPresenter extends AbsPresenter {

    public final View getView() {
        return view;
    }

    /**
     * The screen receiving callbacks; the constructor guarantees it is not null.
     */
    private final View view;

    public final void queryContact(String uuid) {
        Intrinsics.checkParameterIsNotNull(uuid, "uuid");
        // Both outcomes are reported. Success stores the contact, shows it, then starts the
        // balance query; any error sends null so the screen closes.
        getProvider().getContact(uuid).subscribe(new Consumer() {
            public final void handle(Contacts contacts) {
                ContactsDetailPresenter presenter = ContactsDetailPresenter.this;
                Intrinsics.checkExpressionValueIsNotNull(contacts, "contacts");
                // Must be set before calcBalance runs, because calcBalance reads this field.
                presenter.contacts = contacts;
                View view = presenter.getView();
                if (view != null) {
                    view.showContacts(contacts);
                }
                ContactsDetailPresenter.this.calcBalance();
            }

            @Override
            public void accept(Object value) {
                this.handle((Contacts) value);
            }
        }, (Consumer) (new Consumer() {
            public final void handle(Throwable t) {
                View view = ContactsDetailPresenter.this.getView();
                if (view != null) {
                    view.showContacts(null);
                }
            }

            @Override
            public void accept(Object value) {
                this.handle((Throwable) value);
            }
        }));
    }

    public final void deleteContacts() {
        ContactsProvider contactsProvider = this.getProvider();
        Contacts contactsInfo = this.contacts;
        if (contactsInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contacts");
        }

        // Deletes by the loaded contact's uuid; the success callback ignores the emitted value.
        contactsProvider.deleteContact(contactsInfo.uuid).subscribe((Consumer) (new Consumer() {
            @Override
            public final void accept(Object it) {
                ContactsProvider provider = ContactsDetailPresenter.this.getProvider();
                // Clears the provider's cache after the delete, before the screen is told of
                // success with an empty error string.
                provider.clearCache();

                View view = ContactsDetailPresenter.this.getView();
                if (view != null) {
                    view.showDeleteResult("");
                }

            }
        }), (Consumer) (new Consumer() {
            public final void handle(Throwable t) {
                View view = ContactsDetailPresenter.this.getView();
                if (view != null) {
                    // Passes the throwable and the fallback 删除失败 to msgOrError; showDeleteResult
                    // treats any non-empty string as a failure.
                    String message = ContactsDetailPresenter.this.msgOrError(t, "删除失败");
                    Intrinsics.checkExpressionValueIsNotNull(message, "msgOrError(it, \"删除失败\")");
                    view.showDeleteResult(message);
                }

            }

            @Override
            public void accept(Object value) {
                this.handle((Throwable) value);
            }
        }));
    }


    /**
     * The provider is built once, on the first getProvider call, from mContext, so mContext must
     * be set by then.
     */
    private final Lazy providerDelegate = LazyKt.lazy((Function0) (new Function0() {
        @Override
        public Object invoke() {
            return this.createProvider();
        }

        public final ContactsProvider createProvider() {
            Context context = ContactsDetailPresenter.this.mContext;
            Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
            return new ContactsProvider(context);
        }
    }));

    public final void canIShowStoreCard() {
        Contacts contactsInfo;

        Double balance;
        // A known positive balance opens management directly, without checking discount rules. A
        // null, zero or negative balance falls through to the rule check.
        if ((balance = ContactsDetailPresenter.this.balance) != null && balance > 0) {
            //如果有储值卡并且余额大于0
            View view = this.view;
            if (view != null) {
                contactsInfo = this.contacts;
                if (contactsInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                }

                view.showCardPrompt(true, contactsInfo, this.balance);
            }
        } else {
            //查找是否有储值卡折扣规则
            boolean customer;
            contactsInfo = this.contacts;
            if (contactsInfo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contacts");
            }
            // A contact counts as a customer when it is a web member or when one of its
            // relationships equals 客户 exactly. Non-customers get no callback at all.
            if (!contactsInfo.isWebMember()) {
                contactsInfo = this.contacts;
                if (contactsInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                }

                String[] relationships = contactsInfo.relationships;
                boolean contains = false;
                for (int i = 0; i < relationships.length; i++) {
                    if (Intrinsics.areEqual(relationships[i], "客户")) {
                        contains = true;
                        break;
                    }
                }

                customer = contains;
            } else {
                customer = true;
            }

            if (customer) {
                this.getProvider().getCardDiscounts().subscribe(new Consumer() {

                    public final void handle(CardDiscount[] it) {
                        // An empty rule list means no discount rule is set, so the screen gets can
                        // false and shows the alert; any rules give can true.
                        if (it.length == 0) {
                            View view = ContactsDetailPresenter.this.getView();
                            if (view != null) {
                                Contacts currentContacts = ContactsDetailPresenter.this.contacts;
                                if (currentContacts == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                                }

                                view.showCardPrompt(false, currentContacts, ContactsDetailPresenter.this.balance);
                            }
                        } else {
                            View view = ContactsDetailPresenter.this.getView();
                            if (view != null) {
                                Contacts currentContacts = ContactsDetailPresenter.this.contacts;
                                if (currentContacts == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                                }

                                view.showCardPrompt(true, currentContacts, ContactsDetailPresenter.this.balance);
                            }
                        }

                    }

                    @Override
                    public void accept(Object value) {
                        this.handle((CardDiscount[]) value);
                    }
                }, (Consumer) (new Consumer() {
                    // A failed rule query is treated the same as having no rules.
                    public final void handle(Throwable t) {
                        View view = ContactsDetailPresenter.this.getView();
                        if (view != null) {
                            Contacts currentContacts = ContactsDetailPresenter.this.contacts;
                            if (currentContacts == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("contacts");
                            }

                            view.showCardPrompt(false, currentContacts, ContactsDetailPresenter.this.balance);
                        }

                    }

                    @Override
                    public void accept(Object value) {
                        this.handle((Throwable) value);
                    }
                }));
            }
        }

    }

    /**
     * Cached stored-card balance; null means it has not been fetched yet or onEvent cleared it.
     */
    private Double balance;

    private final void calcBalance() {

        //查询储值卡余额
        boolean customer;
        // A balance that was already fetched is not queried again, so callers clear balance first
        // to force a refresh.
        if (balance == null) {

            Contacts contactsInfo = this.contacts;
            if (contactsInfo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contacts");
            }
            if (!contactsInfo.isWebMember()) {
                contactsInfo = this.contacts;
                if (contactsInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                }

                String[] relationships = contactsInfo.relationships;
                boolean contains = false;
                for (int i = 0; i < relationships.length; i++) {
                    if (Intrinsics.areEqual(relationships[i], "客户")) {
                        contains = true;
                        break;
                    }
                }

                customer = contains;
            } else {
                customer = true;
            }

            // Only customers have their balance queried, using the same rule as canIShowStoreCard.
            if (customer) {
                ContactsProvider provider = this.getProvider();
                contactsInfo = this.contacts;
                if (contactsInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contacts");
                }

                provider.getContactBalance(contactsInfo).subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) {
                        this.handle((Double) value);
                    }

                    // Stores the result so canIShowStoreCard can use it, then shows it on the card
                    // row.
                    public final void handle(Double it) {
                        ContactsDetailPresenter.this.balance = it;
                        ContactsDetailPresenter.View view = ContactsDetailPresenter.this.getView();
                        if (view != null) {
                            view.showValueCard(it);
                        }

                    }
                }, (Consumer) (new Consumer() {
                    public final void handle(Throwable t) {
                        Contacts currentContacts = ContactsDetailPresenter.this.contacts;
                        if (currentContacts == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("contacts");
                        }

                        // A failure is shown only for web members; for other customers it is
                        // silent and balance stays null.
                        if (currentContacts.isWebMember()) {
                            ToastUtils.showShortToast(ContactsDetailPresenter.this.mContext, "查询余额失败");
                        }

                    }

                    @Override
                    public void accept(Object value) {
                        this.handle((Throwable) value);
                    }
                }));
            }
        }

    }

    @Subscribe
    public final void onEvent(Object event) {
        Intrinsics.checkParameterIsNotNull(event, "event");

        Contacts contactsInfo;
        if (event instanceof Manifest) {
            // A Manifest whose type is 18 or 19 clears the cached balance and queries it again.
            if (((Manifest) event).type == 18 || ((Manifest) event).type == 19) {
                this.balance = null;
                this.calcBalance();
            }
        } else if (event instanceof Contacts) {
            // Any Contacts event reloads the currently shown contact by its own uuid, whichever
            // contact the event carries. The reload calls showContacts and calcBalance again.
            contactsInfo = this.contacts;
            if (contactsInfo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contacts");
            }

            String uuid = contactsInfo.uuid;
            Intrinsics.checkExpressionValueIsNotNull(uuid, "contacts.uuid");
            this.queryContact(uuid);
        }

    }


    /**
     * Reads the lazy delegate, which creates the provider on the first call.
     */
    private final ContactsProvider getProvider() {
        Lazy delegate = this.providerDelegate;
        KProperty property = $$delegatedProperties[0];
        return (ContactsProvider) delegate.getValue();
    }

    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ContactsDetailPresenter.class), "provider", "getProvider()Lcom/melvaren/lib/modservice/provider/ContactsProvider;"))};


    private Contacts contacts;

    /**
     * The view goes to AbsPresenter as a BaseView and is kept here as View; a null view throws a
     * NullPointerException after the super call.
     */
    public ContactsDetailPresenter(ContactsDetailPresenter.View view) {
        super((BaseView) view);
        if (view == null) {
            Intrinsics.throwNpe();
        }

        this.view = view;
    }

    /**
     * Callbacks the screen implements. showContacts receives null when loading fails,
     * showCardPrompt says whether management may open, and showDeleteResult gets an empty string
     * on success.
     */
    public interface View extends BaseView {
        void showContacts(Contacts contacts);

        void showCardPrompt(boolean can, Contacts contacts, Double balance);

        void showValueCard(double balance);

        void showDeleteResult(String error);
    }
}

package com.melvaren.app.ui.main;

import android.content.Context;

import io.reactivex.functions.Consumer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.melvaren.app.comparator.ContactsNameComparator;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.useragent.RolePermissions;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Loads contacts, filters them by relationship and role permission, and passes the result and
 * stored-value card balances to its view. searchContacts queries the lazily built
 * ContactsProvider, splits the result into three groups by relationship tag, merges the groups the
 * user may see into a set, sorts it by name and sends it on with the three group sizes. Card
 * balances are cached in balances; the first successful search loads them while the cache is
 * empty, and Manifest events of type 18 or 19 clear the cache and load again. Contacts events
 * rerun the last search with the stored text.
 */
public final class ContactsListPresenter extends AbsPresenter {

    /**
     * May be null; searchContacts and queryCardBalances skip work without it, and callbacks read
     * it again through getView when results arrive.
     */
    private ContactsListView view;

    /**
     * Cached card balances; null means not yet loaded or cleared by a Manifest event, and makes
     * queryCardBalances fetch from the provider.
     */
    private StoredValueCardBalance[] balances;

    /**
     * Text of the last search, starting empty; Contacts events reuse it to refresh the list.
     */
    private String searchText;

    /**
     * The provider is created on the first getContactsProvider call from mContext, which must be
     * non-null by then or the check below throws.
     */
    private final Lazy contactsProvider$delegate = LazyKt.lazy(

            new Function0() {
                public final ContactsProvider createContactsProvider(){
                    Context mContext = ContactsListPresenter.this.mContext;
                    Intrinsics.checkExpressionValueIsNotNull(mContext, "mContext");
                    return new ContactsProvider(mContext);
                }

                @Override
                public Object invoke(){
                    return createContactsProvider();
                }
            });

    /**
     * Property description for the lazy provider delegate; getContactsProvider reads entry 0.
     */
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ContactsListPresenter.class), "contactsProvider", "getContactsProvider()Lcom/melvaren/lib/modservice/provider/ContactsProvider;"))};


    public final StoredValueCardBalance[] getBalances() {
        return this.balances;
    }

    public final ContactsProvider getContactsProvider() {
        Lazy lazy = this.contactsProvider$delegate;
        KProperty property = $$delegatedProperties[0];
        return (ContactsProvider)lazy.getValue();
    }

    public final String getSearchText() {
        return this.searchText;
    }

    public final ContactsListPresenter.ContactsListView getView() {
        return this.view;
    }

    @Subscribe
    public final void onEvent(Object event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        if (event instanceof Manifest) {
            // Only Manifest types 18 and 19 reset the cache; clearing balances first makes
            // queryCardBalances go to the provider instead of reusing the old array.
            if (((Manifest)event).type == 19 || ((Manifest)event).type == 18) {
                this.balances = null;
                this.queryCardBalances();
            }
        } else if (event instanceof Contacts) {
            // A Contacts event repeats the last search with the stored searchText.
            this.searchContacts(this.searchText);
        }

    }

    public final void queryContacts() {
        // Same as searchContacts with an empty text, which is also stored as the current search.
        this.searchContacts("");
    }

    public final void searchContacts(String searchText) {
        Intrinsics.checkParameterIsNotNull(searchText, "searchText");
        // With no view nothing is queried and searchText keeps its previous value.
        if (this.view != null) {
            // Stored before the query so later Contacts events repeat this search even if it
            // fails.
            this.searchText = searchText;
            ContactsProvider provider = this.getContactsProvider();
            provider.searchContacts(0, -1, searchText, "")
                    .subscribe(new  Consumer() {
                public final void handleContacts( List contactsList){
                    //customerContacts
                    Iterable customerSource = contactsList;
                    // Keeps each contact whose relationships array holds the entry "客户", found by
                    // a linear scan that stops at the first match.
                    Collection customerCollection = new ArrayList();
                    Iterator customerIterator = customerSource.iterator();
                    while(customerIterator.hasNext()){
                        Object element;
                        boolean isCustomer;
                        // The labeled block lets a match break straight out of the scan with
                        // isCustomer true; running off the end of the array sets it false.
                        findCustomer: {
                            element = customerIterator.next();
                            Contacts contacts = (Contacts)element;
                            String[] relationships = contacts.relationships;
                            int index = 0;
                            Object[] items = relationships;
                            // relationships must be non-null; a null array would throw here,
                            // inside the subscriber.
                            int count = items.length;

                            while(true){
                                if(index < count){
                                    String it = (String)items[index];
                                    if(!Intrinsics.areEqual((Object) it, (Object) "客户")){
                                        ++index;
                                        continue;
                                    }

                                    isCustomer = true;
                                    break findCustomer;
                                }

                                isCustomer = false;
                                break;
                            }
                        }

                        if(isCustomer){
                            customerCollection.add(element);
                        }
                    }

                     List customerContacts = (List)customerCollection;

                    //supplierContacts
                    Iterable supplierSource = contactsList;
                    // Same scan as the customer group, for the entry "供应商"; one contact can fall
                    // into several groups.
                    Collection supplierCollection = new ArrayList();
                    Iterator supplierIterator = supplierSource.iterator();

                    while(supplierIterator.hasNext()){
                        Object element;
                        boolean isSupplier;
                        findSupplier: {
                            element = supplierIterator.next();
                            Contacts contacts = (Contacts)element;
                            String[] relationships = contacts.relationships;
                            int index = 0;
                            Object[] items = relationships;
                            int count = items.length;

                            while(true){
                                if(index < count){
                                    String it = (String)items[index];
                                    if(!Intrinsics.areEqual((Object) it, (Object) "供应商")){
                                        ++index;
                                        continue;
                                    }

                                    isSupplier = true;
                                    break findSupplier;
                                }

                                isSupplier = false;
                                break;
                            }
                        }

                        if(isSupplier){
                            supplierCollection.add(element);
                        }
                    }

                     List supplierContacts = (List)supplierCollection;

                    //employeeContacts
                    Iterable employeeSource = contactsList;
                    // Same scan again, for the entry "同事".
                    Collection employeeCollection = new ArrayList();
                    Iterator employeeIterator = employeeSource.iterator();

                    while(employeeIterator.hasNext()){
                        Object element;
                        boolean isEmployee;
                        findEmployee: {
                            element = employeeIterator.next();
                            Contacts contacts = (Contacts)element;
                            String[] relationships = contacts.relationships;
                            int index = 0;
                             Object[] items = relationships;
                            int count = items.length;

                            while(true){
                                if(index < count){
                                    String it = (String)items[index];
                                    if(!Intrinsics.areEqual((Object) it, (Object) "同事")){
                                        ++index;
                                        continue;
                                    }

                                    isEmployee = true;
                                    break findEmployee;
                                }

                                isEmployee = false;
                                break;
                            }
                        }

                        if(isEmployee){
                            employeeCollection.add(element);
                        }
                    }

                     List employeeContacts = (List)employeeCollection;

                    // A HashSet, so a contact tagged with more than one visible relationship
                    // appears once; this depends on the equals and hashCode of Contacts.
                    Collection result = new HashSet();

                    // Each group is added only if the user holds its permission id; e.g. holding
                    // 22 and 24 but not 23 shows customers and colleagues but no suppliers.
                    if(RolePermissions.hasPermission(22)){
                        result.addAll(customerContacts);
                    }

                    if(RolePermissions.hasPermission(23)){
                        result.addAll(supplierContacts);
                    }

                    if(RolePermissions.hasPermission(24)){
                        result.addAll(employeeContacts);
                    }

                     // The unordered set is copied into a new list sorted by
                     // ContactsNameComparator.
                     List sortedContacts = CollectionsKt.sortedWith(result, new ContactsNameComparator(true));
                    ContactsListPresenter.ContactsListView contactsView = ContactsListPresenter.this.getView();
                    if(contactsView != null){
                        // The counts are full group sizes, not cut by permissions; e.g. 5
                        // customers without permission 22 still reports 5 while listing none of
                        // them.
                        contactsView.showContacts(sortedContacts, customerContacts.size(), supplierContacts.size(), employeeContacts.size());
                    }

                     StoredValueCardBalance[] cardBalances = ContactsListPresenter.this.getBalances();
                    // The first successful search triggers the balance load; later searches skip
                    // it while the cache holds an array.
                    if(cardBalances == null){
                        ContactsListPresenter.this.queryCardBalances();
                    }

                }

                @Override
                public void accept( Object value){
                    this.handleContacts((List)value);
                }
            } , new Consumer() {
                public final void handleError( Throwable it){
                    ContactsListPresenter.ContactsListView contactsView = ContactsListPresenter.this.getView();
                    if(contactsView != null){
                        // On failure the view gets an empty list and zero counts, and no balance
                        // query is made on this path.
                        contactsView.showContacts(new ArrayList(), 0, 0, 0);
                    }

                }

                @Override
                public void accept( Object value){
                    this.handleError((Throwable)value);
                }
            });
        }

    }

    private final void queryCardBalances() {
        // A cached array is shown right away with no provider call.
        if (this.balances != null) {
            ContactsListPresenter.ContactsListView contactsView = this.view;
            if (contactsView != null) {
                StoredValueCardBalance[] cardBalances = this.balances;
                if (cardBalances == null) {
                    Intrinsics.throwNpe();
                }

                contactsView.showCardBalances(cardBalances);
            }
        } else {
            // Fetched balances are cached before the view is updated; errors are dropped by
            // IgnoreErrorConsumer, leaving the cache null so the next successful search tries
            // again.
            this.getContactsProvider().getStoredValueCardBalances().subscribe(new Consumer() {
                public final void handleBalances( StoredValueCardBalance[] balances) {
                    ContactsListPresenter.this.setBalances(balances);
                    ContactsListPresenter.ContactsListView contactsView = ContactsListPresenter.this.getView();
                    if (contactsView != null) {
                         StoredValueCardBalance[] cardBalances = balances;
                         // The array is stored before this check, so a null result leaves balances
                         // null and the check throws.
                         Intrinsics.checkExpressionValueIsNotNull(cardBalances, "balances");
                        contactsView.showCardBalances(cardBalances);
                    }
                }

                @Override
                public void accept( Object value) {
                    this.handleBalances((StoredValueCardBalance[])value);
                }
            }, IgnoreErrorConsumer.INSTANCE);
        }

    }

    public final void setBalances(StoredValueCardBalance[] balances) {
        this.balances = balances;
    }

    public final void setSearchText( String searchText) {
        // Rejects null so that reruns of searchContacts from Contacts events get a non-null text.
        Intrinsics.checkParameterIsNotNull(searchText, "<set-?>");
        this.searchText = searchText;
    }

    /**
     * Setting null stops new searches and view updates; pending callbacks read the view only when
     * their result arrives.
     */
    public final void setView( ContactsListPresenter.ContactsListView view) {
        this.view = view;
    }

    public ContactsListPresenter(ContactsListView view) {
        super(view);
        this.view = view;
        // Starts empty so a Contacts event before any search reruns with an empty text and passes
        // the not-null check.
        this.searchText = "";
    }

    /**
     * Screen contract for contacts and card balances; each call comes from one of the presenter's
     * result callbacks.
     */
    public interface ContactsListView extends BaseView {
        /**
         * 展示联系人列表
         *
         * @param contactsList     联系人列表
         * @param customerCount      客户数量
         * @param supplierCount      供应商数量
         * @param employeeCount      员工数量
         */
        void showContacts( List<? extends Contacts> contactsList, int customerCount, int supplierCount, int employeeCount);

        /**
         * 展示会员卡列表
         *
         * @param cardBalances 会员卡余额列表
         */
        void showCardBalances( StoredValueCardBalance[] cardBalances);
    }
}

/*
 * Pages through stored contacts filtered by search text and a relationship, and hands the
 * accumulated list to a RelationshipView. loadMoreContacts first checks the role permission for
 * the relationship. When the filter changes it resets paging, then asks the provider for PAGE_SIZE
 * rows starting at the current list size. For customers, an empty result with a phone-number
 * search falls back to a direct lookup. The task field allows only one query in flight:
 * loadMoreContacts and reload both return early while it is set. reload refetches the already
 * loaded range, and onDestroyView drops the view and disposes the running query.
 */
package com.melvaren.app.ui.contacts;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.support.annotation.NonNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.useragent.RolePermissions;

import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RelationshipPresenter extends AbsPresenter {

    public interface RelationshipView extends BaseView {

        void showNoMore();

        void showContacts(@NonNull List<? extends Contacts> contacts);
    }

    private RelationshipView view;

    public RelationshipPresenter(@NonNull BaseView view) {
        super(view);
        this.view = (RelationshipView) view;
    }

    /**
     * Creates the provider with mContext on first use; getProvider returns the same instance
     * afterwards.
     */
    private final Lazy providerDelegate = LazyKt.lazy((Function0) new Function0() {
        @Override
        public Object invoke() {
            return createProvider();
        }

        @NonNull
        public final ContactsProvider createProvider() {
            return new ContactsProvider(mContext);
        }
    });

    /**
     * Rows requested per page. Example: after two full pages the list holds 40, so the next offset
     * is 40.
     */
    private final int PAGE_SIZE = 20;
    /**
     * Shared, accumulated result list. The same instance is passed to the view on every update and
     * is cleared when the filter changes or permission is missing.
     */
    private final ArrayList<Contacts> contactsList = new ArrayList();

    private String searchText = "";
    private String relationship = "";
    /**
     * Stays true until a page comes back empty; a short page such as 7 rows still leaves it true.
     */
    private boolean hasMore = true;

    /**
     * Non-null while a query runs; each callback resets it to null.
     */
    private Disposable task;

    /**
     * Only 供应商, 客户 and 同事 are recognised, each mapped to a role permission code; 客户 is also
     * allowed on a cash register. Any other value is denied.
     */
    private boolean checkPermission(@NonNull String relationship) {
        switch (relationship) {
            case "供应商":
                return RolePermissions.hasPermission(23);
            case "客户":
                return DeviceTypeChecker.isCashRegister() || RolePermissions
                        .hasPermission(22);
            case "同事":
                return RolePermissions.hasPermission(24);
        }
        return false;
    }

    public final void loadMoreContacts(@NonNull final String searchText, @NotNull String relationship) {
        if (view == null) {
            return;
        }

        // A second request while one is running is dropped, not queued.
        if (task != null) {
            //加载中，忽略
            return;
        }

        // Without permission the view is shown an empty list, and the filter fields are left
        // unchanged.
        if (!checkPermission(relationship)) {
            contactsList.clear();
            if (view != null) {
                view.showContacts(contactsList);
            }
            return;
        }

        // Each setter clears the list and re-enables paging only when its value differs, so
        // repeated calls with the same filter keep appending pages.
        setSearchText(searchText);
        setRelationship(relationship);

        // This check comes after the setters, so changing the filter always re-enables loading.
        if (!hasMore) {
            //没有更多数据了
            if (view != null) {
                view.showNoMore();
            }
            return;
        }

        //加载数据
        task = getProvider().searchContacts(contactsList.size(), PAGE_SIZE, this.searchText, this.relationship)
                .map(new Function<List<? extends Contacts>, ArrayList<Contacts>>() {
                    // Appends the page to the shared list and sets hasMore from whether the page
                    // was non-empty.
                    @Override
                    public final ArrayList<Contacts> apply(@NonNull List<? extends Contacts> contactsList) {
                        RelationshipPresenter.this.contactsList.addAll((Collection<? extends Contacts>) contactsList);
                        hasMore = !contactsList.isEmpty();
                        return RelationshipPresenter.this.contactsList;
                    }
                })
                .flatMap(new Function<ArrayList<Contacts>, Observable<ArrayList<Contacts>>>() {
                    // The fallback runs only when nothing at all has been loaded, the relationship
                    // is 客户 and the search text is a phone number; it appends the single contact
                    // findContact returns.
                    @Override
                    @NotNull
                    public final Observable<ArrayList<Contacts>> apply(@NonNull ArrayList<Contacts> it) {
                        // 客户列表为空且搜索内容为手机号时，按手机号查找联系人
                        if (RelationshipPresenter.this.contactsList.isEmpty()
                                && Intrinsics.areEqual("客户", RelationshipPresenter.this.relationship)
                                && PhoneValidator.isPhoneNumber(searchText)) {
                            return getProvider().findContact(RelationshipPresenter.this.searchText).map(new Function<Contacts, ArrayList<Contacts>>() {
                                @Override
                                public final ArrayList<Contacts> apply(@NonNull Contacts contact) {
                                    RelationshipPresenter.this.contactsList.add(contact);
                                    return RelationshipPresenter.this.contactsList;
                                }
                            });
                        } else {
                            // Otherwise the accumulated list passes through unchanged.
                            return Observable.just(RelationshipPresenter.this.contactsList);
                        }
                    }
                })
                .subscribe(new Consumer<ArrayList<Contacts>>() {
                    // Releases the provider after each successful load. The lazy delegate keeps
                    // the same instance for later calls.
                    @Override
                    public final void accept(ArrayList<Contacts> contactsList) {
                        getProvider().release();
                        task = null;
                        if (view != null) {
                            view.showContacts(contactsList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // On error the task is cleared and the view is shown the list as it stands;
                    // the provider is not released on this path.
                    @Override
                    public final void accept(@NonNull Throwable e) {
                        task = null;
                        if (view != null) {
                            view.showContacts(contactsList);
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // The view is cleared first so that callbacks arriving during disposal skip it.
        view = null;
        Disposable currentTask = task;
        if (currentTask != null) {
            currentTask.dispose();
        }

        super.onDestroyView();
    }

    /**
     * Returns the lazily created provider from the delegate.
     */
    private ContactsProvider getProvider() {
        Lazy delegate = providerDelegate;
        KProperty property = delegatedProperties[0];
        return (ContactsProvider) delegate.getValue();
    }

    /**
     * A new relationship discards the loaded rows and restarts paging from offset 0.
     */
    private void setRelationship(String value) {
        if (!Intrinsics.areEqual((Object) value, (Object) relationship)) {
            contactsList.clear();
            hasMore = true;
            relationship = value;
        }
    }

    /**
     * A new search text discards the loaded rows and restarts paging from offset 0.
     */
    private void setSearchText(String value) {
        if (!Intrinsics.areEqual((Object) value, (Object) searchText)) {
            contactsList.clear();
            hasMore = true;
            searchText = value;
        }
    }

    /**
     * EventBus handler for Contacts events. It ignores the event's contents and refetches the
     * current filter, so that edits elsewhere show up in the list.
     */
    @Subscribe
    public final void reload(@NonNull Contacts contacts) {
        if (view == null) {
            return;
        }

        // Skipped while any query is running, so the event is lost rather than deferred.
        if (task != null) {
            return;
        }

        // Refetches from offset 0 with as many rows as already loaded, keeping the same list
        // length; if the list is empty the limit is 0, which the native query reads as no limit.
        task = getProvider().searchContacts(0, contactsList.size(), searchText, relationship)
                .subscribe( new Consumer<List<? extends Contacts>>() {
                    @Override
                    public final void accept(@NonNull List<? extends Contacts> contactsList) {
                        // Replaces the list with the fresh rows and recomputes hasMore from them.
                        task = null;
                        RelationshipPresenter.this.contactsList.clear();
                        RelationshipPresenter.this.contactsList.addAll((Collection<? extends Contacts>) contactsList);
                        hasMore = !contactsList.isEmpty();
                        if (view != null) {
                            view.showContacts(RelationshipPresenter.this.contactsList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // On error only the task is cleared; the list and the view are left as they
                    // were.
                    @Override
                    public final void accept(@NonNull Throwable e) {
                        task = null;
                    }
                });
    }

    /**
     * Describes the provider property backed by providerDelegate; getProvider reads its single
     * entry.
     */
    static final KProperty[] delegatedProperties =
            new KProperty[]{(KProperty) Reflection.property1(
                    new PropertyReference1Impl(
                            Reflection.getOrCreateKotlinClass(RelationshipPresenter.class), "provider", "getProvider()Lcom/melvaren/lib/modservice" +
                                    "/provider/ContactsProvider;"))};
}

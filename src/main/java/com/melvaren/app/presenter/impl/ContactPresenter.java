/*
 * Loads, looks up, saves and deletes contacts for a selection screen. Each result is wrapped into
 * a list for the view's showContacts, or into a loading or error signal. Lookups by member id and
 * by card id are tracked in a CompositeDisposable that each of them clears before starting, so
 * only the newer of those requests reports back. The other calls are untracked, so most of their
 * callbacks check the view for null. Failed lookups show an empty list, except the card lookup,
 * which only reports the error.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.ContactsSelectView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IContactPresenter;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.lib.common.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 供应商或客户模块
 */
public class ContactPresenter extends AbsPresenter implements IContactPresenter {

    /**
     * Nulled in onDestroyView; callbacks use it to tell a live view from a torn-down one.
     */
    private ContactsSelectView mView;

    /**
     * Holds only the selectMember and queryContactByInternalCardId subscriptions, which
     * onDestroyView disposes by clearing it.
     */
    private CompositeDisposable mDisposableManager = new CompositeDisposable();

    public ContactPresenter(@NonNull ContactsSelectView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {
        mDisposableManager.clear();
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void queryContacts() {
        if (mView == null) {
            return;
        }
        ContactsProvider provider = new ContactsProvider(mContext);
        // A failed search shows an empty list, so the view cannot tell an error apart from having
        // no contacts.
        provider.searchContacts(0, -1, "", "").subscribe(contacts -> {
            if (mView != null){
                mView.showContacts(contacts);
            }
        }, throwable -> {
            if (mView != null){
                mView.showContacts(new ArrayList<>());
            }
        });
    }

    @Override
    public void selectMember(String s) {
        // Disposes any earlier member or card lookup so its late result cannot overwrite this one.
        mDisposableManager.clear();
        ContactsProvider provider = new ContactsProvider(mContext);
        Disposable subscribe = provider.findContact(s).subscribe((Contacts contacts) -> {
            provider.close();
            List<Contacts> contactsList = new ArrayList<>();
            contactsList.add(contacts);
            mView.showContacts(contactsList);
        }, (Throwable throwable) -> {
            List<Contacts> contactsList = new ArrayList<>();
            mView.showContacts(contactsList);
        });
        mDisposableManager.add(subscribe);
    }

    @Override
    public void updateContact(Contacts contacts) {
        if (mView != null) {
            // A contact without a uuid is not saved; the view gets setLoading(false), the same
            // signal as a failed save.
            if (TextUtils.isEmpty(contacts.uuid)) {
                mView.setLoading(false);
                return;
            }
            ContactsProvider provider = new ContactsProvider(mContext);
            provider.saveContact(contacts, "").subscribe(result -> {
                provider.close();
                // setLoading(true) signals a completed save here, while false means a skipped or
                // failed one.
                if (mView != null)
                    mView.setLoading(true);
            }, throwable -> {
                if (mView != null)
                    mView.setLoading(false);
            });
        }
    }

    @Override
    public void queryContact(String phoneNumber) {
        Observable
                .create((ObservableOnSubscribe<Contacts>) observableEmitter -> {
                    ProductLocalSaver<Contacts> localSaver = new ProductLocalSaver<>(mContext);
                    Contacts contacts = localSaver.runLocal(serviceManager ->
                            serviceManager.getContactsService().queryContactsByUuid(phoneNumber));
                    // Under RxJava 2, a null passed to onNext is turned into an error, so a
                    // missing contact reaches the error branch and shows an empty list.
                    observableEmitter.onNext(contacts);
                })
                .compose(applySchedulers())
                .subscribe(contacts -> {
                    if (mView != null) {
                        List<Contacts> contactsList = new ArrayList<>();
                        contactsList.add(contacts);
                        mView.showContacts(contactsList);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.showContacts(new ArrayList<>());
                    }
                });
    }

    @Override
    public void queryContactByInternalCardId(long internalCardId) {
        mDisposableManager.clear();
        Disposable subscribe = Observable
                .create((ObservableOnSubscribe<Contacts>) observableEmitter -> {
                    ProductLocalSaver<Contacts> localSaver = new ProductLocalSaver<>(mContext);
                    localSaver.runLocal(serviceManager -> {
                        Contacts contacts = serviceManager.getContactsService().queryContactsByCardId(internalCardId);
                        // A missing card match becomes a blank Contacts, so a successful lookup
                        // always yields a one-element list.
                        if (contacts == null) {
                            contacts = new Contacts();
                        }
                        observableEmitter.onNext(contacts);
                        return contacts;
                    });
                })
                .compose(applySchedulers())
                .subscribe(contacts -> {
                    List<Contacts> contactsList = new ArrayList<>();
                    contactsList.add(contacts);
                    mView.showContacts(contactsList);
                }, throwable -> {
                    // Errors here only go to the error reporter; the view is left unchanged.
                    ErrorReporter.reportMessage("通过ic卡查找联系人异常");
                });
        mDisposableManager.add(subscribe);
    }

    @Override
    public void deleteContact(Contacts contacts) {
        ContactsProvider provider = new ContactsProvider(mContext);
        provider.deleteContact(contacts.uuid)
                .subscribe(s -> {
                    provider.close();
                    // Success is signalled with an empty showError message, and failure with the
                    // text from msgOrError and a fixed fallback.
                    if (mView != null)
                        mView.showError("");
                }, throwable -> {
                    if (mView != null) {
                        mView.showError(msgOrError(throwable, "删除失败"));
                    }
                });
    }

}

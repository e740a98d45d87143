/*
 * Validates and saves a contact, optionally uploading a new avatar first, and deletes contacts,
 * reporting each outcome to an OperationView. A save chains the upload and the provider save with
 * Observable.concat, so the save starts only after the upload completes and sees the avatar it
 * set. An optional old password reaches the save through a one-shot field: the three-argument
 * saveContacts stores it, and the two-argument one reads and resets it. Callbacks re-read the view
 * field each time and skip it when it is null.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import com.melvaren.app.callback.OperationView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IContactsEditorPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.callback.UploadListener;

import java.io.File;

public final class ContactsEditorPresenter extends AbsPresenter implements IContactsEditorPresenter {

    private OperationView view;

    /**
     * Password for the next save only; it is reset to empty as soon as a save reads it.
     */
    private String oldPassword;

    public ContactsEditorPresenter(OperationView view) {
        super(view);
        // Intrinsics.throwNpe throws a NullPointerException, so a null view fails construction
        // after the base constructor has already run.
        if (view == null) {
            Intrinsics.throwNpe();
        }
        this.view = view;
        oldPassword = "";
    }

    @Override
    public void saveContacts(final Contacts contacts, final File file) {
        // Validation failures report through showResult(false, ...) and stop before any upload or
        // save; both branches return even when there is no view.
        if (TextUtils.isEmpty(contacts.getName())) {
            OperationView operationView = this.view;
            if (operationView != null) {
                operationView.showResult(false, "名称不能为空");
                return;
            }
            return;
        }

        String[] relationships = contacts.getRelationships();
        if (relationships == null || relationships.length == 0) {
            OperationView operationView = this.view;
            if (operationView != null) {
                operationView.showResult(false, "关系不能为空");
                return;
            }
            return;
        }

        // Copied to a local and cleared before the async work starts, so a later save without a
        // password sends an empty one instead of reusing this value.
        final String oldPassword = this.oldPassword;
        this.oldPassword = "";

        // Progress is shown only when an avatar file is to be uploaded; otherwise it is hidden.
        if (file != null) {
            OperationView operationView = this.view;
            if (operationView != null) {
                operationView.showProgress();
            }
        } else {
            OperationView operationView = this.view;
            if (operationView != null) {
                operationView.hideProgress();
            }
        }

        Observable<Object> uploadObservable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) {
                Intrinsics.checkParameterIsNotNull(emitter, "e");
                // With no file, or when no ImageManager is available, the stream completes empty
                // at once and concat moves straight on to the save.
                if (file == null) {
                    emitter.onComplete();
                    return;
                }
                ImageManager imageManager = ImageManager.create(ContactsEditorPresenter.this.mContext);
                if (imageManager == null) {
                    emitter.onComplete();
                } else {
                    imageManager.uploadImage(contacts.getAvatar(), file, new UploadListener() {
                        @Override
                        public final boolean onUploadFinished(boolean success, String avatar) {
                            // The returned avatar is stored and the stream completes whether or
                            // not the upload succeeded, so a failed upload does not stop the save.
                            contacts.setAvatar(avatar);
                            emitter.onComplete();
                            return success;
                        }
                    });
                }
            }
        });

        Context mContext = this.mContext;
        Intrinsics.checkExpressionValueIsNotNull(mContext, "mContext");
        final ContactsProvider provider = new ContactsProvider(mContext);
        // The upload stream emits no items, so the success consumer runs once for each item the
        // save emits.
        Observable.concat(uploadObservable, provider.saveContact(contacts, oldPassword))
                .subscribe(new Consumer<Object>() {
                    @Override
                    public final void accept(Object result) {
                        provider.close();
                        OperationView operationView = ContactsEditorPresenter.this.view;
                        if (operationView != null) {
                            operationView.showEmpty();
                        }
                        OperationView access = ContactsEditorPresenter.this.view;
                        if (access != null) {
                            access.showResult(true, "");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable e) {
                        OperationView operationView = ContactsEditorPresenter.this.view;
                        if (operationView != null) {
                            operationView.showEmpty();
                        }
                        OperationView access = ContactsEditorPresenter.this.view;
                        if (access != null) {
                            // The error text comes from msgOrError with a fixed fallback;
                            // showEmpty is called first on both success and failure.
                            access.showResult(false, ContactsEditorPresenter.this.msgOrError(e, "保存失败"));
                        }
                    }
                });
    }

    @Override
    public void deleteContacts(Contacts contacts) {
        Intrinsics.checkParameterIsNotNull(contacts, "contacts");
        Context mContext = this.mContext;
        Intrinsics.checkExpressionValueIsNotNull(mContext, "mContext");
        final ContactsProvider provider = new ContactsProvider(mContext);
        String uuid = contacts.uuid;
        // checkExpressionValueIsNotNull throws at once if the contact has no uuid, before any
        // delete is attempted.
        Intrinsics.checkExpressionValueIsNotNull(uuid, "contacts.uuid");
        provider.deleteContact(uuid).subscribe(new Consumer<Object>() {
            @Override
            public final void accept(Object result) {
                provider.close();
                OperationView operationView = ContactsEditorPresenter.this.view;
                if (operationView != null) {
                    operationView.showEmpty();
                }
                OperationView operationView2 = ContactsEditorPresenter.this.view;
                if (operationView2 != null) {
                    // Delete outcomes go through showFailure, with true meaning the delete
                    // succeeded.
                    operationView2.showFailure(true, "");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable e) {
                OperationView operationView = ContactsEditorPresenter.this.view;
                if (operationView != null) {
                    operationView.showEmpty();
                }
                OperationView operationView2 = ContactsEditorPresenter.this.view;
                if (operationView2 != null) {
                    operationView2.showFailure(false, ContactsEditorPresenter.this.msgOrError(e, "删除失败"));
                }
            }
        });
    }

    @Override
    public void saveContacts(Contacts contacts, File file, String password) {
        Intrinsics.checkParameterIsNotNull(contacts, "contacts");
        // A null password is stored as empty before delegating to the two-argument save.
        this.oldPassword = password == null ? "" : password;
        saveContacts(contacts, file);
    }
}

/*
 * Validates and saves edits to one contact, and deletes contacts, reporting each outcome to a
 * ContactsEditView. Saving checks the name, then the phone, then the relationships, and stops at
 * the first failure before showing any progress. Only after that does it show progress, optionally
 * upload the avatar, and update the contact through a ContactsProvider. The three-argument save
 * stores a password in a field that the two-argument save reads once and then clears, so the two
 * calls are linked through that shared state. Every call on the view is guarded by a null check.
 */
package com.melvaren.app.ui.contacts;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.provider.ContactsProvider;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.callback.UploadListener;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class ContactsEditPresenter extends AbsPresenter {

    /**
     * 联系人编辑界面。
     */
    public interface ContactsEditView extends BaseView {

        /**
         * 显示上传图片的提示。
         */
        void showUploadingProgress();

        void onSaveResult(boolean success, String error);

        void showSavingProgress();

        void onDeleteResult(boolean success, String error);

        void hideProgress();
    }

    /**
     * Set only in the constructor; each callback checks it for null before use.
     */
    private ContactsEditView view;

    public ContactsEditPresenter(ContactsEditView view) {
        super((BaseView) view);
        this.view = view;
    }

    /**
     * 删除联系人
     *
     * @param contacts 被删除的联系人
     */
    public final void deleteContacts(@NotNull Contacts contacts) {
        // A fresh provider is created for each deletion and is released in the success callback.
        ContactsProvider provider = new ContactsProvider(mContext);
        // The deletion is keyed by the contact's uuid. Each emitted item reports success. An error
        // hides progress and reports the text msgOrError builds from the throwable, with a default
        // message.
        provider.deleteContact(contacts.uuid).subscribe(new Consumer<Object>() {
            @Override
            public final void accept(@NonNull Object result) {
                provider.release();
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    view.onDeleteResult(true, "");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(@NonNull Throwable e) {
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    ContactsEditView view = ContactsEditPresenter.this.view;
                    String msg = ContactsEditPresenter.this.msgOrError(e, "删除失败");
                    view.onDeleteResult(false, msg);
                }
            }
        });
    }

    /**
     * 保存联系人
     *
     * @param contacts 一个联系人
     * @param avatar   图像文件
     */
    public final void saveContacts(@NotNull final Contacts contacts, final @Nullable File avatar) {
        // On a validation failure the method reports onSaveResult(false, message) and returns
        // before any progress is shown or storage is touched.
        if (TextUtils.isEmpty(contacts.getName())) {
            if (view != null) {
                view.onSaveResult(false, "请填写名称");
            }
            return;
        }
        //校验手机号码
        if (TextUtils.isEmpty(contacts.phone) || !PhoneValidator.isValidPhone(contacts.phone)) {
            if (view != null) {
                view.onSaveResult(false, "手机号码有误");
            }
            return;
        }
        //判断联系人关系是否有选择
        String[] relationships = contacts.getRelationships();
        if (relationships == null || relationships.length == 0) {
            if (view != null) {
                view.onSaveResult(false, "请选择联系人关系");
            }
            return;
        }
        // Copies the pending password into a local for this update and resets the field, so a
        // later plain save does not send it again.
        final String oldPassword = this.oldPassword;
        this.oldPassword = "";

        // Which progress indicator is shown depends on whether an avatar upload will run first.
        if (avatar != null) {
            if (view != null) {
                view.showUploadingProgress();
            }
        } else {
            if (view != null) {
                view.showSavingProgress();
            }
        }

        // Emits no items and only completes, which is what lets concat move on to the update. It
        // completes at once when there is no avatar file or when ImageManager.create returns null,
        // so the save still goes ahead without an upload.
        Observable<Contacts> uploadImg = Observable.create(new ObservableOnSubscribe<Contacts>() {
            @Override
            public final void subscribe(@NotNull ObservableEmitter<Contacts> e) {
                if (avatar == null) {
                    e.onComplete();
                    return;
                }

                ImageManager imageManager = ImageManager.create(mContext);
                if (imageManager == null) {
                    e.onComplete();
                    return;
                }

                // The listener completes the stream whatever success reports. It writes newPath
                // into the same contacts object before completing, which happens before concat
                // subscribes to the update.
                imageManager.uploadImage(contacts.getAvatar(), avatar, new UploadListener() {
                    @Override
                    public final boolean onUploadFinished(boolean success, @Nullable String newPath) {
                        contacts.setAvatar(newPath);
                        e.onComplete();
                        return success;
                    }
                });
            }
        });

        //更新联系人
        final ContactsProvider provider = new ContactsProvider(mContext);
        Observable<Contacts> contactsObservable = provider.updateContact(contacts, oldPassword);

        // concat subscribes to the update only after the upload stream completes. Because the
        // upload emits nothing, every item the success consumer receives comes from updateContact.
        Observable.concat(uploadImg, contactsObservable).subscribe(new Consumer<Object>() {
            @Override
            public final void accept(@NonNull Object res) {
                provider.release();
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    view.onSaveResult(true, "");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(@NonNull Throwable e) {
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    ContactsEditView view = ContactsEditPresenter.this.view;
                    String msg = ContactsEditPresenter.this.msgOrError(e, "保存失败");
                    view.onSaveResult(false, msg);
                }
            }
        });
    }

    /**
     * Pending password for the next save; an empty string means none was given.
     */
    private String oldPassword = "";

    public final void saveContacts(@NotNull Contacts contacts, @Nullable File avatar, @Nullable
    String password) {
        // A null password becomes an empty string before delegating to the two-argument save.
        oldPassword = password == null ? "" : password;
        saveContacts(contacts, avatar);
    }
}

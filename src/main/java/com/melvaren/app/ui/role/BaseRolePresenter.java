/*
 * Presents the signed-in user and current book to a RolePresenterView and reports sync outcomes.
 * init subscribes to the book-info stream of a lazily built BookInfoProvider. startSync subscribes
 * to the sync-state stream, and a local "action.logout" broadcast forces the logged-out view. All
 * three paths read the shared view field, which onDestroyView clears, so every callback checks it
 * for null and drops results once the view is gone. The constructor needs a non-null view, and
 * each call to init or startSync adds another subscription.
 */
package com.melvaren.app.ui.role;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.functions.Consumer;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.provider.BookInfoProvider;
import com.melvaren.lib.modservice.sync.SyncStates;

/**
 * 描述:用户、账本信息管理的presenter
 */

public final class BaseRolePresenter extends AbsPresenter {

    /**
     * Kept apart from the reference handed to the superclass so it can be cleared when the view is
     * destroyed; null means detached.
     */
    private RolePresenterView view;

    public BaseRolePresenter(RolePresenterView view) {
        // requireView runs before super, so a null view fails with a NullPointerException before
        // the superclass receives it.
        super((BaseView) requireView(view));
        this.view = view;
    }

    // 与 Kotlin 的 !! 相同:view 为空时抛出 NPE
    private static RolePresenterView requireView(RolePresenterView view) {
        if (view == null) {
            Intrinsics.throwNpe();
        }
        return view;
    }

    /**
     * The first call builds the provider through BookInfoProviderFactory using mContext; later
     * calls return the same instance.
     */
    private final BookInfoProvider getBookInfoProvider() {
        Lazy delegate = bookInfoProviderDelegate;
        KProperty property = delegatedProperties[0];
        return (BookInfoProvider) delegate.getValue();
    }

    public final void init() {
        // Every emitted BookInfo re-reads the user. An empty or null token shows the logged-out
        // state; otherwise the user and that book are shown together.
        getBookInfoProvider().observeBookInfo().compose(bindToPresenter()).subscribe((Consumer) new Consumer() {
            public final void handle(BookInfo info) {
                RolePresenterView view = BaseRolePresenter.this.view;
                if (view != null) {
                    UserInfo userInfo = BaseRolePresenter.this.getUserInfo();
                    // Throws if getUserInfo returns null, rather than treating that as logged out.
                    if (TextUtils.isEmpty(userInfo.getToken())) {
                        view.showLoggedOut();
                    } else {
                        Intrinsics.checkExpressionValueIsNotNull(info, "it");
                        view.showUserBook(userInfo, info);
                    }
                    return;
                }
            }

            @Override
            public void accept(Object o) {
                handle((BookInfo) o);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown, so any later stream emission finds no view and
        // does nothing.
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // Uses null-safe action equality; only the logout action registered below is acted on, and
        // other intents only reach the superclass.
        if (intent != null && Intrinsics.areEqual(intent.getAction(), "action.logout")) {
            RolePresenterView view = this.view;
            if (view != null) {
                view.showLoggedOut();
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // Lists the actions onLocalReceive handles; this single entry is the logout action checked
        // there.
        return new String[] { "action.logout" };
    }

    public final void startSync() {
        SyncStates.Companion syncStates = SyncStates.Companion;
        Context context = mContext;
        Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
        // In the $default call, mask 2 makes the boolean argument take its declared default, so
        // the false passed here is ignored.
        SyncStates.Companion.observeSync$default(syncStates, context, false, 2, null).compose(bindToPresenter()).subscribe((Consumer) new Consumer() {
            public final void handle(Integer integer) {
                int refreshState = SyncStates.Companion.getRefreshState();
                // Only the state equal to getRefreshState produces a message; other states and
                // null values are ignored.
                if ((integer != null) && (integer.intValue() == refreshState) ) {
                    RolePresenterView view = BaseRolePresenter.this.view;
                    if (view != null) {
                        // Mask 1 tells the helper to substitute an empty message, so the view
                        // receives "".
                        RolePresenterView.ViewHelper.showSyncResult$default(view, null, 1, null);
                        return;
                    }
                    return;
                }
            }

            @Override
            public void accept(Object o) {
                handle((Integer) o);
            }
        }, (Consumer) new Consumer() {
            public final void handle(Throwable throwable) {
                RolePresenterView view = BaseRolePresenter.this.view;
                if (view != null) {
                    // A sync failure is turned into text by msgOrError, with "同步失败" supplied as
                    // the fallback, and shown through the same showSyncResult.
                    String message = BaseRolePresenter.this.msgOrError(throwable, "同步失败");
                    Intrinsics.checkExpressionValueIsNotNull(message, "msgOrError(it, \"同步失败\")");
                    view.showSyncResult(message);
                }
            }

            @Override
            public void accept(Object o) {
                handle((Throwable) o);
            }
        });
    }

    public static interface RolePresenterView extends BaseView {
        void showLoggedOut();

        void showSyncResult(String msg);

        void showUserBook(UserInfo info, BookInfo book);

        public static final class ViewHelper {
            /**
             * Emulates a Kotlin default argument. If bit 0 of n is set, msg is replaced by "": for
             * example, n=1 gives "" and n=0 passes msg through. A non-null obj is rejected with
             * UnsupportedOperationException.
             */
            public static void showSyncResult$default(RolePresenterView presenter, String msg, final int n, Object obj) {
                if (obj != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSyncResult");
                }
                presenter.showSyncResult((n & 0x1) == 0 ? msg : "");
            }
        }
    }

    /**
     * Holds the property metadata for the lazily delegated bookInfoProvider, at index 0 as read by
     * getBookInfoProvider.
     */
    static final KProperty[] delegatedProperties = new KProperty[] { (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseRolePresenter.class), "bookInfoProvider", "getBookInfoProvider()Lcom/melvaren/lib/modservice/provider/BookInfoProvider;")) };

    /**
     * 账本信息
     */
    private final Lazy bookInfoProviderDelegate;

    {
        // The initializer creates only the Lazy wrapper, so the factory reads mContext on first
        // access rather than during construction.
        bookInfoProviderDelegate = LazyKt.lazy((Function0) new BookInfoProviderFactory());
    }

    final class BookInfoProviderFactory extends Lambda implements Function0 {
        BookInfoProviderFactory() {
            super(0);
        }

        /**
         * Builds a new provider on every call; the Lazy wrapper is what limits this to one
         * instance per presenter.
         */
        public final BookInfoProvider createProvider() {
            return new BookInfoProvider(BaseRolePresenter.this.mContext);
        }

        @Override
        public Object invoke() {
            return createProvider();
        }
    }
}

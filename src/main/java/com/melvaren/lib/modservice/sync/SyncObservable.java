/*
 * Emits integer sync states from a background account-book refresh to one subscriber. On subscribe
 * it checks the network and the login token and fails at once if either is missing; otherwise it
 * hands the observer a ReceiverDisposable that listens for local broadcasts, and then may start
 * the refresh service. The receiver turns each handled broadcast action into a SyncStates value or
 * an error, and unregisters itself on dispose. No onComplete is sent, so the stream ends only by
 * error or disposal.
 */
package com.melvaren.lib.modservice.sync;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;
import io.reactivex.disposables.Disposables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.OfflineSyncPrefs;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.UserManager;

/**
 * 表示「同步」
 */
public final class SyncObservable extends Observable<Integer> {

    /**
     * Used for the network check, the user lookup, the sync preferences, starting the service and
     * registering the receiver.
     */
    private final Context context;
    /**
     * When true, subscribing only registers the receiver and starts no refresh, so the observer
     * sees only states broadcast by syncs started elsewhere.
     */
    private boolean skipSync;
    /**
     * When true, a refresh starts only if at least a day has passed since the stored last sync
     * time.
     */
    private boolean throttled;

    public SyncObservable(Context context) {
        this.context = context;
    }

    @Override
    protected void subscribeActual(Observer<? super Integer> observer) {
        // Errors after onSubscribe is called on the observer with an empty disposable. The same
        // happens in the missing-token branch below.
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            observer.onSubscribe(Disposables.empty());
            observer.onError(new ServiceException("同步失败，请打开网络"));
        } else {
            UserManager userManager = UserManager.getInstance(this.context);
            UserInfo info = userManager.getCurrentUserInfo();
            if (info != null && !TextUtils.isEmpty(info.getToken())) {

                OfflineSyncPrefs syncPrefs = new OfflineSyncPrefs(this.context);
                // The receiver is registered before the refresh service is started, so a result
                // broadcast by that refresh can be delivered to it.
                observer.onSubscribe(new SyncObservable.ReceiverDisposable(this.context, observer));
                if (!this.skipSync) {
                    if (this.throttled) {
                        // 距上次同步满一天才重新同步
                        long elapsed = System.currentTimeMillis() - syncPrefs.getLastSyncTime();
                        // 86400000 ms is 24 hours; with the last sync 20 hours ago, elapsed is
                        // 72000000, so no refresh starts and the refresh state is emitted at once.
                        if (elapsed >= 86400000L) {
                            // The time is stored before the service starts, so a refresh that
                            // later fails still counts as the last sync for the throttle.
                            syncPrefs.setLastSyncTime(System.currentTimeMillis());
                            MMRDataService.startRefreshAccountBook(this.context);
                        } else {
                            observer.onNext(SyncStates.Companion.getRefreshState());
                        }
                    } else {
                        // Without throttling, each subscription records the time and starts a
                        // refresh.
                        syncPrefs.setLastSyncTime(System.currentTimeMillis());
                        MMRDataService.startRefreshAccountBook(this.context);
                    }
                }

            } else {
                observer.onSubscribe(Disposables.empty());
                observer.onError(new ServiceException("同步失败，请重新登录"));
            }
        }
    }


    /**
     * Bridges local broadcasts to the observer and owns the receiver registration; disposing it
     * unregisters the receiver, with MainThreadDisposable running onDispose on the main thread.
     */
    public static final class ReceiverDisposable extends MainThreadDisposable {

        private final BroadcastReceiver receiver;
        private final LocalBroadcastManager broadcastManager;
        private final Observer<? super Integer> observer;

        public ReceiverDisposable(final Context context, Observer<? super Integer> observer) {
            this.observer = observer;
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive after disposal are dropped, so the observer gets
                    // nothing once it has disposed or failed.
                    if (!ReceiverDisposable.this.isDisposed()) {

                        String action = intent.getAction();
                        // A missing result extra counts as failure, and a missing or empty
                        // description falls back to a default failure message.
                        boolean result = intent.getBooleanExtra("extra.result", false);
                        String resultDes = intent.getStringExtra("extra.resultDescription");
                        if (TextUtils.isEmpty(resultDes)) {
                            resultDes = "同步失败";
                        }
                        if (action != null) {
                            // Null or unknown actions are ignored; the four handled actions match
                            // those in the filter registered below.
                            switch (action) {
                                case "action.refreshAccountBook":
                                    if (result) {
                                        ReceiverDisposable.this.observer.onNext(SyncStates.Companion.getRefreshState());
                                    } else {
                                        // A failed refresh ends the stream: onError is sent and
                                        // the disposable then unregisters the receiver.
                                        ReceiverDisposable.this.observer.onError(new ServiceException(resultDes));
                                        ReceiverDisposable.this.dispose();
                                    }
                                    break;
                                case "action.backgroundSyncingResume":
                                    ReceiverDisposable.this.observer.onNext(SyncStates.Companion.getResumeState());
                                    break;
                                case "action.backgroundSyncingPause":
                                    ReceiverDisposable.this.observer.onNext(SyncStates.Companion.getPauseState());
                                    break;
                                case "action.syncBackground":
                                    ReceiverDisposable.this.observer.onNext(SyncStates.Companion.getSyncBackgroundState());
                                    break;
                            }
                        }
                    }
                }
            };
            this.broadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action.refreshAccountBook");
            intentFilter.addAction("action.backgroundSyncingResume");
            intentFilter.addAction("action.backgroundSyncingPause");
            intentFilter.addAction("action.syncBackground");
            this.broadcastManager.registerReceiver(this.receiver, intentFilter);
        }

        @Override
        protected void onDispose() {
            this.broadcastManager.unregisterReceiver(this.receiver);
        }
    }
}

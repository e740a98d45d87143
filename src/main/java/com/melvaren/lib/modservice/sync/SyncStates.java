/*
 * Defines the four integer sync states, 0 resume, 1 pause, 2 background sync and 3 refresh, and
 * builds the sync stream. observeSync creates a SyncObservable and maps it through
 * SyncResultMapper, so subscribing runs the checks and refresh logic in SyncObservable; the
 * Companion methods only delegate to the static ones.
 */
package com.melvaren.lib.modservice.sync;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import android.content.Context;

/**
 * 表示同步状态
 */
public final class SyncStates {

    private static final int resumeState = 0;
    private static int pauseState = 1;
    private static int syncBackgroundState = 2;
    private static int refreshState = 3;
    public static final Companion Companion = new Companion();

    public static final int getResumeState() {
        return resumeState;
    }

    public static final int getPauseState() {
        return pauseState;
    }

    public static final int getSyncBackgroundState() {
        return syncBackgroundState;
    }

    /**
     * The same stream as Companion.observeSync, for Kotlin callers (SyncStates.observeSync).
     */
    public static Observable<Integer> observeSync(Context context, boolean refreshUserInfo) {
        return Companion.observeSync(context, refreshUserInfo);
    }

    public static final int getRefreshState() {
        return refreshState;
    }

    public static final class Companion{
        private Companion() { }

        public final int getResumeState() {
            return SyncStates.getResumeState();
        }

        public static /* synthetic */ Observable observeSync$default(Companion companion, Context context, boolean refreshUserInfo, int mask, Object handler) {
            // Bit 2 of mask marks refreshUserInfo as omitted and forces it to true; with mask 2 a
            // passed false becomes true, and with mask 0 the passed value is kept.
            if ((mask & 2) != 0) {
                refreshUserInfo = true;
            }

            return companion.observeSync(context, refreshUserInfo);
        }

        public final Observable<Integer> observeSync(final Context context, final boolean refreshUserInfo) {
            return (new SyncObservable(context)).map((Function) (new SyncResultMapper(refreshUserInfo, context)));
        }
        
         public final int getPauseState() {
            return SyncStates.getPauseState();
        }

        public final int getSyncBackgroundState() {
            return SyncStates.getSyncBackgroundState();
        }

        public final int getRefreshState() {
            return SyncStates.getRefreshState();
        }
    }
}

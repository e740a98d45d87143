/*
 * Passes each sync state through unchanged and, when requestUserInfo is true, starts a user-info
 * request for every state emitted.
 */
package com.melvaren.lib.modservice.sync;

import io.reactivex.functions.Function;

import android.content.Context;

import com.melvaren.lib.modservice.service.UserService;

final class SyncResultMapper<T, R> implements Function<Integer,Integer> {
    final boolean requestUserInfo;
    final Context context;

    SyncResultMapper(boolean requestUserInfo, Context context) {
        this.requestUserInfo = requestUserInfo;
        this.context = context;
    }

    @Override
    public final Integer apply(Integer state) {
        if (this.requestUserInfo) {
            // This runs once per emitted state, including repeated refresh states.
            UserService.startRequestUserInfo(this.context);
        }
        return state;
    }
}

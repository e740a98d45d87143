/*
 * Fetches one page of log records from the manifest service and delivers it as a single-item
 * RxJava stream. getMMRLogs builds an Observable whose subscribe step runs a read through the
 * inherited executeRead, which passes a ServiceManager to the callback. The callback fetches the
 * page, emits it, completes the stream and returns the same list. The chain then goes through the
 * base class's applySchedulers.
 */
package com.melvaren.lib.modservice.provider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.MMRLog;
import com.melvaren.lib.modservice.ServiceRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogQueryProvider extends BaseProvider {

    /**
     * Provider构造器
     *
     * @param context 上下文对象
     */
    public LogQueryProvider(Context context) {
        super(context);
    }

    /**
     * Nothing is fetched when this is called; each subscription starts its own read with the
     * captured pageNo and pageSize.
     */
    public Observable<List<MMRLog>> getMMRLogs(final int pageNo, final int pageSize) {
        return Observable.create(new ObservableOnSubscribe<List<MMRLog>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<MMRLog>> emitter) throws Exception {
                executeRead(new ServiceRequester.ReadCallback<Object>() {
                    @Override
                    public Object read(ServiceManager manager) {
                        MMRLog[] mmrLogs = manager.getManifestService().getLog(pageNo, pageSize);
                        List<MMRLog> result;
                        // A null array from getLog becomes an empty list, so onNext receives an
                        // empty list rather than null.
                        if (mmrLogs != null) {
                            // Copied into an ArrayList because Arrays.asList is fixed-size and
                            // backed by the array; the copy lets subscribers add or remove items.
                            result = new ArrayList<>(Arrays.asList(mmrLogs));
                        } else {
                            result = new ArrayList<>();
                        }
                        // Emitting here, inside the read callback, sends the list and completion
                        // before executeRead returns; the returned value only goes back to
                        // executeRead.
                        emitter.onNext(result);
                        emitter.onComplete();
                        return result;
                    }
                });
            }
        }).compose(applySchedulers());
    }
}

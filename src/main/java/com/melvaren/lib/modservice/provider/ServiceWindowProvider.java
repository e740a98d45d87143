/*
 * Loads the signed-in account book's list of MMRSrvWindow entries as an RxJava stream. On each
 * subscription, loadServiceWindows checks network availability and the current session, then
 * passes session.listShops() and the emitter to PhoneNormalizer.emitResult. The chain runs on the
 * base class's schedulers.
 */
package com.melvaren.lib.modservice.provider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.PhoneNormalizer;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.useragent.bean.MMRSrvWindow;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;

public final class ServiceWindowProvider extends BaseProvider {
    /**
     * Provider构造器
     *
     * @param context 上下文对象
     */
    public ServiceWindowProvider(Context context) {
        super(context);
    }

    public final Observable<ArrayList<MMRSrvWindow>> loadServiceWindows() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<MMRSrvWindow>>() {
            @Override
            public final void subscribe(ObservableEmitter<ArrayList<MMRSrvWindow>> e) throws Exception {
                // The checks run when a subscriber subscribes, not when the Observable is built;
                // Observable.create routes a ServiceException thrown here to the subscriber's
                // onError.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    throw new ServiceException("请检查网络是否可用");
                }
                UserManager usrMgr = UserManager.getInstance(context);
                AccountBookAgent session = usrMgr.getCurrentSession();
                // A missing session counts as signed out, so the error asks the user to log in
                // again.
                if (session == null) {
                    throw new ServiceException("请重新登录");
                } else {
                    // The result is emitted through PhoneNormalizer.emitResult rather than by
                    // calling the emitter here.
                    PhoneNormalizer.emitResult(e, session.listShops());
                }
            }
        }).compose(applySchedulers());
    }
}

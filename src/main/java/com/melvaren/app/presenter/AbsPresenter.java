/*
 * Base presenter that attaches to a hosting activity or fragment, takes its context and loader
 * manager, and registers itself on the default EventBus. Subclasses wrap Rx streams with
 * applySchedulers and bindToPresenter. They start cursor loaders through initLoader and receive
 * results in the int-ID onLoadFinished hook. They reach the manifest and return services through
 * withManifestSrv and withReturnSrv, which queue work until the bound service connects.
 * onDestroyView ends bound streams, unregisters from the bus, unbinds any opened service
 * connections and clears the context references.
 */
package com.melvaren.app.presenter;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.trello.rxlifecycle2.RxLifecycle;
import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public abstract class AbsPresenter implements IPresenter, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set once in the constructor from the view and nulled in onDestroyView.
     */
    public Context mContext;
    protected AppCompatActivity mActivity;
    protected LoaderManager mLoaderManager;

    /**
     * Null until the connection delivers a ManifestBinder, and null again after a disconnect; this
     * field, its connection and its queue of waiting work are managed by withManifestSrv.
     */
    @Nullable
    private ManifestOperateService mManifestOpSrv = null;
    private ServiceConnection mManifestSrvConn = null;
    private List<ManifestBiz> mManifestBizList = new ArrayList<>();

    @Nullable
    private ReturnService mReturnService = null;
    private ServiceConnection mReturnSrvConn = null;
    private List<ReturnBiz> mReturnBizList = new ArrayList<>();


    public AbsPresenter(@NonNull BaseView view) {
        // An activity acts as its own context; any other BaseView type throws RuntimeException
        // before bus registration is tried.
        if (view instanceof AppCompatActivity) {
            initWithActivity((AppCompatActivity) view);
        } else if (view instanceof Fragment) {
            initWithFragment((Fragment) view);
        } else {
            throw new RuntimeException("view must be instance of AppCompatActivity or Fragment.");
        }

        // Registers this presenter on the event bus. EventBusExceptions are swallowed without
        // reporting, and anything else is sent to ErrorReporter, so construction never fails on
        // registration.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            //该异常不上传
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    private void initWithActivity(AppCompatActivity activity) {
        this.mActivity = activity;
        this.mContext = mActivity;
        this.mLoaderManager = mActivity.getSupportLoaderManager();
    }

    private void initWithFragment(Fragment fragment) {
        // The host activity is cast to AppCompatActivity, so a fragment hosted by another activity
        // type throws ClassCastException; the context and loader manager come from the fragment
        // itself.
        this.mActivity = (AppCompatActivity) fragment.getActivity();
        this.mContext = fragment.getContext();
        this.mLoaderManager = fragment.getLoaderManager();
    }

    /**
     * Emits once in onDestroyView and then completes; streams composed with bindToPresenter end on
     * that emission.
     */
    private PublishSubject<Object> mLifecycle = PublishSubject.create();

    @Override
    @CallSuper
    public void onDestroyView() {
        // Bound streams are ended before the references below are cleared.
        mLifecycle.onNext(this);
        mLifecycle.onComplete();

        EventBus.getDefault().unregister(this);

        // Unbinds only connections that withManifestSrv or withReturnSrv created; the context
        // check skips unbinding once the context has been cleared.
        if (mManifestSrvConn != null && mContext != null) {
            mContext.unbindService(mManifestSrvConn);
        }

        if (mReturnSrvConn != null && mContext != null) {
            mContext.unbindService(mReturnSrvConn);
        }

        mActivity = null;
        mContext = null;
        mLoaderManager = null;

    }

    @Override
    public void onLocalReceive(Intent intent) {

    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[0];
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * 为数据流统一指定订阅与观察所用的调度器
     */
    protected <T> ObservableTransformer<T, T> applySchedulers() {
        // Upstream work subscribes on the io scheduler and results are observed on the Android
        // main thread.
        return upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 将数据流绑定到Presenter的生命周期，界面销毁时随之结束
     */
    protected <T> ObservableTransformer<T, T> bindToPresenter() {
        return upstream -> upstream.compose(RxLifecycle.bind(mLifecycle));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null; subclasses that call initLoader override this to build the loader for the
        // offset ID.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Undoes the offset added in initLoader: with hashCode 5000 and local ID 2 the loader ID
        // is 5002, and 5002 - 5000 gives back 2; int overflow wraps the same way in both
        // directions, so the round trip still holds.
        onLoadFinished(loader.getId() - hashCode(), data);
    }

    protected void onLoadFinished(int loaderID, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    protected void onBind(Service service) {

    }

    /**
     * Never returns null: with no current session, or a session without book info, a new empty
     * AccountBooksInfo is returned.
     */
    protected AccountBooksInfo getCurBookInfo() {
        AccountBooksInfo booksInfo;
        AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
        if (agent == null) {
            booksInfo = new AccountBooksInfo();
        } else {
            booksInfo = agent.getCurrentBooksInfo();
            if (booksInfo == null) {
                booksInfo = new AccountBooksInfo();
            }
        }
        return booksInfo;
    }

    public UserInfo getUserInfo() {
        UserInfo userInfo;
        AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
        if (agent == null) {
            userInfo = new UserInfo();
        } else {
            userInfo = agent.getUserInfo();
            if (userInfo == null) {
                userInfo = new UserInfo();
            }
        }
        return userInfo;
    }

    /**
     * Offsets the ID by hashCode to keep different presenters' IDs apart. Any existing loader is
     * destroyed first, because initLoader would otherwise reuse it and its old data instead of
     * creating a new one.
     */
    protected void initLoader(int loaderId) {
        int loaderID = hashCode() + loaderId;
        mLoaderManager.destroyLoader(loaderID);
        mLoaderManager.initLoader(loaderID, null, this);
    }

    public boolean isChain() {
        return getCurBookInfo().isChain;
    }

    /**
     * Prefers a non-empty ServiceException message, then errorMsg, then a fixed fallback text. For
     * example, an IOException with errorMsg "" yields the fallback, and a ServiceException with an
     * empty message yields errorMsg.
     */
    protected String msgOrError(Throwable throwable, String errorMsg) {
        String serviceMessage, message;
        serviceMessage = (throwable instanceof ServiceException) ? throwable.getMessage() : "";
        message = (TextUtils.isEmpty(serviceMessage)) ? errorMsg : serviceMessage;
        return (TextUtils.isEmpty(message)) ? "操作失败." : message;
    }



    public interface ManifestBiz {
        void biz(ManifestOperateService manifestOp);
    }

    /**
     * When the service is already bound, biz runs at once on the caller's thread. Otherwise biz is
     * queued, a connection is created only if none exists, and bindService is called again. Once
     * connected, the queued work runs in call order and the queue is cleared.
     */
    protected synchronized void withManifestSrv(final ManifestBiz biz) {

        if (mManifestOpSrv == null) {
            mManifestBizList.add(biz);

            if (mManifestSrvConn == null) {
                mManifestSrvConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // A binder of any other type is ignored, and the queued work keeps
                        // waiting.
                        if (service instanceof ManifestOperateService.ManifestBinder) {
                            mManifestOpSrv = ((ManifestOperateService.ManifestBinder) service).getService();
                            for (Iterator<ManifestBiz> iter = mManifestBizList.iterator(); iter.hasNext();) {
                                ManifestBiz mBiz = iter.next();
                                mBiz.biz(mManifestOpSrv);
                            }
                            mManifestBizList.clear();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Clearing the connection makes the next call create and bind a new one;
                        // queued work is kept.
                        mManifestOpSrv = null;
                        mManifestSrvConn = null;
                    }
                };
            }

            Intent intent = ManifestOperateService.createIntent(mContext);
            // A failed bind is only reported; biz stays in the queue.
            if (!mContext.bindService(intent, mManifestSrvConn, Context.BIND_AUTO_CREATE)) {
                ErrorReporter.reportMessage("bind manifest service fail in " + mContext.toString());
            }
        } else {
            biz.biz(mManifestOpSrv);
        }

    }

    public interface ReturnBiz {
        void biz(ReturnService returnService);
    }

    /**
     * Mirrors withManifestSrv for ReturnService, with its own queue and connection.
     */
    protected synchronized void withReturnSrv(final ReturnBiz biz) {

        if (mReturnService == null) {
            mReturnBizList.add(biz);

            if (mReturnSrvConn == null) {
                mReturnSrvConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        if (service instanceof ReturnService.LocalBinder) {
                            mReturnService = ((ReturnService.LocalBinder) service).getService();
                            for (Iterator<ReturnBiz> iter = mReturnBizList.iterator(); iter.hasNext();) {
                                ReturnBiz mBiz = iter.next();
                                mBiz.biz(mReturnService);
                            }
                            mReturnBizList.clear();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mReturnService = null;
                        mReturnSrvConn = null;
                    }

                };
            }

            final Intent intent = new Intent(mContext, ReturnService.class);
            if (!mContext.bindService(intent, mReturnSrvConn, Context.BIND_AUTO_CREATE)) {
                ErrorReporter.reportMessage("bind return service fail in " + mContext.toString());
            }

        } else {
            biz.biz(mReturnService);
        }

    }



}

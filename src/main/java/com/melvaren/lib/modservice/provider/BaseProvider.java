package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modservice.ServiceRequester;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx Provider的基类: 在当前账本上读写(读锁/写锁), 网络请求在io线程, 结果回到主线程
 */
public class BaseProvider {

    protected Context context;

    /**
     * Provider构造器
     *
     * @param context 上下文对象
     */
    public BaseProvider(Context context) {
        this.context = context;
    }

    protected <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    protected <T> T executeRead(ServiceRequester.ReadCallback<T> callback) {
        AccountBookAgent agent = requireSession();
        agent.lockRead();
        try {
            return callback.read(requireManager(agent));
        } finally {
            agent.unlockRead();
        }
    }

    protected <T> T read(ServiceRequester.ReadCallback<T> callback) {
        return executeRead(callback);
    }

    protected void executeWrite(ServiceRequester.WriteCallback callback) {
        AccountBookAgent agent = requireSession();
        agent.lockWrite();
        try {
            callback.write(requireManager(agent));
        } finally {
            agent.unlockWrite();
        }
    }

    protected void write(ServiceRequester.WriteCallback callback) {
        executeWrite(callback);
    }

    protected <T> T executeRequest(ServiceRequester.RequestCallback<T> callback) {
        AccountBookAgent agent = requireSession();
        return callback.request(agent.getUserInfo().getToken(), agent.getCurrentBookId());
    }

    protected <T> T request(ServiceRequester.RequestCallback<T> callback) {
        return executeRequest(callback);
    }

    protected AccountBooksInfo getCurrentBooksInfo() {
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        return agent == null ? null : agent.getCurrentBooksInfo();
    }

    protected void notifyChange(Object object) {
        ContentNotifier.notifyObjectChanged(context, object);
    }

    private AccountBookAgent requireSession() {
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        if (agent == null) {
            throw new ServiceException("请重新登录");
        }
        return agent;
    }

    private ServiceManager requireManager(AccountBookAgent agent) {
        ServiceManager manager = agent.getCurrentServiceManager();
        if (manager == null) {
            throw new ServiceException("账本打开失败");
        }
        return manager;
    }
}

package com.melvaren.lib.modservice;

import com.melvaren.lib.modcore.ServiceManager;

/**
 * 账本服务的读/写/网络请求回调
 */
public class ServiceRequester {

    public interface ReadCallback<T> {
        T read(ServiceManager srvMgr);
    }

    public interface WriteCallback {
        void write(ServiceManager srvMgr);
    }

    public interface RequestCallback<T> {
        T request(String token, String bookId);
    }
}

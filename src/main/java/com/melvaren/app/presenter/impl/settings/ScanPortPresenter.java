package com.melvaren.app.presenter.impl.settings;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.view.status.ErrorView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.settings.IScanPortPresenter;
import com.melvaren.lib.common.io.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description: 扫描端口类
 */

public class ScanPortPresenter extends AbsPresenter implements IScanPortPresenter {

    /**
     * Connect timeout in milliseconds; hosts slower than 20 ms to answer are treated as closed.
     */
    private static final int TIME_OUT = 20;

    private ErrorView mView;
    private ExecutorService mExecutor;
    private int mIndex = 0;
    private List<String> mAvailableList = new ArrayList<>();

    /**
     * Runs on the thread that created the presenter; only the first open host is shown, the rest
     * wait for next().
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String address = (String) msg.obj;
            mAvailableList.add(address);

            if (mAvailableList.size() == 1) {
                mView.showErrorMessage(address);
            }
        }
    };

    public ScanPortPresenter(@NonNull ErrorView view) {
        super(view);
        mView = view;
    }

    /**
     * Any lookup or connect failure, including timeout, counts as unavailable.
     */
    private boolean isPortAvailable(String ip, int port) {
        // 创建一个InetAddress ，表示IP地址
        InetAddress ia;
        try {
            ia = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return false;
        }
        Socket socket = new Socket();
        try {
            SocketAddress socketAddress = new InetSocketAddress(ia, port);
            socket.connect(socketAddress, TIME_OUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String next() {
        String address;
        // Hands out hits in discovery order; mIndex is reset on each new scan.
        if (mIndex < mAvailableList.size()) {
            address = mAvailableList.get(mIndex++);
            if (mView != null) {
                mView.showErrorMessage(address);
            }
        } else if (mExecutor != null && !mExecutor.isTerminated()) {
            // Blocks the calling thread, polling every 200 ms, until all probes finish, then
            // retries the list once more.
            while (!mExecutor.isTerminated()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Recursion ends because the executor is terminated by now, so the next pass returns a
            // hit or the empty string.
            address = next();
        } else {
            address = "";
        }
        return address;
    }

    @Override
    public void scanPort(final int port) {
        // A scan still in progress makes further calls do nothing.
        if (mView == null || mExecutor != null && !mExecutor.isTerminated()) {
            return;
        }

        final String serverIp = NetworkUtils.getWifiIpAddress(mContext);
        if (TextUtils.isEmpty(serverIp)) {
            mView.showErrorMessage("");
            return;
        }
        mAvailableList.clear();
        mIndex = 0;

        // Ten threads probe the 252 hosts in parallel.
        mExecutor = Executors.newFixedThreadPool(10);
        String prefixIp = serverIp.substring(0, serverIp.lastIndexOf('.') + 1);
        for (int i = 2; i < 254; i++) {
            final String ip = prefixIp + i;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (isPortAvailable(ip, port)) {
                        Message message = mHandle.obtainMessage();
                        message.obj = ip;
                        mHandle.sendMessage(message);
                    }
                }
            });
        }
        // Stops new work but lets queued probes finish; isTerminated turns true only after all of
        // them.
        mExecutor.shutdown();
    }
}

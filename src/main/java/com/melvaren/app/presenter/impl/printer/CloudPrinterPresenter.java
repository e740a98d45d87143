/*
 * Parses a comma-separated printer QR code and asks a content provider for the printer's
 * activation info. It then shows the printer built from both, and later activates it over a direct
 * connection with the chosen Wi-Fi settings. requestCloudPrinterActiveInfo must succeed for a MAC
 * address first, because it fills the two MAC-keyed maps that activeCloudPrinter reads. Both flows
 * share one task field: a running task blocks a new lookup, while activation cancels whatever is
 * running. Results reach the view only while it is attached, and onDestroyView cancels the task
 * and drops the view.
 */
package com.melvaren.app.presenter.impl.printer;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.bean.printer.CloudPrinterClient;
import com.melvaren.app.callback.printer.PrinterSettingView;
import com.melvaren.app.dialog.WifiHelper;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.printer.ICloudPrinterPresenter;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.result.CloudPrinterActiveInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class CloudPrinterPresenter extends AbsPresenter implements ICloudPrinterPresenter {

    /**
     * Null after onDestroyView; the task callbacks and ActivePrinterTask check it before
     * reporting.
     */
    @Nullable
    private PrinterSettingView mView;

    /**
     * Filled only by a successful lookup, so a missing entry means the printer was not looked up
     * or the lookup failed.
     */
    private HashMap<String, CloudPrinterActiveInfo> mInfoMap = new HashMap<>();   //key 是 mac
    /**
     * Holds a raw code only after it passed validation, so activeCloudPrinter can rely on at least
     * seven fields and a numeric port when it parses the code again.
     */
    private HashMap<String, String> mRawQrCodeMap = new HashMap<>();              //key 是 mac

    /**
     * Shared by the lookup task and ActivePrinterTask; each one clears it in onPostExecute.
     */
    private AsyncTask<Void, Void, String> mTask;

    public CloudPrinterPresenter(@NonNull PrinterSettingView view) {
        super(view);
        mView = view;
    }

    @Override
    public void requestCloudPrinterActiveInfo(String rawQrCode) {

        if (mView == null) {
            return;
        }

        // A lookup or activation still running makes this call a no-op rather than queueing
        // another lookup.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // Fields by position are 0 Wi-Fi name, 1 Wi-Fi password, 2 IP, 3 port, 4 MAC, 5 company
        // and 6 model. split drops trailing empty strings, so "a,b,c,1,d,e," yields six elements
        // and is rejected.
        String[] strings = rawQrCode.split(",");
        if (strings.length < 7) {
            mView.showPrinterStatus(null, "二维码有误");
            return;
        }

        final String printIP = strings[2];
        // A non-numeric port field is reported as an invalid QR code, before the empty-field
        // check.
        final int printPort;
        try {
            printPort = Integer.valueOf(strings[3]);
        } catch (NumberFormatException e) {
            mView.showPrinterStatus(null, "二维码有误");
            return;
        }
        final String macAddress = strings[4];
        final String company = strings[5];
        final String model = strings[6];
        // Field 1, the Wi-Fi password, is not checked and may be empty.
        if (TextUtils.isEmpty(printIP) || TextUtils.isEmpty(macAddress) || TextUtils.isEmpty(company) || TextUtils.isEmpty(model)) {
            mView.showPrinterStatus(null, "二维码有误");
            return;
        }

        // Stored before the task runs, so the code is kept even if the lookup later fails.
        mRawQrCodeMap.put(macAddress, rawQrCode);

        mTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // An empty string means success; any non-empty value is an error that
                // onPostExecute shows.
                String message = "";

                Uri uri = ProviderContracts.Printers.getActiveInfoUri(mContext.getPackageName(), macAddress, company, model);
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null) {
                    message = "请求激活失败, 请重试";
                } else {
                    CloudPrinterActiveInfo info;
                    // The cursor is closed even if parsing throws.
                    try {
                        info = CursorModelParser.parseCloudPrinterActiveInfo(cursor);
                    } finally {
                        cursor.close();
                    }
                    // A null result and an error status both become an error, using the server
                    // message when present and the generic retry text when it is empty.
                    if (info == null || info.activeStatus == CloudPrinterActiveInfo.ACTIVE_STATUS_ERROR) {
                        if (info == null) {
                            message = "";
                        } else {
                            message = info.msg;
                        }
                        if (TextUtils.isEmpty(message)) {
                            message = "请求激活失败, 请重试";
                        }
                    } else {
                        // Success is recorded in the map instead of the return value;
                        // onPostExecute reads it back by MAC.
                        mInfoMap.put(macAddress, info);
                    }
                }
                return message;
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);
                // Cleared before reporting so the view can start a new request from its callback.
                mTask = null;
                if (mView != null) {
                    if (StringUtils.isNotEmpty(message)) {
                        mView.showPrinterStatus(null, message);
                    } else {
                        // Non-null here, because an empty message is returned only after this MAC
                        // was put into the map.
                        CloudPrinterActiveInfo activeInfo = mInfoMap.get(macAddress);
                        PrinterInfo printerInfo = new PrinterInfo();
                        printerInfo.model = model;
                        printerInfo.name = company;
                        printerInfo.mac = macAddress;
                        printerInfo.bindID = activeInfo.bindCode;
                        printerInfo.ip = printIP;
                        printerInfo.port = printPort;
                        printerInfo.printerType = 4;
                        // Status starts at 0 and becomes 2 only when the provider reports the
                        // printer as already activated.
                        printerInfo.status = 0;
                        if (activeInfo.activeStatus == CloudPrinterActiveInfo.ACTIVE_STATUS_HAS_ACTIVED) {
                            printerInfo.status = 2;
                        }
                        mView.showPrinterStatus(printerInfo, "");
                    }
                }
            }
        };
        mTask.execute();
    }

    @Override
    public void activeCloudPrinter(String macAddress, String wifiName, String wifiPwd) {
        if (mView == null) {
            return;
        }

        String rawQrCode = mRawQrCodeMap.get(macAddress);
        CloudPrinterActiveInfo activeInfo = mInfoMap.get(macAddress);

        // Both entries come from an earlier successful lookup for the same MAC.
        if (TextUtils.isEmpty(rawQrCode) || activeInfo == null) {
            mView.showPrinterStatus(null, "请重新扫描打印机二维码");
            return;
        }

        String[] strings = rawQrCode.split(",");
        String receiveWifiName = strings[0];
        String receiveWifiPwd = strings[1];
        // If the phone is not on the Wi-Fi network named in the code, the view gets that name and
        // password so the user can join it, and activation stops here.
        if (!WifiHelper.isConnectedTo(mContext, receiveWifiName)) {
            mView.showPrinterDetail(macAddress, receiveWifiName, receiveWifiPwd);
            return;
        }

        // Activation takes priority over a running lookup, which is cancelled instead of blocking
        // this call.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        String printIP = strings[2];
        // This parse cannot fail, because the stored code already passed the same check during the
        // lookup.
        int printPort = Integer.valueOf(strings[3]);

        mTask = new ActivePrinterTask(activeInfo, printIP, printPort, wifiName, wifiPwd);
        mTask.execute();
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        mView = null;
        super.onDestroyView();
    }

    /**
     * Runs the device steps in order: activate, send the Wi-Fi name and password, then trigger the
     * connection. Each client call returns an empty string on success and an error text otherwise,
     * and the first error ends the task with that text.
     */
    private class ActivePrinterTask extends AsyncTask<Void, Void, String> {

        CloudPrinterActiveInfo activeInfo;

        String ip;
        int port;
        String wifiName;
        String wifiPwd;

        ActivePrinterTask(CloudPrinterActiveInfo info, String ip, int port, String wifiName, String wifiPwd) {
            activeInfo = info;

            this.ip = ip;
            this.port = port;
            this.wifiName = wifiName;
            this.wifiPwd = wifiPwd;
        }

        /**
         * Checked between device steps, so a detached view or a cancel skips the remaining steps.
         */
        private boolean isFinished() {
            return mView == null || super.isCancelled();
        }

        @Override
        protected String doInBackground(Void... voids) {

            String message = null;
            CloudPrinterClient printerClient = null;
            try {
                printerClient = new CloudPrinterClient(ip, port, activeInfo);
                // A failed first activation is retried once, and only the second attempt's error
                // is returned.
                if (!TextUtils.isEmpty(printerClient.activePrinter())) {
                    // 首次激活失败时再试一次
                    if (isFinished()) {
                        return null;
                    }
                    message = printerClient.activePrinter();
                    if (!TextUtils.isEmpty(message)) {
                        return message;
                    }
                }
                if (isFinished()) {
                    return null;
                }

                message = printerClient.updateSetting(wifiName, wifiPwd);
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
                if (isFinished()) {
                    return null;
                }

                message = printerClient.triggerConnect();
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
                // Null means every step succeeded; a stopped task also returns null.
                return null;

            } catch (UnknownHostException e) {
                // UnknownHostException is a subclass of IOException, so it must be caught first to
                // get its own message.
                message = "打印机二维码有误";
            } catch (IOException e) {
                message = "建立通信失败";
            } finally {
                // Runs on every exit, including the early returns, so the client is closed after
                // each attempt.
                if (printerClient != null) {
                    printerClient.close();
                }
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            mTask = null;
            if (mView != null) {
                // Passes the MAC with the result; a null message means activation succeeded or the
                // task was stopped.
                mView.showPrinterResult(activeInfo.mac, message);
            }
        }
    }

}

/*
 * Backs several shop screens through one presenter. The IShopView is tested at run time against
 * ISmallShopQrCodeView, ISmallShopOpenView and IAreaInfoView, and each result goes only to a view
 * that implements the matching interface. Requests for area info, shop opening, data push and shop
 * info go to SmallShopService and come back as local broadcasts routed in onLocalReceive. Opening
 * a shop chains into a data push, and the push result is what the open view finally sees. Table QR
 * codes are printed directly, and a failed QR code fetch with error code 60003 starts
 * QueryIsManagerTask to ask MerchantApi whether the user manages the current merchant.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.application.AppConfig;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.print.PrintCommand;
import com.melvaren.app.printer.PrinterManager;
import com.melvaren.app.view.IShopView;
import com.melvaren.app.view.smallshop.IAreaInfoView;
import com.melvaren.app.view.smallshop.ISmallShopOpenView;
import com.melvaren.app.view.smallshop.ISmallShopQrCodeView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.MerchantUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;
import com.melvaren.useragent.api.MerchantApi;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.result.SmallShopResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SmallShopPresenter extends BasePresenter implements ISmallShopPresenter {
    /**
     * 二维码域名前缀
     */
    private static final String QR_CODE_IMAGE_HOST = "http://statics.shop.example/";

    private IShopView mView;
    /**
     * Held so only one manager check runs at a time and so it can be cancelled in onDestroyView.
     */
    private QueryIsManagerTask mQueryIsManagerTask;

    public SmallShopPresenter(@NonNull IShopView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void getAreaInfo(int type, String parentId) {
        SmallShopService.getAreaInfo(mContext, parentId, type);
    }

    @Override
    public void openSmallShop(OpenSmallShopParamBean openSmallShopParamBean) {
        SmallShopService.openSmallShop(mContext, openSmallShopParamBean);
    }

    @Override
    public void syncData() {
        SmallShopService.pushBookInfo(mContext);
    }

    @Override
    public void getSmallShopInfo() {
        SmallShopService.getSmallShopInfo(mContext);
    }

    @Override
    public boolean printTableQrCode(String qrCode, List<DiningTable> tables) {
        // Builds a single print job for all tables. Each table gets align(1), its region plus
        // table name on one line, and a QR code. After the loop come align(0), three line feeds
        // and a cut. An empty table list still prints the reset, the feeds and the cut. The return
        // value is whatever PrinterManager.print reports.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tables.size(); i++) {
            DiningTable table = tables.get(i);
            sb.append(PrintCommand.align(1));
            String tableName = table.regionName + table.tableName;
            sb.append(tableName);
            sb.append("\n");
            // 拼接二维码URL
            String str = String.format(Locale.CHINESE, "%s&tid=%d&tn=%s", qrCode, table.tableID,
                    URLEncoder.encode(tableName));
            sb.append(PrintCommand.qrCode(str));
            sb.append("\n");
        }
        sb.append(PrintCommand.align(0));
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append(PrintCommand.cut());
        return PrinterManager.getInstance().print(sb.toString());
    }

    @Override
    public void onDestroyView() {
        // cancel(true) keeps onPostExecute from running for the task, and mView is cleared so
        // broadcasts arriving later reach nothing.
        if (mQueryIsManagerTask != null) {
            mQueryIsManagerTask.cancel(true);
            mQueryIsManagerTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.getQrCode", "action.getAreaInfo", "action.openSmallShop",
                "action.pushBookInfo",
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if (action.equals("action.getQrCode")) {
            // 获取小店二维码
            onGetQrCodeFinished(intent);
        } else if (action.equals("action.getAreaInfo")) {
            // 获取地址信息
            onGetAddressFinished(intent);
        } else if (action.equals("action.openSmallShop")) {
            // 开通小店
            onOpenSmallShopFinished(intent);
        } else if (action.equals("action.pushBookInfo")) {
            // 数据同步完成
            onSyncFinished(intent);
        }
    }

    private void onGetQrCodeFinished(Intent intent) {
        SmallShopResult result = intent.getParcelableExtra("result");
        if (result != null) {
            // On success the QR code is shown and the shop is recorded as opened for the current
            // merchant. Both happen only when the view is a QR code view, so other views leave the
            // flag unset.
            if (result.success) {
                if (mView != null && mView instanceof ISmallShopQrCodeView) {
                    ((ISmallShopQrCodeView) mView).showQrCode(result.qrCodeUrl, result.qrCodeImage);

                    UserAgent userAgent = UserAgentManager.getInstance(mContext).getCurrentUserAgent();
                    if (userAgent instanceof MerchantUserAgent) {
                        String merchantId = ((MerchantUserAgent) userAgent).getMerchantId();
                        AppConfig.setSmallShopOpened(merchantId, true);
                    }

                }
            } else {
                // Error code 60003 is not passed to the view as a failure. Instead it starts the
                // manager check, carrying the message so the view gets it along with the answer. A
                // check already running makes this a no-op.
                if (result.errorCode == 60003) {
                    // 查询当前用户是否为管理员
                    if (mQueryIsManagerTask == null || mQueryIsManagerTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mQueryIsManagerTask = new QueryIsManagerTask(result.message);
                        mQueryIsManagerTask.execute();
                    }
                } else {
                    // Other failures reach only an open view. A view that is not an open view gets
                    // nothing.
                    if (mView != null && mView instanceof ISmallShopOpenView) {
                        ((ISmallShopOpenView) mView).onSmallShopFailed(result.message);
                    }
                }
            }
        }
    }

    private void onGetAddressFinished(Intent intent) {
        int type = intent.getIntExtra("extra.areaType", 0);
        // The area type from the extra, default 0, is passed with the list so the view knows which
        // request type the list answers.
        ArrayList areas = intent.getParcelableArrayListExtra("result");

        if (mView != null && mView instanceof IAreaInfoView) {
            ((IAreaInfoView) mView).showAreaInfo(type, areas);
        }
    }

    private void onOpenSmallShopFinished(Intent intent) {
        SmallShopResult result = intent.getParcelableExtra("result");
        if (result != null) {
            // Only an open view is told of a failure. In every other case syncData is called, so
            // the flow continues with a data push whose result comes back as action.pushBookInfo.
            if (mView != null && mView instanceof ISmallShopOpenView && !result.success) {
                ((ISmallShopOpenView) mView).onSmallShopFailed(result.message);
            } else {
                syncData();
            }
        }
    }

    private void onSyncFinished(Intent intent) {
        SmallShopResult result = intent.getParcelableExtra("result");
        if (result != null) {
            // Sync outcomes go only to an open view: success to onSyncSuccess, failure to
            // onSmallShopFailed.
            if (mView != null && mView instanceof ISmallShopOpenView && result.success) {
                ((ISmallShopOpenView) mView).onSyncSuccess();
            } else if (mView != null && mView instanceof ISmallShopOpenView && !result.success) {
                ((ISmallShopOpenView) mView).onSmallShopFailed(result.message);
            }
        }
    }

    /**
     * 查询当前账户是否为管理员
     */
    private class QueryIsManagerTask extends AsyncTask<Void, Integer, Boolean> {

        String desc;

        QueryIsManagerTask(String desc) {
            this.desc = desc;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserAgent userAgent = UserAgentManager.getInstance(mContext).getCurrentUserAgent();
            if (userAgent instanceof MerchantUserAgent) {
                String merchantId = ((MerchantUserAgent) userAgent).getMerchantId();
                String token = ((MerchantUserAgent) userAgent).getAccountInfo().getToken();
                Set<String> merchantIds = new MerchantApi().getManagedMerchantIds(token);
                if (merchantIds == null) {
                    return false;
                } else if (merchantIds.contains(merchantId)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isManager) {
            // The stored message desc goes to the QR code view with either answer, and other view
            // types get no callback.
            super.onPostExecute(isManager);
            if (mView != null && mView instanceof ISmallShopQrCodeView) {
                if (isManager) {
                    ((ISmallShopQrCodeView) mView).onCurrentUserIsManager(desc);
                } else {
                    ((ISmallShopQrCodeView) mView).onCurrentUserNotManager(desc);
                }
            }
        }
    }
}

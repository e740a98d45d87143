/*
 * Queries the online payment binding and builds the web page address for binding or audit notice.
 * getMsBindInfo asks OnlineAccountService to run the query. The answer comes back as an
 * action.queryBindInfo broadcast, which onLocalReceive passes on to the TransactionPayBindView
 * with its result flag, description and bind info. getBindUrl is independent of the broadcast and
 * builds its address from ServerConfig.payFinanceUrl.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.callback.transaction.TransactionPayBindView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modservice.service.OnlineAccountService;
import com.melvaren.useragent.bean.MMRPayBindInfo;

public class OnlinePayWayPresenter extends AbsPresenter implements IOnlinePayWayPresenter {

    @Nullable
    private TransactionPayBindView mView;

    public OnlinePayWayPresenter(@NonNull TransactionPayBindView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (this.mView != null) {
            String action = intent.getAction();
            if ("action.queryBindInfo".equals(action)) {
                boolean queryResult = intent.getBooleanExtra("extra.result", false);
                String resultDesc = intent.getStringExtra("extra.resultDesc");
                MMRPayBindInfo bindInfo = intent.getParcelableExtra("extra.bindInfo");

                this.mView.onPayBindResult(queryResult, resultDesc, bindInfo);
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.queryBindInfo"};
    }

    @Override
    public void getMsBindInfo() {
        OnlineAccountService.queryBindInfo(mContext);
    }

    @Override
    public String getBindUrl(int payAccount, String md5TrxNo, int examineStatus) {
        String bindUrl = "";
        // payAccount 1 always builds a registration page; 2 and 3 build a bind page only for
        // examineStatus 0 or 1; any other account goes to the audit notice.
        switch (payAccount) {
            case 1:
                bindUrl = ServerConfig.payFinanceUrl + "cmbc/regist.jsp?bindId=" + md5TrxNo + "&UA=Android&status=" + examineStatus;
                break;
            case 2:
                if (examineStatus == 1 || examineStatus == 0) {
                    // The status sent is flipped: examineStatus 0 gives status=1, and 1 gives
                    // status=0.
                    bindUrl = ServerConfig.payFinanceUrl + "cmbc/wxbind.jsp?bindId=" + md5TrxNo + "&UA=Android&status=" + (examineStatus != 1 ? 1 : 0);
                }
                break;
            case 3:
                if (examineStatus == 1 || examineStatus == 0) {
                    bindUrl = ServerConfig.payFinanceUrl + "cmbc/alipaybind.jsp?bindId=" + md5TrxNo + "&UA=Android&status=" + (examineStatus != 1 ? 1 : 0);
                }
                break;
            default:
                if (TextUtils.isEmpty(bindUrl)) {
                    bindUrl = ServerConfig.payFinanceUrl + "cmbc/auditNotice.jsp?status=" + examineStatus;
                }
                break;
        }

        // Accounts 2 and 3 with any other status reach here with an empty URL; for example,
        // account 2 with status 3 yields the audit notice page with status=3.
        if (TextUtils.isEmpty(bindUrl)) {
            bindUrl = ServerConfig.payFinanceUrl + "cmbc/auditNotice.jsp?status=" + examineStatus;
        }
        return bindUrl;
    }
}

package com.melvaren.app.callback.transaction;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.MMRPayBindInfo;

/***
 * 支付绑定回调
 */
public interface TransactionPayBindView extends BaseView {

    /**
     * 绑定结果回调
     */
    void onPayBindResult(boolean isSuccess, String message, MMRPayBindInfo info);
}

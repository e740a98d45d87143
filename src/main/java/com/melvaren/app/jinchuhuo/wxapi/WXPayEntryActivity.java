package com.melvaren.app.jinchuhuo.wxapi;

import com.melvaren.app.wxpay.WxPayActivity;

/**
 * 微信支付入口页面
 */

public class WXPayEntryActivity extends WxPayActivity {
}

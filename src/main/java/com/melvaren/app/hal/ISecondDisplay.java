package com.melvaren.app.hal;

import android.content.Context;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.bean.CrImages;

import java.util.List;

/**
 * 描述 第二屏显示接口
 */
public interface ISecondDisplay {

    /**
     * 显示第二屏
     */
    void show();

    /**
     * 隐藏第二屏
     */
    void dismiss();

    /**
     * 是否连接
     */
    boolean isConnect();

    /**
     * 初始化第二屏
     */
    void initSecondDisplay(Context context);

    /**
     * 释放屏幕
     */
    void releaseSecondDisplay();

    /**
     * 显示图片
     */
    void showImage();

    /**
     * 更新折扣金额
     * @param couponAmount 折扣
     */
    void updateCouponAmount(double couponAmount);

    /**
     * 更新金额
     *
     * @param count          总数
     * @param currencySymbol 货币类型
     * @param total          总额
     * @param change         找零
     * @param arrear         应收
     */
    void updateAmount(double count, String currencySymbol, double total, double change, double arrear);

    /**
     * 显示文本消息
     *
     * @param line1 文本1
     * @param line2 文本2
     */
    void showText(String line1, String line2);

    /**
     * 显示文本信息，包含二维码
     * @param msg     消息
     * @param content 内容
     */
    void showTextWithQRCode(String msg,String content,String qrCode);

    /**
     * 修改交易商品列表
     */
    void showTransactionList(List<Manifest.ManifestTransaction> transactions);

    void setBookName(String bookName);

    void setCrImages(CrImages images);
}

/*
 * Routes scanned QR text, and the result broadcasts that follow it, to a TipView, whose extra
 * abilities are found by instanceof checks for ProgressView, PayResultView and MessageView.
 * handleQrCode sends recognised QR URLs to handleMMRQRCode, which authorizes, logs in a member or
 * joins an account book depending on the URL's action. Text with exactly seven comma-separated
 * fields goes to the printer path, and anything else is shown as a tip. Join, authorize and login
 * outcomes come back as broadcasts with a boolean result and an optional description; a fixed
 * message replaces an empty description.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.view.pay.MessageView;
import com.melvaren.app.view.pay.PayResultView;
import com.melvaren.app.view.pay.ProgressView;
import com.melvaren.app.view.pay.TipView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.lib.modservice.service.AuthorizeService;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.util.QrCodeParser;

/**
 * 二维码扫描处理
 */
public class QrCodePresenter extends AbsPresenter implements IQrCodePresenter {

    private TipView mView;

    public QrCodePresenter(@NonNull TipView view) {
        super(view);

        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        // These are the three actions that onLocalReceive handles; any other action goes to the
        // base class.
        return new String[]{"action.joinAccountBook", "action.authorize", "action.memberLogin"};
    }

    @Override
    public void onLocalReceive(Intent intent) {

        String action = intent.getAction();
        if ("action.joinAccountBook".equals(action)) {

            // Defaults to false, so a broadcast without the extra is treated as a failure.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String message = "加店成功";

            if (!result) {

                message = intent.getStringExtra("extra.resultDescription");
                message = TextUtils.isEmpty(message) ? "加入店铺失败, 请重新加入." : message;

            }

            if (mView != null) {
                // Only a ProgressView shows the join outcome; other views ignore it.
                if (mView instanceof ProgressView) {
                    ((ProgressView) mView).showStatus(result, message);
                }
            }

        } else if ("action.authorize".equals(action)) {

            boolean result = intent.getBooleanExtra("extra.result", false);
            String message = "授权成功";

            if (!result) {

                message = intent.getStringExtra("extra.resultDescription");
                message = TextUtils.isEmpty(message) ? "授权失败" : message;
            }


            if (mView != null) {
                if (mView instanceof PayResultView) {
                    ((PayResultView) mView).showResult(result, message);
                }
            }


        } else if ("action.memberLogin".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String message = "登录成功";

            if (!result) {

                message = intent.getStringExtra("extra.resultDescription");
                message = TextUtils.isEmpty(message) ? "登录失败" : message;
            }


            if (mView != null) {
                // The login outcome, success included, goes to showError on a PayResultView.
                if (mView instanceof PayResultView) {
                    ((PayResultView) mView).showError(result, message);
                }
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void handleQrCode(String message) {

        if (mView == null) { return; }

        if (QrCodeParser.isQrUrl(message)) {
            handleMMRQRCode(message);
        } else if (message.split(",").length == 7) {
            handlePrinterQRCode(message);
        } else {
            mView.showTip(message);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;

        super.onDestroyView();
    }

    private void handleMMRQRCode(String message) {

        // The parser supplies both the action and the payload; only the payload is passed to the
        // authorize and login services.
        String action = QrCodeParser.getQrAction(message);
        String data = QrCodeParser.getQrPayload(message);

        if ("authorize".equals(action)) {

            // showTip("") is a prompt only; execution continues afterwards, so the clerk path
            // checks that the view is a PayResultView before casting to it.
            if (!(mView instanceof PayResultView)) {
                mView.showTip("");
            }

            // Clerks do not call AuthorizeService; a PayResultView receives onDateClick instead.
            if (RolePermissions.isClerk()) {
                if (mView instanceof PayResultView) {
                    ((PayResultView) mView).onDateClick();
                }
            } else {
                AuthorizeService.authorize(mContext, data);
            }
        } else if ("bmlogin".equals(action)) {

            if (!(mView instanceof PayResultView)) {
                mView.showTip("");
            }

            AuthorizeService.memberLogin(mContext, data);
        } else {

            if (!(mView instanceof ProgressView)) {
                mView.showTip("");
            }

            // The join path passes the whole scanned message, not the payload, and starts from the
            // activity rather than the context.
            UserService.startJoinAccountBook(mActivity, message);
        }
    }

    /**
     * 处理打印机二维码
     *
     * @param message 打印机二维码内容
     */
    private void handlePrinterQRCode(String message) {

        String[] split = message.split(",");
        // Repeats the field-count check, so a call with fewer than seven fields only shows the
        // text.
        if (split.length < 7) {
            if (mView != null) {
                mView.showTip(message);
            }
            return;
        }


        // The printer text is passed on as scanned, without splitting it.
        if (mView instanceof MessageView ) {
            ((MessageView) mView).showMessage(message);
        } else {
            // A screen that sets up no printer is told, so it can close its wait and refuse the code.
            mView.showTip(message);
        }

    }
}

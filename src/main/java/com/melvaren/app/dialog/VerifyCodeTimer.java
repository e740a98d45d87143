package com.melvaren.app.dialog;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 功能描述: 获取验证码的倒计时, 倒计时期间按钮不可用并显示剩余秒数, 结束后恢复原文字
 */
public class VerifyCodeTimer extends CountDownTimer {

    private final TextView textView;
    private final CharSequence originalText;

    public VerifyCodeTimer(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        this.originalText = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        textView.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        textView.setEnabled(true);
        textView.setText(originalText);
    }
}

package com.melvaren.app.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.melvaren.app.widget.keyboard.AmountRangePopup;

/**
 * 功能描述: 在页面上显示对话框或弹窗(页面已关闭时不显示)
 */
public class DialogHelper {

    public static void show(Activity activity, Dialog dialog) {
        if (dialog != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void show(Activity activity, AmountRangePopup popup) {
        if (popup != null && !activity.isFinishing()) {
            popup.show(activity.getWindow().getDecorView());
        }
    }
}

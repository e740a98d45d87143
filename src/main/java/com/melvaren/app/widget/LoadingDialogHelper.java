/*
 * Creates and immediately shows a loading dialog with an optional message and an optional large
 * layout. The two shorter overloads pass through to the three-argument one with no message and the
 * normal layout.
 */
package com.melvaren.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.melvaren.app.resources.common.R;
import com.melvaren.app.widget.dialog.LoadingDialog;

public class LoadingDialogHelper {

    /**
     * 显示默认的loading对话框:在对话框中间显示一个圆圈
     *
     * @param context 上下文
     * @return loading对话框，没有生效的时候返回null
     */
    public static Dialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, null);
    }

    /**
     * 显示loading对话框:在对话框中间显示一个圆圈，message显示在圈子的下面。
     *
     * @param context 上下文参数
     * @param message 提示消息
     * @return loading对话框，没有生效的时候返回null
     */
    public static Dialog showLoadingDialog(Context context, String message) {
        return showLoadingDialog(context, message, false);
    }

    /**
     * 显示loading对话框:对话框整体占屏幕大部分，圆圈居中,message显示在圆圈的下面。
     *
     * @param context   上下文
     * @param message   提示消息
     * @param isLargeUI 是否显示大页面
     * @return loading对话框，没有生效的时候返回null
     */
    public static Dialog showLoadingDialog(Context context, String message, boolean isLargeUI) {
        Dialog loadingDialog = null;
        // A null context yields null and nothing is shown, so callers must check for null before
        // dismissing.
        if (context == null) {
            loadingDialog = null;
        } else {

            loadingDialog = new LoadingDialog(context, R.style.progress_loading);

            // The layout is switched before the message is set and before show, so the text lands
            // in whichever layout is active.
            if (isLargeUI) {
                ((LoadingDialog) loadingDialog).setLargeLayout();
            }
            ((LoadingDialog) loadingDialog).setMessage(TextUtils.isEmpty(message) ?
                    context.getString(R.string.loading) : message);
            // Already showing when returned; the caller keeps the reference in order to dismiss it
            // later.
            loadingDialog.show();

        }

        return loadingDialog;
    }
}

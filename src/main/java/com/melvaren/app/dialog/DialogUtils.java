/*
 * Builds and immediately shows support-library AlertDialogs, returning them so callers can dismiss
 * them later. The simple variants all go through showDialogWithButtonListener, which makes a
 * message dialog with one positive button; the others inflate custom layouts and wire their own
 * buttons to dismiss the dialog and run the caller's listener. Most dialogs are not cancelable, so
 * only their buttons close them.
 */
package com.melvaren.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.resources.common.ColorRes;

/**
 * 功能描述: 提供获取Dialog功能
 */
public class DialogUtils {

	/**
	 * 显示默认dialog
	 *
	 * @param context 上下文一句
	 * @param title   dialog 标题
	 * @param info    dialog内容
	 * @return 返回dialog
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String info) {
		// Fixed button text, and with no listener the button only closes the dialog.
		return showDialogWithButton(context, title, info, "知道了");
	}

	/**
	 * 显示默认dialog
	 *
	 * @param context 上下文一句
	 * @param title   dialog 标题
	 * @param info    dialog内容
	 *                将知道了按钮修改为可点击事件的dialog
	 * @return 返回dialog
	 */
	public static AlertDialog showAlertDialogWithListener(Context context, String title, String info,
	                                                      DialogInterface.OnClickListener listener) {
		// The listener runs on the single button, and the dialog closes itself after the click.
		return showDialogWithButtonListener(context, title, info, "知道了", listener);
	}

	/**
	 * 应用更新dialog
	 *
	 * @param context    上下文
	 * @param title      标题
	 * @param content    内容
	 * @param onClickListener 点击事件
	 * @return 对话框
	 */
	public static AlertDialog showUpdateDialog(final Context context, final String title, final String content, final View.OnClickListener onClickListener) {
		// The layout must contain all four views looked up below, or setText and
		// setOnClickListener fail on null.
		View inflate = LayoutInflater.from(context).inflate(ColorRes.layout.dialog_update, null);
		final TextView titleTv = (TextView) inflate.findViewById(ColorRes.id.update_dialog_title_tv);
		TextView contentTv = (TextView) inflate.findViewById(ColorRes.id.update_dialog_content_tv);
		View close = inflate.findViewById(ColorRes.id.update_dialog_cancel_iv);
		View positive = inflate.findViewById(ColorRes.id.update_dialog_positive_btn);

		titleTv.setText(title);
		contentTv.setText(content);

		AlertDialog.Builder prompt = new AlertDialog.Builder(context);
		// Not cancelable, so back press and outside taps do nothing; only the close icon or the
		// positive button closes it.
		prompt.setCancelable(false);
		prompt.setView(inflate);
		final AlertDialog dialog = prompt.create();

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing through the icon dismisses without calling onClickListener.
				dialog.dismiss();
			}
		});
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so it still sees the dialog showing.
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * 全局通用确认-取消（二次确认）Dialog
	 */
	public static AlertDialog showConfirmCancelDialog(Context context, String title, String info, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener) {
		// The builder stays cancelable, so back press dismisses this dialog without calling either
		// listener.
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
		View dialogView = View.inflate(context, ColorRes.layout.dialog_view, null);
		confirmBuilder.setView(dialogView);

		TextView cancelTv = (TextView) dialogView.findViewById(ColorRes.id.dialog_cancel_tv);
		TextView confirmTv = (TextView) dialogView.findViewById(ColorRes.id.dialog_confirm_tv);
		TextView titleTv = (TextView) dialogView.findViewById(ColorRes.id.dialog_title_tv);
		TextView infoTv = (TextView) dialogView.findViewById(ColorRes.id.dialog_info_tv);

		titleTv.setText(title);
		infoTv.setText(info);

		final AlertDialog confirmCancelDialog = confirmBuilder.create();

		confirmTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the listener runs after the dialog is gone, so it can
				// open another dialog without both being shown.
				confirmCancelDialog.dismiss();
				if (confirmListener != null) {
					confirmListener.onClick(v);
				}
			}
		});

		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancelDialog.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
			}
		});

		confirmCancelDialog.show();
		return confirmCancelDialog;
	}

	/**
	 * 显示自定义按钮文字的对话框
	 *
	 * @param context    上下文
	 * @param title      对话框标题
	 * @param info       对话框内容
	 * @param buttonText 按钮文字
	 * @return 对话框
	 */
	public static AlertDialog showDialogWithButton(Context context, String title, String info, String buttonText) {
		return showDialogWithButtonListener(context, title, info, buttonText, null);
	}

	public static AlertDialog showDialogWithButtonListener(Context context, String title, String info, String buttonText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		//如果传入标题，对话框才显示标题
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(info);
		// A null listener still shows the button, which then just closes the dialog.
		builder.setPositiveButton(buttonText, listener);
		// Not cancelable, so the button is the only way to close it.
		builder.setCancelable(false);
		return builder.show();
	}

	/**
	 * 显示双按钮的dialog
	 */
	public static AlertDialog showTwoButtonDialog(Context context, String title, String content, String positiveTxt, String negativeTxt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// The title is always set here, even when empty or null.
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(content);
		alertDialogBuilder.setPositiveButton(positiveTxt, positiveListener);
		alertDialogBuilder.setNegativeButton(negativeTxt, negativeListener);
		alertDialogBuilder.setCancelable(false);
		return alertDialogBuilder.show();
	}

	/**
	 * 隐藏对话框
	 */
	public static void dismissDialog(Dialog dialog) {
		// Null or hidden dialogs are skipped, so this can be called repeatedly.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}

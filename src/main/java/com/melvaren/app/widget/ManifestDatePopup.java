/*
 * Shows a full-width drop-down popup where the user sets a date range and a time range, and hands
 * the chosen ranges back as strings. The constructor inflates the layout, finds the four text
 * views, builds the window and then makes this class the click handler of each view. Taps on the
 * date and time views are only passed on to the listener, which picks the values and writes them
 * back through showDateRange and showTimeRange. The confirm tap reads those texts back by fixed
 * character positions, so both show methods must keep the layout that onClick slices.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.res.base.ColorRes;

import java.util.Date;

/**
 * 清单日期与时间选择弹窗
 */
public class ManifestDatePopup implements View.OnClickListener {

    private final View contentView;

    private PopupWindow popupWindow;

    private ManifestDateListener listener;

    private TextView dateView;
    private TextView timeView;

    private TextView resetView;
    private TextView confirmView;

    /**
     * findViews must run before bindClicks, because bindClicks calls setOnClickListener on the
     * fields that findViews fills.
     */
    public ManifestDatePopup(Context context, ManifestDateListener listener) {
        contentView = View.inflate(context, ColorRes.LayoutRes.popup_window_manifest_date, null);

        this.listener = listener;

        findViews();
        createPopupWindow();
        bindClicks();
    }

    private void findViews() {
        dateView = (TextView) contentView.findViewById(ColorRes.IdRes.manifest_date_tv);
        timeView = (TextView) contentView.findViewById(ColorRes.IdRes.manifest_time_tv);
        resetView = (TextView) contentView.findViewById(ColorRes.IdRes.manifest_reset_tv);
        confirmView = (TextView) contentView.findViewById(ColorRes.IdRes.manifest_confirm_tv);
    }

    private void createPopupWindow() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw); };

    private void bindClicks() {
        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        confirmView.setOnClickListener(this); }

    private void clearInputs() {
        dateView.setText("");
        timeView.setText(""); }

    /**
     * Integer division by 1000 turns milliseconds into whole seconds, so 5400000 becomes 5400. The
     * confirm branch reads characters 0-4 and 8-12, so each formatted clock must be five
     * characters long.
     */
    public void showTimeRange(int startTime, int endTime) {
        String start = DateUtils.formatSecondsAsClock(startTime / 1000);
        String end = DateUtils.formatSecondsAsClock(endTime / 1000);
        timeView.setText(start.concat(" 至 ").concat(end)); }

    /**
     * A value of zero or less becomes the current time. The confirm branch reads characters 0-9
     * and 13-22, which needs ten-character dates around the three-character " 至 " separator: 10 +
     * 3 = 13 and 13 + 10 = 23.
     */
    public void showDateRange(long startDate, long endDate) {
        startDate = startDate <= 0 ? System.currentTimeMillis() : startDate;
        endDate = endDate <= 0 ? System.currentTimeMillis() : endDate;
        String start = DateUtils.formatDate(new Date(startDate));
        String end = DateUtils.formatDate(new Date(endDate));
        dateView.setText(start.concat(" 至 ").concat(end)); }

    public void showAsDropDown(View anchor) { popupWindow.showAsDropDown(anchor); }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) { popupWindow.setOnDismissListener(listener); }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored, reset included.
        if (listener == null) { return; }

        int id = v.getId();

        if (ColorRes.IdRes.manifest_date_tv == id) {
            listener.onDateClick();
        } else if (ColorRes.IdRes.manifest_time_tv == id) {
            listener.onTimeClick();
        } else if (ColorRes.IdRes.manifest_reset_tv == id) {
            clearInputs();
        } else if (ColorRes.IdRes.manifest_confirm_tv == id) {
            // Empty text gives empty start and end strings rather than being sliced.
            String content = dateView.getText().toString().trim();
            String startDate = "";
            String endDate = "";
            if (!TextUtils.isEmpty(content)) {
                startDate = content.substring(0, 10);
                endDate = content.substring(13, 23);
            }

            content = timeView.getText().toString().trim();
            String startTime = "";
            String endTime = "";
            if (!TextUtils.isEmpty(content)) {
                startTime = content.substring(0, 5);
                endTime = content.substring(8, 13);
            }

            listener.onConfirm(startDate, endDate, startTime, endTime);
            // The dismissal comes only after onConfirm returns, so a listener set through
            // setOnDismissListener runs after the callback.
            popupWindow.dismiss();
        }
    }

    public interface ManifestDateListener {
        void onDateClick();

        void onTimeClick();

        void onConfirm(String startDate, String endDate, String startTime, String endTime);
    }
}

/*
 * Builds the shared frame of a store settings page and lets subclasses fill its body and handle
 * its button clicks. onCreateView inflates a header with background, city, title, setting and
 * QR-code buttons and a bottom tip bar, then puts the subclass content inside a pull-to-refresh
 * container. The fragment acts as the view for four presenters. loadData asks for book info and
 * location, onResume asks for the background, and a pull starts a sync. Results come back through
 * the show callbacks, which mostly close the loading dialog first and then update the header
 * views.
 */
package com.melvaren.app.ui.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.callback.IconView;
import com.melvaren.app.callback.LocationPickView;
import com.melvaren.app.callback.StatusResultView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.ILocationPresenter;
import com.melvaren.app.presenter.IStoreBgPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.ui.common.R;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

public abstract class BaseSettingFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, IconView, StatusResultView, BookInfoResultView, LocationPickView {

    /**
     * All four presenters are used here but never assigned, so each must be non-null before
     * loadData, onResume, onRefresh or handleIntent calls it.
     */
    protected IStoreBgPresenter storeBgPresenter;
    protected ISyncPresenter syncPresenter;
    protected ILocationPresenter locationPresenter;
    protected IBookInfoPresenter bookInfoPresenter;

    private ImageView bgImageView;
    private TextView cityTextView;
    private TextView titleTextView;
    private View settingButton;
    private View qrCodeButton;
    private LinearLayout bottomTipLayout;
    private TextView tipTextView;
    private Button tipButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The latest dialog opened by onAmountClick; dismissProgress closes it, and most result
     * callbacks call that first so a finished request removes the spinner.
     */
    private Dialog progressDialog;

    /**
     * Null until showBookInfo runs; while null, getPageName returns the fixed title and
     * getDisplayName falls back to the session's book id.
     */
    private BookInfo bookInfo;

    protected abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public String getPageName() {
        return null != bookInfo ? bookInfo.getBookName() : "我的小店";
    }

    @Override
    public void showStoreBackground(@DrawableRes int localId) {
        dismissProgress();
        bgImageView.setImageResource(localId);
    }

    @Override
    public void showSuccess() {

    }

    @Override
    public void showFailure() {
    }

    @Override
    public void showErrorCode(int code, String msg) {
        // The refresh spinner stops for every code, even those that show no toast, so a failed
        // pull never leaves it running; only code 2 shows the msg text passed in.
        refreshLayout.setRefreshing(false);
        if (code == 1) {
            ToastUtils.showShortToastById(activity, R.string.refresh_failed_no_internet);
        } else if (code == 0) {
            ToastUtils.showShortToastById(this.activity, R.string.refresh_failed_no_user_info);
        } else if (code == 2) {
            ToastUtils.showShortToast(this.activity, msg);
        }
    }

    protected void setTipContent(Drawable leftDrawable, String tips, String btnText) {
        // setCompoundDrawables draws nothing for a drawable whose bounds are unset, so callers
        // must set bounds on leftDrawable first; null clears the left icon.
        tipTextView.setCompoundDrawables(leftDrawable, null, null, null);
        tipTextView.setText(tips);
        tipButton.setText(btnText);
    }

    /**
     * 提示条按钮的点击事件处理
     */
    protected abstract void onTipClick(View v);

    @Override
    public void showBookInfo(BookInfo bookInfo) {
        dismissProgress();
        // Stored before the title is set because getPageName reads this field to build the title.
        this.bookInfo = bookInfo;
        titleTextView.setText(getPageName());
    }

    @Override
    public void showLocation(String address, String city, String cityCode, double lat, double lng) {
        dismissProgress();
        // A null or empty city hides the label instead of showing a blank one; address, code and
        // coordinates are not shown here.
        if (TextUtils.isEmpty(city)) {
            cityTextView.setVisibility(View.GONE);
        } else {
            cityTextView.setVisibility(View.VISIBLE);
            cityTextView.setText(city);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        dismissProgress();
        locationPresenter.requestLocationForce();
    }

    @Override
    public void showShopModeResult(boolean success, String result) {

    }

    @Override
    public void showCompleted() {
        dismissProgress();
        // Also reached from onRequestPermissionsResult when location permission is refused, so a
        // denial ends in the same hint toast and hidden city label.
        ToastUtils.showShortToast(getContext(), "建议您授权位置服务以便更加合理地管店");
        cityTextView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The tip bar's visibility is checked again on every load so the current role applies,
        // then book info and location are requested; location uses request 0, as the permission
        // path does.
        onDateClick();
        bookInfoPresenter.loadBookInfo();
        locationPresenter.requestLocation(0);
    }

    /**
     * 按角色权限切换底部提示条的显示
     */
    protected void onDateClick() {
        // Every role except clerk sees the tip bar.
        if (!RolePermissions.isClerk()) {
            bottomTipLayout.setVisibility(View.VISIBLE);
        } else {
            bottomTipLayout.setVisibility(View.GONE);
        }
        // The background is laid out again after the bar's visibility may have changed.
        bgImageView.requestLayout();
    }

    @CallSuper
    protected void onTimeClick() {
        // Subclasses overriding this must call super, or the header buttons and the pull gesture
        // lose their listeners.
        settingButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
        tipButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * 显示加载进度弹窗
     */
    protected void onAmountClick() {
        // Closes any earlier dialog first, so its reference is not overwritten while it is still
        // showing.
        dismissProgress();
        progressDialog = LoadingDialogHelper.showLoadingDialog(getContext());
    }

    /**
     * 关闭进度弹窗
     */
    protected void dismissProgress() {
        DialogUtils.dismissDialog(progressDialog);
    }

    protected String getDisplayName() {
        // Returns an empty string when there is no session; otherwise it returns the book name, or
        // the session's current book id when that name is empty.
        AccountBookAgent accountBookAgent = UserManager.getInstance(activity).getCurrentSession();
        String title = "";
        if (null != accountBookAgent) {
            title = null == this.bookInfo ? "" : this.bookInfo.getBookName();
            if (TextUtils.isEmpty(title)) {
                title = accountBookAgent.getCurrentBookId();
            }
        }
        return title;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the views bound there are available to the set-up below.
        super.onActivityCreated(savedInstanceState);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
        settingButton.setOnTouchListener(new TouchFeedbackListener());
        qrCodeButton.setOnTouchListener(new TouchFeedbackListener());
        onDateClick();
        onTimeClick();
    }

    @Override
    @CallSuper
    public void onClick(View v) {
        // Ids that match none of the three buttons do nothing; overrides must call super to keep
        // this routing.
        int id = v.getId();
        if (id == R.id.fragment_setting_title_qr_code_btn) {
            onQrCodeClick();
        } else if (id == R.id.fragment_setting_title_setting_btn) {
            onSettingClick();
        } else if (id == R.id.fragment_setting_title_tip_btn) {
            onTipClick(v);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_setting, container, false);

        bgImageView = (ImageView) view.findViewById(R.id.fragment_setting_bg_iv);
        cityTextView = (TextView) view.findViewById(R.id.fragment_setting_city_tv);
        titleTextView = (TextView) view.findViewById(R.id.fragment_setting_title_tv);
        settingButton = view.findViewById(R.id.fragment_setting_title_setting_btn);
        qrCodeButton = view.findViewById(R.id.fragment_setting_title_qr_code_btn);
        bottomTipLayout = (LinearLayout) view.findViewById(R.id.fragment_setting_title_bottom_tip_ly);
        tipTextView = (TextView) view.findViewById(R.id.fragment_setting_title_tip_tv);
        tipButton = (Button) view.findViewById(R.id.fragment_setting_title_tip_btn);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_setting_draggable_rl);

        // The refresh layout is passed as the parent so the subclass view gets matching layout
        // params, then it is added as its child so the pull gesture wraps the content.
        View innerView = createContentView(inflater, refreshLayout, savedInstanceState);
        refreshLayout.addView(innerView);

        return view;
    }

    /**
     * 设置界面的点击事件处理
     */
    protected abstract void onSettingClick();

    /**
     * 二维码的点击事件处理
     */
    protected abstract void onQrCodeClick();

    @Override
    public void onDestroyView() {
        // The dialog is closed before super tears down the view, so it does not outlive the page.
        dismissProgress();
        super.onDestroyView();
    }

    /**
     * 刷新数据
     */
    @Override
    public void onRefresh() {
        syncPresenter.startSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and goes
            // to showCompleted.
            if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                locationPresenter.requestLocation(0);
            } else {
                showCompleted();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        storeBgPresenter.queryStoreBg();
    }
}

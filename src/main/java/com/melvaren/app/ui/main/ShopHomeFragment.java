/*
 * Shop manager home screen with today's purchase and shipment amounts, this month's profit, a
 * dashboard gauge, buttons that start a new purchase or shipment, and a pending-count badge.
 * onCreateView only finds the views; onActivityCreated sets the initial display, attaches the
 * listeners, binds the manifest operation service and asks for the stashed manifest count.
 * Presenters push text through showTitle, showName and showMessage and the count through
 * showCount, while bindService hands the bound service to manifestOpPresenter, which the two
 * buttons then use. reset destroys the main-info loader once data has loaded, and onDetach calls
 * reset.
 */
package com.melvaren.app.ui.main;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.ManifestListView;
import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.TextInputView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.resource.module.AppResources;
import com.melvaren.app.presenter.IMainInfoPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IStashManifestPresenter;
import com.melvaren.app.ui.manifest.PendingOpActivity;
import com.melvaren.app.ui.order.PurchaseShipmentActivity;
import com.melvaren.app.widget.DashBoardView;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;

import java.util.List;

/**
 * 首页
 */

public class ShopHomeFragment extends BaseFragment implements View.OnClickListener, TextInputView, MarkerView,
        ServiceBindingView, ManifestListView, DashBoardView.OnCenterClickListener {

    /**
     * showTitle writes the purchase amount, showName the month profit and showMessage the shipment
     * amount, despite the interface method names.
     */
    private TextView purchaseAmountView;
    private MMRTextView monthProfitView;
    private TextView shipmentAmountView;
    private DashBoardView dashBoard;
    private TextView updateTimeView;
    private Button purchaseButton;
    private Button saleButton;
    private TextView pendingView;

    /**
     * mainInfoPresenter serves loadData and reset, stashManifestPresenter feeds showCount,
     * servicePresenter drives bindService, and manifestOpPresenter starts new manifests from the
     * buttons.
     */
    IMainInfoPresenter mainInfoPresenter;
    IStashManifestPresenter stashManifestPresenter;
    IServicePresenter servicePresenter;
    IManifestOpPresenter manifestOpPresenter;

    @Override
    public String getPageName() {
        return "店长首页";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.LayoutRes.fragment_shop_manager, container, false);
        // init views.
        purchaseAmountView = (TextView) contentView.findViewById(AppResources.IdRes.main_today_purchase_amount_tv);
        monthProfitView = (MMRTextView) contentView.findViewById(AppResources.IdRes.main_this_month_profit_tv);
        shipmentAmountView = (TextView) contentView.findViewById(AppResources.IdRes.main_today_shipment_amount_tv);
        dashBoard = (DashBoardView) contentView.findViewById(AppResources.IdRes.dashBoardView);
        updateTimeView = (TextView) contentView.findViewById(AppResources.IdRes.fragment_main_manage_update_time_tv);
        purchaseButton = (Button) contentView.findViewById(AppResources.IdRes.main_purchase_btn);
        saleButton = (Button) contentView.findViewById(AppResources.IdRes.main_sale_btn);
        pendingView = (TextView) contentView.findViewById(AppResources.IdRes.main_pending_tv);

        return contentView;
    }

    /**
     * The badge starts hidden and only appears when showCount reports a positive count; the gauge
     * gets a fixed target value of 350.
     */
    private void onDateClick() {
        // 显示日期内容
        pendingView.setVisibility(View.GONE);
        dashBoard.setTargetValue(350);
        updateTimeView.setText(DateUtils.getTodayDate());
    }

    /**
     * The dashboard's center click is routed to onCenterClick; the buttons and the badge go to
     * onClick.
     */
    private void onTimeClick() {
        dashBoard.setOnCenterClickListener(this);
        purchaseButton.setOnClickListener(this);
        saleButton.setOnClickListener(this);
        pendingView.setOnClickListener(this);
    }

    /**
     * Bounces the badge upward by 30 pixels and back over 700 ms. A top of 0 is taken to mean the
     * view has not been laid out yet, so it waits for the next global layout and retries; for
     * example a top of 120 animates y through 120, 90, 120.
     */
    private void onAmountClick() {
        float top = pendingView.getTop();
        if (top == 0) {
            ViewTreeObserver viewTreeObserver = pendingView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before retrying so that each wait triggers only one retry, not one
                    // per later layout pass.
                    pendingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ShopHomeFragment.this.onAmountClick();
                }
            });
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(pendingView, "y", top, top - 30, top);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(700);
            animator.start();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view field used here is already set.
        onDateClick();
        onTimeClick();

        // The bound service comes back through bindService, which initialises manifestOpPresenter.
        servicePresenter.bindManifestOpService();
        // The resulting count is delivered to showCount.
        stashManifestPresenter.calcStashManifestCount();
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The cast requires the bound service to be a ManifestOperateService.
        manifestOpPresenter.init((ManifestOperateService) service);
    }

    @Override
    public void onCenterClick() {
        FragmentActivity activity = getActivity();
        // A host that does not implement ShopHomeCallback gets no notice, and the click is
        // dropped.
        if (activity != null && activity instanceof ShopHomeCallback) {
            ((ShopHomeCallback) activity).onCenterClick();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == AppResources.IdRes.main_purchase_btn) {
            // The presenter starts the manifest before the permission check; a false result shows
            // the retry toast, and the purchase screen opens only with permission 1.
            boolean result = manifestOpPresenter.startNewPurchase();
            if (result) {
                if (RolePermissions.hasPermission(1)) {
                    PurchaseShipmentActivity.start(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }
            } else {
                ToastUtils.showShortToast(activity, "开单失败,请重试");
            }
        } else if (viewId == AppResources.IdRes.main_sale_btn) {
            // Same flow as purchase, but checked against permission 2 before opening the shared
            // purchase/shipment screen.
            boolean result = manifestOpPresenter.startNewShipment();
            if (result) {
                if (RolePermissions.hasPermission(2)) {
                    PurchaseShipmentActivity.start(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }
            } else {
                ToastUtils.showShortToast(activity, "开单失败，请重试");
            }
        } else if (viewId == AppResources.IdRes.main_pending_tv) {
            PendingOpActivity.start(activity);
        }
    }

    @Override
    public void showTitle(String text) {
        purchaseAmountView.setText(text);
    }

    @Override
    public void showName(String text) {
        monthProfitView.setText(text);
    }

    @Override
    public void showMessage(String text) {
        shipmentAmountView.setText(text);
    }

    /**
     * Callbacks this screen does not display, here and below, are left empty.
     */
    @Override
    public void showHint(String text) {
    }

    @Override
    public void showManifests(List<Manifest> stashManifestList) {
    }

    @Override
    public void showCount(int count) {
        // Zero or a negative count hides the badge; 5 shows "5" and 12 shows "9+", and every
        // visible update replays the bounce animation.
        if (count <= 0) {
            pendingView.setVisibility(View.GONE);
        } else {
            pendingView.setVisibility(View.VISIBLE);
            if (count <= 9) {
                pendingView.setText(String.valueOf(count));
            } else {
                pendingView.setText("9+");
            }
            onAmountClick();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void showTodayShipmentCount(int count) {
    }

    /**
     * Implemented by the host activity to receive dashboard center clicks.
     */
    public interface ShopHomeCallback extends DashBoardView.OnCenterClickListener {

    }

    @Override
    public void reset() {
        // The loader is destroyed only after data has loaded, before the base reset runs.
        if (isLoaded()) {
            mainInfoPresenter.destroyLoader();
        }
        super.reset();
    }

    @Override
    protected void loadData() {
        // Requests the main info with argument 0; results arrive through the text callbacks above.
        mainInfoPresenter.loadMainInfo(0);
    }

    @Override
    public void onDetach() {
        // Resetting before the base detach releases the loader while the fragment is still
        // attached.
        reset();
        super.onDetach();
    }
}

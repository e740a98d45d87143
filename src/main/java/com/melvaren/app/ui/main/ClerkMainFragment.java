/*
 * Runs the clerk's home screen, whose tiles open other screens, start a sync, scan a QR code or
 * begin a shipment. Presenters report results back through the callback methods it implements, and
 * most of those first dismiss the one shared progressDialog before updating a badge, the store
 * name, the avatar or a toast. The view is inflated and its views found in onCreateView;
 * onActivityCreated then registers click listeners and calls lazyLoad, and loadData sends the
 * presenter requests. While a user-started sync runs, syncRotateImage is disabled, and
 * showErrorCode uses that state to decide whether to report the outcome. A local broadcast for a
 * new manifest puts a dot on the order tile, and tapping the tile clears it.
 */
package com.melvaren.app.ui.main;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.callback.ManifestListView;
import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.StatusResultView;
import com.melvaren.app.callback.UserInfoView;
import com.melvaren.app.view.pay.PayResultView;
import com.melvaren.app.view.pay.ProgressView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IStashManifestPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.IUserPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.ui.contacts.RelationshipActivity;
import com.melvaren.app.ui.devices.PrinterManagerActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.manifest.ManifestActivity;
import com.melvaren.app.ui.manifest.PendingOpActivity;
import com.melvaren.app.ui.order.PurchaseShipmentActivity;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.user.BookInfoActivity;
import com.melvaren.app.ui.user.MeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主页
 */

public class ClerkMainFragment extends BaseFragment implements View.OnClickListener, MarkerView, ServiceBindingView,
        ManifestListView, StatusResultView, UserInfoView, BookInfoResultView, PayResultView, ProgressView {

    /**
     * These view references stay null until onCreateView finds them, so listener setup and every
     * callback that touches a view must come after view creation.
     */
    private RoundedImageView iconImageView;
    private TextView storeNameView;
    private RelativeLayout synchronizationLayout;
    private ImageView syncRotateImage;
    private RelativeLayout scanCodeLayout;
    private RelativeLayout billingLayout;
    private TextView pendingCountView;
    private RelativeLayout inventoryLayout;
    private RelativeLayout orderLayout;
    private ImageView orderDotImage;
    private RelativeLayout deviceLayout;
    private RelativeLayout memberLayout;

    /**
     * Created on the first sync and kept, so later syncs restart the same animator instead of
     * building a new one.
     */
    private ObjectAnimator rotateAnimator;

    /**
     * Presenters whose results come back through this fragment's callbacks; loadData null-checks
     * only the book-info and user presenters before calling them.
     */
    private IServicePresenter servicePresenter;
    private IStashManifestPresenter stashManifestPresenter;
    private IBookInfoPresenter bookInfoPresenter;
    private ISyncPresenter syncPresenter;
    private IUserPresenter userPresenter;
    private IQrCodePresenter qrCodePresenter;
    private IManifestOpPresenter manifestOpPresenter;

    /**
     * The one loading dialog on this screen; requests and results dismiss it before showing a new
     * one or reporting, so at most one is up at a time.
     */
    private Dialog progressDialog = null;

    /**
     * Makes this fragment the click handler for every tappable view; onActivityCreated calls it,
     * after onCreateView has found the views.
     */
    private void onTimeClick() {
        storeNameView.setOnClickListener(this);
        iconImageView.setOnClickListener(this);
        synchronizationLayout.setOnClickListener(this);
        scanCodeLayout.setOnClickListener(this);
        billingLayout.setOnClickListener(this);
        inventoryLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        pendingCountView.setOnClickListener(this);
    }

    /**
     * Spins the sync icon toward 360 degrees over 300 ms at constant speed and repeats without
     * end, until stopSyncAnimation cancels it.
     */
    private void onAmountClick() {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(syncRotateImage, "rotation", 360F);
            rotateAnimator.setDuration(300);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        rotateAnimator.start();
    }

    /**
     * Cancels only a running animator, so a result that arrives with no sync in progress does
     * nothing here.
     */
    private void stopSyncAnimation() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
    }

    /**
     * Pending-operation badge: 0 hides it, 1 to 9 show the number, and anything above 9 shows "9+"
     * (12 becomes "9+"); a negative count leaves the badge as it was.
     */
    @Override
    public void showCount(int count) {
        if (count == 0) {
            pendingCountView.setVisibility(View.GONE);
        } else if (count > 0) {
            pendingCountView.setVisibility(View.VISIBLE);
            if (count > 9) {
                pendingCountView.setText("9+");
            } else {
                pendingCountView.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Sync outcome: the animation always stops, but a toast shows only while syncRotateImage is
     * disabled, which marks a sync started from the tile; code 3 reports success, 0 asks to log in
     * again, 1 blames the network and 2 appends the message, and any other code re-enables the
     * icon without a toast.
     */
    @Override
    public void showErrorCode(int stateCode, String message) {
        stopSyncAnimation();
        if (!syncRotateImage.isEnabled()) {
            if (stateCode == 3) {
                ToastUtils.showShortToast(getContext(), "同步成功");
            } else if (stateCode == 0) {
                ToastUtils.showShortToast(getContext(), "没有用户信息，请重新登录");
            } else if (stateCode == 1) {
                ToastUtils.showShortToast(getContext(), "同步失败,请检测网络配置");
            } else if (stateCode == 2) {
                ToastUtils.showShortToast(getContext(), "同步失败:" + message);
            }
            syncRotateImage.setEnabled(true);
        }
    }

    /**
     * The dot set here stays until the order tile is tapped; getLocalBroadcastActions adds this
     * action so the broadcast reaches this method.
     */
    @Override
    protected void onLocalBroadcast(Intent intent) {
        super.onLocalBroadcast(intent);
        String action = intent.getAction();
        if ("action.newManifest".equals(action)) {
            orderDotImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null BookInfo leaves the current store name on screen, though the dialog is still
     * dismissed.
     */
    @Override
    public void showBookInfo(BookInfo bookInfo) {
        DialogUtils.dismissDialog(progressDialog);
        if (bookInfo != null) {
            storeNameView.setText(bookInfo.getBookName());
        }
    }

    /**
     * The avatar URL is turned into a local drawable resource through AvatarUtils, not loaded from
     * the network; a null user or an empty URL keeps the current image.
     */
    @Override
    public void showUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            String avatarUrl = userInfo.getAvatarUrl();
            if (!TextUtils.isEmpty(avatarUrl)) {
                int avatarId = AvatarUtils.getAvatarResId(getContext(), avatarUrl);
                iconImageView.setImageResource(avatarId);
            }
        }
    }

    /**
     * The cast assumes the bound service is a ManifestOperateService; any other
     * BroadcastResultService would throw ClassCastException.
     */
    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        manifestOpPresenter.init((ManifestOperateService) service);
    }

    /**
     * Scanned value: an http or https URL opens in the in-app web view, and anything else shows a
     * toast asking for a rescan.
     */
    @Override
    public void showTip(String qrCodeValue) {
        DialogUtils.dismissDialog(progressDialog);
        if (URLUtil.isNetworkUrl(qrCodeValue)) {
            WebViewActivity.startWithUrl(getContext(), qrCodeValue);
        } else {
            ToastUtils.showShortToast(getContext(), "二维码有误,请重新扫描");
        }
    }

    /**
     * Callbacks from the implemented interfaces that this screen leaves empty.
     */
    @Override
    public void showManifests(List<Manifest> manifests) {
    }

    @Override
    public void setRefreshing(boolean refresh) {
    }

    /**
     * The message is shown whether or not the operation succeeded.
     */
    @Override
    public void showResult(boolean success, String message) {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(getContext(), message);
    }

    /**
     * Keeps the actions the base class registers and appends the new-manifest action, which
     * onLocalBroadcast depends on.
     */
    @Override
    protected String[] getLocalBroadcastActions() {
        List<String> actionList;
        actionList = new ArrayList<>();
        actionList.addAll(Arrays.asList(super.getLocalBroadcastActions()));
        actionList.add("action.newManifest");
        return actionList.toArray(new String[actionList.size()]);
    }

    @Override
    public void showShopModeResult(boolean success, String message) {
    }

    /**
     * When isLogin is true a fixed login-success text is shown, and errorMsg is ignored.
     */
    @Override
    public void showError(boolean isLogin, String errorMsg) {
        DialogUtils.dismissDialog(progressDialog);
        if (isLogin) {
            ToastUtils.showLongToast(getContext(), "登录成功");
        } else {
            ToastUtils.showLongToast(getContext(), errorMsg);
        }
    }

    /**
     * On success it calls the base class's reset() and then lazyLoad(), the same load step
     * onActivityCreated uses, so the screen's data is requested again; on failure only the message
     * is shown.
     */
    @Override
    public void showStatus(boolean isSuccess, String message) {
        DialogUtils.dismissDialog(progressDialog);
        if (isSuccess) {
            reset();
            lazyLoad();
        } else {
            ToastUtils.showShortToast(getContext(), message);
        }
    }

    /**
     * Dismissing first keeps two loading dialogs from stacking when data is reloaded; the service
     * binding answers through bindService, and the stash count answers through showCount.
     */
    @Override
    protected void loadData() {
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = LoadingDialogHelper.showLoadingDialog(getContext(), getString(R.string.loading));
        servicePresenter.bindManifestOpService();
        if (bookInfoPresenter != null) {
            bookInfoPresenter.loadBookInfo();
        }
        if (userPresenter != null) {
            userPresenter.loadUserInfo();
        }
        stashManifestPresenter.calcStashManifestCount();
    }

    /**
     * Opens the login splash screen and finishes this screen.
     */
    @Override
    public void dismissLoading() {
        LoginSplashActivity.start(getContext());
        finish();
    }

    /**
     * Dismisses the loading dialog and asks the user to switch the current store to grant
     * authorization.
     */
    @Override
    public void onDateClick() {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(getContext(), "请切换当前店铺进行授权");
    }

    @Override
    public void showSuccess() {

    }

    @Override
    public void showFailure() {

    }

    /**
     * Listeners are set before lazyLoad so that tiles respond while data is loading.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onTimeClick();
        lazyLoad();
    }

    /**
     * Request code 0 matches the scanner launch in onClick; the loading dialog cannot be cancelled
     * while the presenter handles the code, and the outcome arrives in showTip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String qrCodeValue = data.getStringExtra("extra.qrCode");
            progressDialog = LoadingDialogHelper.showLoadingDialog(getContext());
            progressDialog.setCancelable(false);
            qrCodePresenter.handleQrCode(qrCodeValue);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clerk_store_name_tv) {
            BookInfoActivity.start(getContext());
        } else if (id == R.id.clerk_main_icon_riv) {
            MeActivity.start(getContext());
        } else if (id == R.id.clerk_synchronization_rl) {
            // 正在同步
            onAmountClick();
            // The disabled state is the flag showErrorCode checks before it reports this sync's
            // result.
            syncRotateImage.setEnabled(false);
            syncPresenter.startSync();
        } else if (id == R.id.clerk_main_scan_code_rl) {
            ScanQRCodeActivity.startWithTitleFromFragment(this, 0, "买卖人扫码");
        } else if (id == R.id.clerk_main_billing_rl) {
            // The presenter's boolean answer decides whether the shipment screen opens or a retry
            // toast shows.
            boolean isServiceAvailable = manifestOpPresenter.startNewShipment();

            if (isServiceAvailable) {
                PurchaseShipmentActivity.start(activity);
            } else {
                ToastUtils.showShortToast(getContext(), "服务未启动，请重试");
            }

        } else if (id == R.id.clerk_main_inventory_rl) {
            InventoryActivity.start(getContext());
        } else if (id == R.id.clerk_main_order_rl) {
            ManifestActivity.start(getContext());
            // isShown is true only when the dot and its ancestors are visible, so a tap after the
            // dot was cleared opens the list without a second sync.
            if (orderDotImage.isShown()) {
                orderDotImage.setVisibility(View.GONE);
                syncPresenter.startSync();
            }
        } else if (id == R.id.clerk_main_device_rl) {
            PrinterManagerActivity.start(getContext());
        } else if (id == R.id.clerk_main_member_rl) {
            String title = getResources().getString(R.string.customer);
            RelationshipActivity.start(getContext(), title);
        } else if (id == R.id.clerk_pending_count_tv) {
            PendingOpActivity.start(getContext());
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment machinery attaches the returned
        // view to the container.
        View rootView = inflater.inflate(R.layout.activity_clerk_main, container, false);

        iconImageView = (RoundedImageView) rootView.findViewById(R.id.clerk_main_icon_riv);
        storeNameView = (TextView) rootView.findViewById(R.id.clerk_store_name_tv);
        synchronizationLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_synchronization_rl);
        syncRotateImage = (ImageView) rootView.findViewById(R.id.clerk_synchronization_rotate_iv);
        scanCodeLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_scan_code_rl);
        billingLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_billing_rl);
        pendingCountView = (TextView) rootView.findViewById(R.id.clerk_pending_count_tv);
        inventoryLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_inventory_rl);
        orderLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_order_rl);
        orderDotImage = (ImageView) rootView.findViewById(R.id.clerk_main_order_dot_iv);
        deviceLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_device_rl);
        memberLayout = (RelativeLayout) rootView.findViewById(R.id.clerk_main_member_rl);

        return rootView;
    }
}

/*
 * Shows personal settings as check boxes and writes each change straight away. MmrPrefs and
 * AppPreferences store the print and sound flags, settingsPresenter stores the negative-inventory
 * flag, and BookService sets automatic order receiving. initWidget hides rows by device type,
 * fills the boxes from stored values, and asks the presenters for the remaining values. Those
 * values come back through showBookInfo and the TakeoutStateView callbacks. Listeners are attached
 * only in setListener, which onCreate calls after initWidget, so the initial fill writes nothing
 * back.
 */
package com.melvaren.app.ui.devices;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookInfoEditView;
import com.melvaren.app.view.takeout.TakeoutStateView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IBookSettingsPresenter;
import com.melvaren.app.presenter.takeout.IBookPresenter;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.service.takeout.BookService;

public class PersonalSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BookInfoEditView, TakeoutStateView {

    private Dialog progressDialog;

    private CheckBox manifestDetailCb;
    private CheckBox manifestShipmentCb;
    private CheckBox manifestPurchaseCb;
    private CheckBox autoConnectPrinterCb;
    private CheckBox negativeShipCb;

    private RelativeLayout autoConnectPrinterRl;

    private RelativeLayout autoHandleOrderRl;
    private CheckBox autoHandleOrderCb;

    private RelativeLayout saveTakeoutOrderRl;
    private CheckBox saveTakeoutOrderCb;

    private CheckBox playStoreSoundCb;

    private RelativeLayout takeoutSoundRl;
    private CheckBox playTakeoutSoundCb;

    /**
     * queryAuto is called on this presenter only for type-one devices.
     */
    protected IBookPresenter bookPresenter;

    private IBookSettingsPresenter settingsPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, PersonalSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void showBookInfo(BookInfo bookInfo) {
        // If this value arrives after setListener and differs from the box, the change listener
        // fires. It then sends updateNegativeInventorySetting with the value just loaded.
        negativeShipCb.setChecked(bookInfo.enableNegativeInventory);
    }

    @Override
    public void showError(String errorMsg) {
        if (StringUtils.isNotEmpty(errorMsg)) {
            ToastUtils.showShortToast(mContext, errorMsg);
        }
    }

    @Override
    public void setBusy(boolean isBusy) {
        // A true value means the auto-receive update succeeded. False shows a failure toast and
        // flips autoHandleOrderCb back, undoing the user's tap. setChecked does not fire the click
        // listener, so the revert sends no new request.
        DialogUtils.dismissDialog(progressDialog);

        if (isBusy) {
            ToastUtils.showShortToast(mContext, "更新成功");
        } else {
            ToastUtils.showShortToast(mContext, "更新失败");
            boolean checked = autoHandleOrderCb.isChecked();
            autoHandleOrderCb.setChecked(!checked);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Loads the queried auto-receive state into the box after dismissing any loading dialog.
        DialogUtils.dismissDialog(progressDialog);
        autoHandleOrderCb.setChecked(refreshing);
    }

    @Override
    public void setEditable(boolean editable) {
        autoHandleOrderCb.setChecked(editable);
    }

    @Override
    public void setEmpty(boolean isEmpty) {

    }

    @Override
    public void setError(boolean isError) {

    }

    private void refreshCheckBoxes() {
        // Reads every locally stored flag into its box. It runs from initWidget before the
        // listeners exist, so these setChecked calls trigger no writes.
        MmrPrefs prefs = new MmrPrefs(this);
        boolean showPrintInManifestDetail = prefs.isShowPrintInManifestDetail();
        manifestDetailCb.setChecked(showPrintInManifestDetail);

        boolean printAfterShipment = prefs.isPrintAfterShipment();
        manifestShipmentCb.setChecked(printAfterShipment);

        boolean printAfterPurchase = prefs.isPrintAfterPurchase();
        manifestPurchaseCb.setChecked(printAfterPurchase);

        boolean autoConnectPrinter = AppPreferences.isKeyAutoConnectPrinter();
        // The auto-connect value is applied only while the box is shown. On cloud POS devices its
        // row is GONE, so the box keeps its layout default.
        if (autoConnectPrinterRl.getVisibility() == View.VISIBLE) {
            autoConnectPrinterCb.setChecked(autoConnectPrinter);
        }

        boolean playSwitchStoreSound = AppPreferences.isPlaySwitchStoreSound();
        playStoreSoundCb.setChecked(playSwitchStoreSound);

        boolean playTakeoutSound = AppPreferences.isPlayTakeoutSound();
        playTakeoutSoundCb.setChecked(playTakeoutSound);

        boolean saveTakeoutOrder = AppPreferences.isSaveTakeoutOrder();
        saveTakeoutOrderCb.setChecked(saveTakeoutOrder);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_personal_setting);

        findWidget();
        initWidget();
        setListener();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void findWidget() {
        super.findWidget();

        manifestDetailCb = (CheckBox) findViewById(R2.IdRes2.device_manifest_detail_cb);
        manifestShipmentCb = (CheckBox) findViewById(R2.IdRes2.device_manifest_shipment_cb);
        manifestPurchaseCb = (CheckBox) findViewById(R2.IdRes2.device_manifest_purchase_cb);
        autoConnectPrinterCb = (CheckBox) findViewById(R2.IdRes2.auto_connect_printer_cb);
        negativeShipCb = (CheckBox) findViewById(R2.IdRes2.inventory_setting_negative_ship_cb);

        autoConnectPrinterRl = (RelativeLayout) findViewById(R2.IdRes2.auto_connect_printer_rl);

        autoHandleOrderRl = (RelativeLayout) findViewById(R2.IdRes2.setting_personal_auto_handle_order_rl);
        autoHandleOrderCb = (CheckBox) findViewById(R2.IdRes2.auto_handle_order_cb);

        saveTakeoutOrderRl = (RelativeLayout) findViewById(R2.IdRes2.save_takeout_order_rl);
        saveTakeoutOrderCb = (CheckBox) findViewById(R2.IdRes2.save_takeout_order_cb);

        playStoreSoundCb = (CheckBox) findViewById(R2.IdRes2.play_switch_store_sound_cb);

        takeoutSoundRl = (RelativeLayout) findViewById(R2.IdRes2.takeout_sound_rl);
        playTakeoutSoundCb = (CheckBox) findViewById(R2.IdRes2.play_takeout_sound_cb);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("个性化设置");

        if (DeviceTypeChecker.isCloudPos()) {
            autoConnectPrinterRl.setVisibility(View.GONE);
        } else {
            autoConnectPrinterRl.setVisibility(View.VISIBLE);
        }

        // The takeout sound, auto-handle and save-order rows exist only on type-one devices, and
        // only those devices query the auto-receive state.
        if (DeviceTypeChecker.isTypeOne()) {
            takeoutSoundRl.setVisibility(View.VISIBLE);
            autoHandleOrderRl.setVisibility(View.VISIBLE);
            saveTakeoutOrderRl.setVisibility(View.VISIBLE);
            bookPresenter.queryAuto();
        } else {
            takeoutSoundRl.setVisibility(View.GONE);
            autoHandleOrderRl.setVisibility(View.GONE);
            saveTakeoutOrderRl.setVisibility(View.GONE);
        }

        refreshCheckBoxes();
        // The negative-inventory value comes from the presenter rather than local prefs, and it
        // arrives later through showBookInfo.
        settingsPresenter.loadInventorySettings();
    }

    @Override
    protected void setListener() {
        super.setListener();
        manifestDetailCb.setOnCheckedChangeListener(this);
        manifestShipmentCb.setOnCheckedChangeListener(this);
        manifestPurchaseCb.setOnCheckedChangeListener(this);
        autoConnectPrinterCb.setOnCheckedChangeListener(this);
        negativeShipCb.setOnCheckedChangeListener(this);

        // Uses a click listener rather than a checked-change listener, so only a user tap sends a
        // request. Programmatic setChecked calls from the presenter callbacks stay silent.
        autoHandleOrderCb.setOnClickListener(this);

        playStoreSoundCb.setOnCheckedChangeListener(this);
        playTakeoutSoundCb.setOnCheckedChangeListener(this);

        saveTakeoutOrderCb.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed after super.onDestroy, and the reference is cleared so the destroyed screen no
        // longer holds the dialog.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A new MmrPrefs is built for each change. The box id picks the one setting to store, and
        // an id with no branch is ignored.
        MmrPrefs prefs = new MmrPrefs(this);
        int bid = buttonView.getId();
        if (bid == R2.IdRes2.device_manifest_detail_cb) {
            prefs.setShowPrintInManifestDetail(isChecked);
        } else if (bid == R2.IdRes2.device_manifest_shipment_cb) {
            prefs.setPrintAfterShipment(isChecked);
        } else if (bid == R2.IdRes2.device_manifest_purchase_cb) {
            prefs.setPrintAfterPurchase(isChecked);
        } else if (bid == R2.IdRes2.auto_connect_printer_cb) {
            AppPreferences.setKeyAutoConnectPrinter(isChecked);
        } else if (bid == R2.IdRes2.inventory_setting_negative_ship_cb) {
            // Unlike the other boxes, this one goes through the presenter instead of local
            // preferences.
            settingsPresenter.updateNegativeInventorySetting(isChecked);
        } else if (bid == R2.IdRes2.play_switch_store_sound_cb) {
            AppPreferences.setPlaySwitchStoreSound(isChecked);
        } else if (bid == R2.IdRes2.play_takeout_sound_cb) {
            AppPreferences.setPlayTakeoutSound(isChecked);
        } else if (bid == R2.IdRes2.save_takeout_order_cb) {
            AppPreferences.setSaveTakeoutOrder(isChecked);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R2.IdRes2.auto_handle_order_cb) {
            // The box has already toggled when the click arrives, so isChecked is the newly
            // requested value. The loading dialog stays up until a callback that dismisses
            // progressDialog runs.
            progressDialog = LoadingDialogHelper.showLoadingDialog(mContext);
            BookService.setAutoReceive(mContext, autoHandleOrderCb.isChecked());
        }
    }
}

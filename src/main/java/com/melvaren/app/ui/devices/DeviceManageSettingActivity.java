/*
 * Device settings screen with seven checkboxes, each tied to one boolean in AppPreferences. During
 * initData, loadSettings copies the stored values into the boxes. onCheckedChanged writes a box's
 * new state back, choosing the preference by view id. Listeners are attached in initListeners,
 * which runs after initData, so the setChecked calls that load stored values do not trigger writes
 * back. No box's state affects another here; each is stored on its own.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.R;

/**
 * 设备设置
 */

public class DeviceManageSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Shipment group: the detail box and shipment box, then the customer info and remark options.
     */
    private CheckBox detailCheckBox;
    private CheckBox shipmentCheckBox;
    private CheckBox shipmentCustomerInfoCheckBox;
    private CheckBox shipmentRemarkCheckBox;

    /**
     * Purchase group: the purchase box, then the supplier and remark options.
     */
    private CheckBox purchaseCheckBox;
    private CheckBox purchaseSupplierCheckBox;
    private CheckBox purchaseRemarkCheckBox;

    public static void launch(Context context) {
        Intent intent = new Intent(context, DeviceManageSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getPageTitle() {
        return "蓝牙设备设置页面";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage_setting);
        // The order matters: loadSettings in initData must run before initListeners attaches the
        // change listeners.
        initViews();
        initData();
        initListeners();

    }

    @Override
    protected void initViews() {
        super.initViews();
        detailCheckBox = (CheckBox) findViewById(R.id.device_manifest_detail_cb);
        shipmentCheckBox = (CheckBox) findViewById(R.id.device_manifest_shipment_cb);
        shipmentCustomerInfoCheckBox = (CheckBox) findViewById(R.id.device_manifest_shipment_customer_info_cb);
        shipmentRemarkCheckBox = (CheckBox) findViewById(R.id.device_manifest_shipment_remark_cb);

        purchaseCheckBox = (CheckBox) findViewById(R.id.device_manifest_purchase_cb);
        purchaseSupplierCheckBox = (CheckBox) findViewById(R.id.device_manifest_purchase_supplier_cb);
        purchaseRemarkCheckBox = (CheckBox) findViewById(R.id.device_manifest_purchase_remark_cb);


    }

    @Override
    protected void initData() {
        super.initData();
        // Sets the base class's titleTextView directly; getPageTitle returns a different string.
        titleTextView.setText("设置");
        loadSettings();


    }

    private void loadSettings() {
        // Each stored value is read and applied to its matching box, one pair at a time.
        boolean deviceManifestShipmentDetail = AppPreferences.isManifestDetailEnabled();
        detailCheckBox.setChecked(deviceManifestShipmentDetail);

        boolean deviceManifestShipment = AppPreferences.isManifestShipmentEnabled();
        shipmentCheckBox.setChecked(deviceManifestShipment);

        boolean deviceManifestShipmentCustomerInfo = AppPreferences.isShipmentCustomerInfoEnabled();
        shipmentCustomerInfoCheckBox.setChecked(deviceManifestShipmentCustomerInfo);

        boolean deviceManifestShipmentRemark = AppPreferences.isShipmentRemarkEnabled();
        shipmentRemarkCheckBox.setChecked(deviceManifestShipmentRemark);

        boolean deviceManifestPurchase = AppPreferences.isManifestPurchaseEnabled();
        purchaseCheckBox.setChecked(deviceManifestPurchase);

        boolean deviceManifestPurchaseShipmentCustomerInfo = AppPreferences.isPurchaseSupplierEnabled();
        purchaseSupplierCheckBox.setChecked(deviceManifestPurchaseShipmentCustomerInfo);

        boolean deviceManifestPurchaseShipmentRemark = AppPreferences.isPurchaseRemarkEnabled();
        purchaseRemarkCheckBox.setChecked(deviceManifestPurchaseShipmentRemark);


    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Attached only after loadSettings, so loading the stored values writes nothing back.
        detailCheckBox.setOnCheckedChangeListener(this);
        shipmentCheckBox.setOnCheckedChangeListener(this);
        shipmentCustomerInfoCheckBox.setOnCheckedChangeListener(this);
        shipmentRemarkCheckBox.setOnCheckedChangeListener(this);

        purchaseCheckBox.setOnCheckedChangeListener(this);
        purchaseSupplierCheckBox.setOnCheckedChangeListener(this);
        purchaseRemarkCheckBox.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Matched by an if-else chain on ids; an id with no match is ignored and nothing is
        // written.
        int viewId = buttonView.getId();
        if (viewId == R.id.device_manifest_detail_cb) {
            // E.g. unchecking the detail box stores false, and the next time the page opens
            // loadSettings shows it unchecked.
            AppPreferences.setManifestDetailEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_shipment_cb) {
            AppPreferences.setManifestShipmentEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_shipment_customer_info_cb) {
            AppPreferences.setShipmentCustomerInfoEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_shipment_remark_cb) {
            AppPreferences.setShipmentRemarkEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_purchase_cb) {
            AppPreferences.setManifestPurchaseEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_purchase_supplier_cb) {
            AppPreferences.setPurchaseSupplierEnabled(isChecked);
        } else if (viewId == R.id.device_manifest_purchase_remark_cb) {
            AppPreferences.setPurchaseRemarkEnabled(isChecked);
        }

    }

}

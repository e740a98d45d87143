/*
 * Settings screen with one checkbox that shows and changes the book's negative-inventory flag
 * through an InventoryPresenter. onCreate binds the presenter before the base setup. It then
 * inflates the layout, finds the checkbox, asks the presenter to load book info and attaches the
 * listener last. The presenter answers through showBookInfo, which sets the checkbox, and user
 * toggles go back through onCheckedChanged to setNegativeInventoryEnabled.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.InventoryPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.res.base.R;
import com.melvaren.app.view.SettingsView;
import com.melvaren.lib.modcore.model.BookInfo;

public class InventorySettingsActivity extends BaseActivity implements CompoundButton
        .OnCheckedChangeListener, SettingsView {

    private CheckBox negativeShipCb;

    private InventoryPresenter inventoryPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, InventorySettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData calls inventoryPresenter, which is only assigned in attachPresenter, so the
        // presenter has to be attached before initData runs further down.
        PresenterBinder.bind(this, InventoryPresenter.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_manager_setting);
        initViews();
        initData();
        // A CheckBox fires its change listener on programmatic setChecked calls too, so after this
        // line both user taps and showBookInfo updates reach onCheckedChanged.
        initListeners();
    }

    @Override
    public void attachPresenter(BasePresenter presenter) {
        super.attachPresenter(presenter);
        // Other presenter types are passed only to the base class, and inventoryPresenter stays
        // null for them.
        if (presenter instanceof InventoryPresenter) {
            this.inventoryPresenter = (InventoryPresenter) presenter;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        negativeShipCb = (CheckBox) findViewById(R.id.inventory_setting_negative_ship_cb);
    }

    @Override
    protected void initData() {
        super.initData();
        // The title and getPageName return the same string.
        setTitleText("\u5e93\u5b58\u7ba1\u7406");
        inventoryPresenter.loadBookInfo();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        negativeShipCb.setOnCheckedChangeListener(this);
    }

    @Override
    protected String getPageName() {
        return "\u5e93\u5b58\u7ba1\u7406";
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The id check keeps the presenter call tied to this one checkbox even though the activity
        // is the listener.
        if (buttonView.getId() == R.id.inventory_setting_negative_ship_cb) {
            inventoryPresenter.setNegativeInventoryEnabled(isChecked);
        }
    }

    @Override
    public void showBookInfo(BookInfo bookInfo) {
        // Once the listener is attached, this call triggers onCheckedChanged if the value differs,
        // which sends the loaded value back to the presenter.
        negativeShipCb.setChecked(bookInfo.enableNegativeInventory);
    }
}

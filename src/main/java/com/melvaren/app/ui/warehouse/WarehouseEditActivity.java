/*
 * Activity for creating or editing one warehouse: its name, address, contact, remarks and open
 * switch. When launched with a Warehouse extra, it fills the form from that warehouse and asks the
 * contact presenter to look up its contact; otherwise it starts from a new Warehouse. Picking a
 * contact through RelationshipActivity writes that contact's UUID into the held warehouse. The
 * finish menu item validates the fields, copies them into the same warehouse object and calls
 * insert or update on the warehouse presenter. showWarehouseResult then shows the message and closes the
 * screen on success.
 */
package com.melvaren.app.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ContactsSelectView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.presenter.IContactPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.contacts.RelationshipActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 创建、编辑仓库界面
 */

public class WarehouseEditActivity extends BaseActivity implements
        View.OnClickListener, WarehouseView, ContactsSelectView {

    private EditText nameEt;
    private EditText addressEt;
    private LinearLayout contactsLayout;
    private TextView contactsTv;
    private CheckBox openCb;
    private EditText remarkEt;
    private LinearLayout enableLayout;
    private View enablePaddingView;

    private IWareHousePresenter warehousePresenter;
    private IContactPresenter contactPresenter;

    /**
     * Non-null after initWidget. Form values are copied into it only when saving, except
     * contactUUID, which is set as soon as a contact is picked.
     */
    private Warehouse warehouse;//编辑的仓库
    /**
     * Set by whether a Warehouse extra was passed, and used when saving to choose between insert
     * and update.
     */
    private boolean isNewWarehouse;//是否新仓库

    /**
     * Create mode: no extra is added, so initWidget builds a new Warehouse.
     */
    public static void start(Context context){
        Intent intent = new Intent(context,WarehouseEditActivity.class);
        context.startActivity(intent);
    }

    /**
     * Edit mode: the warehouse travels as a Parcelable under the same key that initWidget reads.
     */
    public static void start(Context context,Warehouse warehouse){
        Intent intent = new Intent(context,WarehouseEditActivity.class);
        intent.putExtra("extra.wareHouse",warehouse);
        context.startActivity(intent);
    }


    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {

    }

    /**
     * The presenter's message is shown either way, but only a successful save closes the screen,
     * so the form stays open after a failure.
     */
    @Override
    public void showWarehouseResult(boolean flag, String info) {
        ToastUtils.showShortToast(mContext,info);
        if(flag){
            finish();
        }
    }

    @Override
    public void showError(String error) {

    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    /**
     * The contact name is shown only when the lookup returns exactly one contact; zero or several
     * results leave the label unchanged.
     */
    @Override
    public void showContacts(List<Contacts> contactsList) {
        if(contactsList != null && contactsList.size() == 1){
            Contacts contacts = contactsList.get(0);
            contactsTv.setText(contacts.getName());
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEt = (EditText) findViewById(AppResources.IdRes2.name_create_warehouse_et);
        addressEt = (EditText) findViewById(AppResources.IdRes2.address_create_warehouse_et);
        contactsLayout = (LinearLayout) findViewById(AppResources.IdRes2.contacts_create_warehouse_ll);
        contactsTv = (TextView) findViewById(AppResources.IdRes2.contacts_create_warehouse_tv);
        openCb = (CheckBox) findViewById(AppResources.IdRes2.open_create_warehouse_cb);
        remarkEt = (EditText) findViewById(AppResources.IdRes2.remark_create_warehouse_et);
        enableLayout = (LinearLayout) findViewById(AppResources.IdRes2.enable_warehouse_ll);
        enablePaddingView = findViewById(AppResources.IdRes2.enable_warehouse_padding_view);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Reads the extra from the launch intent; the views used below must already have been
        // found by findWidget.
        warehouse = getIntent().getParcelableExtra("extra.wareHouse");
        if(warehouse == null){
            isNewWarehouse = true;
            mTitleTv.setText("新建仓库");
            warehouse = new Warehouse();
        }else{
            isNewWarehouse = false;
            mTitleTv.setText("编辑仓库");
            nameEt.setText(warehouse.warehouseName);
            addressEt.setText(warehouse.warehouseAddr);
            remarkEt.setText(warehouse.warehouseRemarks);
            // Status 0 is shown as checked and any other value as unchecked; saving writes back 0
            // or 1.
            if(warehouse.warehouseStatus == 0){
                openCb.setChecked(true);
            }else{
                openCb.setChecked(false);
            }
            //仓库ID为0时隐藏启用开关
            if(warehouse.warehouseID == 0){
                enableLayout.setVisibility(View.GONE);
                enablePaddingView.setVisibility(View.GONE);
            }else{
                enableLayout.setVisibility(View.VISIBLE);
                enablePaddingView.setVisibility(View.VISIBLE);
            }
            //显示联系人
            contactPresenter.queryContact(warehouse.contactUUID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the code onClick passes to RelationshipActivity.startForResult; all
        // other codes go to the base class.
        switch (requestCode){
            case 0://选择联系人
                if(RESULT_OK == resultCode){
                    // The extra is read only when the result is RESULT_OK; a missing contact
                    // leaves the previous choice in place.
                    Contacts contacts= data.getParcelableExtra("extra.contacts");
                    if(contacts != null){
                        contactsTv.setText(contacts.getName());
                        warehouse.contactUUID = contacts.getUuid();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(AppResources.IdRes2.contacts_create_warehouse_ll == id){
            RelationshipActivity.startForResult(this,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findWidget looks up views. initWidget needs those views,
        // and setListener needs contactsLayout.
        setContentView(AppResources.LayoutRes.activity_create_warehouse);

        findWidget();
        initWidget();
        setListener();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if(AppResources.IdRes2.menu_item_finished == id){
            // Checks run in the order name, address, contact, and only the first failure is shown.
            // Because the input is trimmed, whitespace-only text counts as empty. Remarks are
            // optional.
            String name = nameEt.getText().toString().trim();
            String address = addressEt.getText().toString().trim();
            if(TextUtils.isEmpty(name)){
                ToastUtils.showShortToast(mContext,"请输入仓库名称");
            }else if(TextUtils.isEmpty(address)){
                ToastUtils.showShortToast(mContext,"请输入仓库地址");
            }else if(TextUtils.isEmpty(warehouse.contactUUID)){
                ToastUtils.showShortToast(mContext,"请指定仓库联系人");
            }else{
                warehouse.warehouseName = name;
                // Checked means open and is stored as status 0; unchecked is stored as 1.
                if(openCb.isChecked()){
                    warehouse.warehouseStatus = 0;
                }else{
                    warehouse.warehouseStatus = 1;
                }
                warehouse.warehouseAddr = address;
                warehouse.warehouseRemarks = remarkEt.getText().toString().trim();
                // The outcome arrives later through showWarehouseResult.
                if(isNewWarehouse){
                    warehousePresenter.insertWareHouse(warehouse);
                }else{
                    warehousePresenter.updateWareHouse(warehouse);
                }
            }
        }else{
            // Menu items other than finish, such as the home button, are left to the base class.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void setListener() {
        super.setListener();
        contactsLayout.setOnClickListener(this);
    }
}

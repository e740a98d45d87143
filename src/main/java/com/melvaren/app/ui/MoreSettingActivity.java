package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.res.main.AppResources.DrawableRes2;
import com.melvaren.app.res.main.AppResources.IdRes2;
import com.melvaren.app.res.main.AppResources.LayoutRes;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.devices.PrinterManagerActivity;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.setting.ReturnReasonActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.app.widget.LineGridView;

import java.util.Arrays;

/**
 * 基础设置更多 activity: every base setting of the store, as MoreOperationActivity is for the
 * operations.
 */
public class MoreSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseView {

    private LineGridView gridView;
    private ServiceListAdapter adapter;

    /**
     * 跳转
     *
     * @param context 上下文
     * @param hasBoss 为 false 时角色转到升级页面
     */
    public static void start(Context context, boolean hasBoss) {
        Intent starter = new Intent(context, MoreSettingActivity.class);
        starter.putExtra("extra.hasBoss", hasBoss);
        context.startActivity(starter);
    }

    /**
     * The base settings of the setting tab, in its order; the names are the keys of the click
     * switch.
     */
    private static final ServiceListAdapter.ServiceItem[] items = {
            new ServiceListAdapter.ServiceItem("商品", DrawableRes2.mystore_icon_goods, 26),
            new ServiceListAdapter.ServiceItem("打印机", DrawableRes2.mystore_icon_printer, 28),
            new ServiceListAdapter.ServiceItem("结算", DrawableRes2.mystore_icon_checkout, 30),
            new ServiceListAdapter.ServiceItem("角色", DrawableRes2.mystore_icon_role, 34),
            new ServiceListAdapter.ServiceItem("储值卡", DrawableRes2.icon_storedvaluecard, 31),
            new ServiceListAdapter.ServiceItem("规格", DrawableRes2.mystore_icon_sku, 29),
            new ServiceListAdapter.ServiceItem("类型", DrawableRes2.mystore_icon_category, 25),
            new ServiceListAdapter.ServiceItem("单位", DrawableRes2.mystore_icon_unit, 27),
            new ServiceListAdapter.ServiceItem("收银设备", DrawableRes2.mystore_icon_pos, 33),
            new ServiceListAdapter.ServiceItem("仓库", DrawableRes2.mystore_icon_warehouse_setting, 32),
            new ServiceListAdapter.ServiceItem("个性化", DrawableRes2.mystore_icon_individual, 0),
            new ServiceListAdapter.ServiceItem("退单", DrawableRes2.mystore_icon_return, 0),
    };

    @Override
    protected void findWidget() {
        super.findWidget();
        gridView = (LineGridView) findViewById(IdRes2.more_setting_gv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("基础设置");
        adapter = new ServiceListAdapter(this);
        adapter.setServiceItems(Arrays.asList(items));
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_more_setting);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (adapter.getServiceItem(position).name) {
            case "个性化":
                PersonalSettingActivity.start(mContext);
                break;
            case "打印机":
                PrinterManagerActivity.start(mContext);
                break;
            case "商品":
                ProductListActivity.start(mContext);
                break;
            case "收银设备":
                CashRegisterManagerActivity.start(mContext);
                break;
            case "退单":
                ReturnReasonActivity.start(mContext);
                break;
            case "结算":
                OnlinePayWayListActivity.start(mContext);
                break;
            case "角色":
                if (getIntent().getBooleanExtra("extra.hasBoss", false)) {
                    RoleActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "储值卡":
                StoredCardDiscountActivity.start(mContext);
                break;
            case "规格":
                SkuTypeListActivity.start(mContext);
                break;
            case "类型":
                CategoryListActivity.start(mContext);
                break;
            case "单位":
                UnitListActivity.start(mContext);
                break;
            case "仓库":
                WarehouseListActivity.start(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        gridView.setOnItemClickListener(this);
    }
}

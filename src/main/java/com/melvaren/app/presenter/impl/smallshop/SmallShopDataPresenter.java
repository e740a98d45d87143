/*
 * Forwards add, update and delete requests to SmallShopDataService for categories, units, and SKU
 * types with their values, then reports each outcome to the view. Each request method is a single
 * call that returns at once. The result arrives later as a local broadcast whose action names the
 * operation and which carries a SmallShopResult under the "result" extra. onLocalReceive reads
 * that result once, then picks the view callback by action.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.view.smallshop.ISmallShopDataView;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.service.SmallShopDataService;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;

/**
 * 本地商城数据Presenter
 */
public class SmallShopDataPresenter extends BasePresenter implements ISmallShopDataPresenter {
    private ISmallShopDataView mView;

    public SmallShopDataPresenter(@NonNull ISmallShopDataView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void addCategory(Category category) {
        SmallShopDataService.addCategory(mContext, category);
    }

    @Override
    public void updateCategory(Category category) {
        SmallShopDataService.updateCategory(mContext, category);
    }

    @Override
    public void deleteCategory(String categoryId) {
        SmallShopDataService.deleteCategory(mContext, categoryId);
    }

    @Override
    public void addUnit(Unit unit) {
        SmallShopDataService.addUnit(mContext, unit);
    }

    @Override
    public void updateUnit(Unit unit) {
        SmallShopDataService.updateUnit(mContext, unit);
    }

    @Override
    public void deleteUnit(String unitId) {
        SmallShopDataService.deleteUnit(mContext, unitId);
    }

    @Override
    public void addSku(SKUType skuType, ArrayList<SKUValue> skuValueList) {
        SmallShopDataService.addSku(mContext, skuType, skuValueList);
    }

    @Override
    public void updateSku(SKUType skuType, ArrayList<SKUValue> skuValueList) {
        SmallShopDataService.updateSku(mContext, skuType, skuValueList);
    }

    @Override
    public void deleteSku(String skuId) {
        SmallShopDataService.deleteSku(mContext, skuId);
    }

    @Override
    public String[] registerLocalReceivers() {
        // The nine actions pair one to one with the nine request methods above.
        return new String[]{
                "action.addCategory", "action.updateCategory", "action.deleteCategory",
                "action.addUnit", "action.updateUnit", "action.deleteUnit",
                "action.addSku", "action.updateSku", "action.deleteSku"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Read once up front because all nine broadcasts use the same "result" key.
        SmallShopResult result = intent.getParcelableExtra("result");
        // A category or unit add gets onAddSuccess with the added item's name, taken from the item
        // extra sent back in the broadcast.
        if (action.equals("action.addCategory")) {
            Category category = intent.getParcelableExtra("extra.category");
            if (mView != null) {
                if (result.success) {
                    mView.onAddSuccess(category.name);
                } else {
                    mView.onOperateFailed(result.message);
                }
            }
        } else if (action.equals("action.addUnit")) {
            Unit unit = intent.getParcelableExtra("extra.unit");
            if (mView != null) {
                if (result.success) {
                    mView.onAddSuccess(unit.getName());
                } else {
                    mView.onOperateFailed(result.message);
                }
            }
        } else if (action.equals("action.updateCategory")
                || action.equals("action.deleteCategory")
                || action.equals("action.updateUnit")
                || action.equals("action.deleteUnit")
                || action.equals("action.addSku")
                || action.equals("action.updateSku")
                || action.equals("action.deleteSku")) {
            if (mView != null) {
                if (result.success) {
                    mView.onOperateSuccess();
                } else {
                    mView.onOperateFailed(result.message);
                }
            }
        }
    }
}

package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.app.presenter.sku.ISkuTypePresenter;
import com.melvaren.app.presenter.sku.ISkuValuePresenter;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.ui.product.adapter.SkuTypeAdapter;
import com.melvaren.app.ui.sku.SkuEditActivity;
import com.melvaren.app.view.sku.SkuTypeView;
import com.melvaren.app.view.sku.SkuValueMapView;
import com.melvaren.app.view.sku.SkuValueView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品规格: 勾选商品的规格值, 完成时保存商品与规格值的对应并返回商品
 */
public class ProductSkuActivity extends BaseActivity implements SkuTypeView, SkuValueMapView, SkuValueView,
        SkuTypeAdapter.OnSkuSelectListener {

    private ISkuTypePresenter skuTypePresenter;
    private ISkuValuePresenter skuValuePresenter;
    private IProductSkuPresenter productSkuPresenter;

    private ListView skuTypeLv;
    private SkuTypeAdapter adapter;

    private Product product;
    private ArrayList<SKUValue> initialSkuValues;
    private ArrayList<SKUValue> savingSkuValues;

    public static void start(Activity activity, int requestCode, Product product, ArrayList<SKUValue> skuValues) {
        Intent intent = new Intent(activity, ProductSkuActivity.class);
        intent.putExtra("extra_key_product", product);
        intent.putParcelableArrayListExtra("extra.skuValues", skuValues);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_product_sku);
        product = getIntent().getParcelableExtra("extra_key_product");
        initialSkuValues = getIntent().getParcelableArrayListExtra("extra.skuValues");
        if (initialSkuValues == null) {
            initialSkuValues = new ArrayList<>();
        }
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        skuTypeLv = (ListView) findViewById(AppResources.IdRes2.product_sku_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("商品规格");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从规格编辑返回时重新读取规格类型和规格值
        skuTypePresenter.loadSkuType();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdRes2.menu_item_finished) {
            savingSkuValues = adapter == null ? initialSkuValues : adapter.getSelectedSkuValues();
            productSkuPresenter.saveProductSku(product, initialSkuValues, savingSkuValues);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showSkuTypes(@NonNull List<SKUType> skuTypeList) {
        List<SKUValue> selected = adapter == null ? initialSkuValues : adapter.getSelectedSkuValues();
        adapter = new SkuTypeAdapter(mContext, skuTypeList, selected);
        adapter.setOnSkuSelectListener(this);
        skuTypeLv.setAdapter(adapter);
        skuValuePresenter.loadSkuValue(skuTypeList.toArray(new SKUType[0]));
    }

    @Override
    public void showSkuValueMap(HashMap<String, List<SKUValue>> skuValueMap) {
        adapter.addSkuValues(skuValueMap);
    }

    @Override
    public void onSkuTypeAddClick(SKUType skuType) {
        SkuEditActivity.startEdit(mContext, skuType);
    }

    @Override
    public void onSkuValueClick(View view, SKUValue skuValue) {
        // 取消勾选前检查该规格值是否已用于货单
        if (!view.isSelected()) {
            productSkuPresenter.checkRemoveSkuValue(product.getUuid(), skuValue);
        }
    }

    @Override
    public void showValues(List<SKUValue> skuValues) {
    }

    @Override
    public void showSelectedValue(@Nullable SKUValue skuValue) {
        // 已被使用的规格值不能取消
        if (skuValue != null) {
            adapter.selectSkuValue(skuValue);
            ToastUtils.showShortToast(mContext, "该规格已被使用，不能删除");
        }
    }

    @Override
    public void setEditable(boolean editable) {
        if (!editable) {
            ToastUtils.showShortToast(mContext, "保存失败");
            return;
        }
        Intent data = new Intent();
        data.putExtra("extra_key_product", product);
        data.putExtra("extra.clearProductData", savingSkuValues.isEmpty());
        setResult(RESULT_OK, data);
        finish();
    }
}

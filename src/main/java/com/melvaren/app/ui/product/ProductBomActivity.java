package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.warehouse.BomView;
import com.melvaren.app.presenter.product.IProductBomPresenter;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.ui.product.adapter.ProductBomAdapter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 组合商品的原料(BOM): 每个商品条目一组原料, 原料在ChooseInventoryProductActivity中选择,
 * 完成时以"extra.bomList"返回给商品编辑页, 随商品一起保存
 */
public class ProductBomActivity extends BaseActivity implements BomView, ProductBomAdapter.BomActionListener {

    private IProductBomPresenter bomPresenter;

    private RecyclerView bomRv;
    private ProductBomAdapter adapter;

    private Product product;
    private HashMap<String, Bom> boms = new HashMap<>();

    public static void start(Activity activity, int requestCode, Product product, ArrayList<Bom> bomList) {
        Intent intent = new Intent(activity, ProductBomActivity.class);
        intent.putExtra("extra.product", product);
        intent.putParcelableArrayListExtra("extra.bomList", bomList);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_product_bom);
        product = getIntent().getParcelableExtra("extra.product");
        findWidget();
        initWidget();

        ArrayList<Bom> bomList = getIntent().getParcelableArrayListExtra("extra.bomList");
        if (bomList != null) {
            showBoms(bomList);
        } else if (!TextUtils.isEmpty(product.uuid)) {
            // 未编辑过的已有商品从数据库读取
            bomPresenter.queryBom(product.uuid);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        bomRv = (RecyclerView) findViewById(AppResources.IdRes2.product_bom_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(product.name);
        adapter = new ProductBomAdapter(mContext, product);
        adapter.setListener(this);
        adapter.setBoms(boms);
        bomRv.setLayoutManager(new LinearLayoutManager(mContext));
        bomRv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdRes2.menu_item_finished) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("extra.bomList", new ArrayList<>(boms.values()));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Bom bom = data.getParcelableExtra("extra_key_Bom");
            if (bom != null) {
                boms.put(bomKey(bom), bom);
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showBoms(List<Bom> bomList) {
        boms.clear();
        for (Bom bom : bomList) {
            boms.put(bomKey(bom), bom);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showBomError(String error) {
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    public void onSaveResult(boolean success, String message) {
        ToastUtils.showShortToast(mContext, message);
    }

    @Override
    public void onBomAdd(ProductItem goods, Bom bom) {
        if (bom == null) {
            bom = new Bom();
            bom.goodsItemID = goods.itemId;
            bom.productUUID = goods.goodsUUID;
            bom.unitUUID = goods.unitUUID;
            String[] skuValueUUIDs = new String[goods.skuValues.length];
            for (int i = 0; i < skuValueUUIDs.length; i++) {
                skuValueUUIDs[i] = goods.skuValues[i].getSkuValueUUID();
            }
            bom.skuValueUUIDList = skuValueUUIDs;
        }
        ChooseInventoryProductActivity.launch(this, 1, bom);
    }

    @Override
    public void onBomDelete(long id, Bom bom) {
        List<ProductItem> materials = new ArrayList<>();
        List<Double> counts = new ArrayList<>();
        for (int i = 0; i < bom.materials.length; i++) {
            if (bom.materials[i].itemId != id) {
                materials.add(bom.materials[i]);
                counts.add(bom.materialCounts[i]);
            }
        }
        bom.materials = materials.toArray(new ProductItem[0]);
        bom.materialIDs = new long[materials.size()];
        bom.materialCounts = new double[materials.size()];
        for (int i = 0; i < materials.size(); i++) {
            bom.materialIDs[i] = materials.get(i).itemId;
            bom.materialCounts[i] = counts.get(i);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBomEdit(Bom bom, ProductItem goods, double count) {
        ChooseInventoryProductActivity.launch(this, 1, bom);
    }

    /**
     * 与ProductBomAdapter.skuKey相同的键: 有条目id时用id, 否则用商品、单位和规格值
     */
    private String bomKey(Bom bom) {
        ProductItem item = new ProductItem();
        item.itemId = bom.goodsItemID;
        item.goodsUUID = bom.productUUID;
        item.unitUUID = bom.unitUUID;
        item.skuValues = new SKUValue[bom.skuValueUUIDList.length];
        for (int i = 0; i < item.skuValues.length; i++) {
            item.skuValues[i] = new SKUValue();
            item.skuValues[i].setSkuValueUUID(bom.skuValueUUIDList[i]);
        }
        return ProductBomAdapter.skuKey(item);
    }
}

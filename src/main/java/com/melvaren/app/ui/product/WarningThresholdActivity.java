/*
 * Edits a product's warning threshold values in a single list and returns the edited product to
 * the caller. The product arrives as a Parcelable intent extra. onCreate rejects a missing
 * product, or one without a uuid, by showing a toast and closing; otherwise it builds the list
 * around a WarningThresholdAdapter. The finish menu item asks the adapter to build the resulting
 * product and sends it back under the same extra key with RESULT_OK.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.module.res.R;
import com.melvaren.app.ui.product.adapter.WarningThresholdAdapter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Product;

/**
 * 文件描述：  设置预警阀值
 */

public class WarningThresholdActivity extends BaseActivity {
    private RecyclerView productRecyclerView;
    private WarningThresholdAdapter adapter;
    private Product product;

    /**
     * The caller receives the edited product in onActivityResult under the same "extra.product"
     * key.
     */
    public static void start(Activity activity, int requestCode, Product product) {

        Intent intent = new Intent(activity, WarningThresholdActivity.class);
        intent.putExtra("extra.product", product);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_warning_threshold);

        product = getIntent().getParcelableExtra("extra.product");

        // Checked before any view setup, so a bad extra never reaches the adapter. The screen just
        // shows the toast and closes.
        if (product == null || TextUtils.isEmpty(product.uuid)) {
            ToastUtils.showShortToast(mContext, "商品信息错误");
            finish();
        } else {
            findWidget();
            initWidget();
            setListener();
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        productRecyclerView = (RecyclerView) findViewById(R.id.product_item_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("设置临界值");

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        productRecyclerView.setLayoutManager(layoutManager);

        float marginLeft = getResources().getDimension(R.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration lineDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(R.drawable.divider_horizontal_shape)
                .margin((int) marginLeft, 0)
                .build();
        productRecyclerView.addItemDecoration(lineDecoration);

        // The adapter is given the product and takes the user's edits from here on;
        // onOptionsItemSelected reads them back through buildProduct.
        adapter = new WarningThresholdAdapter(mContext, product);
        productRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_item_finished) {
            Intent intent = new Intent();
            // The returned product is built from the adapter's current state at the moment finish
            // is tapped.
            intent.putExtra("extra.product", adapter.buildProduct());
            setResult(Activity.RESULT_OK, intent);
            finish();
            handled = true;
        } else {
            // Other items, such as the navigation button, fall through to the base activity.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}

package com.melvaren.app.ui.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.main.InventoryFragment;

/**
 * 库存界面
 */
public class InventoryActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, InventoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory);

        // 加载 InventoryFragment, 显示返回按钮
        InventoryFragment inventoryFragment = InventoryFragment.newInstance(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.inventory_content_fl, inventoryFragment);
        ft.commit();
        inventoryFragment.lazyLoad();
    }
}

/*
 * Shows one product's stock per SKU as a vertical list with inset divider lines. newInstance packs
 * the InventoryDetail and a warehouse id into the fragment arguments. onCreateView inflates the
 * layout, then initViews finds the two views, and setupRecyclerView reads the detail back from the
 * arguments and attaches an InventoryDetailAdapter. The average-price title is shown or hidden by
 * the current role, and loadData does nothing, so all content comes from the arguments.
 */
package com.melvaren.app.ui.product;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.product.adapter.InventoryDetailAdapter;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.useragent.RolePermissions;

/**
 * desc: 单个商品的盘点信息
 */
public class InventoryDetailFragment extends BaseFragment {

    private View rootView;

    //库存list列表
    private RecyclerView skuRecyclerView;
    private TextView avgTitleView;

    /**
     * These keys must match the ones setupRecyclerView reads back. The detail is stored as a
     * Parcelable argument, so it is still there when the fragment is recreated from its arguments.
     */
    public static InventoryDetailFragment newInstance(InventoryDetail inventoryDetail, String warehouseId) {
        InventoryDetailFragment fragment = new InventoryDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra.detail", inventoryDetail);
        args.putString("extra.warehouseId", warehouseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R2.LayoutRes.fragment_product_vp, container, false);
        // initViews has to run first, because setupRecyclerView dereferences the two views it
        // assigns.
        initViews();
        setupRecyclerView();
        return rootView;
    }

    @Override
    protected void loadData() {

    }


    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        skuRecyclerView.setLayoutManager(linearLayoutManager);
        //设置分割线
        float divider = getResources().getDimension(R2.DimenRes2.activity_horizontal_margin);
        // The horizontal margin dimension becomes the divider's left inset, with no right inset.
        HorizontalDividerItemDecoration mDecoration = new HorizontalDividerItemDecoration.Builder(activity)
                .drawable(R2.DrawableRes2.divider_horizontal_shape)
                .margin((int) divider, 0)
                .build();
        skuRecyclerView.addItemDecoration(mDecoration);

        //根据角色权限决定是否显示均价标题
        if(!RolePermissions.isClerk()){
            // Every role except clerk sees the average-price title; for a clerk it is removed from
            // the layout with GONE.
            avgTitleView.setVisibility(View.VISIBLE);
        }else{
            avgTitleView.setVisibility(View.GONE);
        }

        Bundle bundle = getArguments();
        if(bundle != null) {
            InventoryDetail inventoryDetail = bundle.getParcelable("extra.detail");
            if (inventoryDetail != null) {
                SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();

                // An adapter is attached only when there is at least one SKU. With a missing
                // bundle, a missing detail or an empty array, the list has no adapter and shows no
                // rows. The adapter receives the whole detail, not just the array.
                if (skuInventories != null && skuInventories.length > 0) {
                    InventoryDetailAdapter inventoryDetailAdapter = new InventoryDetailAdapter(activity, inventoryDetail);
                    skuRecyclerView.setAdapter(inventoryDetailAdapter);
                }
            }
        }
    }

    private void initViews() {
        skuRecyclerView = rootView.findViewById(R2.IdRes2.detail_vp_rv);
        avgTitleView = rootView.findViewById(R2.IdRes2.avg_title_product_tv);
    }

}

/*
 * Lists pending (stashed) sale manifests and lets the user resume, check out or delete them.
 * onCreate wires the widgets and the swipe menu, then asks stashPresenter for the stored manifests
 * and servicePresenter to bind the manifest operation service. showManifests copies each delivered
 * list into the activity's own list and redraws it, or closes the screen when the list is empty.
 * bindService hands the bound service to manifestOpPresenter. A swipe on a manifest row offers
 * three actions, a plain tap resumes the sale, and delete results come back through setRefreshing
 * as a toast.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ManifestListView;
import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.module.res.AppResources;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IStashManifestPresenter;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.manifest.adapter.SwipeManifestAdapter;
import com.melvaren.app.ui.manifest.adapter.ManifestListAdapter;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.List;

/**
 * 挂单管理界面
 */
public class PendingOpActivity extends BaseActivity implements View.OnClickListener, MarkerView, ServiceBindingView, ManifestListView {

    private View backBtn;
    private TextView titleTv;

    private SwipeMenuListView manifestListView;
    private View emptyView;

    private ManifestListAdapter manifestAdapter;
    /**
     * Owned by the activity and reused across deliveries: showManifests clears and refills it
     * rather than keeping the presenter's list.
     */
    private List<Manifest> manifests;
    private IManifestOpPresenter manifestOpPresenter;
    private IServicePresenter servicePresenter;
    private IStashManifestPresenter stashPresenter;

    /**
     * The switch uses the menu item ids set in initSwipeMenu: 0 continue adding, 1 check out, 2
     * delete. position indexes the adapter's rows, which put day headers among the manifests.
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // The unchecked cast assumes the swiped row holds a Manifest; menus are built only for
            // rows of view type 1, so other rows have nothing to click.
            Manifest manifest = (Manifest) manifestAdapter.getItem(position);
            // Captured as a final local so the dialog listener can read it after this method has
            // returned.
            final String manifestId = manifest.getId();
            switch (menu.getMenuItem(index).getId()) {
                // The action is chosen by item id, not by menu index, because the items are added
                // in the order delete, continue, checkout.
                case 0:
                    // 继续添加
                    manifestOpPresenter.recoverManifest(manifest);
                    ChooseProductActivity.launchFromPending(mContext);
                    break;
                case 1:
                    // 结账
                    manifestOpPresenter.recoverManifest(manifest);
                    CheckoutActivity.start(mContext);
                    break;
                case 2:
                    // 删除，询问
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stashPresenter.deleteManifest(manifestId);
                        }
                    };
                    DialogUtils.showTwoButtonDialog(mContext, "删除挂单", "挂单删除后不可恢复，确定要删除？", "删除", "取消", listener, null);
                    break;
            }
            // The menu is closed after every action, including delete, where the dialog is still
            // open at this point.
            manifestListView.smoothCloseMenu();
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A plain tap on a sale row restores the manifest and opens the sale screen; the
            // date header rows are Strings and do nothing.
            Object item = manifestAdapter.getItem(position);
            if (item instanceof Manifest) {
                manifestOpPresenter.recoverManifest((Manifest) item);
                SaleManifestActivity.start(mContext);
            }
        }
    };

    private void initSwipeMenu() {
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only rows reporting view type 1 get the three actions; any other view type
                // leaves the menu empty.
                switch (menu.getViewType()) {
                    case 1:
                        SwipeMenuItem deleteItem = new SwipeMenuItem(PendingOpActivity.this);
                        deleteItem.setBackground(AppResources.color.x_dark_gray);
                        // Each button is 70 dp wide, converted to pixels for the current screen
                        // density.
                        deleteItem.setWidth(DensityUtils.dpToPx(PendingOpActivity.this, 70.0F));
                        deleteItem.setIcon(AppResources.drawable.pending_more_open_delete);
                        // This id, and 0 and 1 below, must match the cases in
                        // menuItemClickListener.
                        deleteItem.setId(2);
                        menu.addMenuItem(deleteItem);

                        SwipeMenuItem addFavourableItem = new SwipeMenuItem(PendingOpActivity.this);
                        addFavourableItem.setBackground(AppResources.color.x_dark_gray);
                        addFavourableItem.setWidth(DensityUtils.dpToPx(PendingOpActivity.this, 70.0F));
                        addFavourableItem.setTitle("继续添加");
                        addFavourableItem.setIcon(AppResources.drawable.pending_more_open_add);
                        addFavourableItem.setId(0);
                        menu.addMenuItem(addFavourableItem);

                        SwipeMenuItem cancelFavourableItem = new SwipeMenuItem(PendingOpActivity.this);
                        cancelFavourableItem.setBackground(AppResources.color.x_dark_gray);
                        cancelFavourableItem.setWidth(DensityUtils.dpToPx(PendingOpActivity.this, 70.0F));
                        cancelFavourableItem.setTitle("结账");
                        cancelFavourableItem.setIcon(AppResources.drawable.pending_more_open_checkout);
                        cancelFavourableItem.setId(1);
                        menu.addMenuItem(cancelFavourableItem);
                        break;
                    default:
                        break;
                }
            }
        };
        manifestListView.setMenuCreator(menuCreator);
        manifestListView.setOnMenuItemClickListener(menuItemClickListener);
        manifestListView.setOnItemClickListener(itemClickListener);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PendingOpActivity.class);
        context.startActivity(intent);
    }

    private void refreshList() {
        // A null or empty list shows emptyView in place of the list.
        if (manifests != null && manifests.size() > 0) {
            manifestListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The adapter is created once, with no initial data and no selected row (-1); later
            // calls only replace its data.
            if (manifestAdapter == null) {
                manifestAdapter = new SwipeManifestAdapter(this, null, manifestListView);
                manifestAdapter.setSelectedPosition(-1);
                manifestListView.setAdapter(manifestAdapter);
            }

            manifestAdapter.setData(manifests);
        } else {
            manifestListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void showCount(int totalCount) {

    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The cast assumes the bound service is a ManifestOperateService; any other type throws
        // ClassCastException here.
        manifestOpPresenter.init((ManifestOperateService) service);
    }

    @Override
    public void showManifests(List<Manifest> pendingManifests) {
        // An empty result closes the screen instead of showing emptyView.
        if (pendingManifests.isEmpty()) {
            finish();
        } else {
            if (manifests == null) {
                manifests = new ArrayList<>();
            } else {
                manifests.clear();
            }

            manifests.addAll(pendingManifests);
            refreshList();
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        manifestListView = (SwipeMenuListView) findViewById(AppResources.id.activity_manifest_pending_lv);
        emptyView = findViewById(AppResources.id.activity_manifest_empty_view);
        backBtn = findViewById(AppResources.id.common_title_back_btn);
        titleTv = (TextView) findViewById(AppResources.id.common_title_content_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        initSwipeMenu();

        titleTv.setText("挂单管理");
    }

    @Override
    public void onClick(View v) {
        // Only the title back button is registered with this listener, in setListener.
        if (v.getId() == AppResources.id.common_title_back_btn) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_manifest_pending);

        findWidget();
        initWidget();
        setListener();

        // Both requests are made after the widgets exist, because their results are shown through
        // showManifests, which touches the list views, and through bindService.
        stashPresenter.loadStashManifest();
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The boolean is read as the outcome of a delete request: true shows a success toast and
        // false a failure toast.
        if (refreshing) {
            ToastUtils.showShortToast(this, "删除成功");
        } else {
            ToastUtils.showShortToast(this, "删除失败");
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(this);
    }
}

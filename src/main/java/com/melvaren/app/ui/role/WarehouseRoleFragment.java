/*
 * Storekeeper screen built on BaseRoleFragment. It hides the sync control and shows or hides the
 * purchase button by device type. On load it embeds an InventoryFragment as a child and asks
 * servicePresenter to bind the manifest service, which bindService passes on to
 * manifestOpPresenter. A purchase click opens the purchase screen only when startNewPurchase
 * succeeds and hasPermission(1) is true. It keeps its own view cache, which the base class also
 * uses through the overridden findViewCached and onAmountClick.
 */
package com.melvaren.app.ui.role;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.main.InventoryFragment;
import com.melvaren.app.ui.order.PurchaseShipmentActivity;
import com.melvaren.app.ui.user.MeActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;

import java.util.HashMap;

/**
 * 仓管Fragment。
 */

public final class WarehouseRoleFragment extends BaseRoleFragment
        implements MarkerView, ServiceBindingView {

    //presenter
    private IServicePresenter servicePresenter;
    private IManifestOpPresenter manifestOpPresenter;

    /**
     * 库存界面
     */
    private InventoryFragment inventoryFragment;
    /**
     * Returned by onDateClick and inflated by the base onCreateView.
     */
    private final int layoutId = AppResources.LayoutRes.fragment_warehouse;


    /**
     * Separate from the base class's private map; base code that calls findViewCached reads and
     * fills this one through the override.
     */
    private HashMap viewCache;

    @Override
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        Integer key = Integer.valueOf(id);
        View view = (View) viewCache.get(key);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                view = null;
            } else {
                view = rootView.findViewById(id);
                viewCache.put(key, view);
            }
        }
        return view;
    }



    /**
     * 刷新用户信息
     */
    @Override
    public void showUserBook(@NonNull UserInfo userInfo, @NonNull BookInfo bookInfo) {
        // The base header avatar changes only when a URL is present, while the inventory's left
        // button falls back to avatar_default for an empty one.
        super.showUserBook(userInfo, bookInfo);
        String avatarUrl = userInfo.getAvatarUrl();
        int drawableRes;
        if (!TextUtils.isEmpty(avatarUrl)) {
            drawableRes = AvatarUtils.getAvatarRes(getContext(), avatarUrl);
        } else {
            drawableRes = AppResources.DrawableRes.avatar_default;
        }
        inventoryFragment.setLeftFunction(drawableRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeActivity.start(getContext());
            }
        });
    }

    @Override
    public void bindService(BroadcastResultService service) {
        // Receives the service bound by bindManifestOpService in loadData; it must be a
        // ManifestOperateService or the cast throws.
        manifestOpPresenter.init((ManifestOperateService) service);
    }

    @Override
    protected void loadData() {
        super.loadData();
        inventoryFragment = InventoryFragment.newInstance(true);
        // commit runs asynchronously, so lazyLoad is called on the child before the transaction
        // has necessarily run.
        getChildFragmentManager().beginTransaction().add(AppResources.IdRes.fragment_contain_fl, inventoryFragment).commit();
        inventoryFragment.lazyLoad();
        servicePresenter.bindManifestOpService();
    }

    @Override
    protected int onDateClick() {
        return layoutId;
    }

    @Override
    public void onTimeClick() {
        super.onTimeClick();

        TextView purchaseTv = (TextView) findViewCached(AppResources.IdRes.purchaseTv);
        purchaseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检测下是否开单失败
                if (manifestOpPresenter.startNewPurchase()) {
                    // Checked only after startNewPurchase returns true, so its result decides
                    // which of the two toasts appears.
                    if (RolePermissions.hasPermission(1)) {
                        PurchaseShipmentActivity.launcher.start(activity);
                    } else {
                        ToastUtils.show(activity, "你没有被授予该权限");
                    }
                } else {
                    ToastUtils.show(activity, "开单失败,请重试");
                }
            }
        });
    }

    @Override
    public void onAmountClick() {
        // Clears this class's map; the base class's own map is not touched.
        if(viewCache != null)
            viewCache.clear();
    }

    @Override
    public void initPopWindow() {
        super.initPopWindow();
        // Runs from onActivityCreated after the view exists, so these lookups find their views;
        // hiding syncRl leaves the base sync listener unreachable.
        RelativeLayout syncRl = (RelativeLayout) findViewCached(AppResources.IdRes.syncRl);
        syncRl.setVisibility(View.GONE);
        //设置功能键
        if (DeviceTypeChecker.isTypeOne()) {
            TextView purchaseTv = (TextView) findViewCached(AppResources.IdRes.purchaseTv);
            purchaseTv.setVisibility(View.GONE);

        } else {
            TextView purchaseTv = (TextView) findViewCached(AppResources.IdRes.purchaseTv);
            purchaseTv.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The base onDestroyView has already cleared this map through the override, so this second
        // call finds it empty.
        WarehouseRoleFragment.this.onAmountClick();
    }

}

/*
 * Hosts the manifest list. onCreate inflates the layout and runs findWidget and initWidget itself.
 * It then adds a NormalManifestFragment created with argument 0 to the content container and calls
 * lazyLoad on it. As a PopupHost it shows the date, time and amount-range popups passed to
 * attachPopup, anchored to the root view.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.popup.PopupHost;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.dialog.CustomTimeDialog;
import com.melvaren.app.widget.keyboard.AmountRangePopup;

/**
 * 货单
 */

public class ManifestActivity extends BaseActivity implements PopupHost {

    /**
     * The anchor for each popup shown by attachPopup; findWidget sets it, so it is only available
     * after onCreate has run that method.
     */
    private View rootView;

    @Override
    protected void findWidget() {
        super.findWidget();
        rootView = findViewById(AppResources.IdRes2.root_view);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("货单管理");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_manifest);

        // findWidget runs before initWidget so rootView and the base views are looked up before
        // anything uses them.
        findWidget();
        initWidget();

        //加载货单列表
        NormalManifestFragment inventoryListFragment = NormalManifestFragment.newInstance(0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(AppResources.IdRes2.manifest_content_fl, inventoryListFragment);
        // commit() schedules the transaction instead of running it at once; lazyLoad on the next
        // line is called directly on the fragment instance.
        transaction.commit();

        inventoryListFragment.lazyLoad();
    }

    /**
     * Dispatches on the runtime type. Each known popup type is shown at rootView, and an object of
     * any other type is ignored.
     */
    @Override
    public void attachPopup(Object object) {
        if (object instanceof CustomDateDialog) {
            CustomDateDialog dateDialog = (CustomDateDialog) object;
            dateDialog.showAt(rootView);
        } else if (object instanceof CustomTimeDialog) {
            CustomTimeDialog customTimeDialog = (CustomTimeDialog) object;
            customTimeDialog.showAt(rootView);
        } else if (object instanceof AmountRangePopup) {
            AmountRangePopup rangePopup = (AmountRangePopup) object;
            rangePopup.show(rootView);
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ManifestActivity.class));
    }
}

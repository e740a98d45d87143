/*
 * Lets the user pick a store type from a three-column grid and sends the adapter's selected name
 * to presenter.updateBookInfo when Next is pressed. The LocationSearchView callbacks carry the
 * presenter's progress and outcome. showAddress opens a loading dialog, clearResults dismisses it,
 * and showNoResult means success. On success the activity sets RESULT_OK, then either finishes
 * (select mode) or opens GuideStoreInfoActivity with request code 0. When that screen returns
 * RESULT_OK, this one finishes as well.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.location.LocationSearchView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resource.generated.AppResources;
import com.melvaren.app.presenter.guidepage.IChooseTypePresenter;
import com.melvaren.app.ui.guidepage.adapter.StoreTypeAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * @description :首次选择店铺类型
 */
public class ChooseStoreTypeActivity extends BaseActivity implements View.OnClickListener, LocationSearchView {

    /**
     * Read from the intent in onCreate before initWidget runs. It sets the Next label, whether
     * Back may leave this screen, and whether success finishes here or moves on to the store info
     * page.
     */
    private boolean selectMode = false;

    private Button nextButton;
    private RecyclerView typeList;
    private StoreTypeAdapter adapter;

    private Dialog loadingDialog;

    private IChooseTypePresenter presenter;

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ChooseStoreTypeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ChooseStoreTypeActivity.class);
        context.startActivity(intent);
    }

    /**
     * This is the only entry point that sets the select-mode extra. The other start methods run
     * the first-time guide flow, where Back is blocked.
     */
    public static void startSelectMode(Context context) {
        Intent intent = new Intent(context, ChooseStoreTypeActivity.class);
        intent.putExtra("extra.isSelectMode", true);
        context.startActivity(intent);
    }

    @Override
    public void clearResults() {
        // Closes the dialog opened by showAddress.
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void setSearching(boolean isSearching) {
    }

    @Override
    public void showAddress(String address) {
        // The field is overwritten on every call, so clearResults and onDestroy only dismiss the
        // most recent dialog.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, address);
    }

    @Override
    public void showNoResult() {
        // The result is set before either branch. A caller that used startForResult therefore gets
        // RESULT_OK, whether this finishes now or later through onActivityResult.
        setResult(Activity.RESULT_OK);
        if (selectMode) {
            finish();
        } else {
            // Request code 0 is matched in onActivityResult. When the store info page returns
            // RESULT_OK, this screen finishes too, so the guide screens close together.
            GuideStoreInfoActivity.startForResult(this, 0);
        }
    }

    @Override
    public void showSearchError(String error) {
        ToastUtils.showShortToast(mContext,error);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        typeList = (RecyclerView) findViewById(AppResources.IdRes2.guide_choose_type_rv);
        nextButton = (Button) findViewById(AppResources.IdRes2.guide_choose_type_next_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        if (presenter != null) {
            presenter.loadBookInfoData();
        }

        GridLayoutManager typeManager = new GridLayoutManager(mContext, 3);
        typeList.setLayoutManager(typeManager);
        adapter = new StoreTypeAdapter(mContext);
        typeList.setAdapter(adapter);

        if (selectMode) {
            nextButton.setText("完成");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Any result other than RESULT_OK keeps this screen open so the user can pick again.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Outside select mode, Back only shows a toast, so the first-time setup cannot be skipped
        // this way.
        if (selectMode) {
            super.onBackPressed();
        } else {
            ToastUtils.showShortToast(mContext, "请选择店铺类型");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.IdRes2.guide_choose_type_next_bt) {
            // With no presenter the click is ignored. Nothing is submitted and no feedback is
            // shown.
            if (presenter == null) {
                return;
            }
            String name = adapter.getSelectedName();
            presenter.updateBookInfo(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_guide_choose_type);
        // Must be read before findWidget and initWidget, because initWidget changes the button
        // text based on it.
        selectMode = getIntent().getBooleanExtra("extra.isSelectMode", false);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog still showing does not outlive the activity.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        nextButton.setOnClickListener(this);
    }
}

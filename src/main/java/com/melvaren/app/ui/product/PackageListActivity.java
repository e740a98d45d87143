/*
 * Lists set-meal products through the generic TypeListActivity.
 * packagePresenter.loadPackageProduct fills the list through showProductList, which keeps the
 * products and shows one TypeItem per product, with the uuid in the remark. Edit and add open
 * PackageEditActivity with the product or with null. Single and batch deletes both go to
 * DeletePackagesTask, which deletes each uuid through the ContentResolver and reports by name any
 * that failed.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvaren.app.callback.warehouse.ProductSelectView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.product.IPackagePresenter;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PopupMenu;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PackageListActivity extends TypeListActivity implements ProductSelectView {

    /**
     * Answers loadPackageProduct through showProductList.
     */
    protected IPackagePresenter packagePresenter;

    /**
     * Kept in the same order as the displayed items, so editItem can look a product up by its list
     * position.
     */
    private List<Product> products;

    private DeletePackagesTask deleteTask;

    /**
     * A 选择平台 popup with one entry, built in onCreate by updateSelectedCount.
     */
    private PopupMenu platformDialog;

    /*
     * 创建选择平台的弹窗
     */
    private void updateSelectedCount() {
        platformDialog = new PopupMenu(PackageListActivity.this, "选择平台");
        List<String> platformList = new ArrayList<>();
        platformList.add("小麦铺");
        platformDialog.setItems(platformList);
    }

    @Override
    protected String getUnitName() {
        return "套餐";
    }

    /**
     * The single delete reuses the batch path and always returns an empty string; the result
     * appears later in DeletePackagesTask.onPostExecute.
     */
    @Override
    protected String deleteItem(TypeItem item) {
        List<TypeItem> items = new ArrayList<>();
        items.add(item);
        deleteItems(items);
        return "";
    }

    @Override
    protected void editItem(TypeItem item, int position) {
        // Position is checked against the stored list, and the uuid must match the row's remark,
        // so a row that has gone stale opens nothing.
        if (products.size() > position) {
            Product product = products.get(position);
            if (product.uuid.equals(item.getRemark())) {
                PackageEditActivity.start(PackageListActivity.this, product);
            }
        }
    }

    @Override
    public void showProductList(List<Product> products) {
        this.products = products;
        List<TypeItem> items = new ArrayList<>();
        for (Product product : this.products) {
            // The uuid goes into the remark slot; editItem and DeletePackagesTask both depend on
            // that.
            items.add(new TypeItem(product.name, product.uuid, false, product.sortIndex));
        }
        setItems(items);
    }

    @Override
    protected void addItem() {
        PackageEditActivity.start(PackageListActivity.this, null);
    }

    @Override
    protected void deleteItems(List<TypeItem> selectedItems) {
        // A delete is ignored while another is still running.
        if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteTask = new DeletePackagesTask(PackageListActivity.this, selectedItems);
            deleteTask.execute();
        }
    }

    @Override
    protected void resetState() {
        this.noSort = false;
        this.takeOnVisible = true;
    }

    @Override
    protected void onTakeOnClicked(int position) {
        ToastUtils.showShortToast(context, "小卖铺上架即将支持");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("套餐");
        // 加载套餐信息
        packagePresenter.loadPackageProduct();

        // The popup is built after the list load has been started.
        updateSelectedCount();
    }

    /**
     * 删除套餐
     */
    public static class DeletePackagesTask extends AsyncTask<Void, Void, String> {

        private Dialog progressDialog;
        /**
         * Weak reference so the task does not keep a finished activity alive.
         */
        private WeakReference<Activity> activityRef;

        private List<TypeItem> items;

        public DeletePackagesTask(Activity activity, List<TypeItem> items) {
            activityRef = new WeakReference<>(activity);
            // Copies the caller's list so later changes to the selection do not affect the running
            // delete; null becomes an empty list.
            this.items = new ArrayList<>();
            if (items != null) {
                this.items.addAll(items);
            }
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();
            if (activity != null) {
                progressDialog = LoadingDialogHelper.showLoadingDialog(activity, "正在删除");
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Empty means every delete succeeded; if the activity is gone, the fixed text 删除失败 is
            // returned instead.
            String failureNames = "";
            Context context = activityRef.get();
            if (context == null) {
                failureNames = "删除失败";
            } else {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = ProviderContracts.Products.getProductUri(context.getPackageName());
                for (TypeItem item : items) {
                    // Each package is deleted by its uuid appended to the product Uri, and any
                    // count other than exactly 1 counts as a failure.
                    Uri deleteUri = Uri.withAppendedPath(uri, item.getRemark());
                    // 删除套餐
                    int count = contentResolver.delete(deleteUri, null, null);
                    if (count != 1) {
                        // Worked example: deleting A and B where only B fails gives "B,", which
                        // onPostExecute shows as "B,删除失败" in an alert dialog.
                        failureNames += item.getName();
                        failureNames += ",";
                    }
                }
            }
            return failureNames;
        }

        @Override
        protected void onPostExecute(String error) {

            DialogUtils.dismissDialog(progressDialog);
            Context context = activityRef.get();
            if (context != null) {
                if (TextUtils.isEmpty(error)) {
                    ToastUtils.showShortToast(context, "删除成功");
                } else {
                    String errorMsg = error + "删除失败";
                    DialogUtils.showAlertDialog(context, "温馨提示", errorMsg);
                }
            }
        }
    }

}

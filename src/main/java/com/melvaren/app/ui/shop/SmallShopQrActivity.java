/*
 * Shows the small shop's QR code, or a list of per-table QR codes, and lets the user save, share,
 * refresh or batch-print them. SmallShopQrPresenter does the work and calls back through
 * SmallShopQrView. onCreate builds the presenter, binds the views and listeners, shows a loading
 * dialog and asks for the QR code. Each result callback dismisses that dialog, then switches the
 * widgets between the single-code layout, the table list and the failure layout. Save and share
 * read the QR image's drawing cache, which the click handlers turn on and the matching result
 * callbacks turn off again.
 */
package com.melvaren.app.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.QrCodeUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.DiningTable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SmallShopQrActivity extends BaseActivity implements SmallShopQrPresenter.SmallShopQrView {

    /**
     * Static entry point used by launch below; the constructor that takes a marker just forwards
     * to the private one.
     */
    public static final Launcher Companion = new Launcher(null);

    /**
     * Maps view ids to views already found, filled lazily by findViewCached.
     */
    private HashMap viewCache;

    private SmallShopQrPresenter presenter;
    /**
     * The dialog currently shown, if any; each new request replaces it, and every result callback
     * and onDestroy dismiss it.
     */
    private Dialog loadingDialog;

    public static final class Launcher {

        private Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Starts the activity with a plain intent carrying no extras, since the screen loads
         * everything itself in onCreate.
         */
        public final void launch(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            context.startActivity(new Intent(context, SmallShopQrActivity.class));
        }

    }

    public static final void launch(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        Companion.launch(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter needs the attached activity, so it is made here, before the base class
        // binds the presenter fields it finds empty.
        presenter = new SmallShopQrPresenter(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shop);
        findWidget();
        initWidget();
        setListener();
        // The dialog goes up before the request so the first result callback has something to
        // dismiss.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
        presenter.getSmallShopQrCode();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("小麦铺");
    }

    /**
     * Switches to the single-code layout, shows shopName and draws qrCode as a square bitmap in
     * the image view.
     */
    @Override
    public void showQrCode(String qrCode, String shopName) {
        Intrinsics.checkParameterIsNotNull(qrCode, "qrCode");
        Intrinsics.checkParameterIsNotNull(shopName, "shopName");
        DialogUtils.dismissDialog(loadingDialog);
        // The single-shop layout and the table list share the screen, so each result callback sets
        // every widget's visibility.
        ListView listView = (ListView) findViewCached(R.id.shopQrLv);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        TextView failedTv = (TextView) findViewCached(R.id.shopFailedTv);
        if (failedTv != null) {
            failedTv.setVisibility(View.GONE);
        }
        TextView refreshTv = (TextView) findViewCached(R.id.shopRefreshTv);
        if (refreshTv != null) {
            refreshTv.setVisibility(View.GONE);
        }
        TextView shopNameTv = (TextView) findViewCached(R.id.shopNameTv);
        if (shopNameTv != null) {
            shopNameTv.setVisibility(View.VISIBLE);
        }
        ImageView qrIv = (ImageView) findViewCached(R.id.shopQrIv);
        if (qrIv != null) {
            qrIv.setVisibility(View.VISIBLE);
        }
        TextView saveQrTv = (TextView) findViewCached(R.id.shopSaveQrTv);
        if (saveQrTv != null) {
            saveQrTv.setVisibility(View.VISIBLE);
        }
        TextView shareTv = (TextView) findViewCached(R.id.shopShareTv);
        if (shareTv != null) {
            shareTv.setVisibility(View.VISIBLE);
        }
        TextView nameTv = (TextView) findViewCached(R.id.shopNameTv);
        if (nameTv != null) {
            nameTv.setText(shopName);
        }
        // The size is converted from 200 dp to pixels so the code covers the same physical area at
        // every screen density; at a density of 2.0 that is 400 by 400 pixels.
        int size = DensityUtils.dpToPx(mContext, 200.0f);
        try {
            Bitmap qrBitmap = QrCodeUtils.createQrCode(qrCode, size, size);
            ImageView qrImageView = (ImageView) findViewCached(R.id.shopQrIv);
            if (qrImageView != null) {
                qrImageView.setImageBitmap(qrBitmap);
            }
        } catch (WriterException e) {
            ToastUtils.showShortToast(mContext, "二维码生成失败");
        }
    }

    /**
     * Shares the saved QR image through a send intent with a file URI, after turning off the
     * drawing cache that the share click turned on.
     */
    @Override
    public void showShareFile(File imageFile) {
        Intrinsics.checkParameterIsNotNull(imageFile, "imageFile");
        DialogUtils.dismissDialog(loadingDialog);
        ImageView qrIv = (ImageView) findViewCached(R.id.shopQrIv);
        if (qrIv != null) {
            qrIv.setDrawingCacheEnabled(false);
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        // This flag grants read permission on the shared URI to the receiving app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(imageFile));
        // This flag limits the query to activities matching the default category; with no match,
        // starting the intent would fail, so a toast is shown instead.
        List<ResolveInfo> shareTargets = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (shareTargets == null || shareTargets.size() <= 0) {
            ToastUtils.showShortToast(mContext, "没有可分享的应用");
        } else {
            startActivity(intent);
        }
    }

    /**
     * Reports the outcome of the save click and turns the image view's drawing cache back off.
     */
    @Override
    public void showSaveResult(boolean success) {
        DialogUtils.dismissDialog(loadingDialog);
        ImageView qrIv = (ImageView) findViewCached(R.id.shopQrIv);
        if (qrIv != null) {
            qrIv.setDrawingCacheEnabled(false);
        }
        if (success) {
            ToastUtils.showShortToast(mContext, "保存成功");
        } else {
            ToastUtils.showShortToast(mContext, "保存失败");
        }
    }

    /**
     * Called when the shop has not been opened yet: the user is sent to EnableSmallShopActivity
     * and this screen closes, so back does not return to an empty QR page.
     */
    @Override
    public void openShop() {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "小麦铺暂未开通，请先开通");
        EnableSmallShopActivity.start(mContext);
        finish();
    }

    /**
     * Switches to the failure layout with the refresh button. The shop name view and image view
     * keep their visibility, but the image is reset to the default store picture.
     */
    @Override
    public void showError(String error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        DialogUtils.dismissDialog(loadingDialog);
        // Rebuilding the menu runs onPrepareOptionsMenu again, which decides afresh whether batch
        // print is shown.
        invalidateOptionsMenu();
        ToastUtils.showShortToast(mContext, error);
        ImageView qrIv = (ImageView) findViewCached(R.id.shopQrIv);
        if (qrIv != null) {
            qrIv.setImageResource(R.drawable.default_store);
        }
        TextView failedTv = (TextView) findViewCached(R.id.shopFailedTv);
        if (failedTv != null) {
            failedTv.setVisibility(View.VISIBLE);
        }
        TextView refreshTv = (TextView) findViewCached(R.id.shopRefreshTv);
        if (refreshTv != null) {
            refreshTv.setVisibility(View.VISIBLE);
        }
        ListView listView = (ListView) findViewCached(R.id.shopQrLv);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        TextView saveQrTv = (TextView) findViewCached(R.id.shopSaveQrTv);
        if (saveQrTv != null) {
            saveQrTv.setVisibility(View.GONE);
        }
        TextView shareTv = (TextView) findViewCached(R.id.shopShareTv);
        if (shareTv != null) {
            shareTv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        getMenuInflater().inflate(R.menu.menu_batch_print, menu);
        return true;
    }

    /**
     * Batch print is offered only when DeviceTypeChecker.isTypeOne() is true, checked each time
     * the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem batchPrintItem = menu.findItem(R.id.menu_batch_print);
        Intrinsics.checkExpressionValueIsNotNull(batchPrintItem, "menu.findItem(R.id.menu_batch_print)");
        batchPrintItem.setVisible(DeviceTypeChecker.isTypeOne());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_batch_print) {
            // printTableQrCode can return a String, shown as a toast, or a Boolean where false
            // means no printer is connected; true or any other value shows nothing here.
            Object printResult = presenter.printTableQrCode();
            if (printResult instanceof String) {
                ToastUtils.showShortToast(mContext, (String) printResult);
            } else if ((printResult instanceof Boolean) && !((Boolean) printResult).booleanValue()) {
                ToastUtils.showShortToast(mContext, "没有连接的打印机");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches to the table list layout, hiding every single-code widget and the failure layout.
     */
    @Override
    public void showTableQrCodes(String baseUri, List<? extends DiningTable> tableList) {
        Intrinsics.checkParameterIsNotNull(baseUri, "baseUri");
        Intrinsics.checkParameterIsNotNull(tableList, "tableList");
        DialogUtils.dismissDialog(loadingDialog);
        ListView listView = (ListView) findViewCached(R.id.shopQrLv);
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        TextView failedTv = (TextView) findViewCached(R.id.shopFailedTv);
        if (failedTv != null) {
            failedTv.setVisibility(View.GONE);
        }
        TextView refreshTv = (TextView) findViewCached(R.id.shopRefreshTv);
        if (refreshTv != null) {
            refreshTv.setVisibility(View.GONE);
        }
        TextView shopNameTv = (TextView) findViewCached(R.id.shopNameTv);
        if (shopNameTv != null) {
            shopNameTv.setVisibility(View.GONE);
        }
        ImageView qrIv = (ImageView) findViewCached(R.id.shopQrIv);
        if (qrIv != null) {
            qrIv.setVisibility(View.GONE);
        }
        TextView saveQrTv = (TextView) findViewCached(R.id.shopSaveQrTv);
        if (saveQrTv != null) {
            saveQrTv.setVisibility(View.GONE);
        }
        TextView shareTv = (TextView) findViewCached(R.id.shopShareTv);
        if (shareTv != null) {
            shareTv.setVisibility(View.GONE);
        }
        // With tables, the list gets an adapter that builds each table's code from baseUri; with
        // none, the list stays visible but empty and a toast asks the user to add tables.
        if (!tableList.isEmpty()) {
            ListView qrListView = (ListView) findViewCached(R.id.shopQrLv);
            if (qrListView != null) {
                qrListView.setAdapter(new TableQrCodeAdapter(this, baseUri, (List<DiningTable>) tableList));
                return;
            }
            return;
        }
        ToastUtils.showShortToast(mContext, "暂无桌台，请添加桌台");
    }

    /**
     * Wires the save, refresh and share buttons; all three hand work to the presenter and rely on
     * a later callback to close the loading dialog they open.
     */
    @Override
    protected void setListener() {
        super.setListener();
        TextView saveQrTv = (TextView) findViewCached(R.id.shopSaveQrTv);
        if (saveQrTv != null) {
            saveQrTv.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    Bitmap drawingCache;
                    ImageView qrIv = (ImageView) SmallShopQrActivity.this.findViewCached(R.id.shopQrIv);
                    if (qrIv != null) {
                        // The drawing cache must be enabled before getDrawingCache returns the
                        // rendered bitmap; showSaveResult turns it off again.
                        qrIv.setDrawingCacheEnabled(true);
                    }
                    ImageView qrImageView = (ImageView) SmallShopQrActivity.this.findViewCached(R.id.shopQrIv);
                    if (qrImageView != null) {
                        drawingCache = qrImageView.getDrawingCache();
                    } else {
                        drawingCache = null;
                    }
                    // When no bitmap is available, nothing is saved and no dialog is shown.
                    if (drawingCache != null) {
                        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在保存");
                        presenter.saveQrCode(drawingCache);
                    }
                }
            });
        }
        TextView refreshTv = (TextView) findViewCached(R.id.shopRefreshTv);
        if (refreshTv != null) {
            refreshTv.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
                    // The loading dialog shown here is closed by whichever result callback the
                    // presenter calls next, since each of them dismisses it.
                    presenter.syncData();
                }
            });
        }
        TextView shareTv = (TextView) findViewCached(R.id.shopShareTv);
        if (shareTv != null) {
            shareTv.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    Bitmap drawingCache;
                    // Unlike save, the dialog is shown before the bitmap is read; showShareFile
                    // later dismisses it and turns the cache off.
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在处理");
                    ImageView qrIv = (ImageView) SmallShopQrActivity.this.findViewCached(R.id.shopQrIv);
                    if (qrIv != null) {
                        qrIv.setDrawingCacheEnabled(true);
                    }
                    ImageView qrImageView = (ImageView) SmallShopQrActivity.this.findViewCached(R.id.shopQrIv);
                    if (qrImageView != null) {
                        drawingCache = qrImageView.getDrawingCache();
                    } else {
                        drawingCache = null;
                    }
                    if (drawingCache != null) {
                        presenter.shareQrCode(drawingCache);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog still on screen from outliving its activity.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    /**
     * Looks up a view once and reuses it. An id that findViewById cannot resolve is stored as
     * null, which reads as a miss, so it is looked up again on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

}

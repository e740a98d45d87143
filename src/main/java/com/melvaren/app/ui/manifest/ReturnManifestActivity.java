/*
 * Runs the partial-return screen for one manifest. onCreate takes a Manifest or a manifest id from
 * the intent, and initWidget either shows that manifest or asks detailPresenter to load it by id.
 * showManifest sends online-paid manifests away; for the rest it binds a service of type manifest
 * type + 2, and the bound ReturnService starts partReturnPresenter. The presenter fills the list
 * through showTransactions. A row tap opens keyboard, and onConfirm sends the chosen count
 * back to the presenter, which reports totals through showReturnTotal. Checkout opens
 * billKeyboard, and onConfirm asks for confirmation before submitReturn sends the amount.
 */
package com.melvaren.app.ui.manifest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.ManifestView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.returns.ReturnProductView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.app.AppResources;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.manifest.IPartReturnPresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.manifest.adapter.ManifestReturnAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.ReturnManifestBillKeyboard;
import com.melvaren.app.widget.ReturnManifestKeyboard;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 说明：货单部分退货的页面
 */

public class ReturnManifestActivity extends BaseActivity implements View.OnClickListener, ManifestView, ServiceBindingView, ReturnProductView, ManifestReturnAdapter.ItemClickListener, ReturnManifestBillKeyboard.AmountConfirmListener, ReturnManifestKeyboard.OnManifestConfirmListener {

    /**
     * Stays empty when the intent carries neither a manifest nor an id, and onCreate aborts the
     * screen in that case.
     */
    private String manifestId = "";

    protected IManifestDetailPresenter detailPresenter;
    protected IServicePresenter servicePresenter;
    protected IPartReturnPresenter partReturnPresenter;

    private Manifest manifest;

    /**
     * Starts as an empty array so loops over it work before data arrives. showTransactions
     * replaces it wholesale, and adapter positions index straight into it.
     */
    private TransactionBean[] transactions = new TransactionBean[0];
    /**
     * Size of the chosen-product list from the last showReturnTotal; while it is zero, checkout
     * only shows a toast.
     */
    private double productCount;

    private ManifestReturnAdapter adapter;

    private ReturnManifestKeyboard keyboard;
    private ReturnManifestBillKeyboard billKeyboard;
    /**
     * The one loading dialog in use; each path dismisses the old one before showing a new one.
     */
    private Dialog dialog;


    private TextView orderIdView;
    private TextView dateView;
    private RecyclerView productList;
    private LinearLayoutManager layoutManager;
    private MoneyTextView finalCostView;
    private DiscountTextView discountView;
    private TextView remarkButton;
    private Button checkoutButton;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Passes the manifest under the "manifest" key that onCreate reads; the id-only route uses the
     * "manifestId" key instead.
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ReturnManifestActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }


    /**
     * 查询需要显示区域的sku信息
     */
    private void loadVisibleSkuDetails() {
        // The adapter is null until showTransactions has run, so nothing is asked for before rows
        // exist.
        if (adapter == null || productList == null) {
            return;
        }

        List<Manifest.ManifestTransaction> tmp = new ArrayList<>();
        for (TransactionBean bean : transactions) {
            tmp.add(bean.getManifestTransaction());
        }
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        // A negative position means nothing is laid out yet, so the last index is capped at 10 (or
        // the last index if the list is shorter). Example: 20 rows and no layout give last 10,
        // then first 0 and last 11 after widening, so rows 0 to 11 are queried.
        lastVisibleItem = lastVisibleItem < 0 ? (tmp.size() - 1 <= 10 ? tmp.size() - 1 : 10) : lastVisibleItem;
        // Widens the range by one row on each side, clamped to the list bounds. Example: visible
        // rows 3..7 of 20 become 2..8, so subList(2, 9) is sent.
        firstVisibleItem = firstVisibleItem >= 1 ? firstVisibleItem - 1 : 0;
        lastVisibleItem = lastVisibleItem + 1 < tmp.size() - 1 ? lastVisibleItem + 1 : tmp.size() - 1;
        // The pre-increment turns the inclusive last index into subList's exclusive end.
        detailPresenter.loadDetailSku(tmp.subList(firstVisibleItem, ++lastVisibleItem));
    }

    /**
     * 提交退货信息
     */
    private void submitReturn(double amount) {
        DialogUtils.dismissDialog(dialog);

        dialog = LoadingDialogHelper.showLoadingDialog(mContext, "退款中..");
        // Cannot be cancelled, so the user cannot dismiss it while the refund request is running.
        dialog.setCancelable(false);
        // A zero amount falls back to the final cost currently shown.
        if (amount == 0) {
            amount = finalCostView.getAmount();
        }
        partReturnPresenter.returnProducts(amount);
    }

    /**
     * Here this only reports a bad manifest number; onCreate calls it when no id could be found.
     */
    @Override
    public void showContent() {
        DialogUtils.dismissDialog(dialog);
        ToastUtils.showShortToast(this, "货单号有误");
    }

    /**
     * Called with the amount from the bill keyboard. Only the confirm button goes on to
     * submitReturn; cancel just closes the dialog.
     */
    @Override
    public void onConfirm(final double amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View deleteView = View.inflate(mContext, AppResources.LayoutRes.dialog_manifest_delete_view, null);
        builder.setView(deleteView);
        TextView warmTextView = (TextView) deleteView.findViewById(AppResources.IdRes2.dialog_not_delete_tv);
        warmTextView.setText("你确定要退货吗？");
        TextView cancelBtn = (TextView) deleteView.findViewById(AppResources.IdRes2.dialog_not_delete_cancel_tv);
        TextView confirmBtn = (TextView) deleteView.findViewById(AppResources.IdRes2.dialog_not_delete_confirm_tv);

        final AlertDialog alertDialog = builder.create();
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                submitReturn(amount);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onItemClick(int position) {
        // Rows exist only after showTransactions, which needs manifest, so manifest is set by the
        // time a row is clicked.
        keyboard.bind(transactions[position], position, manifest.getType());
        keyboard.showAsPopup();
    }

    @Override
    public void onConfirm(int position, TransactionBean transaction) {
        // The list is redrawn first; the count is then parsed for the presenter.
        transactions[position] = transaction;
        adapter.notifyItemChanged(position);

        double count;
        try {
            count = Double.parseDouble(transaction.getCount());
        } catch (NumberFormatException e) {
            ErrorReporter.reportError("部分退数值转换有问题", e);
            count = 0d;
        }

        Manifest.ManifestTransaction mt = transaction.getManifestTransaction();
        // Identifies the product by its product, unit and SKU UUIDs, plus the count to return.
        PartReturnProduct partReturnProduct = new PartReturnProduct(mt.productUUID, mt.productUnitUUID, mt.productSKUUUID, count);
        partReturnPresenter.chooseProduct(partReturnProduct);
    }

    @Override
    public void showManifest(Manifest manifest) {
        this.manifest = manifest;

        // Online-paid manifests cannot be partly returned, so the screen closes before any service
        // is bound.
        boolean flag = detailPresenter.isManifestPayByOnline(manifest.getId(), manifest.getType());
        if(flag){
            // 在线支付暂不支持部分退货
            ToastUtils.showShortToast(mContext, "在线支付暂不支持部分退");
            DialogUtils.dismissDialog(dialog);
            finish();
        } else {
            // 拿到货单后绑服务
            int serviceType = this.manifest.getType() + 2;
            servicePresenter.bindService(serviceType);
        }
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // Only a ReturnService starts the presenter. showManifest set manifest before binding, so
        // init receives the loaded manifest.
        if (service instanceof ReturnService) {
            partReturnPresenter.init((ReturnService) service, manifest, "");
        }
    }

    @Override
    public void showMessage(String errorCode) {
        // An empty error code is replaced with a generic failure text.
        errorCode = TextUtils.isEmpty(errorCode) ? "退单失败" : errorCode;
        DialogUtils.dismissDialog(dialog);
        DialogUtils.showAlertDialog(mContext, "退单", errorCode);
    }

    @Override
    public void showTransactions(List<Manifest.ManifestTransaction> productList) {
        // Closes the loading dialog from either the initial load or a return submission.
        DialogUtils.dismissDialog(dialog);

        // An empty list means everything has already been returned, so the screen closes.
        if (productList.isEmpty()) {
            ToastUtils.showShortToast(mContext, "商品已退完");
            finish();
            return;
        }

        transactions = TransactionBean.toTransactionBean(productList.toArray(new Manifest.ManifestTransaction[productList.size()]));

        // The long literal keeps the seconds-to-milliseconds multiplication in long arithmetic.
        Date date = new Date(manifest.getDateInSecond() * 1000L);
        String dateString = DateUtils.formatDateWithPattern(date, "yyyy-MM-dd\r\nHH:mm:ss");
        dateView.setText(dateString);

        // The adapter is created on the first call and reused afterwards with the new array.
        if (adapter == null) {
            adapter = new ManifestReturnAdapter(mContext, transactions);
            adapter.setListener(this);
            this.productList.setAdapter(adapter);
        } else {
            adapter.setTransactions(transactions);
            adapter.notifyDataSetChanged();
        }

        // Runs after the adapter is set, because loadVisibleSkuDetails returns early while the
        // adapter is null.
        loadVisibleSkuDetails();
    }

    @Override
    public void showReturnTotal(List<PartReturnProduct> returnProductList, double finalCost) {
        productCount = returnProductList.size();
        finalCostView.setAmount(finalCost);

        // The discount label is shown only for a discount below 1 and is never hidden again.
        if (manifest.getDiscount() < 1) {
            discountView.setVisibility(View.VISIBLE);
            discountView.setDiscount(manifest.getDiscount());
        }
    }

    @Override
    public void showProgress() {
        // Only redraws existing rows; before the first showTransactions there is nothing to
        // refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        orderIdView = (TextView) findViewById(AppResources.IdRes2.return_manifest_orderId_tv);
        dateView = (TextView) findViewById(AppResources.IdRes2.return_manifest_date_tv);
        productList = (RecyclerView) findViewById(AppResources.IdRes2.return_manifest_product_rv);
        finalCostView = (MoneyTextView) findViewById(AppResources.IdRes2.return_manifest_final_cost_tv);
        discountView = (DiscountTextView) findViewById(AppResources.IdRes2.return_manifest_discount_tv);
        remarkButton = (TextView) findViewById(AppResources.IdRes2.return_manifest_remark_btn);
        checkoutButton = (Button) findViewById(AppResources.IdRes2.return_manifest_checkout_btn);
        keyboard = (ReturnManifestKeyboard) findViewById(AppResources.IdRes2.return_manifest_keyboard);
        billKeyboard = (ReturnManifestBillKeyboard) findViewById(AppResources.IdRes2.return_manifest_bill_keyboard);
        backButton = (ImageView) findViewById(AppResources.IdRes2.common_title_back_btn);
        titleView = (TextView) findViewById(AppResources.IdRes2.common_title_content_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        titleView.setText("部分退单");
        // Only the id may be known here; the date waits for the loaded manifest.
        orderIdView.setText(manifestId);
        // 只有货单号时，日期在货单加载后再显示
        if (manifest != null) {
            Date date = new Date(manifest.getDateInSecond() * 1000L);
            dateView.setText(DateUtils.formatDateWithPattern(date, "yyyy-MM-dd\r\nHH:mm:ss"));
        }

        // layoutManager must be set before loadVisibleSkuDetails reads visible positions from it.
        layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        productList.setLayoutManager(layoutManager);

        int drawableId = AppResources.DrawableRes2.divider_horizontal_shape;
        HorizontalDividerItemDecoration divider = new HorizontalDividerItemDecoration.Builder(mContext).drawable(drawableId).build();
        productList.addItemDecoration(divider);

        // A manifest from the intent is shown at once. Otherwise a loading dialog covers the
        // screen while detailPresenter loads the manifest by id.
        if (manifest != null) {
            showManifest(manifest);
        } else {
            dialog = LoadingDialogHelper.showLoadingDialog(mContext, "加载中");
            detailPresenter.loadManifest(manifestId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the EditActivity.start call in onClick. An empty remark clears
        // the button's selected state, so it shows whether a remark is set.
        if (requestCode == 0 && RESULT_OK == resultCode) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String remark = bundle.getString("extra.result", "");
                partReturnPresenter.setRemark(remark);

                if (TextUtils.isEmpty(remark)) {
                    remarkButton.setSelected(false);
                } else {
                    remarkButton.setSelected(true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == AppResources.IdRes2.return_manifest_remark_btn) {
            EditActivity.start(this, 0, "", "备注", true);
        } else if (viewId == AppResources.IdRes2.common_title_back_btn) {
            onBackPressed();
        } else if (viewId == AppResources.IdRes2.return_manifest_checkout_btn) {
            // productCount comes from showReturnTotal, so checkout waits until the presenter has
            // reported at least one chosen product.
            if (productCount == 0) {
                ToastUtils.showShortToast(mContext, "请选择退货商品");
            } else {
                billKeyboard.setDefaultAmount(finalCostView.getAmount());
                // The decimal point is hidden for the two credit payment methods.
                // manifestPayMethod must not be null here.
                boolean shouldShowDot = !(manifest.manifestPayMethod.equals("赊销") || manifest.manifestPayMethod.equals("赊购"));
                billKeyboard.showKeyboard(shouldShowDot);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.LayoutRes.activity_return_manifest);

        manifest = getIntent().getParcelableExtra("manifest");

        // A parcelled manifest takes priority; the "manifestId" extra is used only when it is
        // absent.
        if (manifest == null) {
            manifestId = getIntent().getStringExtra("manifestId");
        } else {
            manifestId = manifest.getId();
        }

        // Returns before any widget is looked up, so none of the later setup runs for an empty id.
        if (TextUtils.isEmpty(manifestId)) {
            showContent();
            finish();
            return;
        }
        // findWidget must come first, since initWidget and setListener use the views it assigns.
        findWidget();
        initWidget();

        setListener();
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        checkoutButton.setOnClickListener(this);
        keyboard.setOnClickListener(this);
        billKeyboard.setOnClickListener(this);

        // Routes confirmations from both keyboards back to this activity's listener methods.
        keyboard.setListener(this);
        billKeyboard.setListener(this);
    }
}

/*
 * Shows and edits the draft manifest held by a bound ManifestOperateService. After onCreate asks
 * the presenter to bind, bindService reads the operation mode and saved lines, and refreshViews
 * fills the order number, date, remark flag, line list and total from the service. Each line's
 * swipe menu can zero the price, open ProductKeyboardView to edit it, or delete it; each change
 * goes to the service, then the list and total are redrawn. The checkout button picks its action
 * by mode, and a local broadcast saying a manifest or count finished closes the screen.
 */
package com.melvaren.app.ui.manifest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.counting.adapter.CountingTransactionAdapter;
import com.melvaren.app.ui.manifest.adapter.ManifestDetailAdapter;
import com.melvaren.app.widget.DateTimePopup;
import com.melvaren.app.widget.ProductKeyboardView;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 销售 出货单界面
 */
public class SaleManifestActivity extends BaseActivity implements View.OnClickListener,
        SwipeMenuListView.OnMenuItemClickListener, ProductKeyboardView.KeyboardListener, ServiceBindingView, WarehouseView {

    /**
     * onCreate asks it to bind the manifest service; the bound service arrives back through
     * bindService.
     */
    protected IServicePresenter servicePresenter;
    /**
     * Used only in transfer mode at checkout; its warehouse list comes back through
     * showWarehouses.
     */
    protected IWareHousePresenter warehousePresenter;


    // 模式，进货 or 销售
    int mode = 0;
    /**
     * Lines taken from the service on bind; for non-count modes the adapter is built over this
     * same list, and swipe actions index into it by row position.
     */
    List<Manifest.ManifestTransaction> products;
    private RelativeLayout saleLayout;
    private RelativeLayout dateLayout;
    private TextView orderIdText, dateText;
    private MoneyTextView finalCostText;
    private SwipeMenuListView listView;
    private View checkoutButton;

    private DateTimePopup datePicker;

    private ManifestDetailAdapter adapter;

    private ProductKeyboardView keyboardView;

    /**
     * The line last picked from a swipe menu; canConfirm writes keyboard values into it, so
     * keyboard edits always apply to that line.
     */
    private Manifest.ManifestTransaction currentTransaction;

    private View remarkButton;

    /**
     * 出货单服务
     */
    ManifestOperateService manifestService;

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The bound service must be a ManifestOperateService or this cast throws. Mode is read
        // before refreshViews because the title, adapter and total all branch on it.
        manifestService = (ManifestOperateService) service;
        mode = manifestService.getOperationType();

        products = manifestService.getSavedManifestTransactions();
        refreshViews();
    }


    /**
     * 启动出货单界面
     *
     * @param context context
     */
    public static void start(Context context) {
        // Plain launch with no extras; most other launchers delegate here.
        Intent intent = new Intent(context, SaleManifestActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context, boolean fromManifest) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        // Only puts the flag under "extra.fromManifest"; the screen's mode still comes from the
        // bound service.
        intent.putExtra("extra.fromManifest", fromManifest);
        context.startActivity(intent);
    }

    public static void launch(Context context) {
        start(context);
    }

    public static void startWithTableUsage(Context context, TableUsage tableUsage) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        intent.putExtra("extra.tableUsage", tableUsage);
        context.startActivity(intent);
    }

    public static void launchWithTableUsage(Context context, TableUsage tableUsage) {
        startWithTableUsage(context, tableUsage);
    }

    /**
     * launchType6 to launchType9 and startCounting all launch identically; the mode shown is
     * whatever the service reports, not something the launcher sets.
     */
    public static void launchType6(Context context) {
        start(context);
    }

    public static void launchType7(Context context) {
        start(context);
    }

    public static void launchType8(Context context) {
        start(context);
    }

    public static void launchType9(Context context) {
        start(context);
    }

    public static void startCounting(Context context) {
        start(context);
    }

    public static void startWasteCounting(Context context) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        // "extra.waste" is read at checkout, where mode 8 with this flag set calls
        // completeCountManifestByType instead of completeCountManifest.
        intent.putExtra("extra.waste", true);
        context.startActivity(intent);
    }

    /**
     * 更新界面标题
     */
    private void updateTitle() {
        // Skips the update until the title view exists; modes other than 0 and 1 leave the title
        // unchanged.
        if (mTitleTv == null) {
            return;
        }
        if (mode == 0) {
            mTitleTv.setText(getString(R.string.choose_product_purchase));
        } else if (mode == 1) {
            mTitleTv.setText(getString(R.string.choose_product_sale));
        }
    }

    /**
     * 设置 滑动option 菜单
     */
    private void setupSwipeMenu() {
        // Every row gets the same three buttons, each 70dp wide after conversion to pixels. Their
        // ids 0, 1 and 2 are what onMenuItemClick switches on, not their positions.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(mContext);
                //置零
                item.setId(0);
                item.setBackground(R.color.tab_presented);
                item.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                item.setIcon(R.drawable.tab_presented);
                menu.addMenuItem(item);


                //编辑，可改单价、数量、折扣
                item = new SwipeMenuItem(mContext);
                item.setId(1);
                item.setBackground(R.color.tab_edit);
                item.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                item.setIcon(R.drawable.tab_edit);
                menu.addMenuItem(item);

                //删除
                item = new SwipeMenuItem(mContext);
                item.setId(2);
                item.setBackground(R.color.tab_delete);
                item.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                item.setIcon(R.drawable.tab_delete);
                menu.addMenuItem(item);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
    }

    /**
     * 更新 价格数据
     */
    private void updateTotal() {
        // Mode 8 sums the absolute cost of each counting line: a line with averagePriceAfter 2.5
        // and productCountAfter -4 adds abs(-10) = 10. Other modes show the service's own total.
        if (mode == 8) {
            // a count's total is its counting lines' cost, as the counting keyboard's 总成本 shows it
            double total = 0;
            for (CountingTransaction transaction : manifestService.getSavedCountingTransactions()) {
                total += Math.abs(transaction.averagePriceAfter * transaction.productCountAfter);
            }
            finalCostText.setAmount(total);
            return;
        }
        finalCostText.setAmount(manifestService.getTotalAmount());
    }

    @Override
    public void onDiscountSet(double discount) {

    }

    @Override
    public void onInputChanged(int type, String input) {

    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onClose() {
        // Only closing hides the keyboard; the other keyboard callbacks above do nothing.
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public boolean canConfirm(List<TransactionBean> products) {
        // Copies count, price and discount from the first edited bean into currentTransaction,
        // then pushes it to the service and redraws before recomputing the total. Relies on a
        // swipe "edit" having set currentTransaction. An empty list changes nothing, and true is
        // returned either way.
        if (products.size() > 0) {
            Manifest.ManifestTransaction transaction = products.get(0).getManifestTransaction();
            currentTransaction.setProductCount(transaction.getProductCount());
            currentTransaction.setProductPrice(transaction.getProductPrice());
            currentTransaction.setProductDiscount(transaction.getProductDiscount());

            manifestService.updateManifestTransactions(java.util.Collections.singletonList(currentTransaction));
            adapter.notifyDataSetChanged();
            updateTotal();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Branches on the item id set in setupSwipeMenu; position picks the row's line from
        // products.
        int itemId = menu.getMenuItem(index).getId();
        currentTransaction = products.get(position);
        switch (itemId) {
            case 0:
                // 单价设置为0
                currentTransaction.setProductPrice(0.0);

                // The service is updated before updateTotal, so the total read back already has
                // this line at zero.
                manifestService.updateManifestTransactions(java.util.Collections.singletonList(currentTransaction));

                adapter.notifyDataSetChanged();
                updateTotal();

                break;
            case 1:
                keyboardView.setVisibility(View.VISIBLE);
                List<TransactionBean> editData = new ArrayList<>();
                editData.add(new TransactionBean(currentTransaction));
                // The keyboard gets a one-element list wrapping this line plus the mode; its
                // confirmation returns through canConfirm.
                keyboardView.setTransactions(editData, mode);
                keyboardView.showKeyboard();
                break;
            case 2:
                //删除数据
                products.remove(position);
                manifestService.removeManifestTransaction(currentTransaction);

                adapter.notifyDataSetChanged();
                updateTotal();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Either finish action closes the screen; any other action is left to the base class.
        if ("action.addManifestFinished".equals(action)) {
            finish();
        } else if ("action.addCountManifestFinished".equals(action)) {
            finish();
        } else {
            super.onLocalReceive(intent);
        }

    }

    @Override
    protected java.util.Set<String> registerLocalReceivers() {
        // These names must match the strings checked in onLocalReceive.
        java.util.Set<String> actions = super.registerLocalReceivers();
        // Added to the set the base class returns, so its own actions stay registered alongside
        // these two.
        actions.add("action.addManifestFinished");
        actions.add("action.addCountManifestFinished");
        return actions;
    }

    @Override
    protected void findWidget() {
        // Base-class widgets are found before this screen's views.
        super.findWidget();
        saleLayout = (RelativeLayout) findViewById(R.id.sale_manifest_rl);
        dateLayout = (RelativeLayout) findViewById(R.id.manifest_date_rl);
        orderIdText = (TextView) findViewById(R.id.sale_manifest_orderId_tv);
        dateText = (TextView) findViewById(R.id.sale_manifest_date_tv);
        finalCostText = (MoneyTextView) findViewById(R.id.sale_manifest_final_cost_tv);
        listView = (SwipeMenuListView) findViewById(R.id.sale_manifest_lv);

        checkoutButton = findViewById(R.id.sale_manifest_checkout_btn);
        keyboardView = (ProductKeyboardView) findViewById(R.id.keyboard_view);

        remarkButton = findViewById(R.id.sale_manifest_remark_btn);
    }

    /**
     * Does nothing until the service is bound; bindService calls it once the lines and mode are
     * known.
     */
    protected void refreshViews() {

        if (manifestService != null) {
            updateTitle();

            // The remark button's selected state marks whether the draft already has a remark.
            if (TextUtils.isEmpty(manifestService.getManifestRemark())) {
                remarkButton.setSelected(false);
            } else {
                remarkButton.setSelected(true);
            }

            orderIdText.setText(manifestService.getOrderNumber());

            // The service keeps this time in seconds, so it is scaled to milliseconds: 60 becomes
            // 60000.
            long date = manifestService.getOperationId();

            // 服务中的时间以秒为单位
            date = date * 1000;
            Date tempDate = new Date(date);

            // The pattern puts date and time on two lines; the date click parses this text back
            // with the same pattern, so the two must stay identical.
            dateText.setText(DateUtils.formatDateWithPattern(tempDate, "yyyy-MM-dd\r\nHH:mm:ss"));

            // A new adapter is built every time, so the list always shows the products list taken
            // from the service; a count's lines are the draft's counting lines.
            if (mode == 8) {
                // Counting mode shows the counting lines with no swipe menu, and the adapter field
                // is not reassigned here.
                listView.setAdapter(new CountingTransactionAdapter(mContext, manifestService.getSavedCountingTransactions(), false));
            } else {
                adapter = new ManifestDetailAdapter(mContext, products, mode, listView);
                listView.setAdapter(adapter);
                setupSwipeMenu();
            }
            updateTotal();
        }
    }

    @Override
    protected void setListener() {
        // One touch-feedback listener is shared by both buttons.
        TouchFeedbackListener listener = new TouchFeedbackListener();
        dateLayout.setOnClickListener(this);
        listView.setOnMenuItemClickListener(this);
        checkoutButton.setOnClickListener(this);
        checkoutButton.setOnTouchListener(listener);
        keyboardView.setOnKeyBoardListener(this);
        remarkButton.setOnClickListener(this);
        remarkButton.setOnTouchListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the remark editor launched in onClick; a missing "extra.result"
        // counts as an empty remark and clears the button's selected state.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String remark = bundle.getString("extra.result", "");
                manifestService.setTransactionRemark(remark);
                if (TextUtils.isEmpty(remark)) {
                    remarkButton.setSelected(false);
                } else {
                    remarkButton.setSelected(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //日期选择
            case R.id.manifest_date_rl:
                // The popup is built once and reused; its listener shows the picked time and
                // stores it in seconds, so 5000 ms is stored as 5.
                if (datePicker == null) {
                    datePicker = new DateTimePopup(this);
                    datePicker.setOnDateTimeSetListener(new DateTimePopup.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(Calendar calendar, int year, int month, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute) {
                            String date = DateUtils.formatDateWithPattern(calendar.getTime(), "yyyy-MM-dd\r\nHH:mm:ss");
                            dateText.setText(date);

                            manifestService.setManifestTime(calendar.getTimeInMillis() / 1000);
                        }
                    });
                }

                // The shown text is parsed back so the popup opens at the current manifest time;
                // if parsing fails, the trace is printed and no popup is shown.
                String dateString = dateText.getText().toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\r\nHH:mm:ss", Locale.CHINA);

                try {
                    Date date = dateFormat.parse(dateString);
                    datePicker.show(saleLayout, date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.sale_manifest_remark_btn:
                // Request code 0 is what onActivityResult checks for.
                EditActivity.start(this, 0, manifestService.getManifestRemark(), "备注", true);
                break;
            case R.id.sale_manifest_checkout_btn:
                // Purchases and sales are settled at checkout; stock operations are saved here.
                if (mode == 0 || mode == 1) {
                    CheckoutActivity.start(mContext);
                } else if (mode == 8 && getIntent().getBooleanExtra("extra.waste", false)) {
                    manifestService.completeCountManifestByType();
                } else if (mode == 8) {
                    manifestService.completeCountManifest();
                } else if (mode == 6) {
                    // 移库: 选择调入仓库后保存
                    warehousePresenter.queryAllWareHouse();
                } else if (mode == 7 || mode == 9) {
                    // 拆装 / 拼装
                    manifestService.assembleManifest(mode == 9);
                } else {
                    ManifestSync.syncManifest(mContext, manifestService);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found, set up and wired before binding, so refreshViews can fill them when
        // bindService arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_manifest);
        findWidget();
        initWidget();
        setListener();
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {
        // 调入仓库: 除调出仓库外的仓库 (调出仓库0即默认仓库1)
        long source = manifestService.getWarehouseId() > 0 ? manifestService.getWarehouseId() : 1;
        final List<Warehouse> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Warehouse warehouse : warehouses) {
            // Only warehouses with status 0 that differ from the source are offered; targets and
            // names grow together, so a popup position indexes straight into targets.
            if (warehouse.warehouseID != source && warehouse.warehouseStatus == 0) {
                targets.add(warehouse);
                names.add(warehouse.warehouseName);
            }
        }
        CommunicationPopupWindow targetSelector = new CommunicationPopupWindow(this, null, names, false);
        targetSelector.setItemSelectListener((position, item) -> {
            // The target is set before completing, so the saved manifest carries it.
            manifestService.setTargetWarehouse(targets.get(position).warehouseID);
            manifestService.completeAddManifest();
            return true;
        });
        targetSelector.showAt(checkoutButton, 0, 0);
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {
    }

    @Override
    public void showWarehouseResult(boolean result, String message) {
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // Only delegates to the base class.
        super.onPanelClosed(featureId, menu);
    }
}

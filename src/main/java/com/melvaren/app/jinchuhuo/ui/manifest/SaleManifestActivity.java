package com.melvaren.app.jinchuhuo.ui.manifest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.util.DateFormatUtil;
import com.melvaren.app.jinchuhuo.ui.EditActivity;
import com.melvaren.app.jinchuhuo.ui.account.CheckoutActivity;
import com.melvaren.app.jinchuhuo.ui.manifest.adapter.ManifestAdapter;
import com.melvaren.app.jinchuhuo.widget.DatePickerDialog;
import com.melvaren.app.jinchuhuo.widget.KeyboardListener;
import com.melvaren.app.jinchuhuo.widget.OnDateSetListener;
import com.melvaren.app.jinchuhuo.widget.ProductKeyboardView;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.AddManifestService;
import com.melvaren.lib.modservice.service.ManifestServiceBinder;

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
        SwipeMenuListView.OnMenuItemClickListener, KeyboardListener {


    // 模式，进货 or 销售
    int mode = 0;
    List<Manifest.ManifestTransaction> products;
    private RelativeLayout saleLayout;
    private RelativeLayout dateLayout;
    private TextView orderIdText, dateText;
    private MoneyTextView finalCostText;
    private SwipeMenuListView listView;
    private View checkoutButton;

    private DatePickerDialog datePicker;

    private ManifestAdapter adapter;

    private ProductKeyboardView keyboardView;

    private Manifest.ManifestTransaction currentTransaction;

    private View remarkButton;

    /**
     * 出货单服务
     */
    AddManifestService manifestService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ManifestServiceBinder; a null service closes the screen,
            // because every later step reads from manifestService.
            manifestService = ((ManifestServiceBinder) service).getService();
            if (manifestService == null) {
                finish();
            } else {
                // Mode and products come from the service; refreshViews is then called again,
                // since the first call ran before the service was bound and skipped everything.
                mode = manifestService.getManifestType();

                products = manifestService.getTransactions();
                SaleManifestActivity.this.refreshViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, refreshViews skips its work, but updateTotal and the click handlers
            // still call the service without checking for null.
            manifestService = null;
        }
    };


    /**
     * 启动出货单界面
     *
     * @param context context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        context.startActivity(intent);
    }

    /**
     * 更新界面标题
     */
    private void updateTitle() {
        // Mode 0 shows the purchase title and 1 the sale title; any other value leaves the title
        // as it was.
        if (mode == 0) {
            titleTextView.setText(getString(R.string.choose_product_purchase));
        } else if (mode == 1) {
            titleTextView.setText(getString(R.string.choose_product_sale));
        }
    }

    /**
     * 设置 滑动option 菜单
     */
    private void setupSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(activityContext);
                //置零
                item.setId(0);
                item.setBackground(R.color.tab_presented);
                // Every button is 70 dp wide, converted to pixels for the current screen density.
                item.setWidth(DensityUtils.dp2px(activityContext, 70.0F));
                item.setIcon(R.drawable.tab_presented);
                menu.addMenuItem(item);


                //编辑，可改单价、数量、折扣
                item = new SwipeMenuItem(activityContext);
                item.setId(1);
                item.setBackground(R.color.tab_edit);
                item.setWidth(DensityUtils.dp2px(activityContext, 70.0F));
                item.setIcon(R.drawable.tab_edit);
                menu.addMenuItem(item);

                //删除
                item = new SwipeMenuItem(activityContext);
                item.setId(2);
                item.setBackground(R.color.tab_delete);
                item.setWidth(DensityUtils.dp2px(activityContext, 70.0F));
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
        finalCostText.setAmount(manifestService.getTotalAmount());
    }

    @Override
    public void onPriceChanged(double price) {

    }

    @Override
    public void onKeyboardInput(int type, String str) {

    }

    @Override
    public void hideKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public void onProductsUpdated(List<Manifest.ManifestTransaction> products) {
        // The keyboard is given a one-element list in case 1, so only the first entry is read; an
        // empty list leaves the row unchanged.
        if (products.size() > 0) {
            Manifest.ManifestTransaction transaction = products.get(0);
            currentTransaction.setProductCount(transaction.getProductCount());
            currentTransaction.setProductPrice(transaction.getProductPrice());
            currentTransaction.setProductDiscount(transaction.getProductDiscount());

            // The service is told of the change before the total is refreshed, because updateTotal
            // reads its amount from the service.
            manifestService.updateTransaction(currentTransaction);
            adapter.notifyDataSetChanged();
            updateTotal();
        }
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The id set with a() in setupSwipeMenu, not the button index, picks the action: 0 zeroes
        // the price, 1 opens the keyboard editor, 2 deletes the row.
        int itemId = menu.getMenuItem(index).getId();
        // Remembered so that onProductsUpdated can copy the keyboard's edited values back into
        // this row after case 1.
        currentTransaction = products.get(position);
        switch (itemId) {
            case 0:
                // 单价设置为0
                currentTransaction.setProductPrice(0.0);

                manifestService.updateTransaction(currentTransaction);

                adapter.notifyDataSetChanged();
                updateTotal();

                break;
            case 1:
                keyboardView.setVisibility(View.VISIBLE);
                List<Manifest.ManifestTransaction> editData = new ArrayList<>();
                editData.add(currentTransaction);
                keyboardView.setTransactions(editData, mode);
                keyboardView.show();
                break;
            case 2:
                //删除数据
                products.remove(position);
                manifestService.removeTransaction(currentTransaction);

                adapter.notifyDataSetChanged();
                updateTotal();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void handleIntentAction(Intent intent) {
        String action = intent.getAction();
        // Both broadcast actions close this screen, once the manifest has been finished or set
        // aside as pending.
        if ("action.addManifestFinished".equals(action)) {
            finish();
        } else if ("action.pendingManifest".equals(action)) {
            finish();
        }

    }

    @Override
    protected String[] getActionNames() {
        // These names must match the strings checked in handleIntentAction.
        return new String[]{"action.addManifestFinished", "action.pendingManifest"};
    }

    @Override
    protected String getPageTitle() {
        // Any mode other than 0 is given the outgoing-goods title.
        return mode == 0 ? "进货界面" : "出货界面";
    }

    @Override
    protected void initViews() {
        super.initViews();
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

    @Override
    protected void refreshViews() {
        super.refreshViews();

        // Views are filled only once the service is bound; before that, title, order id, date and
        // list stay empty.
        if (manifestService != null) {
            updateTitle();

            if (TextUtils.isEmpty(manifestService.getRemark())) {
                remarkButton.setSelected(false);
            } else {
                remarkButton.setSelected(true);
            }

            orderIdText.setText(manifestService.getOrderId());

            long date = manifestService.getManifestTime();

            // 服务中的时间以秒为单位
            date = date * 1000;
            Date tempDate = new Date(date);

            dateText.setText(DateFormatUtil.format(tempDate, "yyyy-MM-dd\r\nHH:mm:ss"));

            // A new adapter is built every time, so the list always shows the products list taken
            // from the service.
            adapter = new ManifestAdapter(activityContext, products, mode);
            listView.setAdapter(adapter);
            setupSwipeMenu();
            updateTotal();
        }
    }

    @Override
    protected void setListeners() {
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
        // Request code 0 is the one passed to EditActivity.startForResult for the remark, and only
        // an OK result updates the remark.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A missing "extra.result" counts as an empty remark and unselects the button.
                String remark = bundle.getString("extra.result", "");
                manifestService.setRemark(remark);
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
                if (datePicker == null) {
                    datePicker = new DatePickerDialog(this);
                    datePicker.setOnDateSetListener(new OnDateSetListener() {
                        @Override
                        public void onDateSet(Calendar calendar, int year, int month, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute) {
                            String date = DateFormatUtil.format(calendar.getTime(), "yyyy-MM-dd\r\nHH:mm:ss");
                            dateText.setText(date);

                            // The service stores time in seconds, so the picker's milliseconds are
                            // divided by 1000 and sub-second precision is dropped; this must stay
                            // the inverse of the multiply in refreshViews.
                            manifestService.setManifestTime(calendar.getTimeInMillis() / 1000);
                        }
                    });
                }

                // The picker is opened at the date currently shown, so the text must keep the same
                // "yyyy-MM-dd\r\nHH:mm:ss" pattern used when writing it; if parsing fails, only
                // the stack trace is printed and the picker is not shown.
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
                EditActivity.startForResult(this, 0, manifestService.getRemark(), "备注", true);
                break;
            case R.id.sale_manifest_checkout_btn:
                CheckoutActivity.start(activityContext);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_manifest);
        // If the service cannot be bound, the screen closes without setting up views or listeners.
        if (!bindService(AddManifestService.createIntent(activityContext), serviceConnection, Context.BIND_AUTO_CREATE)) {
            finish();
        } else {
            initViews();
            setListeners();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding always runs here, even though the bind only succeeds on the path that did not
        // finish early.
        unbindService(serviceConnection);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onKeyboardCancel() {
    }

    @Override
    public void onKeyboardConfirm() {
    }
}

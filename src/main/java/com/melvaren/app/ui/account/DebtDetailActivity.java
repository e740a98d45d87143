/*
 * Shows one contact's unsettled receivable or payable documents and lets the user choose an amount
 * to settle. onCreate reads the debt type, contact and count from the launch intent, then runs
 * findWidget, initWidget and setListener in that order. initWidget asks the presenter for the
 * documents, and showReturnList stores them in manifests and redraws the list and the unpaid
 * total. Tapping the pay button selects every document, and the swipe menu selects a single one;
 * both fill selectedManifests and open the numeric keyboard, whose confirm key hands the selection
 * and typed amount to DebtSettlementActivity.
 */
package com.melvaren.app.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.returns.ReturnListView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.presenter.manifest.IArApManifestPresenter;
import com.melvaren.app.res.shared.AppResources;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.app.ui.manifest.adapter.SwipeManifestAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应收/应付款详情页
 */
public class DebtDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ReturnListView {

    /**
     * Intent extra keys written by launch and read back in onCreate, so each pair must stay
     * identical.
     */
    private static final String KEY_DEBT_TYPE = "debt_type";
    private static final String KEY_CONTACT = "contacts";
    private static final String KEY_MANIFEST_COUNT = "manifestCount";

    private ImageView picView;
    private TextView descView;
    private TextView manifestCountView;
    private SwipeMenuListView manifestListView;
    private MoneyTextView totalAmountView;
    private TextView totalAmountDescView;
    private TextView payButton;

    // 键盘
    private View keyboardHeaderView;
    private MoneyTextView keyboardAmountView;
    private NumericKeyboardWithShadowView keyboardView;

    private Dialog loadingDialog;
    private SwipeManifestAdapter manifestAdapter;

    /**
     * 5 means payable; every other value is treated as receivable throughout this class.
     */
    private int debtType;
    private Contacts contacts;
    /**
     * Count passed in by the caller, shown only until refreshView replaces it with the loaded
     * list's real size.
     */
    private int manifestCount;
    private MmrPrefs partSettleCounter;  // 部分还款的tips次数记录
    private List<Manifest> manifests;  // 所有未清单据
    /**
     * Rebuilt in place before each opening of the keyboard, and always created as an ArrayList,
     * which the cast in onConfirm relies on.
     */
    private List<Manifest> selectedManifests;  // 选中的单据

    private IArApManifestPresenter presenter;

    /**
     * Started for a result, so the caller's onActivityResult gets requestCode back; contacts
     * travels as a Parcelable and is read back with getParcelableExtra.
     */
    public static void launch(Activity activity, int requestCode, int debtType,
                              Contacts contacts, int manifestCount) {
        Intent intent = new Intent(activity, DebtDetailActivity.class);
        intent.putExtra(KEY_DEBT_TYPE, debtType);
        intent.putExtra(KEY_CONTACT, contacts);
        intent.putExtra(KEY_MANIFEST_COUNT, manifestCount);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * ReturnListView callback for the request made in initWidget; it closes the loading dialog
     * opened there before redrawing.
     */
    @Override
    public void showReturnList(List<Manifest> manifests) {
        DialogUtils.dismissDialog(loadingDialog);
        this.manifests = manifests;
        refreshView();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        picView = (ImageView) findViewById(AppResources.IdRes.debt_detail_pic_iv);
        descView = (TextView) findViewById(AppResources.IdRes.debt_detail_desc_tv);
        manifestCountView = (TextView) findViewById(AppResources.IdRes.debt_detail_manifest_count_tv);

        manifestListView = (SwipeMenuListView) findViewById(AppResources.IdRes.debt_detail_lv);

        totalAmountView = (MoneyTextView) findViewById(AppResources.IdRes.debt_detail_total_amount_tv);
        totalAmountDescView = (TextView) findViewById(AppResources.IdRes.debt_detail_total_amount_desc_tv);
        payButton = (TextView) findViewById(AppResources.IdRes.debt_detail_pay_btn);
        keyboardView = (NumericKeyboardWithShadowView) findViewById(AppResources.IdRes.debt_keyboard_view);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // 5: 应付款
        if (debtType == 5) {
            // Title and total label both switch on the type, with 5 selecting the payable wording.
            setTitle("应付款详情");
            totalAmountDescView.setText("应付");
        } else {
            setTitle("应收款详情");
            totalAmountDescView.setText("应收");
        }

        // contacts is non-null here because onCreate finishes early when it is missing.
        showContactInfo(contacts);

        if (debtType == 5) {
            manifestCountView.setText(manifestCount + "个未付款");
        } else {
            manifestCountView.setText(manifestCount + "个未收款");
        }

        setupSwipeMenu();

        // The dialog stays up until showReturnList dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在加载");
        presenter.loadArApManifestByContact(debtType, contacts.uuid);
    }

    @Override
    protected void setListener() {
        payButton.setOnClickListener(this);
        manifestListView.setOnItemClickListener(this);
        
        keyboardView.setOnKeyboardListener(new KeyboardActionListener() {
            @Override
            public void onClear(View v, View anotherView) {
                // Resets the amount in the header view created by showSettleKeyboard; the keyboard
                // is only shown from there, so that view exists by the time a key is pressed.
                keyboardAmountView.setAmount(0);
            }

            @Override
            public void onConfirm(View v, View anotherView) {
                // 点击确认,关闭键盘，跳转结算页面
                double settledAmount = keyboardAmountView.getAmount();
                // The amount may be below the selection's unpaid total, which allows a partial
                // settlement; the keyboard is hidden once the settlement screen is started.
                DebtSettlementActivity.start(DebtDetailActivity.this, debtType, contacts,
                        (ArrayList<Manifest>) selectedManifests, settledAmount);
                keyboardView.hide();
            }

            @Override
            public void onFunction(View v, View anotherView) {
                // The function key caps the input at the selection's unpaid sum, e.g. selected
                // documents owing 120 and 80 give 200, so a typed 350 becomes 200 while a typed
                // 150 stays.
                double waitingPay = sumUnpaidAmount(selectedManifests);
                double amount = keyboardAmountView.getAmount();
                // 限制最大输入值 = 选中单据的未付金额
                if (amount > waitingPay) {
                    keyboardAmountView.setAmount(waitingPay);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Settle-all path: the pay button copies every loaded document into the selection, reusing
        // the list when it already exists.
        if (v.getId() == AppResources.IdRes.debt_detail_pay_btn) {
            // 显示数字键盘
            if (selectedManifests == null) {
                selectedManifests = new ArrayList<>();
            } else {
                selectedManifests.clear();
            }
            selectedManifests.addAll(manifests);
            showSettleKeyboard();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_account_debt_detail);
        Intent intent = getIntent();
        // A missing type falls back to -1 and a missing count to 0; -1 or a missing contact closes
        // the screen before any widget is touched.
        debtType = intent.getIntExtra(KEY_DEBT_TYPE, -1);
        contacts = intent.getParcelableExtra(KEY_CONTACT);
        manifestCount = intent.getIntExtra(KEY_MANIFEST_COUNT, 0);

        // Holds how many times the partial-settlement tip has been acknowledged; read and raised
        // in showSettleKeyboard.
        partSettleCounter = new MmrPrefs(this);

        if (debtType == -1 || contacts == null) {
            finish();
        } else {
            findWidget();
            initWidget();
            setListener();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This list has no header row, so position indexes manifests directly.
        Manifest item = manifests.get(position);
        String manifestUuid = item.getId();
        int manifestType = item.getType();
        ManifestDetailActivity.start(mContext, manifestUuid, manifestType);
    }

    private void refreshView() {
        // An empty or missing result closes the screen, since there is nothing left to settle.
        if (manifests == null || manifests.size() == 0) {
            finish();
        }

        // The adapter is built and configured once (date format, group mode -1, unpaid mode) and
        // reused; later calls only swap in new data.
        if (manifestAdapter == null) {
            manifestAdapter = new SwipeManifestAdapter(this, null, manifestListView);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            manifestAdapter.setDateFormat(dateFormat);
            manifestAdapter.setGroupMode(-1);
            manifestAdapter.setUnpaidMode(true);

            manifestListView.setAdapter(manifestAdapter);

        }
        manifestAdapter.setData(manifests);

        // The count text now uses the loaded list's size instead of the count from the intent.
        if (debtType == 5) {
            manifestCountView.setText(manifests.size() + "个未付款");
        } else {
            manifestCountView.setText(manifests.size() + "个未收款");
        }

        double totalAmount = sumUnpaidAmount(manifests);  // 未结清金额
        totalAmountView.setAmount(totalAmount);
    }

    private void showContactInfo(Contacts contacts) {
        // 名称/电话，没有名称时显示uuid
        String desc;
        // E.g. name "A" with phone "555" shows "A/555", a name alone shows "A", and an empty name
        // shows the uuid even when a phone exists.
        if (!TextUtils.isEmpty(contacts.getName())) {
            desc = contacts.getName();
            if (!TextUtils.isEmpty(contacts.getPhone())) {
                desc = desc + "/" + contacts.getPhone();
            }
        } else {
            desc = contacts.getUuid();
        }
        descView.setText(desc);
    }

    /**
     * Adds each document's calculateUnpaidAmount; an empty list gives 0, and the list must not be
     * null.
     */
    private double sumUnpaidAmount(List<Manifest> gatheringManifests) {
        double totalAmount = 0;  // 未结清金额
        for (Manifest manifest : gatheringManifests) {
            totalAmount += manifest.calculateUnpaidAmount();
        }
        return totalAmount;
    }

    /**
     * Every row gets one settle button with id 1, 70dp wide; the click listener below matches that
     * id.
     */
    private void setupSwipeMenu() {
        // 构造器为侧滑ListView设置菜单
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // 结算菜单
                SwipeMenuItem checkOutItem = new SwipeMenuItem(mContext);
                checkOutItem.setBackground(AppResources.color.x_dark_gray);
                checkOutItem.setWidth(DensityUtils.dpToPx(mContext, 70));
                checkOutItem.setIcon(AppResources.DrawableRes2.more_open_checkout);
                checkOutItem.setId(1);
                menu.addMenuItem(checkOutItem);
            }
        };
        manifestListView.setMenuCreator(menuCreator);
        manifestListView.setOnMenuItemClickListener(
                new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        int menuId = menu.getMenuItem(index).getId();
                        switch (menuId) {
                            // 结算
                            case 1:
                                // Settle-one path: the selection is reduced to the swiped row's
                                // document, with position indexing manifests directly.
                                if (selectedManifests == null) {
                                    selectedManifests = new ArrayList<>();
                                } else {
                                    selectedManifests.clear();
                                }
                                Manifest manifest = manifests.get(position);
                                selectedManifests.add(manifest);
                                showSettleKeyboard();
                                break;
                            default:
                        }

                        // The menu closes for any item id, and returning true marks the click as
                        // handled.
                        manifestListView.smoothCloseMenu();
                        return true;
                    }
                });
    }

    /**
     * 显示键盘
     */
    private void showSettleKeyboard() {
        // 键盘金额输入框头部
        if (keyboardHeaderView == null) {
            // The header is inflated once with keyboardView as layout parent but not attached,
            // then installed through setHeaderView; later calls reuse it and keyboardAmountView.
            keyboardHeaderView = LayoutInflater.from(this)
                    .inflate(AppResources.LayoutRes.keyboard_header_amount, keyboardView, false);
            TextView headerDescView = (TextView) keyboardHeaderView
                    .findViewById(AppResources.IdRes.keyboard_header_amount_desc_tv);
            headerDescView.setText(AppResources.StringRes.settle_debt_account_desc);
            ImageButton closeHeaderBtn = (ImageButton) keyboardHeaderView
                    .findViewById(AppResources.IdRes.keyboard_header_close_btn);
            closeHeaderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyboardView.hide();
                }
            });
            keyboardAmountView = (MoneyTextView) keyboardHeaderView
                    .findViewById(AppResources.IdRes.keyboard_header_amount_tv);
            // 设置头部
            keyboardView.setHeaderView(keyboardHeaderView);
        }

        // Input starts at the full unpaid sum of the selection, the same value onFunction uses as
        // the ceiling.
        double totalAmount = sumUnpaidAmount(selectedManifests);  // 未结清金额
        keyboardAmountView.setAmount(totalAmount);

        // 前3次先弹出部分结算的提示
        if (partSettleCounter.getDebtSettleTipTimes() < 3) {
            // The tip appears while the counter is 0, 1 or 2; from 3 on the keyboard opens at
            // once. The counter only rises inside the dialog's button listener, which is also what
            // opens the keyboard after the tip.
            DialogUtils.showAlertDialogWithListener(this,
                    getString(AppResources.StringRes.tips),
                    getString(AppResources.StringRes.debt_part_settle_tips_content),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            partSettleCounter.setDebtSettleTipTimes(
                                    partSettleCounter.getDebtSettleTipTimes() + 1);
                            keyboardView.show(keyboardAmountView, keyboardAmountView.getTransmitChannel());
                        }
                    });
        } else {
            keyboardView.show(keyboardAmountView, keyboardAmountView.getTransmitChannel());
        }
    }

}

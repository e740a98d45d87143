/*
 * Settings screen that shows store options and sends each tap either to another screen or to a
 * presenter. onCreate looks up the views, fills them, then attaches listeners. On type-one devices
 * initWidget also opens a loading dialog and asks the shop-operate and book-info presenters for
 * data; their answers come back through showOrderResult and showBookInfo. One WheelSelectView
 * serves two pickers, data retention and shop mode, and onComplete tells them apart by the chosen
 * label. The boss flag passed to start gates the takeout switch and the shop-mode picker; without
 * it those taps open the upgrade screen.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.AppInfoView;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.view.takeout.OrderResultView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.module.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.ISettingPresenter;
import com.melvaren.app.presenter.takeout.IShopOperatePresenter;
import com.melvaren.app.ui.book.BookOperateActivity;
import com.melvaren.app.ui.book.BookTimeActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.httprequest.result.AppInfoResult;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.book.BookInfoStore;

/**
 * 描述：设置界面
 * <p/>
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AppInfoView, BookInfoResultView, OrderResultView, WheelSelectView.OnCompleteClickListener {

    /**
     * Picker labels for the retention option. Position i pairs with preserveMonthValues[i], so
     * both arrays must keep the same length and order. onComplete also relies on none of these
     * labels matching a shop-mode label.
     */
    private static final String[] preserveMonthLabels = new String[]{"极速模式", "保留近1个月", "保留近3个月",
            "保留近6个月", "保留近9个月", "保留近12个月", "全部(速度较慢)"};

    /**
     * Month count saved for each label. The last entry pairs with the keep-all label, and since no
     * int exceeds Integer.MAX_VALUE it also serves as the catch-all in getPreserveMonthIndex.
     */
    private static final int[] preserveMonthValues = new int[]{0, 1, 3, 6, 9, 12, Integer.MAX_VALUE};

    /**
     * A label's position is the shop mode code. onComplete sends the picked index to
     * updateShopMode, and showBookInfo shows the first label for mode 0 and the second for any
     * other mode.
     */
    private static final String[] businessModeLabels = new String[]{"快餐模式", "正餐模式",};


    protected ISettingPresenter settingPresenter;

    protected IShopOperatePresenter shopOperatePresenter;

    protected IBookInfoPresenter bookInfoPresenter;

    // 基本信息布局
    private LinearLayout basicInfoLayout;
    // 分割线
    private View basicInfoDivider;
    // 门店成本价计算
    private LinearLayout storeCostCalculateLayout;
    // 店员管理
    private LinearLayout clerkManagerLayout;
    // 删除门店
    private LinearLayout deleteStoreLayout;
    // 清空初始化界面
    private LinearLayout initDataLayout;
    private TextView storeCostText;
    private WheelSelectView preserveMonthWheel;
    //保留月份
    private LinearLayout preserveMonthLayout;
    //保留月份文本
    private TextView preserveMonthText;
    /**
     * 外卖相关
     */
    private LinearLayout cateringExtraLayout;
    private LinearLayout businessLayout;
    private TextView businessText;
    private LinearLayout orderTimeLayout;
    private CheckBox takeoutCheckBox;

    /**
     * 店铺模式
     */
    private LinearLayout businessModeLayout;
    private TextView businessModeText;
    private LinearLayout hostCashRegisterLayout;
    private CheckBox hostCashRegisterCheckBox;

    private Dialog loadingDialog;


    /**
     * The flag is stored under extra.hasBoss and read back in initWidget and onClick with false as
     * the default, so a start without it treats the user as non-boss.
     */
    public static void start(Context context, boolean hasBoss) {
        Intent intent = new Intent();
        intent.putExtra("extra.hasBoss", hasBoss);
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * A boss sees the saved takeout preference. Anyone else gets the box unchecked and the
     * preference cleared, so a saved true does not survive a non-boss visit.
     */
    private void updateTakeoutState(boolean isBoss) {
        if (isBoss) {
            takeoutCheckBox.setChecked(AppPreferences.isUseTakeout());
        } else {
            takeoutCheckBox.setChecked(false);
            AppPreferences.setUseTakeout(false);
        }
    }

    /**
     * Returns the first option whose value is at least the stored count. For example, stored 2
     * gives index 2 (value 3), stored 0 gives index 0, and stored 13 gives index 6.
     */
    private int getPreserveMonthIndex() {
        int preserveMonth = settingPresenter.getPreserveMonth();
        for (int index = 0; index < preserveMonthValues.length; index++) {
            if (preserveMonth <= preserveMonthValues[index]) {
                return index;
            }
        }
        return preserveMonthValues.length - 1;
    }

    /**
     * Reads the mode back from the displayed label rather than from the book info, so it is only
     * as current as the last showBookInfo call.
     */
    private int getBusinessModeIndex() {
        if (businessModeText.getText().equals("快餐模式")) {
            return 0;
        }
        return 1;
    }

    /**
     * Case-insensitive label match that onComplete uses to decide which of the two pickers
     * produced the selection.
     */
    private boolean isPreserveMonthOption(String selectOption) {
        for (String title : preserveMonthLabels) {
            if (title.equalsIgnoreCase(selectOption)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showAppInfo(AppInfoResult appInfoResult) {
    }

    @Override
    public void showUpdateDialog(AppInfoResult appInfoResult, String apkPath) {
    }

    /**
     * Closes the loading dialog opened in initWidget. When isQuery is true, the status label shows
     * open or resting according to isOpen. When it is false, only a toast appears and the label
     * keeps its old text.
     */
    @Override
    public void showOrderResult(boolean isQuery, boolean isOpen, String error) {
        DialogUtils.dismissDialog(loadingDialog);
        if (isQuery) {
            if (isOpen) {
                businessText.setText("营业中");
            } else {
                businessText.setText("休息");
            }
        } else {
            ToastUtils.showShortToast(mContext, "店铺数据查询失败");
        }

    }

    /**
     * A null book leaves the views untouched. Mode 0 hides the host cash register row. Any other
     * mode shows the row and sets its box from preferences, which also fires onCheckedChanged once
     * listeners are attached.
     */
    @Override
    public void showBookInfo(BookInfo book) {
        if (book != null) {
            if (book.shopMode == 0) {
                businessModeText.setText("快餐模式");
                hostCashRegisterLayout.setVisibility(View.GONE);
            } else {
                businessModeText.setText("正餐模式");
                hostCashRegisterLayout.setVisibility(View.VISIBLE);
                hostCashRegisterCheckBox.setChecked(AppPreferences.isHostCashRegisterEnabled());
            }
        }
    }

    @Override
    public void setOrderLoading(boolean isQuery) {
    }

    @Override
    public void dismissDialog() {
    }

    /**
     * On success, an alert explaining the dine-in mode appears when BookInfoStore.isNotShopMode()
     * returns false. On failure, msg is appended after a comma only if it is non-empty; for
     * example, msg "timeout" gives the failure text followed by ",timeout".
     */
    @Override
    public void showShopModeResult(boolean success, String msg) {
        if (success) {
            ToastUtils.showShortToast(this, "修改成功");
            if (!BookInfoStore.getInstance().isNotShopMode()) {//正餐
                DialogUtils.showAlertDialog(mContext, "开启正餐", getResources().getString(AppResources.StringRes.shop_mode_tip)).show();
            }
        } else {
            ToastUtils.showShortToast(this, "修改失败" + (TextUtils.isEmpty(msg) ? "" : ("," + msg)));
        }
    }

    /**
     * Must run before initWidget and setListener, which dereference the views found here.
     */
    @Override
    protected void findWidget() {
        super.findWidget();
        basicInfoLayout = (LinearLayout) findViewById(AppResources.IdRes2.settings_basic_info_ll);
        basicInfoDivider = findViewById(AppResources.IdRes2.activity_setting_basic_info_divider_view);
        initDataLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_safe_center_init_data_ly);

        storeCostCalculateLayout = (LinearLayout) findViewById(AppResources.IdRes2.settings_store_cost_calculate_ll);
        clerkManagerLayout = (LinearLayout) findViewById(AppResources.IdRes2.settings_clerk_manager_ll);

        preserveMonthLayout = (LinearLayout) findViewById(AppResources.IdRes2.setting_preserve_month_ll);
        preserveMonthText = (TextView) findViewById(AppResources.IdRes2.setting_preserve_month_tv);
        deleteStoreLayout = (LinearLayout) findViewById(AppResources.IdRes2.settings_delete_store_ll);

        storeCostText = (TextView) findViewById(AppResources.IdRes2.settings_store_cost_calculate_tv);
        preserveMonthWheel = (WheelSelectView) findViewById(AppResources.IdRes2.settings_preserve_month_wsv);

        cateringExtraLayout = (LinearLayout) findViewById(AppResources.IdRes2.catering_extra_ly);
        businessLayout = (LinearLayout) findViewById(AppResources.IdRes2.business_ly);
        businessText = (TextView) findViewById(AppResources.IdRes2.business_tv);
        orderTimeLayout = (LinearLayout) findViewById(AppResources.IdRes2.order_time_ly);
        takeoutCheckBox = (CheckBox) findViewById(AppResources.IdRes2.use_takeout_cb);


        businessModeLayout = (LinearLayout) findViewById(AppResources.IdRes2.business_mode_ly);
        businessModeText = (TextView) findViewById(AppResources.IdRes2.business_mode_tv);
        hostCashRegisterLayout = (LinearLayout) findViewById(AppResources.IdRes2.use_host_cashregister_fy);
        hostCashRegisterCheckBox = (CheckBox) findViewById(AppResources.IdRes2.use_host_cashregister_cb);

    }

    /**
     * Logged-in non-owners lose the clear-data row and its divider; owners and logged-out users
     * see both. The catering block, its two presenter queries and the takeout state are set only
     * on type-one devices.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(getString(AppResources.StringRes.setting));
        if (settingPresenter != null) {
            boolean isLogin = settingPresenter.isLogin();
            boolean isOwner = settingPresenter.isOwner();
            if (isLogin && !isOwner) {
                initDataLayout.setVisibility(View.GONE);
                basicInfoDivider.setVisibility(View.GONE);
            } else {
                initDataLayout.setVisibility(View.VISIBLE);
                basicInfoDivider.setVisibility(View.VISIBLE);
            }
        }
        if (settingPresenter != null) {
            preserveMonthText.setText(preserveMonthLabels[getPreserveMonthIndex()]);
        }
        if (DeviceTypeChecker.isTypeOne()) {
            // This dialog is closed in showOrderResult, or in onDestroy if that answer never
            // arrives.
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
            cateringExtraLayout.setVisibility(View.VISIBLE);
            shopOperatePresenter.queryOperateState();
            bookInfoPresenter.loadBookInfo();

            Intent intent = getIntent();
            updateTakeoutState(intent.getBooleanExtra("extra.hasBoss", false));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the host cash register box is registered for this callback. Its state goes straight
        // to preferences, including changes made in code by showBookInfo.
        if (buttonView.getId() == AppResources.IdRes2.use_host_cashregister_cb) {
            AppPreferences.setHostCashRegisterEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = getIntent();
        // The boss flag is read from the launch intent again on every tap.
        boolean isBoss = intent.getBooleanExtra("extra.hasBoss", false);
        if (id == AppResources.IdRes2.settings_basic_info_ll) {
            BookInfoActivity.start(mContext);
        } else if (id == AppResources.IdRes2.activity_safe_center_init_data_ly) {
            ClearDataActivity.start(mContext);
        } else if (id == AppResources.IdRes2.settings_store_cost_calculate_ll) {

        } else if (id == AppResources.IdRes2.settings_clerk_manager_ll) {
            MemberManageActivity.start(mContext);
        } else if (id == AppResources.IdRes2.settings_delete_store_ll) {
            ClearDataActivity.startForBook(mContext, "");

        } else if (id == AppResources.IdRes2.setting_preserve_month_ll) {
            //保留时间
            preserveMonthWheel.setData("选择保留时间", preserveMonthLabels);
            // setData has just loaded the month list into the shared wheel; the stored option is
            // then preselected before the wheel is shown.
            preserveMonthWheel.setCurrentItem(getPreserveMonthIndex());
            preserveMonthWheel.show();
        } else if (id == AppResources.IdRes2.business_ly) {
            //营业状态
            BookOperateActivity.start(mContext);
        } else if (id == AppResources.IdRes2.order_time_ly) {
            //营业时间
            BookTimeActivity.start(mContext);
        } else if (id == AppResources.IdRes2.use_takeout_cb) {
            // The takeout box uses a click listener, so isChecked already holds the toggled state
            // here. For a non-boss, the toggle is undone and the preference cleared before the
            // upgrade screen opens.
            if (isBoss) {
                AppPreferences.setUseTakeout(takeoutCheckBox.isChecked());
            } else {
                takeoutCheckBox.setChecked(false);
                AppPreferences.setUseTakeout(false);
                //升级
                UpgradeProfessionalActivity.start(mContext);
            }
        } else if (id == AppResources.IdRes2.business_mode_ly) {
            if (isBoss) {
                // The same wheel is reloaded with the two shop-mode labels. onComplete sends this
                // result to updateShopMode because these labels are not month labels.
                preserveMonthWheel.setData("选择店铺模式", businessModeLabels);
                preserveMonthWheel.setCurrentItem(getBusinessModeIndex());
                preserveMonthWheel.show();
            } else {
                //升级
                UpgradeProfessionalActivity.start(mContext);
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be found before initWidget fills them and before setListener
        // attaches to them.
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_setting);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the loading dialog if the order-state answer never arrived, then drops the
        // reference.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
    }

    @Override
    protected void setListener() {
        super.setListener();
        basicInfoLayout.setOnClickListener(this);
        initDataLayout.setOnClickListener(this);

        storeCostCalculateLayout.setOnClickListener(this);
        preserveMonthLayout.setOnClickListener(this);
        clerkManagerLayout.setOnClickListener(this);
        deleteStoreLayout.setOnClickListener(this);
        storeCostText.setOnClickListener(this);
        preserveMonthWheel.setOnCompleteClickedListener(this);

        businessLayout.setOnClickListener(this);
        orderTimeLayout.setOnClickListener(this);
        takeoutCheckBox.setOnClickListener(this);

        businessModeLayout.setOnClickListener(this);
        // The takeout box is handled as a click in onClick, so only this box gets a checked-change
        // listener.
        hostCashRegisterCheckBox.setOnCheckedChangeListener(this);

    }

    @Override
    public void onComplete(int which, String option) {
        // For a month label, which indexes preserveMonthValues; for example, which 3 saves 6 and
        // shows that label. Otherwise which is 0 or 1 from businessModeLabels, and the result of
        // updateShopMode returns through showShopModeResult.
        if (isPreserveMonthOption(option)) {
            int day = preserveMonthValues[which];
            settingPresenter.updatePreserveMonth(day);
            preserveMonthText.setText(option);
        } else {
            bookInfoPresenter.updateShopMode(which);
        }
    }
}

/*
 * Lets the user record a new expense or income entry, or edit an existing one. The entry has an
 * amount typed on the numeric keyboard, a date from a popup, a remark from a separate edit screen
 * and a category account chosen from a paged grid. onCreate runs findWidget, initWidget and
 * setListener in that order, because each later step uses the views the earlier ones look up.
 * Ticking expense or income asks the presenter for matching accounts, which arrive through
 * showAccounts or showDisabledAccounts and are split into pages of ten. Confirming hands the form
 * to the presenter and shows a loading dialog that setSaveEnabled closes.
 */
package com.melvaren.app.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.AccountListView;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resource.generated.R;
import com.melvaren.app.presenter.IExpenseIncomePresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.account.adapter.AccountPagerAdapter;
import com.melvaren.app.widget.DateTimePopup;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.AccountTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 收入支出界面
 */
public class AddOtherCashBalanceActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, KeyboardActionListener, AccountListView, OtherCashFragment.OnAccountSelectedListener, DateTimePopup.OnDateTimeSetListener {

    private CheckBox expenditureCheckBox;
    private CheckBox incomeCheckBox;
    private ViewPager typePager;
    private NumericKeyboardView keyboard;
    private MoneyTextView moneyText;
    private TextView dateText;
    private LinearLayout remarkLayout;
    private TextView remarkText;
    private ImageView returnButton;
    private LinearLayout pointLayout;

    private DateTimePopup datePicker;
    private Calendar calendar;

    /**
     * Number of pager pages, i.e. the account count divided by ten and rounded up;
     * refreshPageIndicator draws one dot per page from it.
     */
    private int pageCount;
    /**
     * Fragments backing the pager, rebuilt by bindAccounts each time a new account list arrives.
     */
    private List<OtherCashFragment> pages;

    private IExpenseIncomePresenter presenter;
    private Map<String, Integer> iconMap;
    /**
     * Account the entry will be saved under; bindAccounts, selectAccountByName and
     * onAccountSelected all overwrite it.
     */
    private Account selectedAccount;
    private Dialog loadingDialog;
    /**
     * True only when launched through startForEdit with the edit flag set; it decides whether
     * onConfirm sends manifestId and whether bindAccounts keeps the current selection.
     */
    private boolean editMode;
    /**
     * Id of the record being edited, copied from the transaction in fillFromIntent and passed back
     * to the presenter on save.
     */
    private String manifestId;
    private String description;// 编辑时用于选中对应帐目的名称

    private View rootView;

    /**
     * 不带参数的启动该activity。
     *
     * @param context 上下文Context。
     */
    public static void start(Context context) {
        // Without extras, initWidget reads the edit flag as false, so the screen opens as a new
        // record.
        Intent intent = new Intent(context, AddOtherCashBalanceActivity.class);
        context.startActivity(intent);
    }

    /**
     * 用于编辑"流水记录"条目时调用的activity启动方式。
     *
     * @param context           上下文Context。
     * @param accountTransaction {@link AccountTransaction}。
     * @param isEdit            是否为编辑模式。
     */
    public static void startForEdit(Context context, AccountTransaction accountTransaction, boolean isEdit) {
        Intent intent = new Intent(context, AddOtherCashBalanceActivity.class);
        // These extra keys must match the ones read in initWidget and fillFromIntent, or the edit
        // data is silently ignored.
        intent.putExtra("key.accountTransaction", accountTransaction);
        intent.putExtra("key.isEdit", isEdit);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(mContext, R.layout.activity_add_other_cash_balance, null);
        setContentView(rootView);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        returnButton = (ImageView) findViewById(R.id.return_add_other_cash_iv);
        expenditureCheckBox = (CheckBox) findViewById(R.id.expenditure_other_cash_cb);
        incomeCheckBox = (CheckBox) findViewById(R.id.income_other_cash_cb);
        moneyText = (MoneyTextView) findViewById(R.id.money_other_cash_tv);
        typePager = (ViewPager) findViewById(R.id.type_other_cash_vp);
        dateText = (TextView) findViewById(R.id.date_other_cash_tv);
        remarkLayout = (LinearLayout) findViewById(R.id.remark_other_cash_ly);
        remarkText = (TextView) findViewById(R.id.remark_other_cash_tv);
        keyboard = (NumericKeyboardView) findViewById(R.id.keyboard_other_cash_nkv);
        pointLayout = (LinearLayout) findViewById(R.id.point_other_cash_ly);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        datePicker = new DateTimePopup(mContext);
        datePicker.setTimePickerVisibility(View.GONE);
        datePicker.setTitle("请选择日期");
        datePicker.setCloseVisible(true);
        // The calendar must exist before updateDateText and fillFromIntent, which both read or set
        // it.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        updateDateText();

        // 用于绑定流水记录条目用带有图标的帐目名称。
        initIconMap();

        // initIconMap has already run by this point, so any account list the presenter returns can
        // be matched to icons.
        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("key.isEdit", false);
        // In edit mode the type query comes from fillFromIntent after description is stored, so
        // showAccounts can preselect the edited account by that name.
        if (editMode) {
            fillFromIntent(intent);
        } else {
            moneyText.setAmount(0);
            presenter.queryExpenseType();
        }

        // Binding the keyboard last lets it start from whatever amount was set above, either zero
        // or the edited record's amount.
        keyboard.setTarget(moneyText, moneyText.getTransmitChannel());
    }

    @Override
    protected void setListener() {
        super.setListener();
        expenditureCheckBox.setOnClickListener(this);
        incomeCheckBox.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        dateText.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        datePicker.setOnDateTimeSetListener(this);
        keyboard.setOnKeyboardListener(this);
        typePager.addOnPageChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one passed to EditActivity.start in onClick; a cancelled edit or
        // missing extras leave the current remark unchanged.
        if (requestCode == 0) {
            if (RESULT_OK == resultCode && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String result = bundle.getString("extra.result", "");
                    remarkText.setText(result);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A CheckBox toggles itself before this listener runs, so both states are forced here to
        // keep exactly one type ticked, even when the user taps the already-ticked box.
        if (id == R.id.expenditure_other_cash_cb) {
            expenditureCheckBox.setChecked(true);
            incomeCheckBox.setChecked(false);
            // The new account list from the presenter rebuilds the pager; when not editing, this
            // resets the selection to the first account.
            presenter.queryExpenseType();
        } else if (id == R.id.income_other_cash_cb) {
            expenditureCheckBox.setChecked(false);
            incomeCheckBox.setChecked(true);
            presenter.queryIncomeType();
        } else if (id == R.id.return_add_other_cash_iv) {
            finish();
        } else if (id == R.id.date_other_cash_tv) {
            // The popup opens on the current calendar, so it shows either today or the edited
            // record's date.
            datePicker.show(rootView, calendar);
        } else if (id == R.id.remark_other_cash_ly) {
            EditActivity.start(this, 0, remarkText.getText().toString().trim(), "备注", true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        refreshPageIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing.
    }

    /**
     * Every page is given the chosen name, including pages other than the one tapped, so they all
     * know the single current choice.
     */
    @Override
    public void onAccountSelected(Account account) {
        selectedAccount = account;
        for (OtherCashFragment cashFragment : pages) {
            cashFragment.selectAccount(account.getAccountName());
        }
    }

    @Override
    public void onDateTimeSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
        // The popup's calendar replaces this one, and onConfirm later reads its time.
        this.calendar = calendar;
        updateDateText();
    }

    @Override
    public void onClear(View view, View response) {
        moneyText.setAmount(0);
    }

    @Override
    public void onFunction(View view, View response) {
        // do nothing.
    }

    @Override
    public void onConfirm(View view, View response) {
        double amount = moneyText.getAmount();
        boolean isExpense = expenditureCheckBox.isChecked();
        // The calendar holds milliseconds; dividing by 1000 gives seconds, the same unit
        // fillFromIntent reads from manifestTime.
        long time = calendar.getTimeInMillis() / 1000;
        String memo = remarkText.getText().toString().trim();

        if (editMode) {
            // Editing passes the stored manifestId and true; a new record passes an empty id and
            // false.
            presenter.saveExpenseIncome(manifestId, isExpense, amount, time, selectedAccount, memo, true);
        } else {
            presenter.saveExpenseIncome("", isExpense, amount, time, selectedAccount, memo, false);
        }
        // The dialog is kept in a field so setSaveEnabled can dismiss it when the presenter
        // reports back.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中...");
    }

    @Override
    public void setSaveEnabled(Boolean success) {
        DialogUtils.dismissDialog(loadingDialog);
        // On failure the screen stays open with its inputs intact so the user can try again.
        if (success) {
            ToastUtils.showShortToast(mContext, "保存成功");
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "保存失败");
        }
    }

    @Override
    public void showAccounts(List<Account> accountList) {
        // Selection by name has to run before bindAccounts, which in edit mode skips the default
        // and reads selectedAccount's name for every page.
        if (accountList != null && accountList.size() > 0 && editMode) {
            selectAccountByName(accountList, description);
        }
        bindAccounts(accountList);
    }

    @Override
    public void showDisabledAccounts(List<Account> list) {
        if (list != null && list.size() > 0 && editMode) {
            selectAccountByName(list, description);
        }
        bindAccounts(list);
    }


    /**
     * 绑定帐目信息到ViewPager里面的Page
     *
     * @param accountList 帐目列表。
     */
    private void bindAccounts(List<Account> accountList) {
        // Reorders the caller's list in place, so the swap is visible in the list the presenter
        // passed.
        moveOtherExpenseToEnd(accountList);
        if (pages == null) {
            pages = new ArrayList<>();
        } else {
            pages.clear();
        }
        int size = accountList.size();
        // Example: 23 accounts give 23 / 10 + 1 = 3 pages of 10, 10 and 3; 20 accounts give
        // exactly 2 pages.
        if (size % 10 == 0) {
            pageCount = size / 10;
        } else {
            pageCount = size / 10 + 1;
        }

        // 默认选中第一个帐目。
        if (!editMode) {
            // When not editing, the first account of the reordered list becomes the default
            // selection.
            selectedAccount = accountList.get(0);
        }

        for (int i = 0; i < pageCount; i++) {
            List<Account> view;
            // The last page runs to the end of the list, so it can hold fewer than ten accounts.
            if (i == pageCount - 1) {
                view = accountList.subList(i * 10, accountList.size());
            } else {
                view = accountList.subList(i * 10, (i + 1) * 10);
            }
            // The sublist is copied because takeAccountsWithIcons removes entries, and removing
            // through a subList view would also change accountList itself.
            ArrayList<Account> accounts = new ArrayList<>(view);

            // The icon list and the trimmed accounts list line up by index, since accounts without
            // an icon are dropped from the list.
            OtherCashFragment fragment = OtherCashFragment.newInstance(takeAccountsWithIcons(accounts), accounts, selectedAccount.getAccountName());
            fragment.setListener(this);
            pages.add(fragment);
        }

        AccountPagerAdapter pagerAdapter = new AccountPagerAdapter(getSupportFragmentManager(), pages);
        typePager.setAdapter(pagerAdapter);
        // Keeping every page alive stops the pager from recreating fragments, which hold the
        // per-page selection.
        typePager.setOffscreenPageLimit(pages.size());
        refreshPageIndicator();
    }

    /**
     * 将"其它费用"移动到列表的末尾。
     *
     * @param list 帐目列表。
     */
    private void moveOtherExpenseToEnd(List<Account> list) {
        int target = -1;
        Account account;
        for (int i = 0, size = list.size(); i < size; i++) {
            account = list.get(i);
            if ("其它费用".equalsIgnoreCase(account.getAccountName())) {
                target = i;
                break;
            }
        }
        if (target != -1) {
            Collections.swap(list, target, list.size() - 1);
        }
    }

    /**
     * Yields the account whose name equals selectedName, or otherwise the first account. Each miss
     * resets the choice to the first entry and a hit stops the loop, so a null name or no match
     * leaves the first account. Example: for names [X, Y, Z] and "Y", the loop picks X and then
     * stops at Y.
     */
    private void selectAccountByName(List<Account> accountList, String selectedName) {
        if (accountList == null || accountList.size() <= 0) {
            return;
        }
        Account account;
        for (int i = 0; i < accountList.size(); i++) {
            account = accountList.get(i);
            if (selectedName != null && selectedName.equals(account.getAccountName())) {
                selectedAccount = account;
                break;
            } else {
                selectedAccount = accountList.get(0);
            }
        }
    }

    /**
     * <b>重要:</b>{@link #showDisabledAccounts(List)}和{@link #showAccounts(List)}调用此方法之前，
     * 一定要先调用{@link #initIconMap()}初始化好 帐目名称和对应icon的map。
     *
     * @param list 帐目集合，没有icon图标的帐目会从中移除。
     * @return 若有，则返回带icon图标的帐目的 "icon的resId" 的集合。
     */
    private ArrayList<Integer> takeAccountsWithIcons(ArrayList<Account> list) {
        ArrayList<Integer> icons = new ArrayList<>();
        List<Account> toBeRemovedList = new ArrayList<>();
        Account account;
        String name;
        Integer iconInt;
        for (int i = 0, size = list.size(); i < size; i++) {
            account = list.get(i);
            name = account.getAccountName();
            // A name missing from iconMap gives null here, which marks the account for removal
            // from the page.
            iconInt = iconMap.get(name);
            if (iconInt != null) {
                icons.add(iconMap.get(name));
            } else {
                toBeRemovedList.add(account);
            }
        }
        // Removal happens after the scan so the index loop above never sees a list that shrinks
        // while it runs.
        for (Account s : toBeRemovedList) {
            list.remove(s);
        }
        return icons;
    }

    /**
     * Keys must match account names exactly as the presenter returns them; any other name is
     * dropped from the pager by takeAccountsWithIcons.
     */
    private void initIconMap() {
        iconMap = new HashMap<>();
        iconMap.put("快递费", R.drawable.ic_account_express);
        iconMap.put("门店租金", R.drawable.ic_account_rent);
        iconMap.put("宿舍租金", R.drawable.ic_account_dormitory);
        iconMap.put("设备租金", R.drawable.ic_account_equipment);
        iconMap.put("包装材料", R.drawable.ic_account_packing);
        iconMap.put("薪酬", R.drawable.ic_account_salary);
        iconMap.put("提成", R.drawable.ic_account_percentage);
        iconMap.put("奖金", R.drawable.ic_account_bonus);
        iconMap.put("社保", R.drawable.ic_account_socialsecurity);
        iconMap.put("活动推广", R.drawable.ic_account_extension);
        iconMap.put("税费", R.drawable.ic_account_tax);
        iconMap.put("利息支出", R.drawable.ic_account_interest);
        iconMap.put("其它费用", R.drawable.ic_account_others);
        iconMap.put("水电燃气费", R.drawable.ic_account_utilities);
        iconMap.put("网络费", R.drawable.ic_account_network);
        iconMap.put("交通费", R.drawable.ic_account_traffic);
        iconMap.put("维修费", R.drawable.ic_account_repair);
        iconMap.put("办公费用", R.drawable.ic_account_officesupplies);
        iconMap.put("用餐", R.drawable.ic_account_dine);
        iconMap.put("零食", R.drawable.ic_account_snacks);
        iconMap.put("娱乐", R.drawable.ic_account_entertainment);
        iconMap.put("医疗", R.drawable.ic_account_medical);
        iconMap.put("通讯费", R.drawable.ic_account_communication);
        iconMap.put("差旅费", R.drawable.ic_account_travel);
        iconMap.put("罚款", R.drawable.ic_account_fine);
        iconMap.put("佣金收入", R.drawable.ic_account_commission);
        iconMap.put("租赁收入", R.drawable.ic_account_lease);
        iconMap.put("服务收入", R.drawable.ic_account_service);
        iconMap.put("利息收入", R.drawable.ic_account_interest);
        iconMap.put("投资收入", R.drawable.ic_account_investment);
        iconMap.put("其它收入", R.drawable.ic_account_others);
        iconMap.put("餐盒费", R.drawable.ic_account_lunchbox);
        iconMap.put("配送费", R.drawable.ic_account_dispatching);
    }

    private void fillFromIntent(Intent intent) {
        if (intent != null) {
            // The type cannot be switched while editing, so the record keeps its income or expense
            // kind.
            incomeCheckBox.setEnabled(false);
            expenditureCheckBox.setEnabled(false);

            Parcelable extra = intent.getParcelableExtra("key.accountTransaction");
            if (extra instanceof AccountTransaction) {
                AccountTransaction accountTransaction = (AccountTransaction) extra;
                double amount = accountTransaction.amount;
                int time = accountTransaction.manifestTime;
                int type = accountTransaction.manifestType;
                String remark = accountTransaction.memo;
                manifestId = accountTransaction.manifestId;
                description = accountTransaction.description;

                moneyText.setAmount(amount);
                moneyText.setInitStatus(true);
                if (!TextUtils.isEmpty(remark)) {
                    remarkText.setText(remark);
                }
                // The edited record's date is shown, and calendar is set to it, so saving without
                // picking a date again keeps the original time.
                calendar.setTimeInMillis(time * 1000L);
                // This pattern zero-pads, so the 5th of March shows as 03月05日, while
                // updateDateText writes 3月5日 once a new date is picked.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                String dateStr = format.format(new Date(time * 1000L));
                dateText.setText(dateStr);

                // type为21，表示收入
                if (type == 21) {
                    expenditureCheckBox.setChecked(false);
                    incomeCheckBox.setChecked(true);
                    presenter.queryIncomeType();
                }
                // type为22，表示支出
                else if (type == 22) {
                    expenditureCheckBox.setChecked(true);
                    incomeCheckBox.setChecked(false);
                    presenter.queryExpenseType();
                }
            }
        }
    }

    /**
     * 更新流水记录的记录时间。
     */
    private void updateDateText() {
        // Calendar.MONTH counts from zero, hence the +1. Example: a calendar in March gives 2,
        // shown as 3月.
        String dateStr = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DATE) + "日";
        dateText.setText(dateStr);
    }

    /**
     * One 6dp dot is drawn per page, with 6dp spacing before every dot except the first. The
     * current page gets shape_circle_gray and the others get shape_circle_gray_deep.
     */
    private void refreshPageIndicator() {
        pointLayout.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            // Both views are built on each pass, but only one of them is added, chosen by whether
            // this index is the pager's current item.
            View gray = new View(mContext);
            gray.setBackgroundResource(R.drawable.shape_circle_gray_deep);
            View white = new View(mContext);
            white.setBackgroundResource(R.drawable.shape_circle_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
            // The fixed 6dp size overrides the MATCH_PARENT and WRAP_CONTENT values passed to the
            // constructor.
            params.height = DensityUtils.dpToPx(mContext, 6.0F);
            params.width = DensityUtils.dpToPx(mContext, 6.0F);
            if (i == 0) {
                params.leftMargin = 0;
                if (i == typePager.getCurrentItem()) {
                    white.setLayoutParams(params);
                    pointLayout.addView(white);
                } else {
                    gray.setLayoutParams(params);
                    pointLayout.addView(gray);
                }
            } else {
                params.leftMargin = DensityUtils.dpToPx(mContext, 6.0F);
                if (i == typePager.getCurrentItem()) {
                    white.setLayoutParams(params);
                    pointLayout.addView(white);
                } else {
                    gray.setLayoutParams(params);
                    pointLayout.addView(gray);
                }
            }
        }
    }
}

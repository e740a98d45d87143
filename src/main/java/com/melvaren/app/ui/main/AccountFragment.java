/*
 * Shows a ledger screen that turns a list of account balances into grouped asset and liability
 * totals. loadData shows a loading dialog and asks the presenter for balances. showAccountBalances
 * receives them, dismisses the dialog, rebuilds each section's rows by account-code prefix and
 * writes the totals. onCreateView binds the views, then onActivityCreated sets title and section
 * visibility from the arguments, wires click listeners and registers for role changes. Role
 * changes and Manifest events re-query once the page has loaded, and clicks open follow-up screens
 * chosen by view id or by the row's tag.
 */
package com.melvaren.app.ui.main;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.comparator.AccountBalanceComparator;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.AppResources;
import com.melvaren.app.ui.account.AccountDetailActivity;
import com.melvaren.app.ui.account.AddOtherCashBalanceActivity;
import com.melvaren.app.ui.account.DebtListActivity;
import com.melvaren.app.ui.account.PayAdvanceListActivity;
import com.melvaren.app.ui.analysis.AnalysisActivity;
import com.melvaren.app.ui.storedcard.AccountStoredCardListActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.permission.MMRLinearLayout;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.List;

/**
 * 功能描述：页面-账本
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, AccountBookPresenter.AccountBookView,
        RoleChangeListener {

    /**
     * Last list passed to showAccountBalances, already sorted in place there; null until the first
     * result arrives, and handed to the advance list screen on click.
     */
    private List<AccountBalance> accountBalances;

    /**
     * Balance queries go through this presenter, and their results come back through
     * showAccountBalances.
     */
    protected AccountBookPresenter presenter;

    private View titleView;
    private ImageView backButton;
    private TextView titleText;

    private MoneyTextView netAssetsText;
    private MoneyTextView assetsText;
    private MoneyTextView debtText;

    /**
     * The section wrappers typed MMRLinearLayout each receive a permission number in
     * onAmountClick; the plain LinearLayout sections below do not.
     */
    private MMRLinearLayout cashLayout;
    private LinearLayout cashContainer;
    private MoneyTextView cashTotalText;

    private MMRLinearLayout couponLayout;
    private LinearLayout couponContainer;
    private MoneyTextView couponTotalText;

    private MMRLinearLayout bankLayout;
    private LinearLayout bankContainer;
    private MoneyTextView bankTotalText;

    private MMRLinearLayout walletLayout;
    private LinearLayout walletContainer;
    private MoneyTextView walletTotalText;

    /**
     * The receivable and payable sections only show totals and have no row containers.
     */
    private MMRLinearLayout receiptDebtLayout;
    private MoneyTextView receiptDebtTotalText;

    private LinearLayout arLayout;
    private MoneyTextView arAmountText;

    private MMRLinearLayout payDebtLayout;
    private MoneyTextView payDebtTotalText;

    private LinearLayout apLayout;
    private MoneyTextView apAmountText;

    private LinearLayout storeCardLayout;
    private MoneyTextView storeCardAmountText;

    private LinearLayout advanceLayout;
    private MoneyTextView advanceAmountText;

    private LinearLayout functionLayout;
    private TextView penText;
    private TextView reportText;

    /**
     * Assigned by loadData and dismissed at the start of showAccountBalances.
     */
    private Dialog loadingDialog;

    /**
     * 创建实例
     *
     * @return 实例
     */
    public static AccountFragment newInstance(boolean backBtnShow) {
        // In onAmountClick this flag decides whether the back arrow is shown while the title bar
        // is visible.
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra.backBtnShow", backBtnShow);
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Zero balances are skipped except for accounts whose code starts with 1001, so a cash account
     * at 0 still gets a row while, for example, a 2000 coupon account at 0.0 gets none.
     */
    private void addBalanceItem(ViewGroup container, AccountBalance accountBalance) {
        double balance = accountBalance.getBalance();

        boolean isZeroBalance = (Double.compare(balance, 0D) == 0);
        boolean isCashAccount = accountBalance.accountCode.startsWith("1001");
        if (isZeroBalance && !isCashAccount) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(AppResources.LayoutRes.item_account_detail, container, false);
        TextView nameText = (TextView) view.findViewById(AppResources.IdRes2.account_item_name_tv);
        MoneyTextView amountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_item_amount_tv);
        nameText.setText(accountBalance.getAccountName());
        amountText.setAmount(balance);

        // The tag carries the AccountBalance so that the fallback branch of onClick can open its
        // detail screen.
        view.setTag(accountBalance);
        view.setOnClickListener(this);

        container.addView(view);
    }

    /**
     * Uses the same row layout for an aggregated figure, and skips a row whose amount is exactly
     * 0.
     */
    private void addAmountItem(ViewGroup container, String name, double amount) {
        if (Double.compare(amount, 0D) == 0) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(AppResources.LayoutRes.item_account_detail, container, false);
        TextView nameText = (TextView) view.findViewById(AppResources.IdRes2.account_item_name_tv);
        MoneyTextView amountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_item_amount_tv);
        nameText.setText(name);
        amountText.setAmount(amount);

        // The tag here is the display name, a String, and the fallback branch of onClick only acts
        // on AccountBalance tags, so tapping this row opens nothing.
        view.setTag(name);
        view.setOnClickListener(this);

        container.addView(view);
    }

    /**
     * 创建实例
     *
     * @return 实例
     */
    public static AccountFragment onDateClick() {
        // Only accountingRole is set; backBtnShow is absent and reads as false, and in this mode
        // onAmountClick hides the whole title bar anyway.
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra.accountingRole", true);
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs once from onActivityCreated, after onCreateView has bound the views; with no arguments,
     * the title bar and function bar keep their inflated visibility.
     */
    private void onAmountClick() {
        titleText.setText(getPageName());
        if (getArguments() != null) {
            if (getArguments().getBoolean("extra.accountingRole", false)) {
                titleView.setVisibility(View.GONE);
                functionLayout.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                functionLayout.setVisibility(View.GONE);

                if (getArguments().getBoolean("extra.backBtnShow", false)) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }
        }

        // Cash and coupon share one permission number, bank and wallet share another, and the two
        // debt sections get one each.
        cashLayout.setCheckPermission(18);
        couponLayout.setCheckPermission(18);
        bankLayout.setCheckPermission(19);
        walletLayout.setCheckPermission(19);
        receiptDebtLayout.setCheckPermission(20);
        payDebtLayout.setCheckPermission(21);
    }

    @Override
    public String getPageName() {
        return "账本";
    }

    @Override
    public void showAccountBalances(List<AccountBalance> balances) {
        DialogUtils.dismissDialog(loadingDialog);

        this.accountBalances = balances;

        cashContainer.removeAllViews();
        couponContainer.removeAllViews();
        bankContainer.removeAllViews();
        walletContainer.removeAllViews();

        if (balances.isEmpty()) {
            return;
        }

        // Sorting changes the caller's list, which is the same object stored in accountBalances;
        // rows within each container follow this order.
        Collections.sort(balances, new AccountBalanceComparator(true));

        double totalCashValue = 0;
        double totalCouponValue = 0;
        double totalBankValue = 0;
        double totalWalletValue = 0;
        double totalArValue = 0;
        double totalAdvanceValue = 0;
        double totalDebtValue = 0;

        double bankNewMainlandValue = 0;//新大陆收款账户
        double bankPersonalValue = 0;//民生收款账户

        // Each account goes to the first branch whose prefix matches; the seven four-digit
        // prefixes are distinct, so at most one matches, and codes matching none are left out of
        // every total.
        for (AccountBalance accountBalance : balances) {
            String accountName = accountBalance.getAccountName();
            String accountCode = accountBalance.accountCode;
            double balance = accountBalance.getBalance();
            if (accountCode.startsWith("1001")) {
                addBalanceItem(cashContainer, accountBalance);
                totalCashValue += balance;
            } else if (accountCode.startsWith("2000")) {
                addBalanceItem(couponContainer, accountBalance);
                totalCouponValue += balance;
            } else if (accountCode.startsWith("1002")) {

                // Bank accounts get no row of their own; only the two sub-totals below become
                // rows, and any other 1002 code counts toward the bank total alone.
                totalBankValue += balance;

                if (accountCode.startsWith("1002002")) {
                    bankNewMainlandValue += balance;
                } else if (accountCode.startsWith("1002001")) {
                    bankPersonalValue += balance;
                }

            } else if (accountCode.startsWith("1012")) {
                addBalanceItem(walletContainer, accountBalance);
                totalWalletValue += balance;

            } else if (accountCode.startsWith("1122")) {//AR
                totalArValue += balance;
                // The running sum is rewritten on each pass, so the text ends as the sum of all
                // 1122 balances, the same value later shown in receiptDebtTotalText.
                arAmountText.setAmount(totalArValue);
            } else if (accountCode.startsWith("2202")) {//AP
                // Every 2202 account adds to debt. The name check comes first: an account named
                // exactly 应付账款 sets apAmountText to its own balance, a later one overwrites it,
                // and it never counts as advance even if its code starts with 2202002.
                totalDebtValue += balance;
                if ("应付账款".equals(accountName)) {
                    apAmountText.setAmount(balance);
                } else if (accountCode.startsWith("2202002")) {
                    totalAdvanceValue += balance;
                }
            } else if (accountCode.startsWith("2203")) {//储值卡
                // Stored-card balances add to debt, but the amount and visibility are set per
                // account, so with several 2203 accounts the last one in sorted order decides what
                // is shown rather than their sum.
                totalDebtValue += balance;
                if (Double.compare(balance, 0D) == 0) {
                    storeCardLayout.setVisibility(View.GONE);
                } else {
                    storeCardAmountText.setAmount(balance);
                    storeCardLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // The bank section is hidden only when the sum is exactly zero; for example 1002001 at 50
        // and 1002003 at -50 sum to 0 and hide it although both accounts are non-zero.
        if (Double.compare(totalBankValue, 0D) == 0) {
            bankLayout.setVisibility(View.GONE);
        } else {
            bankLayout.setVisibility(View.VISIBLE);

            if (Double.compare(bankNewMainlandValue, 0D) != 0) {
                addAmountItem(bankContainer, "新大陆收款账户", bankNewMainlandValue);
            }
            if (Double.compare(bankPersonalValue, 0D) != 0) {
                addAmountItem(bankContainer, "民生收款账户", bankPersonalValue);
            }
        }


        // Wallet rows were already added in the loop, so only the section's visibility depends on
        // the total here.
        if (Double.compare(totalWalletValue, 0D) == 0) {
            walletLayout.setVisibility(View.GONE);
        } else {
            walletLayout.setVisibility(View.VISIBLE);
        }


        // Advance is the sum of 2202002 accounts not named 应付账款, and its section is hidden when
        // that sum is exactly zero.
        if (Double.compare(totalAdvanceValue, 0D) == 0) {
            advanceLayout.setVisibility(View.GONE);
        } else {
            advanceAmountText.setAmount(totalAdvanceValue);
            advanceLayout.setVisibility(View.VISIBLE);
        }

        // Assets leave out advance and stored-card values, which feed only debt. Example: cash
        // 100, bank 50, AR 30, AP 20, stored card 10 gives assets 180, debt 30 and net 150.
        double totalValue = totalCashValue + totalCouponValue + totalBankValue + totalWalletValue + totalArValue;

        double netAssets = totalValue - totalDebtValue;
        netAssetsText.setAmount(netAssets);
        assetsText.setAmount(totalValue);
        debtText.setAmount(totalDebtValue);


        cashTotalText.setAmount(totalCashValue);
        couponTotalText.setAmount(totalCouponValue);
        bankTotalText.setAmount(totalBankValue);
        walletTotalText.setAmount(totalWalletValue);
        receiptDebtTotalText.setAmount(totalArValue);
        // The payable total includes AP, advance and stored cards, and this text is what onClick
        // passes to DebtListActivity for the AP row.
        payDebtTotalText.setAmount(totalDebtValue);

    }

    @Override
    protected void loadData() {
        // The dialog stays up until showAccountBalances dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(activity, "正在加载");
        presenter.queryAccountBalance();
    }

    /**
     * Cash, coupon and wallet rows get their listener in addBalanceItem instead, and the section
     * wrappers themselves get none here.
     */
    protected void onTimeClick() {

        backButton.setOnClickListener(this);

        arLayout.setOnClickListener(this);
        apLayout.setOnClickListener(this);
        storeCardLayout.setOnClickListener(this);
        advanceLayout.setOnClickListener(this);

        penText.setOnClickListener(this);
        reportText.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onCreateView has already run at this point, so the view fields that onAmountClick and
        // onTimeClick dereference are bound.
        super.onActivityCreated(savedInstanceState);
        onAmountClick();

        onTimeClick();
        RolePermissions.addRoleListener(this);
    }

    /**
     * The query runs only when isLoaded reports true, so a role change before the first load
     * triggers nothing, and the result is drawn again through showAccountBalances.
     */
    @Override
    public void onRoleChanged(Role role) {
        // 权限变化时各区块按权限重新显示, 银行和钱包区块再按余额隐藏
        if (isLoaded()) {
            presenter.queryAccountBalance();
        }
    }

    /**
     * EventBus calls this on the main thread; the re-query for an already loaded page comes before
     * the lazyLoad call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChange(Manifest manifest) {
        // lazyLoad只加载一次: 已加载过的账本页重新查询余额
        if (isLoaded()) {
            presenter.queryAccountBalance();
        }
        lazyLoad();
    }

    @Override
    public void onClick(View view) {
        // Views not matched by any of these ids fall through to the tag check at the end.
        int viewId = view.getId();
        if (viewId == AppResources.IdRes2.account_ap_ll) {
            // The AP and AR rows both open DebtListActivity with a mode number and the section
            // total, not the single-row amounts in apAmountText or arAmountText.
            DebtListActivity.launch(activity, 5, payDebtTotalText.getAmount());

        } else if (viewId == AppResources.IdRes2.account_ar_ll) {
            DebtListActivity.launch(activity, 4, receiptDebtTotalText.getAmount());

        } else if (viewId == AppResources.IdRes2.account_store_card_ll) {
            AccountStoredCardListActivity.start(activity);

        } else if (viewId == AppResources.IdRes2.fragment_account_title_back_iv) {
            // Finishes the host activity; the button is only visible when backBtnShow was true and
            // the accountingRole mode is off.
            getActivity().finish();

        } else if (viewId == AppResources.IdRes2.account_advance_ll) {
            // Passes the stored list, which is still null if the row is tapped before the first
            // result arrives.
            PayAdvanceListActivity.start(activity, this.accountBalances);
        } else if (viewId == AppResources.IdRes2.account_pen_tv) {
            AddOtherCashBalanceActivity.start(activity);
        } else if (viewId == AppResources.IdRes2.account_report_tv) {
            AnalysisActivity.launch(activity);

        } else {
            Object tag = view.getTag();
            if (tag instanceof AccountBalance) {
                AccountDetailActivity.start(activity, (AccountBalance) tag);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The back button and title are looked up inside the title bar view, and every other field
        // is looked up from the root view.
        View view = inflater.inflate(AppResources.LayoutRes.fragment_account, container, false);
        titleView = view.findViewById(AppResources.IdRes2.fragment_account_title);
        backButton = (ImageView) titleView.findViewById(AppResources.IdRes2.fragment_account_title_back_iv);
        titleText = (TextView) titleView.findViewById(AppResources.IdRes2.fragment_account_title_tv);

        netAssetsText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_net_assets_tv);
        assetsText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_assets_tv);
        debtText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_debt_tv);

        cashLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_cash_ll);
        cashContainer = (LinearLayout) view.findViewById(AppResources.IdRes2.account_cash_container_ll);
        cashTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_cash_total_amount_tv);

        couponLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_coupon_ll);
        couponContainer = (LinearLayout) view.findViewById(AppResources.IdRes2.account_coupon_container_ll);
        couponTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_coupon_total_amount_tv);

        bankLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_bank_ll);
        bankContainer = (LinearLayout) view.findViewById(AppResources.IdRes2.account_bank_container_ll);
        bankTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_bank_total_amount_tv);

        walletLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_wallet_ll);
        walletContainer = (LinearLayout) view.findViewById(AppResources.IdRes2.account_wallet_container_ll);
        walletTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_wallet_total_amount_tv);

        receiptDebtLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_receipt_debt_ll);
        receiptDebtTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_receipt_debt_total_amount_tv);

        arLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.account_ar_ll);
        arAmountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_ar_amount_tv);

        payDebtLayout = (MMRLinearLayout) view.findViewById(AppResources.IdRes2.account_list_pay_debt_ll);
        payDebtTotalText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_list_pay_debt_total_amount_tv);

        apLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.account_ap_ll);
        apAmountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_ap_amount_tv);

        storeCardLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.account_store_card_ll);
        storeCardAmountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_store_card_amount_tv);

        advanceLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.account_advance_ll);
        advanceAmountText = (MoneyTextView) view.findViewById(AppResources.IdRes2.account_advance_amount_tv);

        functionLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.account_function_ll);
        penText = (TextView) view.findViewById(AppResources.IdRes2.account_pen_tv);
        reportText = (TextView) view.findViewById(AppResources.IdRes2.account_report_tv);
        return view;
    }

    @Override
    public void onDetach() {
        // reset runs before the superclass detaches the fragment.
        reset();
        super.onDetach();
    }
}

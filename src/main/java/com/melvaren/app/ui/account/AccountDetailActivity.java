/*
 * Shows one account's transaction history under a header of balance, inflow and outflow totals,
 * and pages more rows in as the list nears its end. onCreate needs the AccountBalance extra, then
 * runs findWidget, initWidget and setListener in that order. initWidget requests the first page
 * and shows a loading dialog. The presenter answers through the AccountTransactionView callbacks:
 * showSummary refills the totals and rows, showProgress clears the loading indicators, and
 * setSaveEnabled reports a delete. After each fresh load, and whenever scrolling stops, the rows
 * on screen are handed back to the presenter so it can look up their linked documents.
 */
package com.melvaren.app.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.AccountTransactionView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IAccountDetailPresenter;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.ui.account.adapter.TransactionAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.AccountTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户明细界面
 */
public class AccountDetailActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AccountTransactionView, TransactionAdapter.TransactionClickListener {

    /**
     * Loads pages of transactions, deletes records and looks up linked documents; its results come
     * back through this activity's view callbacks.
     */
    protected IAccountDetailPresenter presenter;

    private TextView balanceTitleTv;
    private MoneyTextView balanceTv;
    private TextView inflowTitleTv;
    private MoneyTextView inflowTv;
    private TextView outflowTitleTv;
    private MoneyTextView outflowTv;
    private ImageView adjustIv;
    private PinnedSectionListView listView;
    private TextView loadingFooter; // listView的脚部正在加载视图，用于标示正在加载。

    private LinearLayout bottomLl;
    private TextView bottomTv;
    private Dialog loadingDialog;
    private View emptyView;

    private TransactionAdapter adapter;
    /**
     * Set whenever a fresh load is requested. The next showSummary then queries linked documents
     * for the top rows, because no scroll-stop event has supplied a visible range yet.
     */
    private boolean needRefresh;
    /**
     * Visible range from the latest onScroll, kept so queryVisibleManifests can use it later when
     * scrolling stops.
     */
    private int firstVisibleItem;
    private int visibleItemCount;

    /**
     * Account being shown. Its balance is overwritten by an adjustment result and again by every
     * summary.
     */
    private AccountBalance accountBalance;

    /**
     * Without a title extra, initWidget falls back to the account name and a settle tap forwards
     * no counterparty name.
     */
    public static void start(Context context, AccountBalance accountBalance) {
        Intent intent = new Intent(context, AccountDetailActivity.class);
        intent.putExtra("extra.accountBalance", accountBalance);
        context.startActivity(intent);
    }

    /**
     * 显示 AccountDetailActivity 并指定标题
     *
     * @param context        上下文
     * @param accountBalance 账户余额
     * @param title          标题
     */
    public static void startWithTitle(Context context, AccountBalance accountBalance, String title) {
        // The title doubles as the counterparty name that onClick forwards to
        // SettlePayAdvanceActivity.
        Intent intent = new Intent(context, AccountDetailActivity.class);
        intent.putExtra("extra.accountBalance", accountBalance);
        intent.putExtra("extra.title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountBalance = getIntent().getParcelableExtra("extra.accountBalance");
        // Every later step reads this account, so without it the screen closes and returns before
        // any layout is inflated.
        if (accountBalance == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_account_detail);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        listView = (PinnedSectionListView) findViewById(R.id.content_lv);
        // Inflated with the list as parent but not attached, then added as a list header. It
        // therefore scrolls with the rows and shifts list positions by the header count.
        View headerView = inflater.inflate(R.layout.header_account_detail, listView, false);
        balanceTitleTv = (TextView) headerView.findViewById(R.id.account_detail_balance_title_tv);
        balanceTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_balance_tv);
        inflowTitleTv = (TextView) headerView.findViewById(R.id.account_detail_inflow_title_tv);
        inflowTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_inflow_tv);
        outflowTitleTv = (TextView) headerView.findViewById(R.id.account_detail_outflow_title_tv);
        outflowTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_outflow_tv);
        adjustIv = (ImageView) headerView.findViewById(R.id.account_detail_adjust_iv);

        bottomLl = (LinearLayout) findViewById(R.id.account_detail_bottom_ll);
        bottomTv = (TextView) findViewById(R.id.account_detail_bottom_tv);

        listView.addHeaderView(headerView);
        emptyView = findViewById(R.id.default_content_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        String balanceTitle = accountBalance.getAccountName();

        String title = getIntent().getStringExtra("extra.title");
        this.setTitle(TextUtils.isEmpty(title) ? balanceTitle : title);

        // 设置底部布局
        if ("现金账户".contains(balanceTitle)) {
            // Taken when the account name occurs within the cash-account literal; this screen then
            // offers a button for recording a new entry.
            bottomLl.setVisibility(View.VISIBLE);
            // onClick dispatches on this exact text, so it must match the string compared there.
            bottomTv.setText("+ 记一笔");
        } else {
            // Other accounts whose code begins with this prefix get settlement wording: no adjust
            // button, relabelled header titles and a settle button. Every remaining account gets
            // no bottom bar.
            if (accountBalance.accountCode.startsWith("2202002")) {
                adjustIv.setVisibility(View.GONE);
                balanceTitleTv.setText("未结算");
                inflowTitleTv.setText("垫付总额");
                outflowTitleTv.setText("已结算");

                bottomLl.setVisibility(View.VISIBLE);
                // Must match the settle text compared in onClick.
                bottomTv.setText("结 算");
            } else {
                bottomLl.setVisibility(View.GONE);
            }
        }

        // Shows the passed-in balance until the first showSummary replaces it with inflow minus
        // outflow.
        balanceTv.setAmount(accountBalance.getBalance());

        // Starts empty; showSummary hands it the full transaction list later.
        adapter = new TransactionAdapter(mContext, new ArrayList<>());
        adapter.setOnTransactionClickListener(this);
        listView.setAdapter(adapter);
        // Requests the first page. The loading dialog shown next is dismissed by showSummary,
        // showProgress or setSaveEnabled.
        presenter.loadMoreAccountDetail(accountBalance.getAccountUUID());
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在加载");
        needRefresh = true;
    }

    @Override
    protected void setListener() {
        super.setListener();
        adjustIv.setOnClickListener(this);
        listView.setOnScrollListener(this);
        bottomTv.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed to AccountAdjustActivity in onClick.
        if (requestCode == 1) { // 余额调整
            if (resultCode == RESULT_OK && data != null) {
                // Falls back to the amount on screen when the result carries no balance extra.
                double adjustedBalance = data.getDoubleExtra("extra_balance", balanceTv.getAmount());
                balanceTv.setAmount(adjustedBalance);
                accountBalance.setBalance(adjustedBalance);
                // Paging state is reset before loading, so the list is rebuilt from the first
                // page. needRefresh makes the next summary requery the top rows.
                presenter.resetAccountDetail();
                presenter.loadMoreAccountDetail(accountBalance.getAccountUUID());

                needRefresh = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.account_detail_adjust_iv) {
            AccountAdjustActivity.start(this, 1, accountBalance);
        } else if (id == R.id.account_detail_bottom_tv) {
            // The action is chosen by the button's text set in initWidget, not by account type, so
            // changing either string alone disables that button.
            String content = bottomTv.getText().toString();
            if ("+ 记一笔".equals(content)) {
                AddOtherCashBalanceActivity.start(mContext);
            } else if ("结 算".equals(content)) { // 结算垫付
                // Null when the screen was opened through start rather than startWithTitle.
                String counterPartyName = getIntent().getStringExtra("extra.title");
                SettlePayAdvanceActivity.start(mContext, counterPartyName, accountBalance);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;

        // Paging triggers once the last visible row is within five of the end and the list is not
        // at its top. For example, 40 rows in total with rows 30 to 37 visible gives 30 + 8 = 38 >
        // 35. Requiring a nonzero first row keeps a short list shown from its top from paging.
        boolean isAtBottom = firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount > totalItemCount - 5);
        if (isAtBottom) {
            // Called on every qualifying scroll event. The returned flag is read as whether
            // another page is coming, and only then is the footer shown.
            boolean isCanLoadMore = presenter.loadMoreAccountDetail(accountBalance.getAccountUUID());
            // The footer count check stops the same view from being added twice while a page
            // loads; showProgress removes it again.
            if (isCanLoadMore && listView.getFooterViewsCount() == 0) {
                // Built once and reused for every later page.
                if (loadingFooter == null) {
                    loadingFooter = new TextView(mContext);
                    loadingFooter.setText("加载中..");
                    loadingFooter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    Resources resources = getResources();
                    loadingFooter.setTextColor(resources.getColor(R.color.font_gray));
                    loadingFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_caption));
                    int padding = resources.getDimensionPixelSize(R.dimen.padding_middle);
                    loadingFooter.setPadding(0, padding, 0, padding);
                }
                listView.addFooterView(loadingFooter);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Linked documents are fetched only when scrolling stops, not on every scroll event.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            queryVisibleManifests();
        }
    }

    /**
     * 根据可见项目的范围关联查询单据
     */
    private void queryVisibleManifests() {
        List<AccountTransaction> transactionList = new ArrayList<>();
        int count = adapter.getCount();
        int headerCount = listView.getHeaderViewsCount();
        // Converts list positions to adapter positions by subtracting the header count, skips the
        // header and stops past the data. For example, with one header, first row 0 and 5 visible
        // rows, position 0 is skipped and adapter items 0 to 3 are checked.
        for (int i = firstVisibleItem; i < (firstVisibleItem + visibleItemCount); i++) {
            int index = i - headerCount;
            if (index < 0) {
                continue;
            }
            if (index >= count) {
                break;
            }

            // Only view type 1 is excluded, so every other type must be an AccountTransaction for
            // the cast below to hold.
            int type = adapter.getItemViewType(index);
            if (type != 1) { // 跳过非交易项
                transactionList.add((AccountTransaction) adapter.getItem(index));
            }
        }
        // Called even when no transaction was collected.
        presenter.queryManifestARAPInfo(transactionList);
    }

    @Override
    public void setSaveEnabled(Boolean enabled) {
        // The delete result only produces a toast; the rows are not reloaded here.
        DialogUtils.dismissDialog(loadingDialog);
        if (enabled) {
            ToastUtils.showShortToast(mContext, "删除成功");
        } else {
            ToastUtils.showShortToast(mContext, "删除失败");
        }
    }

    @Override
    public void showSummary(Double inflow, Double outflow, List<AccountTransaction> allTransactionList) {
        DialogUtils.dismissDialog(loadingDialog);

        // Emptiness is judged on the full list passed in, not on what the adapter held before.
        if (allTransactionList.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        inflowTv.setAmount(inflow);
        outflowTv.setAmount(outflow);
        // The header balance is recomputed from the totals; for example, inflow 500 and outflow
        // 120 give 380. The stored account is updated to match, so an adjust screen opened later
        // starts from this figure.
        balanceTv.setAmount(inflow - outflow);
        accountBalance.setBalance(inflow - outflow);
        adapter.setTransactions(allTransactionList);
        adapter.notifyDataSetChanged();

        // After the first load or an adjustment, no scroll stop has set the range, so the first 15
        // list positions are queried. With one header, that covers adapter items 0 to 13.
        if (needRefresh) {
            firstVisibleItem = 0;
            visibleItemCount = 15;
            queryVisibleManifests();
            needRefresh = false;
        }
    }

    @Override
    public void onTransactionClick(AccountTransaction transaction) {
        // Builds a custom confirmation dialog; the transaction is deleted only from its confirm
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View contentView = View.inflate(mContext, R.layout.dialog_manifest_delete_view, null);
        builder.setView(contentView);
        TextView hintTv = (TextView) contentView.findViewById(R.id.dialog_not_delete_tv);
        hintTv.setText("你确定要删除这条记录吗？");
        TextView dialogCancelTv = (TextView) contentView.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView dialogConfirmTv = (TextView) contentView.findViewById(R.id.dialog_not_delete_confirm_tv);
        final AlertDialog dialog = builder.create();

        dialogConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // setSaveEnabled shows the delete success or failure toast for this call.
                presenter.deleteExpenseIncome(transaction.manifestId, transaction.manifestType);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialogCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void hideProgress() {
        // Only redraws the rows; the loading indicators are cleared in showProgress.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showProgress() {
        // Clears the loading dialog and the paging footer, then sets the empty view from the
        // adapter's current count.
        DialogUtils.dismissDialog(loadingDialog);

        listView.removeFooterView(loadingFooter);
        if (adapter.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}

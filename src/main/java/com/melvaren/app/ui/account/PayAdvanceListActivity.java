/*
 * Lists advance balances with their total and lets each row open its account detail. start keeps
 * only the balances whose accountCode begins with a fixed prefix, and it launches nothing when
 * none match. initWidget sums the kept balances and fills a BalanceAdapter with them. The
 * presenter loads the book members and passes them to the adapter through showMembers. A row
 * clicked before that can find no member, and its detail then opens with an empty title name.
 */
package com.melvaren.app.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.res.base.R;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.ui.account.adapter.BalanceAdapter;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BookMember;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 员工垫付明细界面
 */
public class PayAdvanceListActivity extends BaseActivity implements BookMemberArrayView, BalanceAdapter.BalanceClickListener {

    protected IBookMemberPresenter bookMemberPresenter;

    private MoneyTextView amountView;
    private RecyclerView recyclerView;

    /**
     * 启动垫付明细界面
     */
    public static void start(Context context, List<AccountBalance> balances) {
        Intent intent = new Intent(context, PayAdvanceListActivity.class);
        ArrayList<AccountBalance> list = new ArrayList<>();
        for (AccountBalance balance : balances) {
            // The filtered copy is what gets sent. The caller's list is left unchanged.
            if (balance.accountCode.startsWith("2202002")) {
                list.add(balance);
            }
        }
        // With no matching balance, the screen simply does not open and no message is shown.
        if (!list.isEmpty()) {
            intent.putParcelableArrayListExtra("extra.balanceList", list);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_pay_advance_list);

        findWidget();
        setListener();
        initWidget();

        bookMemberPresenter.loadAllBookMember();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        amountView = ((MoneyTextView) findViewById(R.id.pay_advance_amount_tv));
        recyclerView = ((RecyclerView) findViewById(R.id.pay_advance_rv));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("店员垫付");
        Intent intent = getIntent();
        ArrayList<AccountBalance> balances = intent.getParcelableArrayListExtra("extra.balanceList");
        // When started without the extra, this only shows a toast, and no total or adapter is set.
        if (balances == null) {
            ToastUtils.showLongToast(this, "没有垫付明细");
            return;
        }
        // The total is the plain sum of getBalance over the balances passed in.
        double totalAmount = 0;
        for (AccountBalance balance : balances) {
            totalAmount += balance.getBalance();
        }
        amountView.setAmount(totalAmount);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The dividers are inset by the horizontal margin on the left side only.
        float margin = getResources().getDimension(R.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration decoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(R.drawable.divider_horizontal_shape).margin((int) margin, 0).build();
        recyclerView.addItemDecoration(decoration);
        BalanceAdapter adapter = new BalanceAdapter(this);
        adapter.setBalances(balances);
        recyclerView.setAdapter(adapter);
        adapter.setOnBalanceClickListener(this);
    }

    @Override
    public void showMembers(BookMember[] bookMembers) {
        ((BalanceAdapter) recyclerView.getAdapter()).setMembers(bookMembers);
    }

    @Override
    public void onBalanceClick(View view, Object item) {
        // Ignores clicks on any item that is not an AccountBalance.
        if (!(item instanceof AccountBalance)) {
            return;
        }
        AccountBalance balance = (AccountBalance) item;
        BalanceAdapter adapter = (BalanceAdapter) recyclerView.getAdapter();
        // findMember depends on the members passed in through showMembers. When no member is
        // found, the detail title name is left empty.
        BookMember bookMember = adapter.findMember(balance);

        String name;
        if (bookMember != null) {
            name = bookMember.getDisplayName();
        } else {
            name = "";
        }

        AccountDetailActivity.startWithTitle(this, balance, name);
    }

    @Override
    public void setSaveEnabled(Boolean enabled) {
    }
}

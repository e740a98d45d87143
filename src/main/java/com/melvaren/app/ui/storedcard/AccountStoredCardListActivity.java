/*
 * Shows stored-card income, refunds and their balance, plus a balance list per customer, through a
 * chain of presenter callbacks. initWidget asks contactPresenter for the contacts. showContacts
 * passes them to accountStoredCardPresenter and only then asks cardBalancePresenter for all card
 * balances. showCardBalances passes those to accountStoredCardPresenter, and the totals and rows
 * then arrive through showBalances. Tapping a row opens CardManifestListActivity for that row's
 * customer UUID.
 */
package com.melvaren.app.ui.storedcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ContactCardBalance;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.presenter.IContactPresenter;
import com.melvaren.app.presenter.storagecard.IAccountStoredCardPresenter;
import com.melvaren.app.presenter.storagecard.ICardBalancePresenter;
import com.melvaren.app.ui.storedcard.adapter.StoredCardBalanceAdapter;
import com.melvaren.app.callback.ContactsSelectView;
import com.melvaren.app.view.card.CardBalanceView;
import com.melvaren.app.view.card.CardTotalView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

/**
 * 储值卡流水<br/>
 * 显示储值卡收入、支出、结余金额及各客户储值卡余额列表<br/>
 */
public class AccountStoredCardListActivity extends BaseActivity implements ContactsSelectView,
        CardBalanceView, CardTotalView, StoredCardBalanceAdapter.OnBalanceClickListener {
    //已收储值卡
    private MoneyTextView inAmountTv;
    //已退储值卡
    private MoneyTextView outAmountTv;
    //储值卡结余（收入减支出）
    private MoneyTextView accountAmountTv;
    //储值卡客户列表
    private RecyclerView contactRv;

    /**
     * These presenters are used without null checks from initWidget and the view callbacks, so
     * each must be non-null by the time onCreate reaches initWidget.
     */
    protected IContactPresenter contactPresenter;
    protected ICardBalancePresenter cardBalancePresenter;
    protected IAccountStoredCardPresenter accountStoredCardPresenter;

    /**
     * No extras are passed, because this screen loads all of its own data.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountStoredCardListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findWidget, because findViewById only searches the views
        // inflated here.
        setContentView(AppResources.layout.activity_account_stored_card_list);
        this.findWidget();
        this.initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        accountAmountTv = (MoneyTextView) findViewById(AppResources.id.stored_card_account_amount_tv);
        inAmountTv = (MoneyTextView) findViewById(AppResources.id.stored_card_account_in_amount_tv);
        outAmountTv = (MoneyTextView) findViewById(AppResources.id.stored_card_account_out_amount_tv);
        contactRv = (RecyclerView) findViewById(AppResources.id.stored_card_account_contact_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("储值卡流水");
        // A vertical list that is not reversed, so rows appear in the order the adapter holds
        // them.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        contactRv.setLayoutManager(layoutManager);
        float margin = getResources().getDimension(AppResources.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(AppResources.drawable.divider_horizontal_shape).margin((int) margin, 0).build();
        contactRv.addItemDecoration(itemDecoration);

        // This call starts the load chain. Nothing is shown until showContacts is called back.
        contactPresenter.queryContacts();
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void showError(String msg) {

    }

    @Override
    public void showContacts(List<Contacts> contactList) {
        // The contacts are passed in before the balance query starts, so
        // accountStoredCardPresenter already holds them when initBalanceList arrives in
        // showCardBalances.
        accountStoredCardPresenter.initContactList(contactList);
        cardBalancePresenter.queryAllCardBalance();
    }

    @Override
    public void showCardBalances(List<StoredValueCardBalance> list) {
        accountStoredCardPresenter.initBalanceList(list);
    }

    @Override
    public void showBalances(double inAmount, double outAmount, List<ContactCardBalance> balanceList) {
        inAmountTv.setAmount(inAmount);
        outAmountTv.setAmount(outAmount);
        // The balance is the received amount minus the refunded amount. For example, 500 received
        // and 120 refunded shows 380.
        accountAmountTv.setAmount(inAmount - outAmount);

        showBalanceList(balanceList);
    }

    /**
     * Each call builds a new adapter and replaces the previous one, so repeated results never add
     * up.
     */
    private void showBalanceList(List<ContactCardBalance> balanceList) {
        //设置客户储值卡列表显示
        StoredCardBalanceAdapter contactAdapter = new StoredCardBalanceAdapter(mContext, balanceList);
        contactRv.setAdapter(contactAdapter);
        contactAdapter.setOnBalanceClickListener(this);
    }

    @Override
    public void onBalanceClick(int position, String customerUUID) {
        // The row position is not used; only the customer UUID is handed on.
        CardManifestListActivity.start(mContext, customerUUID);
    }

    /**
     * This screen draws its totals from showBalances, so this callback does nothing.
     */
    @Override
    public void showTotal(double total) {

    }
}

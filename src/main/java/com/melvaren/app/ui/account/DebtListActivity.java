/*
 * Lists the counterparties with open receivables or payables together with this month's totals.
 * onCreate reads the type and preset amount, builds the views, and starts a cursor loader whose id
 * matches the type; applyCursorData parses the cursor into report and counterParties, redraws,
 * then LoadContactsTask fetches a contact for each counterparty in the background and hands the
 * map to the adapter. Tapping a row opens DebtDetailActivity with request code 0, and the settled
 * documents it returns are subtracted from report and the maps in onActivityResult.
 */
package com.melvaren.app.ui.account;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.shared.AppResources;
import com.melvaren.app.ui.account.adapter.DebtAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CounterPartyARAP;
import com.melvaren.lib.modcore.model.CounterPartyARAPReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 应收/应付款列表页
 */
public class DebtListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Extra keys shared only by launch and onCreate.
     */
    private static final String KEY_DEBT_TYPE = "manifest_type";
    private static final String KEY_DEBT_AMOUNT = "manifest_debt_amount";

    private SwipeMenuListView listView;
    private MoneyTextView totalAmountView;
    private MoneyTextView monthAddedView;
    private MoneyTextView monthPaidView;
    private TextView totalDescView;
    private TextView monthPaidDescView;

    private LinearLayout emptyLayout;
    private TextView emptyTotalDescView;
    private TextView emptyMonthPaidDescView;
    private MoneyTextView emptyMonthAddedView;
    private MoneyTextView emptyMonthPaidView;

    /**
     * 5 selects payables and loader id 1; any other value selects receivables and loader id 0.
     */
    private int debtType;
    /**
     * Total passed by the caller, shown before the loader delivers the report.
     */
    private double debtAmount;

    private Dialog loadingDialog;
    private DebtAdapter adapter;
    private Map<String, List<Manifest>> manifestsByUuid = new HashMap<>();  // 往来单位与未结单据映射
    /**
     * Written by LoadContactsTask on its background thread and read on the UI thread by
     * onItemClick and onPostExecute.
     */
    private Map<String, Contacts> contactsByUuid = new HashMap<>();  // 往来单位与联系人的映射
    /**
     * Points at one of the lists parsed in applyCursorData; list row positions minus the header
     * index into it.
     */
    private List<CounterPartyARAP> counterParties;  // 往来客户列表
    private CounterPartyARAPReport report;  // 应收/应付款统计
    private LoadContactsTask loadTask;

    /**
     * Plain startActivity, so this screen returns no result to its caller.
     */
    public static void launch(Context context, int debtType, double debtAmount) {
        Intent intent = new Intent(context, DebtListActivity.class);
        intent.putExtra(KEY_DEBT_TYPE, debtType);
        intent.putExtra(KEY_DEBT_AMOUNT, debtAmount);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        LayoutInflater inflater = LayoutInflater.from(mContext);

        listView = (SwipeMenuListView) findViewById(AppResources.IdRes.account_debt_lv);
        // The same header layout is inflated twice, once as the list header and once placed first
        // in the empty layout, so the month figures show in both states.
        View headerView = inflater.inflate(AppResources.LayoutRes.header_account_debt_detail, listView, false);
        totalAmountView = (MoneyTextView) headerView.findViewById(AppResources.IdRes.account_total_amount_tv);
        totalDescView = (TextView) headerView.findViewById(AppResources.IdRes.account_total_amount_desc_tv);
        monthAddedView = (MoneyTextView) headerView.findViewById(AppResources.IdRes.account_this_month_added_tv);
        monthPaidView = (MoneyTextView) headerView.findViewById(AppResources.IdRes.account_this_month_payed_tv);
        monthPaidDescView = (TextView) headerView.findViewById(AppResources.IdRes.account_this_month_payed_desc_tv);
        listView.addHeaderView(headerView);

        emptyLayout = (LinearLayout) findViewById(AppResources.IdRes.account_debt_no_record_ll);
        View emptyHeaderView = inflater.inflate(AppResources.LayoutRes.header_account_debt_detail, emptyLayout, false);
        emptyTotalDescView = (TextView) emptyHeaderView.findViewById(AppResources.IdRes.account_total_amount_desc_tv);
        emptyMonthPaidDescView = (TextView) emptyHeaderView.findViewById(AppResources.IdRes.account_this_month_payed_desc_tv);
        emptyMonthAddedView = (MoneyTextView) emptyHeaderView.findViewById(AppResources.IdRes.account_this_month_added_tv);
        emptyMonthPaidView = (MoneyTextView) emptyHeaderView.findViewById(AppResources.IdRes.account_this_month_payed_tv);

        // 添加头部
        emptyLayout.addView(emptyHeaderView, 0);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // 5: 应付款
        if (debtType == 5) {
            // Loader id 1 stands for payables here, in onCreateLoader and in onDestroy.
            setTitle("应付款");
            totalDescView.setText("应付总额");
            monthPaidDescView.setText("本月已付");

            emptyTotalDescView.setText("应付总额");
            emptyMonthPaidDescView.setText("本月已付");
            getLoaderManager().initLoader(1, null, this);
        } else {
            setTitle("应收款");
            totalDescView.setText("应收总额");
            monthPaidDescView.setText("本月已收");

            emptyTotalDescView.setText("应收总额");
            emptyMonthPaidDescView.setText("本月已收");
            getLoaderManager().initLoader(0, null, this);
        }
        // Shows the caller's total at once; updateView later overwrites it with the report total.
        totalAmountView.setAmount(debtAmount);

        // Starts with an empty list so the ListView has an adapter before the loader returns.
        adapter = new DebtAdapter(mContext, new ArrayList<CounterPartyARAP>(), debtType);
        listView.setAdapter(adapter);

        // The dialog is reused when it already exists; LoadContactsTask's onPostExecute dismisses
        // it.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(this);
        } else {
            loadingDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            // Request code 0 is the one onItemClick uses when starting DebtDetailActivity.
            case 0:
                Contacts contacts = data.getParcelableExtra("contacts");
                List<Manifest> manifests = data.getParcelableArrayListExtra("manifests");
                String uuid = contacts.getUuid();
                CounterPartyARAP counterParty = findCounterParty(uuid);
                List<Manifest> allUnsettledManifests = manifestsByUuid.get(uuid);

                // Nothing changes when the counterparty is unknown or no documents came back.
                if (counterParty == null || manifests == null || manifests.size() == 0) {
                    return ;
                }

                // Stored totals are taken as absolute values: with a total of 1000, 200 paid this
                // month and returned documents whose final amounts are -150 and 50, the settled
                // sum is 200, so paid becomes 400 and the total 800.
                double finalAmount = sumAbsFinalAmount(manifests);
                if (debtType == 5) {
                    double monthlyPaid = Math.abs(report.getThisMonthAPAmountPayed()) + finalAmount;
                    double totalAmount = Math.abs(report.getTotalAPAmount()) - finalAmount;

                    report.setThisMonthAPAmountPayed(monthlyPaid);
                    report.setTotalAPAmount(totalAmount);
                } else {
                    double monthlyPaid = Math.abs(report.getThisMonthARAmountPayed()) + finalAmount;
                    double totalAmount = Math.abs(report.getTotalARAmount()) - finalAmount;

                    report.setThisMonthARAmountPayed(monthlyPaid);
                    report.setTotalARAmount(totalAmount);
                }

                // When as many documents came back as were open, the counterparty is dropped from
                // all three collections; otherwise only the returned documents are removed by id.
                // Only the sizes are compared.
                if (manifests.size() == allUnsettledManifests.size()) {
                    counterParties.remove(counterParty);
                    contactsByUuid.remove(uuid);
                    manifestsByUuid.remove(uuid);
                } else {
                    removeManifests(uuid, manifests);
                }

                updateView();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.activity_account_debt);

        Intent intent = getIntent();
        // A missing type defaults to -1 and closes the screen; a missing amount defaults to 0.
        debtType = intent.getIntExtra(KEY_DEBT_TYPE, -1);
        debtAmount = intent.getDoubleExtra(KEY_DEBT_AMOUNT, 0);

        if (debtType == -1) {
            finish();
        } else {
            findWidget();
            initWidget();
            setListener();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each id maps to the provider's receivable or payable URI for this package; any other id
        // yields null.
        CursorLoader cursorLoader = null;
        if (id == 0) {
            Uri uri = ProviderContracts.CounterParties.getReceivableUri(getPackageName());
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (id == 1) {
            Uri uri = ProviderContracts.CounterParties.getPayableUri(getPackageName());
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return cursorLoader;
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the thread; doInBackground stops at its next
        // isCancelled check between contacts.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Destroys the same loader id that initWidget created.
        if (debtType == 5) {
            getLoaderManager().destroyLoader(1);
        } else {
            getLoaderManager().destroyLoader(0);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // header的位置为0,真实数据项从1开始,因此需要减去1
        if (position == 0) {
            return;
        }

        CounterPartyARAP debt = counterParties.get(position - 1);
        // Contacts come from LoadContactsTask, so this lookup gives null if the task has not
        // finished or found none; DebtDetailActivity closes itself when its contact is null.
        Contacts contacts = contactsByUuid.get(debt.getCounterPartyUUID());
        DebtDetailActivity.launch(this, 0, debtType, contacts, debt.manifestCount);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader made here is a CursorLoader, so data is a Cursor.
        applyCursorData(loader, (Cursor) data);
    }

    /**
     * No cursor is kept after applyCursorData, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnItemClickListener(this);
    }

    public void applyCursorData(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        // Ids 0 and 1 are the only loaders this activity creates.
        if (loaderId == 0 || loaderId == 1) {  // 应收款、应付款
            report = new CounterPartyARAPReport();
            ArrayList<CounterPartyARAP> allCounterParties = new ArrayList<>();
            ArrayList<CounterPartyARAP> payments = new ArrayList<>();

            // A nonzero return from the parser means failure: a toast appears and the screen
            // closes. Both lists are filled; the payable screen shows the second and the
            // receivable screen the first.
            if (CursorModelParser.copyCounterPartyARAP(data, report, allCounterParties, payments) != 0) {
                ToastUtils.showShortToast(mContext, "加载数据失败");
                finish();
            } else {
                if (debtType == 5) {
                    counterParties = payments;
                } else {
                    counterParties = allCounterParties;
                }
                updateView();
                // Contacts are fetched after the list is drawn, so rows appear before their names.
                loadContacts();
            }
        }
    }

    /**
     * Sums absolute final amounts so signed amounts all count as settled money: -150 and 50 give
     * 200.
     */
    private double sumAbsFinalAmount(List<Manifest> gatheringManifests) {
        double totalAmount = 0;
        for (Manifest manifest : gatheringManifests) {
            double amount = Math.abs(manifest.calculateFinalAmount());
            totalAmount += amount;
        }
        return totalAmount;
    }

    /**
     * Linear scan by uuid that returns null when nothing matches; uuid must be non-null because
     * equals is called on it.
     */
    private CounterPartyARAP findCounterParty(String uuid) {
        for (CounterPartyARAP counterParty : counterParties) {
            if (uuid.equals(counterParty.getCounterPartyUUID())) {
                return counterParty;
            }
        }
        return null;
    }

    /**
     * Removes, in place, every document in the uuid's list whose id equals the given one.
     */
    private void removeManifest(String uuid, Manifest manifest) {
        List<Manifest> manifests = manifestsByUuid.get(uuid);
        Iterator<Manifest> iterator = manifests.listIterator();
        if (iterator == null) {
            return ;
        }
        while (iterator.hasNext()) {
            Manifest next = iterator.next();
            if (next.getId().equals(manifest.getId())) {
                iterator.remove();
            }
        }
    }

    private void removeManifests(String uuid, List<Manifest> manifests) {
        for (Manifest manifest : manifests) {
            removeManifest(uuid, manifest);
        }
    }

    /**
     * With counterparties it shows the list and report totals, otherwise the empty layout with
     * month figures only; all figures are shown as absolute values, and a new adapter is built on
     * every call.
     */
    private void updateView() {
        if (counterParties != null && counterParties.size() != 0) {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (debtType == 5) {
                totalAmountView.setAmount(Math.abs(report.getTotalAPAmount()));
                monthAddedView.setAmount(Math.abs(report.getThisMonthAPAmountNew()));
                monthPaidView.setAmount(Math.abs(report.getThisMonthAPAmountPayed()));
            } else {
                totalAmountView.setAmount(Math.abs(report.getTotalARAmount()));
                monthAddedView.setAmount(Math.abs(report.getThisMonthARAmountNew()));
                monthPaidView.setAmount(Math.abs(report.getThisMonthARAmountPayed()));
            }
            adapter = new DebtAdapter(this, counterParties, debtType);
            listView.setAdapter(adapter);
        } else {
            // 没有记录
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (debtType == 5) {
                emptyMonthAddedView.setAmount(Math.abs(report.getThisMonthAPAmountNew()));
                emptyMonthPaidView.setAmount(Math.abs(report.getThisMonthAPAmountPayed()));
            } else {
                emptyMonthAddedView.setAmount(Math.abs(report.getThisMonthARAmountNew()));
                emptyMonthPaidView.setAmount(Math.abs(report.getThisMonthARAmountPayed()));
            }
        }
    }

    /**
     * Shows the loading dialog, cancels any running lookup, and starts a new one over the current
     * counterParties.
     */
    private void loadContacts() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(this);
        } else {
            loadingDialog.show();
        }
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
        }
        loadTask = new LoadContactsTask(this, counterParties);
        loadTask.execute();
    }

    /**
     * Inner class, so it writes straight into the activity's contactsByUuid and uses its dialog
     * and adapter.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private final List<CounterPartyARAP> counterParties;

        private LoadContactsTask(Context context, List<CounterPartyARAP> counterParties) {
            this.counterParties = counterParties;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver resolver = context.getContentResolver();
            for (CounterPartyARAP counterParty : counterParties) {
                if (isCancelled()) {
                    break ;
                }
                String counterPartyUUID = counterParty.getCounterPartyUUID();
                // The contact URI is the provider's base URI string with the counterparty uuid
                // appended.
                Uri uri = Uri.parse(ProviderContracts.Contacts.getContactUri(getPackageName()) + counterPartyUUID);
                Cursor cursor = resolver.query(uri, null, null, null, null);
                List<Contacts> contactsList = CursorModelParser.parseContacts(cursor);
                // Only the first contact per uuid is kept; uuids without any are left out of the
                // map.
                if (contactsList != null && contactsList.size() > 0) {
                    // 取第一条联系人
                    contactsByUuid.put(counterPartyUUID, contactsList.get(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the loop, closing the dialog and handing the whole map
            // to the current adapter.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (adapter != null) {
                adapter.putContacts(contactsByUuid);
            }
        }
    }
}

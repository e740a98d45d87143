/*
 * Builds a stock-count bill on top of a ManifestOperateService that initManifestService must
 * inject before the operations that use it. Products chosen from inventory become pending counting
 * lines in mCountingTransactionList, with duplicates removed by product UUID. Lines the user has
 * adjusted are kept in mCountingTransactionMap under the hash of the service's description string,
 * so choosing a product again shows the earlier after-counts and after-prices. updateCountManifest
 * and removeCountTransaction move lines between that map and the service's uncounted set, and
 * saving hands completion to the service. Save failures are reported directly, while success and
 * manifest changes come back as local broadcasts.
 */
package com.melvaren.app.presenter.impl.countmanifest;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.callback.manifest.StocktakingTaskView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.countmanifest.ICreateCountPresenter;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：盘点单商品列表P
 */
public class CreateCountPresenter extends AbsPresenter implements ICreateCountPresenter {

    private StocktakingTaskView mView;

    /**
     * Set only by initManifestService; most methods dereference it without a null check, so it
     * must be injected first.
     */
    private ManifestOperateService mManifestOpService;

    //未盘点交易记录列表
    private List<CountingTransaction> mCountingTransactionList;

    //已盘点交易记录的字典
    private Map<Integer, CountingTransaction> mCountingTransactionMap;

    public CreateCountPresenter(@NonNull StocktakingTaskView view) {
        super(view);
        this.mView = view;
        mCountingTransactionList = new ArrayList<>();
        mCountingTransactionMap = new HashMap<>();

    }

    @Override
    public void chooseCountProduct(Product p, HashMap<String, List<SKUValue>> skuList, InventoryDetail selectSDetail) {
        List<CountingTransaction> transactionList = mManifestOpService.getCountingTransactionsForProduct(p, skuList,selectSDetail);
        for (int i = 0; i < transactionList.size(); i++) {
            CountingTransaction transaction = transactionList.get(i);
            String des = mManifestOpService.getTransactionDescription(transaction);
            // Each line is keyed by the hash of its service description, so a line the service
            // describes identically maps to the same entry.
            int hashCode = des.hashCode();
            CountingTransaction oldTransaction = mCountingTransactionMap.get(hashCode);
            // On the first sighting of a line, its after-values start equal to its before-values
            // (a before count of 12 gives an after count of 12), and a clone is stored so the map
            // holds an instance separate from the one sent to the view.
            if (oldTransaction == null) {
                transaction.productCountAfter = transaction.productCountBefore;
                transaction.averagePriceAfter = transaction.averagePriceBefore;
                CountingTransaction newTransaction = transaction.clone();
                mCountingTransactionMap.put(hashCode, newTransaction);
            } else {
                // If the line was seen before, the fresh line takes the stored after-values, so
                // earlier adjustments survive choosing the product again.
                transaction.productCountAfter = oldTransaction.productCountAfter;
                transaction.averagePriceAfter = oldTransaction.averagePriceAfter;
            }
        }

        if (mView != null) {
            mView.showAdjustedTransactions(transactionList);
        }
    }

    @Override
    public void chooseCountProduct(List<PinYinInventoryDetail> list) {
        for (PinYinInventoryDetail p: list) {
            InventoryDetail detail = p.getRawDetail();

            boolean add = true;

            // A detail is skipped when any pending line already has its product UUID, compared
            // case-insensitively; lines with an empty UUID never block it. Lines are appended
            // inside the outer loop, so a product repeated in the input list is added only once.
            for (CountingTransaction transaction: mCountingTransactionList) {
                String productUUID = transaction.productUUID;
                if (!TextUtils.isEmpty(productUUID) && productUUID.equalsIgnoreCase(detail.getProductUUID())) {
                    add = false;
                    break;
                }
            }

            if (add) {
                List<CountingTransaction> transactionList = mManifestOpService.getCountingTransactions(detail);
                for (CountingTransaction transaction: transactionList) {
                    // Only the count is seeded from its before-value here; averagePriceAfter is
                    // left as the service returned it.
                    transaction.productCountAfter = transaction.productCountBefore;
                }
                mCountingTransactionList.addAll(transactionList);
            }
        }

        if (mView != null) {
            // The whole pending list is sent, not just the lines added by this call.
            mView.showPendingTransactions(mCountingTransactionList);
        }
    }

    @Override
    public void generateManifestIdAndTime() {

        String remark = mManifestOpService.getManifestRemark();
        // The operation id is what the view receives as its time argument.
        long time = mManifestOpService.getOperationId();
        if (mView != null) {
            mView.showCountResult(remark, time);
        }
    }

    @Override
    public void initManifestService(@NonNull ManifestOperateService service) {
        this.mManifestOpService = service;
    }

    @Override
    public void listAllCountTransaction() {
        List<CountingTransaction> transactionList = mManifestOpService.getSavedCountingTransactions();
        if (mView != null) {
            mView.showCountedTransactions(transactionList);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The base handler runs for every action before the service check, so it still sees
        // broadcasts while no service is set.
        super.onLocalReceive(intent);
        if (mManifestOpService == null){
            return;
        }
        String action = intent.getAction();
        if ("action.addCountManifestFinished".equalsIgnoreCase(action)) {
            if (mView != null) {
                // A successful save is reported here, with an empty message, rather than from
                // saveCountManifest.
                mView.onCommitResult(true, "");
            }
        } else if ("action.manifestChanged".equalsIgnoreCase(action)) {
            if (mView == null) {
                return;
            }
            // On a manifest change, the saved counted lines are reloaded from the service and
            // shown again.
            List<CountingTransaction> transactionList = mManifestOpService.getSavedCountingTransactions();
            mView.showCountedTransactions(transactionList);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.manifestChanged",
                "action.addCountManifestFinished"
        };
    }

    @Override
    public void removeCountTransaction(CountingTransaction transaction) {
        String des = mManifestOpService.getTransactionDescription(transaction);
        int hashcode = des.hashCode();
        // The line leaves the counted map and, handed back to the service's uncounted ones, the
        // count bill's draft.
        mCountingTransactionMap.remove(hashcode);
        mManifestOpService.addCountingTransaction(transaction);
    }

    @Override
    public void saveCountManifest() {
        // Only a false result is reported here; success appears only when the add-finished
        // broadcast reaches onLocalReceive.
        boolean executeState = mManifestOpService.completeCountManifest();
        if (!executeState) {
            if (mView != null) {
                mView.onCommitResult(false, "盘点单保存失败");
            }
        }
    }

    @Override
    public void saveWasteCountManifest() {
        // Follows the same pattern as saveCountManifest, but uses the by-type completion and the
        // delete-result callback.
        boolean executeState = mManifestOpService.completeCountManifestByType();
        if (!executeState) {
            if (mView != null) {
                mView.onDeleteCountResult(false, "损耗单保存失败");
            }
        }
    }

    @Override
    public void setCountManifestRemark(String remark) {
        mManifestOpService.setTransactionRemark(remark);
    }

    @Override
    public void setCountManifestTime(long countManifestTime) {
        mManifestOpService.setManifestTime(countManifestTime);
    }

    @Override
    public void startCountingService() {
        mManifestOpService.startCountManifest();
    }

    @Override
    public void updateCountManifest(List<CountingTransaction> transactionList) {
        for (CountingTransaction transaction: transactionList) {
            String des = mManifestOpService.getTransactionDescription(transaction);
            int hashCode = des.hashCode();
            // Stores or overwrites each line's adjusted values under its description hash, then
            // the service takes the same lines out of its uncounted ones into the count bill.
            mCountingTransactionMap.put(hashCode, transaction);
        }
        mManifestOpService.removeCountingTransactions(transactionList);
    }
}

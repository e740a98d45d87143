/*
 * Submits a checkout draft to the store's local server host as a pre-inserted manifest. checkout
 * records the print flag, clears the last message and passes a ManifestSubmitter callback to the
 * inherited submit routine. That callback builds the BookApi request from the draft's fees,
 * selected transactions and order code, stores the server's reply in resultMessage and turns it
 * into a 0 or -1 code. checkout then returns the Manifest that submit produced, or the stored
 * reply text otherwise.
 */
package com.melvaren.lib.modservice.operator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.useragent.AccountBookAgent;

import java.util.ArrayList;
import java.util.List;

public class CheckoutOperator extends ManifestDraft {

    private String resultMessage = "";

    private boolean printReceipt = true;

    public CheckoutOperator(@NonNull AccountBookAgent context, int backupType) {
        super(context, backupType);
    }

    public CheckoutOperator(@NonNull AccountBookAgent context, Manifest manifest, boolean alternate) {
        super(context, manifest, alternate);
    }

    /**
     * Reads printReceipt and writes resultMessage, the two fields that checkout sets just before
     * calling submit.
     */
    private ManifestSubmitter callback = new ManifestSubmitter() {

        @Override
        public int submit(ManifestService manifestService, ManifestInfo manifestInfo, Manifest.ManifestTransaction[] transactions, double eraseAmount, double serviceCharge, String businessHours, List<Payment> payments, long requestID) {

            String bookAddress = agent.getCurrentServiceManager().getBookInfoService().getLocalServerHost();
            String bookId = agent != null ? agent.getCurrentBookId() : "";

            BookApi api = new BookApi();
            // A null fee list is replaced with an empty one, so toArray yields an empty array
            // instead of throwing.
            if (fees == null) {
                fees = new ArrayList<>();
            }
            Fee[] serviceFees = fees.toArray(new Fee[0]);
            resultMessage = api.preinsertManifest(bookAddress, bookId,
                    manifestInfo, serviceFees, transactions, selectedTransactions,
                    manifestInfo.type, (int) manifestInfo.dateInSecond, manifestInfo.id, eraseAmount, manifestInfo.manifestRemark,
                    serviceCharge, businessHours, "F0927FBE-588F-11E6-B31F-01E295731657",
                    requestID, orderCode, printReceipt
            );

            // An empty reply is success (0) and any text is an error (-1); the text itself stays
            // in resultMessage for checkout to return.
            return TextUtils.isEmpty(resultMessage) ? 0 : -1;
        }
    };


    @Nullable
    public Object checkout(boolean printReceipt) {
        // -1 marks a draft with no table request yet, so the user is asked for a table number and
        // nothing is sent.
        if (requestId == -1) {
            return "请输入餐桌号";
        }
        // 是否打印小票
        this.printReceipt = printReceipt;
        // Cleared so that a reply left over from an earlier checkout is not returned for this one.
        resultMessage = "";
        Object result = submit(agent, manifest, eraseAmount, payments, requestId, orderCode, callback);
        return result instanceof Manifest ? result : resultMessage;
    }

}

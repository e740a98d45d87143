/*
 * Records a stored-value member card recharge or refund as a single-line manifest. The draft type
 * selects the path: type 18 runs rechargeOnline and then rechargeOffline, and any other type runs
 * sumPayments and then refundOffline. In both paths the second step runs only when the first
 * returned no error. The offline steps run under the agent's write lock, use the single chosen
 * payment account and write its name into the manifest's pay method; for non-web members they also
 * update the contact record. submitDefault validates the member, amount and payment, runs the path
 * and, on success, fills in the manifest totals.
 */
package com.melvaren.lib.modservice.operator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.ContactsService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.api.MemberService;
import com.melvaren.useragent.AccountBookAgent;

import java.math.BigDecimal;

public class MemberCardOperator extends ManifestDraft {

    /**
     * Amount credited to or refunded from the card; the setter keeps it at zero or above.
     */
    private double amount = 0;
    private double serviceFee = 0;
    /**
     * Multiplier stored on a non-web member after an offline recharge; 1 means no discount.
     */
    private double cardDiscount = 1;

    public MemberCardOperator(@NonNull AccountBookAgent context) {
        this(context, 18);
    }

    public MemberCardOperator(@NonNull AccountBookAgent context, int backupType) {
        super(context, backupType);
        // Only 18 and 19 are expected; any other value is reported, but the object is still built.
        if (backupType != 18
                && backupType != 19) {
            ErrorReporter.reportMessage("初始化 StoreCardOperator 参数有误！！！！！");
        }
    }

    /**
     * @return 空值 成功
     */
    private String invalidateCaches() {
        // An online error is returned before any offline write happens; after the offline step, a
        // web member's error is replaced by empty text.
        Contacts member = getContacts();
        String errorMsg = rechargeOnline();
        if (!StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = rechargeOffline();
            errorMsg = member.isWebMember() || !StringUtils.isNotEmpty(errorMsg) ? "" : errorMsg;
        }
        return errorMsg;
    }

    private String resetTotal() {
        String errorMsg = sumPayments();
        if (!StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = refundOffline();
            errorMsg = getContacts().isWebMember() || !StringUtils.isNotEmpty(errorMsg) ? "" : errorMsg;
        }
        return errorMsg;
    }


    /**
     * For a web member with an agent, this returns the fixed online-refund-not-supported text, so
     * resetTotal stops before refundOffline; in every other case it returns empty text.
     */
    private String sumPayments() {
        String errorMsg;
        Contacts member = getContacts();
        if (member.isWebMember() && agent != null) {
            String userToken = agent.getUserInfo().getToken();
            String storeId = agent.getCurrentBookId();
            MemberService apiService = new MemberService();
            int refundAmount = (int) (amount * 100);
            errorMsg = "暂不支持在线退卡";
            if (StringUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        return "";
    }

    private String refundOffline() {

        Contacts member = getContacts();
        // submitDefault has already ensured there is exactly one payment and that its uuid is not
        // empty.
        String paymentUUID = payments.get(0).paymentUUID;

        try {
            agent.lockWrite();
            ServiceManager serviceManager = agent.getCurrentServiceManager();

            if (serviceManager == null) {
                // Web members get empty text on these failures, so only non-web members see an
                // error.
                return member.isWebMember() ? "" : "退款服务初始化失败";
            }

            // A non-zero result is a failure code and is echoed in the message; for example, a
            // result of 3 ends the text with "(3)".
            int refundResult = serviceManager.getManifestService().refundStoredValueCard2(member.getUuid(), paymentUUID, amount);
            if (refundResult != 0) {
                return member.isWebMember() ? "" : "退款失败(" + refundResult + ")";
            }
            Account paymentAcc = serviceManager.getAccountService().queryAccountByUuid(paymentUUID);
            manifest.manifestPayMethod = paymentAcc != null ? paymentAcc.accountName : "";

            if (!member.isWebMember()) {
                ContactsService contactsService = serviceManager.getContactsService();
                // After the refund, a non-web member's password is blanked and cardInternalID is
                // zeroed and saved; the save result does not change the return value.
                member.password = "";
                member.cardInternalID = 0;
                contactsService.modifyContacts(member);
            }

        } finally {
            // Also runs on each early return above, so the write lock is released on every path.
            agent.unlockWrite();
        }

        return "";
    }


    private String rechargeOnline() {
        String errorMsg;
        Contacts member = getContacts();
        if (member.isWebMember() && agent != null) {
            String userToken = agent.getUserInfo().getToken();
            String storeId = agent.getCurrentBookId();
            MemberService apiService = new MemberService();
            // BigDecimal shifts the decimal point exactly, so 12.34 becomes 1234 cents; intValue
            // drops any digits past the second decimal place.
            int rechargeAmount = BigDecimal.valueOf(amount).movePointRight(2).intValue();
            int chargeFeeAmount = BigDecimal.valueOf(serviceFee).movePointRight(2).intValue();
            errorMsg = apiService.rechargeMemberCard(userToken, storeId, member, resolveId(), rechargeAmount, chargeFeeAmount, getRemark());
            if (StringUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        return "";
    }

    private String rechargeOffline() {

        Contacts member = getContacts();
        String paymentUUID = payments.get(0).paymentUUID;

        try {
            agent.lockWrite();
            ServiceManager serviceManager = agent.getCurrentServiceManager();

            if (serviceManager == null) {
                return member.isWebMember() ? "" : "充值服务初始化失败";
            }

            ManifestService manifestService = serviceManager.getManifestService();

            // The first amount is what was paid (amount plus fee) and the second is the value
            // credited; for example, amount 100 and fee 5 pass 105 and 100.
            int rechargeResult = manifestService.rechargeStoredValueCard2(resolveId(), member.uuid, paymentUUID, amount + serviceFee, amount);
            if (rechargeResult != 0) {
                return member.isWebMember() ? "" : "充值失败";
            }
            Account paymentAcc = serviceManager.getAccountService().queryAccountByUuid(paymentUUID);
            manifest.manifestPayMethod = paymentAcc != null ? paymentAcc.accountName : "";

            if (member.isWebMember()) {
                return "";
            }

            ContactsService contactsService = serviceManager.getContactsService();
            // Applies the discount from setCardDiscount to non-web members only; a non-zero save
            // result becomes the update-failed message.
            member.cardDiscount = cardDiscount;
            return contactsService.modifyContacts(member) == 0 ? "" : "更新折扣信息失败";
        } finally {
            agent.unlockWrite();
        }
    }


    public void setAmount(double amount) {
        // A negative input is ignored and the previous value is kept.
        if (amount < 0) {
            return;
        }
        this.amount = amount;
    }

    public void setServiceFee(double serviceFee) {
        if (serviceFee < 0) {
            return;
        }
        this.serviceFee = serviceFee;
    }

    public void setCardDiscount(double cardDiscount) {
        // Only values in (0, 1] are accepted, for example 0.85; inputs of 0 or 1.2 are ignored.
        if (cardDiscount <= 0 || cardDiscount > 1) {
            return;
        }
        this.cardDiscount = cardDiscount;
    }

    @Override
    public double getBalance() {
        // Reports the card amount without the service fee.
        return amount;
    }

    @Override
    @Nullable
    public Object submitDefault() {
        String errorMsg;
        Contacts member = getContacts();

        // The checks run in order: member, then amount, then exactly one payment with a non-empty
        // uuid; the text of the first failure is returned.
        if (member == null) {
            return "请提供会员信息";
        }
        if (amount < 0) {
            errorMsg = getType() == 18 ? "充值金额不能小于0" : "退款金额不能小于0";
            return errorMsg;
        }
        if (payments.isEmpty()) {
            return "先选择支付方式";
        } else if (payments.size() > 1) {
            return "暂时不支持联合支付";
        } else if (TextUtils.isEmpty(payments.get(0).paymentUUID)) {
            return "支付参数错误";
        }
        // Type 18 is the recharge type, as the messages above show; every other type takes the
        // refund path.
        errorMsg = getType() == 18 ? invalidateCaches() : resetTotal();
        if (!StringUtils.isNotEmpty(errorMsg)) {
            // On success the manifest gets one line with count 1 priced at amount plus fee; for
            // example, amount 100 and fee 5 give amount 105 and finalAmount 100.
            Manifest.ManifestTransaction totalTransaction = new Manifest.ManifestTransaction();
            totalTransaction.setProductCount(1);
            totalTransaction.setProductPrice(amount + serviceFee);
            manifest.manifestTransactions = new Manifest.ManifestTransaction[]{totalTransaction};
            if (!TextUtils.isEmpty(member.phone)) {
                // Appends a slash and the member's phone to the buyer name, and only when a phone
                // is present.
                manifest.buyerName += "/" + member.phone;
            }
            manifest.amount = amount + serviceFee;
            manifest.finalAmount = amount;
            return manifest;
        }

        return errorMsg;
    }
}

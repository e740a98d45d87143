/*
 * Manages card discount rules through native code, using the database path and the current user
 * taken from a ServiceManager. insertCardDiscount and modifyCardDiscount write the current user id
 * into the rule's operator fields before flattening the rule into a native call.
 */
package com.melvaren.lib.modcore;

import android.support.annotation.NonNull;

import com.melvaren.lib.modcore.model.CardDiscount;

/**
 * 这个类提供了会员卡折扣规则操作的接口
 *
 */
public class CardDiscountService {

    /**
     * The path is copied once here, so if the ServiceManager later reports a different path, this
     * instance keeps using the old one. The manager is kept for user-id lookups.
     */
    public CardDiscountService(@NonNull ServiceManager serviceManager) {
        if (serviceManager.getDatabasePath() == null || serviceManager.getDatabasePath().length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = serviceManager.getDatabasePath();
        this.serviceManager = serviceManager;
    }

    /**
     * 创建会员卡折扣规则
     *
     * @param rule 规则
     */
    public String insertCardDiscount(CardDiscount rule) {

        // getCurrentUserId must return a decimal integer string; null or non-numeric text throws
        // NumberFormatException. A user id of 15 sets both operator fields to 15, while 0 leaves
        // the values the rule already had.
        int operator = Integer.parseInt(serviceManager.getCurrentUserId());
        if (operator != 0) {
            rule.createOperatorID = operator;
            rule.modifyOperatorID = operator;
        }

        // The rule object is modified in place. The native result is a String, unlike the int
        // codes of the other writes.
        return addCardDiscount(databasePath, rule.status, rule.amountUpper,
                rule.amountLower, rule.discount,
                rule.createOperatorID, rule.modifyOperatorID, rule.createTime, rule.modifyTime);
    }

    /**
     * 删除会员卡折扣规则
     *
     * @param uuid 规则id
     * @return 错误码，0为正常，非0为错误
     */
    public int removeCardDiscount(String uuid) {
        return deleteCardDiscount(databasePath, uuid);
    }

    /**
     * 修改会员卡折扣规则
     *
     * @param rule 修改的规则
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyCardDiscount(CardDiscount rule) {

        int operator = Integer.parseInt(serviceManager.getCurrentUserId());
        if (operator != 0) {
            // Only modifyOperatorID is overwritten here, so the creator stored in the rule is
            // preserved.
            rule.modifyOperatorID = operator;
        }

        return updateCardDiscount(databasePath, rule.UUID, rule.status,
                rule.amountUpper, rule.amountLower, rule.discount,
                rule.createOperatorID, rule.modifyOperatorID,
                rule.createTime, rule.modifyTime);
    }

    /**
     * 查询会员卡折扣列表
     * 所有会员卡折扣规则
     *
     * @return 会员卡折扣列表
     */
    public CardDiscount[] queryCardDiscounts() {
        return queryCardDiscount(databasePath);
    }

    private String databasePath;
    private ServiceManager serviceManager;

    private native String addCardDiscount(String databasePath, int status,
                                          double amountUpper, double amountLower, double discount,
                                          int createOperatorID, int modifyOperatorID, int createTime, int modifyTime);

    private native int deleteCardDiscount(String databasePath, String uuid);

    private native int updateCardDiscount(String databasePath, String UUID,
                                          int status, double amountUpper, double amountLower, double discount,
                                          int createOperatorID, int modifyOperatorID, int createTime, int modifyTime);

    private native CardDiscount[] queryCardDiscount(String databasePath);
}

package com.melvaren.lib.modservice.bean;

import com.melvaren.lib.modcore.model.AccountTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 流水Bean
 */
public class AccountTransactionBean {

    /**
     * 流水
     * 类型:可变
     */
    public double inAmount = 0;

    /**
     * 流水
     * 类型:可变
     */
    public double outAmount = 0;

    /**
     * 流水
     * 类型:可变
     */
    public List<AccountTransaction> accountTransactionList = new ArrayList<>();
}

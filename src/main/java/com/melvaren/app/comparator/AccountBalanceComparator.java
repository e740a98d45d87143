/*
 * Orders account balances by their account code string, ascending or descending as fixed at
 * construction; compare casts both arguments to AccountBalance and delegates to
 * compareAccountCode.
 */
package com.melvaren.app.comparator;

import com.melvaren.lib.modcore.model.AccountBalance;

import java.util.Comparator;

/**
 * 功能描述: 按账户编码排序
 */
public class AccountBalanceComparator implements Comparator {
    private boolean ascending;

    public AccountBalanceComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareAccountCode(AccountBalance o1, AccountBalance o2) {
        int compare = o1.accountCode.compareTo(o2.accountCode);
        // Descending order negates the ascending result, e.g. "A1" against "B2" is negative
        // ascending and becomes positive.
        if (!ascending) {
            compare = -compare;
        }
        return compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareAccountCode((AccountBalance) lhs, (AccountBalance) rhs);
    }
}

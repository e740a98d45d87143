/*
 * Pairs a manifest transaction with a count kept as a string, and converts arrays and lists
 * between raw transactions and these beans, keeping element order. Each conversion that creates
 * beans uses the one-argument constructor, so new beans start with count "0". clone gives the copy
 * its own cloned transaction, while the count string is shared.
 */
package com.melvaren.app.bean;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述 交易单对象
 */

public class TransactionBean implements Cloneable {

    private Manifest.ManifestTransaction mManifestTransaction;

    private String mCount;

    public TransactionBean(Manifest.ManifestTransaction t) {

        this(t, "0");
    }

    public TransactionBean(Manifest.ManifestTransaction t, String count) {

        mManifestTransaction = t;
        mCount = count;
    }

    /**
     * A null array throws NullPointerException; an empty array yields an empty array.
     */
    public static TransactionBean[] toTransactionBean(Manifest.ManifestTransaction[] t) {

        TransactionBean[] result = new TransactionBean[t.length];

        for (int i = 0; i < t.length; i++) {
            result[i] = new TransactionBean(t[i]);
        }

        return result;
    }

    /**
     * Returns the wrapped transaction references themselves in a new list, not copies.
     */
    public static List<Manifest.ManifestTransaction> toTransactionList(List<TransactionBean> list) {

        List<Manifest.ManifestTransaction> result = new ArrayList<>();

        for (TransactionBean tb : list) {

            result.add(tb.getManifestTransaction());
        }

        return result;
    }

    public static List<TransactionBean> toTransactionWithInventory(List<Manifest.ManifestTransaction> list) {

        List<TransactionBean> result = new ArrayList<>();

        for (Manifest.ManifestTransaction transaction : list) {

            result.add(new TransactionBean(transaction));
        }

        return result;
    }

    @Override
    public TransactionBean clone() {

        TransactionBean tb;
        try {
            // The class implements Cloneable, so Object.clone succeeds here and makes a shallow
            // copy that shares both fields.
            tb = (TransactionBean) super.clone();
        }
        catch (CloneNotSupportedException e) {
            tb = new TransactionBean(mManifestTransaction.clone(), this.mCount);
        }
        // Replaces the shared reference so that edits to the copy's transaction leave the original
        // alone; a null transaction throws NullPointerException here.
        tb.mManifestTransaction = mManifestTransaction.clone();

        return tb;
    }

    public String getCount() {
        return mCount;
    }

    public Manifest.ManifestTransaction getManifestTransaction() {
        return mManifestTransaction;
    }

    public void setCount(String count) {
        mCount = count;
    }

    public void setManifestTransaction(Manifest.ManifestTransaction item) {
        mManifestTransaction = item;
    }
}

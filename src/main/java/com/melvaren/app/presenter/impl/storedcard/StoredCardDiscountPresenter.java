/*
 * Edits a list of card discount tiers, either as one "unite" tier (view index 0) or as a ladder of
 * tiers whose bounds touch. initCardDiscountList must run first: it fills the working list, copies
 * the incoming tiers into a backup and clears the record of changed positions. The edit methods
 * change the working list in place and record the indexes they touched. saveCardDiscount then
 * compares the working list with the backup to split entries into inserts, updates and deletions
 * for the view. checkCardDiscountIsLegal validates the ladder on its own and either reports an
 * error or resets the form.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.storagecard.IStoredCardDiscountPresenter;
import com.melvaren.app.view.card.CardDiscountListView;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoredCardDiscountPresenter extends AbsPresenter implements IStoredCardDiscountPresenter {
    /**
     * View index 0 selects single-tier mode; every other index is handled as ladder mode.
     */
    private static final int UNITE_VIEW_INDEX = 0;

    private CardDiscountListView mView;
    private List<CardDiscount> mCardDiscountList;
    private List<CardDiscount> mCardDiscountBackupList; // 老的数据集
    /**
     * Indexes edited since the last init; duplicates are allowed because saveCardDiscount only
     * tests membership.
     */
    private List<Integer> mChangePositionList;

    public StoredCardDiscountPresenter(@NonNull CardDiscountListView view) {
        super(view);
        mView = view;
        mCardDiscountList = new ArrayList<>();
        mCardDiscountBackupList = new ArrayList<>();
        mChangePositionList = new ArrayList<>();
    }

    @Override
    public void chooseCardDiscountComplete(int viewIndex) {
        // Cuts the list down to its first tier. Any dropped tiers that were in the backup are
        // later reported as deletions by saveCardDiscount.
        if (viewIndex != UNITE_VIEW_INDEX) return;
        if (mCardDiscountList.size() < 1) return;
        CardDiscount cardDiscount = mCardDiscountList.get(0);
        mCardDiscountList.clear();
        mCardDiscountList.add(cardDiscount);
    }

    @Override
    public void initCardDiscountList(List<CardDiscount> cardDiscountList) {
        mCardDiscountList.clear();
        mCardDiscountList.addAll(cardDiscountList);

        // 备份
        mCardDiscountBackupList.clear();
        // The backup gets the caller's tiers only, so a default tier added below exists in the
        // working list alone.
        mCardDiscountBackupList.addAll(cardDiscountList);

        // 清空已改变的位置
        mChangePositionList.clear();

        int listSize = cardDiscountList.size();

        // 老数据超过一级 阶梯必定超过一级
        if (listSize == 0 || listSize == 1) {

            // An empty input gets a default tier from 100 to 10000000 with discount 1.0, so index
            // 0 exists for the unite view.
            if (listSize == 0) {
                CardDiscount cardDiscount = new CardDiscount();
                cardDiscount.amountLower = 100;
                cardDiscount.amountUpper = 10000000;
                cardDiscount.discount = 1.0D;
                mCardDiscountList.add(cardDiscount);
            }

            CardDiscount unite = mCardDiscountList.get(UNITE_VIEW_INDEX);
            if (mView != null) {
                mView.showDiscount(unite);
            }
        } else {
            if (mView != null) {
                // Passes the caller's list, which holds the same elements as the working list at
                // this point.
                mView.showDiscountList(cardDiscountList);
            }
        }
    }

    @Override
    public void scrollChangeCardDiscount(int viewIndex) {
        if (viewIndex == UNITE_VIEW_INDEX) {
            if (mCardDiscountList != null && mCardDiscountList.size() >= 1) {
                CardDiscount cardDiscount = mCardDiscountList.get(0);
                if (mView != null) {
                    mView.showDiscount(cardDiscount);
                }
            }
        } else {
            if (mView != null) {
                mView.showDiscountList(mCardDiscountList);
            }
        }
    }

    @Override
    public void changeUniteAmountLower(String value) {
        CardDiscount discount = mCardDiscountList.get(0);
        // Empty text resets the lower bound to 100 without recording a change. Text that fails to
        // parse is ignored and the old value stays.
        if (TextUtils.isEmpty(value)) discount.amountLower = 100.0D;
        else {
            try {
                discount.amountLower = Double.parseDouble(value);

                // 跟踪值变化
                mChangePositionList.add(0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void changeUniteDiscount(String value) {
        CardDiscount discount = mCardDiscountList.get(0);
        if (TextUtils.isEmpty(value)) discount.discount = 1.0D;
        else {
            try {
                int temp = Integer.parseInt(value);
                double newValue = temp;
                // Scales the digits into a fraction: "85" becomes 8.5, then 0.85; "9" becomes 0.9;
                // "100" becomes 10, then 1.0. Values of 1 or less, including 0 and negatives, are
                // kept as they are, then rounded to 2 places.
                while (newValue > 1) {
                    newValue /= 10D;
                }
                discount.discount = NumberUtils.round(newValue, 2);

                // 跟踪值变化
                mChangePositionList.add(0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void changeLadderCardDiscount(int position, CardDiscount cardDiscount) {
        // Size is read before the replacement. A position outside the list throws from set.
        int size = mCardDiscountList.size();
        mCardDiscountList.set(position, cardDiscount);

        // The first tier pushes its upper bound into the next tier's lower bound, and both indexes
        // are recorded and refreshed.
        if (position == 0) {
            if (size > 1) {
                CardDiscount nextDiscount = mCardDiscountList.get(1);
                nextDiscount.amountLower = cardDiscount.amountUpper;

                // 跟踪值变化
                Collections.addAll(mChangePositionList, 0, 1);
                notifyData(0, 1);
            } else {

                // 跟踪值变化
                Collections.addAll(mChangePositionList, 0);
                notifyData(0);
            }
        } else if (position == size - 1) {

            if (size > 1) {
                CardDiscount pervDiscount = mCardDiscountList.get(position - 1);
                pervDiscount.amountUpper = cardDiscount.amountLower;

                // 跟踪值变化
                Collections.addAll(mChangePositionList, position - 1, position);
                notifyData(position - 1, position);
            } else {

                // 跟踪值变化
                Collections.addAll(mChangePositionList, position);
                notifyData(position);
            }
        } else {
            // Middle tier, for example position 2 of 4: tier 1's upper becomes the new lower
            // bound, tier 3's lower becomes the new upper bound, and indexes 1, 2 and 3 are
            // recorded.
            CardDiscount pervDiscount = mCardDiscountList.get(position - 1);
            pervDiscount.amountUpper = cardDiscount.amountLower;

            CardDiscount nextDiscount = mCardDiscountList.get(position + 1);
            nextDiscount.amountLower = cardDiscount.amountUpper;

            // 跟踪值变化
            Collections.addAll(mChangePositionList, position - 1, position, position + 1);
            notifyData(position - 1, position, position + 1);
        }
    }

    @Override
    public void addMoreCardDiscount() {
        // 处理多级数据
        int size = mCardDiscountList.size();

        // The new tier starts where the last one ends and runs to 10000000 at discount 1.0. It is
        // not recorded as changed; its missing UUID is enough for it to count as an insert. An
        // empty list throws here.
        CardDiscount laterCardDiscount = mCardDiscountList.get(size - 1);
        CardDiscount addCardDiscount = new CardDiscount();
        addCardDiscount.amountLower = laterCardDiscount.amountUpper;
        addCardDiscount.amountUpper = 10000000D;
        addCardDiscount.discount = 1.0D;
        mCardDiscountList.add(addCardDiscount);

        notifyData(size, size + 1);
    }

    @Override
    public void saveCardDiscount() {
        // 存储的结果
        List<CardDiscount> insert = new ArrayList<>();
        List<CardDiscount> updated = new ArrayList<>();
        List<CardDiscount> cardDiscountList = new ArrayList<>();

        // A lone tier is forced to the 10000000 ceiling and marked changed, so if it has a UUID it
        // is sent as an update.
        if (mCardDiscountList.size() == 1) {
            mCardDiscountList.get(0).amountUpper = 10000000D;

            // 跟踪值变化
            mChangePositionList.add(0);
        }

        // 处理删除元素 这里处理的是老的数据集有的  然后新的没有的
        for (CardDiscount cardDiscount : mCardDiscountBackupList) {
            // Tiers in the backup that contains no longer finds in the working list are reported
            // as deletions.
            if (!mCardDiscountList.contains(cardDiscount)) {
                cardDiscountList.add(cardDiscount);
            }
        }

        // 处理插入和更新
        for (int i = 0; i < mCardDiscountList.size(); i++) {
            CardDiscount cardDiscount = mCardDiscountList.get(i);
            String uuid = cardDiscount.UUID;
            if (TextUtils.isEmpty(uuid)) {
                // 没有uuid 说明是插入项
                insert.add(cardDiscount);
            } else {
                // 有uuid 说明是更新项
                if (mChangePositionList.contains(i)) {
                    updated.add(cardDiscount);
                }
            }
        }

        if (mView != null) {
            mView.showDiscountGroups(insert, updated, cardDiscountList, null);
        }
    }

    /**
     * @param positions 发生变化的View的位置集合
     */
    private void notifyData(int... positions) {
        if (mView == null) {
            return;
        }
        // Sends the whole list together with the indexes whose rows must be redrawn.
        mView.showDiscountsByType(mCardDiscountList, positions);
    }

    @Override
    public void checkCardDiscountIsLegal() {
        String isLegalMessage = "";
        // 先校验阶梯数据 阶梯数据至少两级
        int discountSize = mCardDiscountList.size();
        // Exactly one tier is rejected. An empty list skips the loop, produces no message and
        // resets the form.
        if (discountSize == 1) {
            isLegalMessage = "阶梯折扣至少需要有2级";
        } else {
            for (int i = 0; i < mCardDiscountList.size(); i++) {
                CardDiscount discount = mCardDiscountList.get(i);
                double amountLower = discount.amountLower;
                double amountUpper = discount.amountUpper;

                if (i == mCardDiscountList.size() - 1) {
                    // 最后一条特殊处理
                    if (amountUpper == 0.0D) amountUpper = 10000000D;
                }

                // The message uses 1-based numbering: index 1 with lower 500 and upper 300 names
                // tier 2.
                if (amountLower > amountUpper) {
                    isLegalMessage = "第" + (i + 1) + "级阶梯数据充值下限必须小于或等于充值上限值";
                    break;
                }

                if (amountLower > 10000000D || amountUpper > 10000000D) {
                    isLegalMessage = "第" + (i + 1) + "级阶梯金额不应超过最大值" + 10000000D;
                    break;
                }
            }
        }

        // Only the first failing tier is reported, because each check breaks out of the loop.
        if (!TextUtils.isEmpty(isLegalMessage)) {
            mView.showSaveError(isLegalMessage);
        } else {
            mView.resetForm();
        }

    }


    @Override
    public void onDestroyView() {
        // After this, callbacks skip every view update that is guarded by a null check.
        mView = null;
        super.onDestroyView();
    }
}

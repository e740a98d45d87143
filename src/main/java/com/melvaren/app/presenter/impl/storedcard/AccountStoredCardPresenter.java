/*
 * Pairs each stored-value card balance with the contact who owns it, then reports total income and
 * expense balances to the view together with the paired list. The contact list is only stored;
 * pairing runs when balances arrive, so initContactList has to be called before initBalanceList.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.bean.ContactCardBalance;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.storagecard.IAccountStoredCardPresenter;
import com.melvaren.app.view.card.CardBalanceView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.ArrayList;
import java.util.List;

public class AccountStoredCardPresenter extends AbsPresenter implements IAccountStoredCardPresenter {

    private CardBalanceView mView;
    /**
     * Cleared at the start of each pairing, so repeated calls do not pile up entries.
     */
    private List<ContactCardBalance> mContactCardBalanceList = new ArrayList<>();
    // 所有的联系人
    private List<Contacts> mContactsList;
    // 包含的储值卡
    private List<StoredValueCardBalance> mCardBalanceList;

    public AccountStoredCardPresenter(@NonNull CardBalanceView view) {
        super(view);
        this.mView = view;
    }

    /**
     * 将储值卡与持有的联系人匹配，并汇总收入、支出余额。
     */
    private void initContactCardBalanceList() {
        mContactCardBalanceList.clear();


        // The totals cover every card, including cards whose owner matches no contact and which
        // are left out of the list.
        double incomeBalance = 0.0;
        double outcomeBalance = 0.0;

        for (StoredValueCardBalance cardBalance : mCardBalanceList) {
            ContactCardBalance contactCardBalance = new ContactCardBalance();

            incomeBalance += cardBalance.incomeBalance;
            outcomeBalance += cardBalance.outcomeBalance;

            String ownerUUID = cardBalance.ownerUUID;
            for (Contacts contacts : mContactsList) {
                String uuid = contacts.getUuid();

                // The owner match ignores case and stops at the first matching contact; an empty
                // owner UUID never matches. For example, owner "ab12" matches a contact "AB12".
                if (!TextUtils.isEmpty(ownerUUID) && ownerUUID.equalsIgnoreCase(uuid)) {
                    contactCardBalance.setCardBalance(cardBalance);
                    contactCardBalance.setContacts(contacts);
                    mContactCardBalanceList.add(contactCardBalance);
                    break;
                }
            }
        }

        if (mView != null) {
            mView.showBalances(incomeBalance, outcomeBalance, mContactCardBalanceList);
        }
    }

    @Override
    public void initBalanceList(List<StoredValueCardBalance> balanceList) {
        mCardBalanceList = balanceList;

        // Pairing reads mContactsList, which initContactList must already have set.
        initContactCardBalanceList();
    }

    @Override
    public void initContactList(List<Contacts> contactsList) {
        mContactsList = contactsList;
    }

    @Override
    public void onDestroyView() {
        // With the view gone, later pairing results are computed but not shown.
        mView = null;
        super.onDestroyView();
    }
}

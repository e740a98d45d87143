package com.melvaren.app.ui.storedcard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The card bills: the card holders' screen totals the recharges, a holder's row lists the card's
 * bills, and a bill opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountStoredCardListActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void holderRowOpensCardBills() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ManifestService bills = store.getManifestService();
        Contacts ann = ScreenRun.contact(store, "Ann");
        assertEquals(0, bills.rechargeStoredValueCard2("", ann.getUuid(), bills.getDefaultCashAccountUuid(), 80, 80));

        AccountStoredCardListActivity holders = Robolectric.buildActivity(AccountStoredCardListActivity.class,
                new Intent(app, AccountStoredCardListActivity.class)).setup().get();
        RecyclerView rows = (RecyclerView) holders.findViewById(R.id.stored_card_account_contact_rv);
        ScreenRun.waitFor(() -> laidOut(rows));
        assertEquals(80, ((MoneyTextView) holders.findViewById(R.id.stored_card_account_in_amount_tv)).getAmount(), 1e-9);
        rows.getChildAt(0).performClick();

        CardManifestListActivity list = Robolectric.buildActivity(CardManifestListActivity.class,
                ScreenRun.started(holders)).setup().get();
        RecyclerView cardBills = (RecyclerView) list.findViewById(R.id.card_manifest_one_list_rv);
        ScreenRun.waitFor(() -> laidOut(cardBills));
        cardBills.getChildAt(0).performClick();
        CardManifestDetailActivity detail = Robolectric.buildActivity(CardManifestDetailActivity.class,
                ScreenRun.started(list)).setup().get();
        TextView type = (TextView) detail.findViewById(R.id.type_card_manifest_detail_tv);
        ScreenRun.waitFor(() -> type.getText().length() > 0);

        assertEquals("充值", type.getText().toString());
        assertEquals(80, ((MoneyTextView) detail.findViewById(R.id.amount_card_manifest_detail_tv)).getAmount(), 1e-9);
    }

    private static boolean laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getAdapter() != null && rows.getChildCount() > 0;
    }
}

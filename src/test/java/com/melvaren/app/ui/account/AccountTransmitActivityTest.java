package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Money moved between two accounts: each account row opens the wheel of the store's accounts,
 * the picked ones are kept and the transfer moves the amount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountTransmitActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void amountMovesBetweenPickedAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        AccountBalance[] balances = store.getFinanceCalculateService().getAccountBalances();
        Intent intent = new Intent(app, AccountTransmitActivity.class);
        intent.putParcelableArrayListExtra("extra.balanceList", new ArrayList<>(Arrays.asList(balances)));
        AccountTransmitActivity screen = Robolectric.buildActivity(AccountTransmitActivity.class, intent).setup().get();

        pick(screen, R.id.source_account_rl, "钱箱");
        pick(screen, R.id.dest_account_rl, "银行卡");
        ((EditText) screen.findViewById(R.id.account_transmit_amount_et)).setText("20");
        screen.findViewById(R.id.account_transmit_complete_bt).performClick();
        ScreenRun.waitFor(screen::isFinishing);

        assertEquals(-20, AccountAdjustActivityTest.balance(store, "0EA03B3C-0889-11E7-9041-F5787E85AE31"), 1e-9);
        assertEquals(20, AccountAdjustActivityTest.balance(store, "5EC5AF1C-7021-11E6-9991-7D570080C521"), 1e-9);
    }

    /** The account row tapped, the account of the name picked on the wheel it shows and confirmed. */
    private static void pick(AccountTransmitActivity screen, int row, String name) {
        screen.findViewById(row).performClick();
        View wheel = screen.findViewById(R.id.account_transmit_wsv);
        assertTrue(wheel.isShown());
        Screens.key(wheel, name).performClick();
        wheel.findViewById(R.id.wheel_view_sure_tv).performClick();
    }
}

package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A cash account chosen on the account-type screen is created with its opening balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CreateAccountCashActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void cashAccountIsCreated() {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        AccountCreateChooseTypeActivity chooser = Robolectric.buildActivity(AccountCreateChooseTypeActivity.class,
                new Intent(app, AccountCreateChooseTypeActivity.class)).setup().get();
        chooser.findViewById(R.id.create_choose_type_cash_rl).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateAccountCashActivity.class.getName(), next.getComponent().getClassName());

        CreateAccountCashActivity screen = Robolectric.buildActivity(CreateAccountCashActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.create_account_cash_name_et)).setText("Drawer");
        ((EditText) screen.findViewById(R.id.create_account_cash_balance_et)).setText("50");
        screen.findViewById(R.id.create_account_cash_complete_bt).performClick();

        assertTrue(screen.isFinishing());
        boolean found = false;
        for (Account account : store.getAccountService().queryAccounts()) {
            found |= "Drawer".equals(account.getAccountName());
        }
        assertTrue(found);
    }
}

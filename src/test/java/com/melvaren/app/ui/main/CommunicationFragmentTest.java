package com.melvaren.app.ui.main;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.httprequest.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The contacts tab of the main screen lists the store's contacts: the default supplier and
 * customer the guide's new store holds show as rows of the tab's list, with room on the screen,
 * and the tab has no 返回.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CommunicationFragmentTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void storedContactsShowAsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        main.findViewById(R.id.tab_contacts_rb).performClick();
        View rows = main.findViewById(R.id.contactsLv);
        // a small screen has room for the first of them, whichever it is
        await(() -> shows(rows, "默认供应商") || shows(rows, "默认客户"));
        assertFalse(main.findViewById(R.id.backIv).isShown());
    }

    @Test
    public void slidingPastTheSideBarBottomKeepsTheRows() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        main.findViewById(R.id.tab_contacts_rb).performClick();
        View rows = main.findViewById(R.id.contactsLv);
        View bar = main.findViewById(R.id.sideBar);
        await(() -> bar.isShown() && bar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.9f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, bar.getHeight() + 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() + 10, 0));
        await(() -> shows(rows, "默认供应商") || shows(rows, "默认客户"));
    }

    /** Whether a view laid out with room on the screen shows the text. */
    private static boolean shows(View view, String text) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

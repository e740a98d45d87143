package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The store's owner renames the store on the store info screen: the name edited there is the
 * store's name, and the owner has no quit button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookInfoActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void ownerRenamesTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        BookInfoService store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getBookInfoService();
        BookInfo info = store.getBookInfo();
        info.setBookName("老店");
        assertEquals(0, store.modifyBookInfo(info));
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        BookInfoActivity.start(settings);
        BookInfoActivity screen = Screens.next(settings, BookInfoActivity.class);
        TextView name = screen.findViewById(R.id.basic_info_name_tv);
        waitFor(() -> "老店".contentEquals(name.getText()));
        assertEquals(View.GONE, screen.findViewById(R.id.basic_info_quit_btn).getVisibility());

        screen.findViewById(R.id.basic_info_name_ll).performClick();
        Intent request = started(screen);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request).setup().get();
        ((EditText) edit.findViewById(R.id.activity_edit_et)).setText("街角小店");
        edit.findViewById(R.id.common_title_function_tv).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertEquals("街角小店", store.getBookInfo().getBookName());
        assertEquals("街角小店", name.getText().toString());
    }
}

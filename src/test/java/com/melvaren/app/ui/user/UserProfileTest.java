package com.melvaren.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.UserRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Profile: city and job kept on the user server show on the profile screen; a new nickname and a
 * chosen avatar are saved to the user server through the profile update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserProfileTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void editsNicknameAndAvatar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        String token = signIn(context);
        UserInfo kept = new UserInfo();
        kept.setCity("杭州");
        kept.setJob("店主");
        new UserRequest().updateProfile(token, kept);
        UserManager.getInstance(context).getCurrentSession().refreshUserInfo();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        UserInfoActivity.start(host);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, started(host)).setup().get();
        assertEquals("杭州", ((TextView) screen.findViewById(R.id.activity_user_info_city_tv)).getText().toString());
        assertEquals("店主", ((TextView) screen.findViewById(R.id.activity_user_info_job_tv)).getText().toString());

        screen.findViewById(R.id.activity_user_info_edit_name_ll).performClick();
        Intent edit = started(screen);
        EditNickNameActivity name = Robolectric.buildActivity(EditNickNameActivity.class, edit).setup().get();
        ((EditText) name.findViewById(R.id.activity_edit_name_et)).setText("小王");
        shadowOf(name).clickMenuItem(R.id.menu_item_save);
        shadowOf(screen).receiveResult(edit, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        UserInfo profile = new UserInfo();
        waitFor(() -> new UserRequest().fetchProfile(token, profile) == 10000 && "小王".equals(profile.getNickname()));
        assertEquals("杭州", profile.getCity());

        screen.findViewById(R.id.activity_user_info_head_pic_ll).performClick();
        Intent choose = started(screen);
        ChooseAvatarActivity avatars = Robolectric.buildActivity(ChooseAvatarActivity.class, choose).setup().get();
        GridView grid = (GridView) avatars.findViewById(R.id.activity_choose_head_pic_gv);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        shadowOf(screen).receiveResult(choose, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        waitFor(() -> new UserRequest().fetchProfile(token, profile) == 10000 && "file://avatar_3".equals(profile.getAvatarUrl()));

        UserInfoActivity.start(host);
        UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class, started(host)).setup().get();
        assertEquals("小王", ((TextView) again.findViewById(R.id.activity_user_info_nick_tv)).getText().toString());
    }
}

package com.melvaren.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.UserInfo;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Profile, opened from the main screen's avatar and the personal centre: city and job kept on the
 * user server show on the profile screen; a new nickname and a chosen avatar are saved to the user
 * server through the profile update, and the screen shows the saved name and closes its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserProfileTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void editsNicknameAndAvatar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        String token = UserManager.getInstance(context).getCurrentSession().getUserInfo().getToken();
        UserInfo kept = new UserInfo();
        kept.setCity("杭州");
        kept.setJob("店主");
        new UserRequest().updateProfile(token, kept);
        UserManager.getInstance(context).getCurrentSession().refreshUserInfo();

        // the avatar opens the personal centre once the store's name shows
        waitFor(() -> main.findViewById(R.id.fragment_main_my_store_tv).isShown());
        main.findViewById(R.id.fragment_main_title_avatar).performClick();
        MeActivity me = Screens.next(main, MeActivity.class);
        me.findViewById(R.id.me_user_info_rl).performClick();
        UserInfoActivity screen = Screens.next(me, UserInfoActivity.class);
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
        // the saved name shows and the update's dialog closes
        TextView nick = (TextView) screen.findViewById(R.id.activity_user_info_nick_tv);
        waitFor(() -> "小王".equals(nick.getText().toString()) && !updating(screen));

        screen.findViewById(R.id.activity_user_info_head_pic_ll).performClick();
        Intent choose = started(screen);
        ChooseAvatarActivity avatars = Robolectric.buildActivity(ChooseAvatarActivity.class, choose).setup().get();
        GridView grid = (GridView) avatars.findViewById(R.id.activity_choose_head_pic_gv);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        shadowOf(screen).receiveResult(choose, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        waitFor(() -> new UserRequest().fetchProfile(token, profile) == 10000 && "file://avatar_3".equals(profile.getAvatarUrl()));

        waitFor(() -> !updating(screen));
    }

    /** Whether a dialog of the screen shows, as its update's 正在更新 does. */
    private static boolean updating(Activity screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == screen) {
                return true;
            }
        }
        return false;
    }
}

package com.melvaren.app.presenter;

import static org.junit.Assert.assertEquals;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.location.LocationActionView;
import com.melvaren.app.presenter.guidepage.IGuidePresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * A screen's I*Presenter field is filled on create by PresenterBinder with the AbsPresenter
 * implementation that the factory installed by MMRApplication finds on the class path: the
 * splash screen's guide presenter, which sends a user without stores to the member-config check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PresenterBinderTest {

    public static class GuideScreen extends BaseActivity implements LocationActionView {
        protected IGuidePresenter guidePresenter;
        String route = "";

        @Override
        public void enableLocate() {
            route = "enableLocate";
        }

        @Override
        public void disableLocate() {
            route = "disableLocate";
        }

        @Override
        public void showLocating() {
            route = "showLocating";
        }

        @Override
        public void hideLocating() {
            route = "hideLocating";
        }
    }

    @Test
    public void guidePresenterIsBoundIntoTheScreen() {
        GuideScreen screen = Robolectric.buildActivity(GuideScreen.class).create().get();

        screen.guidePresenter.enterStore(new ArrayList<AccountBooksInfo>());

        assertEquals("hideLocating", screen.route);
    }
}

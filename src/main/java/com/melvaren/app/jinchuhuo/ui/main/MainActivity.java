/*
 * Hosts the app's five tabs as fragments in a ViewPager, switched by a RadioGroup. A fresh launch
 * starts SplashService, and its outcomes arrive as the actions listed in getActionFilters, which
 * handleAction dispatches to dialogs, login screens or onSplashFinished. onSplashFinished starts a
 * loader for the stored user record. That record decides whether to send the user to
 * LoginSplashActivity, and it is handed to HomeFragment. On destroy the fragments are released and
 * user data sync is started when a token and network are present.
 */
package com.melvaren.app.jinchuhuo.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.RadioGroup;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.application.JCHService;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.base.BaseFragment;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.service.SplashService;
import com.melvaren.app.jinchuhuo.sync.SyncHelper;
import com.melvaren.app.jinchuhuo.ui.devices.DeviceManager;
import com.melvaren.app.jinchuhuo.ui.user.LoginActivity;
import com.melvaren.app.jinchuhuo.ui.user.LoginSplashActivity;
import com.melvaren.app.jinchuhuo.utils.AlertDialogHelper;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.common.stats.StatsAgent;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.UserInfoContract;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.OnlineUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener, HomeFragmentListener, MeFragmentListener {

    private ViewPager viewPager;
    private RadioGroup tabGroup;

    private MainPagerAdapter pagerAdapter;
    private BaseFragment[] fragments;

    private UserInfo userInfo;

    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    /**
     * The fragment index goes in "extra.fragmentId", which onNewIntent reads to pick the tab.
     */
    public static void startWithFragment(Context context, int fragmentId) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.putExtra("extra.fragmentId", fragmentId);
        context.startActivity(intent);
    }

    /**
     * On a fresh start this creates the five fragments; on restore it fetches them by the
     * "MainActivity"+i keys written in onSaveInstanceState. Listeners are attached after either
     * path because they are not part of the saved state. The casts require HomeFragment at index 0
     * and MeFragment at index 4.
     */
    private void initFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            fragments = new BaseFragment[5];
            fragments[0] = new HomeFragment();
            fragments[1] = new ManifestFragment();
            fragments[2] = new InventoryFragment();
            fragments[3] = AnalysisFragment.newInstance();
            fragments[4] = MeFragment.newInstance();
        } else {
            int size = savedInstanceState.getInt("extra.fragmentLen");
            fragments = new BaseFragment[size];
            for (int i = 0; i < size; ++i) {
                fragments[i] = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "MainActivity" + String.valueOf(i));
            }
        }
        ((HomeFragment) fragments[0]).setListener(this);
        ((MeFragment) fragments[4]).setListener(this);
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps every tab's page alive while switching tabs.
        viewPager.setOffscreenPageLimit(5);
    }

    private void showUpgradeFailDialog(Intent data) {
        String message = data.getStringExtra("extra.resultDescription");
        if (TextUtils.isEmpty(message)) {
            message = "数据升级失败.请尝试重新打开应用";
        }
        AlertDialogHelper.show(activity, null, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Runs after SplashService reports success, or straight from onCreate on restore, which skips
     * the splash.
     */
    private void onSplashFinished() {
        fragments[0].refresh();
        getSupportLoaderManager().initLoader(0, null, this);
        JCHService.start(this);
    }

    /**
     * With no token or no network the current agent is closed and nothing syncs. Otherwise, for an
     * online agent, user sync runs only when logged in, and MMRDataService always starts.
     */
    private void syncUserData() {

        UserAgent agent = UserAgentManager.getInstance(activity).getCurrentAgent();

        if (TextUtils.isEmpty(userInfo.getToken()) || !NetworkUtils.isAvailable(activity)) {
            agent.close();
            return;
        }

        if (agent instanceof OnlineUserAgent) {
            if (userInfo.isLogin()) {
                SyncHelper.syncUser(activity);
            }
            MMRDataService.start(activity);
        }
    }

    /**
     * Created once on "dbUpgradeNeedOnline" and dismissed by the finished, fail or needLogin
     * action.
     */
    private Dialog upgradeDialog = null;

    private void dismissUpgradeDialog() {
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                Uri uri = UserInfoContract.getContentUri(getPackageName());
                loader = new CursorLoader(this, uri, null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        userInfo = SkuDataHelper.fromCursor(data);
        // A record with a display name but no token means the session is gone, so the user is sent
        // to LoginSplashActivity and this screen closes.
        if (TextUtils.isEmpty(userInfo.getToken()) && !TextUtils.isEmpty(userInfo.getDisplayName())) {
            LoginSplashActivity.start(this);
            finish();
        } else {
            Intent action = fragments[viewPager.getCurrentItem()].getActionIntent();
            handleAction(action);

            final HomeFragment fragment = (HomeFragment) fragments[0];
            fragment.setUserInfo(userInfo);
        }
    }

    /**
     * Releases every tab except HomeFragment so they reload for the new user.
     */
    @Override
    public void onUserInfoChanged(String phoneNumber) {
        for (BaseFragment fragment : fragments) {
            if (!(fragment instanceof HomeFragment)) {
                fragment.release();
            }
        }
    }

    /**
     * Every intent passed here must be non-null, because getAction is read at once. Actions not
     * matched here go to the superclass.
     */
    @Override
    protected void handleAction(Intent intent) {
        String action = intent.getAction();
        if ("action.requestUserInfo".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (!result) {
                String explain = intent.getStringExtra("extra.resultDescription");
                ToastUtil.show(activity, explain);
            }
        } else if ("action.splashService.dbUpgradeFail".equals(action)) {
            dismissUpgradeDialog();
            showUpgradeFailDialog(intent);
        } else if ("action.splashService.needLogin".equals(action)) {
            dismissUpgradeDialog();
            String message = intent.getStringExtra("extra.resultDescription");
            if (TextUtils.isEmpty(message)) {
                message = "初始化失败,请重新登录.";
            }
            AlertDialogHelper.show(activity, null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.start(activity, true);
                    finish();
                }
            });
        } else if ("action.splashService.finished".equals(action)) {
            dismissUpgradeDialog();
            onSplashFinished();
        } else if ("action.splashService.dbUpgradeNeedOnline".equals(action)) {
            if (upgradeDialog == null) {
                upgradeDialog = LoadingDialogFactory.create(activity, "正在升级,请稍候..");
                upgradeDialog.setCancelable(false);
            }
        } else {
            super.handleAction(intent);
        }
    }

    @Override
    protected String getPageName() {
        return "MainActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabGroup = (RadioGroup) findViewById(R.id.main_icon_rg);
    }

    @Override
    protected void initData() {
        super.initData();
        if (progressDialog != null) {
            progressDialog.setVisible(false);
        }
        tabGroup.check(R.id.tab_home_rb);
        // A blank UserInfo keeps syncUserData usable in onDestroy even if the loader never
        // delivers.
        userInfo = new UserInfo();
        Intent action = fragments[viewPager.getCurrentItem()].getActionIntent();
        handleAction(action);
    }

    @Override
    protected void initListeners() {
        tabGroup.setOnCheckedChangeListener(this);
    }

    int backPressCount = 0;

    // A second back press within two seconds leaves the app.
    @Override
    public void onBackPressed() {
        backPressCount++;
        if (backPressCount < 2) {
            ToastUtil.show(activity, "再按一次退出应用");
            // titleView only supplies a handler for the delayed reset of the counter.
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 2000);
        } else {
            DeviceManager.getInstance().disconnectAll();
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id outside the five tabs leaves index at 0.
        int index = 0;
        switch (checkedId) {
            case R.id.tab_home_rb:
                index = 0;
                break;
            case R.id.tab_manifest_rb:
                index = 1;
                break;
            case R.id.tab_inventory_rb:
                index = 2;
                break;
            case R.id.tab_analysis:
                index = 3;
                break;
            case R.id.tab_me_rb:
                index = 4;
                break;
        }
        int currentIndex = viewPager.getCurrentItem();
        // Ends stats for the page being left before starting them for the new one.
        String preFragmentName = pagerAdapter.getItem(currentIndex).getPageName();
        StatsAgent.onPageEnd(preFragmentName);

        String fragmentName = pagerAdapter.getItem(index).getPageName();

        StatsAgent.setPageVisible(fragmentName, true);
        StatsAgent.onPageStart(fragmentName);
        viewPager.setCurrentItem(index, false);
        // refresh and onShow run only on a ready fragment.
        if (fragments[index].isReady()) {
            fragments[index].refresh();
        }

        if (fragments[index].isReady()) {
            fragments[index].onShow();
        }
        // Navigation is shown only on the home tab (index 0).
        setNavigationVisible(index <= 0);

        titleView.setText(pagerAdapter.getPageTitle(index));

        Intent action = fragments[index].getActionIntent();
        handleAction(action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must precede initFragments, which needs viewPager, and initFragments must
        // precede initData, which indexes fragments.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initFragments(savedInstanceState);
        initData();
        initListeners();
        StatsAgent.register(this);

        if (savedInstanceState == null) {
            SplashService.start(this);
        } else {
            onSplashFinished();
        }
    }

    @Override
    protected void onDestroy() {
        // The loader is destroyed first so no load result arrives while the fragments are being
        // released.
        getSupportLoaderManager().destroyLoader(0);
        for (BaseFragment fragment : fragments) {
            fragment.release();
        }
        syncUserData();
        StatsAgent.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to the current tab. An extra outside 0 to 4 would overrun the fragments array
        // below.
        int fragmentId = viewPager.getCurrentItem();
        if (intent != null) {
            fragmentId = intent.getIntExtra("extra.fragmentId", fragmentId);
        }

        if (fragmentId == 0) {
            // Checking a different tab fires onCheckedChanged, which switches the page and updates
            // the title.
            tabGroup.check(R.id.tab_home_rb);
        } else if (fragmentId == 1) {
            tabGroup.check(R.id.tab_manifest_rb);
        } else if (fragmentId == 2) {
            tabGroup.check(R.id.tab_inventory_rb);
        } else if (fragmentId == 3) {
            tabGroup.check(R.id.tab_analysis);
        } else if (fragmentId == 4) {
            tabGroup.check(R.id.tab_me_rb);
        }

        Intent action = fragments[fragmentId].getActionIntent();
        handleAction(action);
        viewPager.setCurrentItem(fragmentId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the count and each fragment under keys that initFragments reads back on restore.
        int size = fragments.length;
        outState.putInt("extra.fragmentLen", size);
        for (int i = 0; i < size; ++i) {
            getSupportFragmentManager().putFragment(outState, "MainActivity" + String.valueOf(i), fragments[i]);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String[] getActionFilters() {
        return new String[]{
                "action.requestUserInfo",
                "action.splashService.dbUpgradeNeedOnline",
                "action.splashService.dbUpgradeFail", "action.splashService.needLogin",
                "action.splashService.finished"
        };
    }

    @Override
    public void refreshActionBar() {
        setActionBarIntent(fragments[viewPager.getCurrentItem()].getSavedState());
    }

    /**
     * Returns the id of the first HomeFragment, or 0 when there is none.
     */
    public int getHomeFragmentId() {
        for (BaseFragment fragment : fragments) {
            if (fragment instanceof HomeFragment) {
                return ((HomeFragment) fragment).getFragmentId();
            }
        }
        return 0;
    }
}

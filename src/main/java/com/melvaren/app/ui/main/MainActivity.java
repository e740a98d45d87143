/*
 * Hosts the app's main screen: a radio group of tabs drives a non-swiping view pager of seven
 * fragments, and a separate container can overlay the home tab with a role-specific page supplied
 * by a FragmentSwitcher. onCreate finds the widgets, builds or restores the fragments, sets up the
 * widgets and the listener, then calls presenter.init. The presenter reports back through the
 * MainView callbacks, which pick the tabs to show, run the upgrade and login prompts and share one
 * loading dialog field. The fragment array is saved into and restored from the instance-state
 * bundle under indexed keys.
 */
package com.melvaren.app.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvaren.app.adapter.TabPagerAdapter;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.AppInfoView;
import com.melvaren.app.popup.PopupHost;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.base.R;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.presenter.ISettingPresenter;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.app.ui.feedback.FeedbackActivity;
import com.melvaren.app.ui.manifest.ManifestTabFragment;
import com.melvaren.app.ui.role.RoleFragmentSwitcher;
import com.melvaren.app.ui.user.LoginActivity;
import com.melvaren.app.ui.user.UserInfoActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.NoScrollViewpager;
import com.melvaren.app.widget.keyboard.AmountRangePopup;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.dialog.CustomTimeDialog;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.httprequest.result.AppInfoResult;
import com.melvaren.lib.modservice.event.ContactsUpgradeEvent;

import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, PopupHost, AppInfoView,
        MainPresenter.MainView, MainFragment.OnAccountBookSwitchListener, ShopHomeFragment.ShopHomeCallback {

    /**
     * Counts back presses toward exit; a delayed task puts it back to 0 two seconds after a press
     * that did not exit.
     */
    private int backPressCount = 0;
    /**
     * Shared by the MainView callbacks; each one dismisses or replaces whatever dialog this holds,
     * so only the latest loading dialog is kept here.
     */
    private Dialog loadingDialog = null;
    private AlertDialog updateDialog;
    private TabPagerAdapter pagerAdapter;
    /**
     * Set when the user accepts the update in showAppInfo and read in onPermissionGranted once
     * storage permission is granted.
     */
    private AppInfoResult newVersionInfo;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The index is the pager position chosen in onCheckedChanged: 0 home, 1 manifest, 2 inventory,
     * 3 analysis, 4 account, 5 contacts, 6 settings.
     */
    private BaseFragment[] fragments;
    /**
     * Whatever the switcher returned last, passed back to it on the next switch.
     */
    private BaseFragment currentFragment;

    private View rootView;

    private NoScrollViewpager viewPager;

    private RadioGroup tabGroup;
    private RadioButton contactsTab;
    private RadioButton manifestTab;
    private RadioButton accountTab;
    private RadioButton inventoryTab;
    private RadioButton analysisTab;

    private View fragmentContainer;
    // Set by updateMainView: the role's page stands over the home tab, the other tabs show their own.
    private boolean rolePageShown;
    private View managerLine;

    @SuppressWarnings("WeakerAccess")
    MainPresenter presenter;

    @SuppressWarnings("WeakerAccess")
    protected ISettingPresenter settingPresenter;

    private FragmentSwitcher fragmentSwitcher;

    /**
     * A length of 0 in the bundle, or no bundle at all, builds a fresh set; onSaveInstanceState
     * writes 0 whenever any fragment was not added.
     */
    private void initFragments(Bundle savedInstanceState) {
        int len = 0;
        if (null != savedInstanceState) {
            len = savedInstanceState.getInt("extra.fragmentLen");
        }

        if (len == 0) {
            fragments = new BaseFragment[]{
                    new MainFragment(), new ManifestTabFragment(), new InventoryFragment(),
                    new AnalysisFragment(), new AccountFragment(), new CommunicationFragment(),
                    new SettingFragment()
            };
        } else {
            fragments = new BaseFragment[len];
            BaseFragment fragment;
            for (int i = 0; i < len; i++) {
                // The keys match those written in onSaveInstanceState, so the pager gets the
                // instances the fragment manager restored rather than new copies of them.
                fragment = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "MainActivity" + i);
                fragments[i] = fragment;
            }
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so with seven pages every fragment stays alive when the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(fragments.length);
    }


    /**
     * Shows the role's fragment in the given container and returns the fragment now shown, which
     * becomes currentFragment.
     */
    public interface FragmentSwitcher{
        BaseFragment showRoleFragment(FragmentManager manager, BaseFragment currentFragment, @IdRes int containerViewId);
    }

    /**
     * Resets every tab fragment before the role page is shown over the home tab.
     */
    private void showFragmentContainer() {
        for (BaseFragment fragment : fragments) {
            fragment.reset();
        }

        managerLine.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // fragmentSwitcher is assigned in initWidget, so this must not run before initWidget.
        currentFragment = fragmentSwitcher.showRoleFragment(fragmentManager, currentFragment, R.id.fragment_container);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        // Anchor view for the popups shown by attachPopup.
        rootView = findViewById(R.id.main_root_view_rl);

        viewPager = (NoScrollViewpager) findViewById(R.id.view_pager);

        tabGroup = (RadioGroup) findViewById(R.id.main_icon_rg);
        managerLine = findViewById(R.id.manager_line_view);
        fragmentContainer = findViewById(R.id.fragment_container);

        manifestTab = (RadioButton) findViewById(R.id.tab_manifest_rb);
        accountTab = (RadioButton) findViewById(R.id.tab_account_rb);
        inventoryTab = (RadioButton) findViewById(R.id.tab_inventory_rb);
        contactsTab = (RadioButton) findViewById(R.id.tab_contacts_rb);
        // The home and settings buttons are not looked up; they are used only through their ids.
        analysisTab = (RadioButton) findViewById(R.id.tab_analysis);
    }


    @Override
    protected void initWidget() {
        super.initWidget();

        if (null != mActionBar) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The listener is not attached until setListener, so this initial check does not run
        // onCheckedChanged.
        tabGroup.check(R.id.tab_home_rb);
        setActionBarVisibility(View.GONE);
        // On type-two devices the analysis tab is hidden, though onCenterClick can still select
        // it.
        if (DeviceTypeChecker.isTypeTwo()) {
            analysisTab.setVisibility(View.GONE);
        } else {
            analysisTab.setVisibility(View.VISIBLE);
        }

        fragmentSwitcher = new RoleFragmentSwitcher();
    }

    @Override
    protected void setListener() {
        tabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // A role with a role page sees it on home; back from another tab returns to home and shows
        // the container again instead of counting toward exit.
        if (rolePageShown) {
            // isShown is true only when the container and all its ancestors are visible. For
            // example, on home with the role page showing, the first press makes the count 1 and
            // shows a toast; a second press within two seconds makes it 2 and finishes.
            if (fragmentContainer.isShown()) {
                backPressCount++;
                if (backPressCount < 2) {
                    ToastUtils.showShortToast(mContext, "再按一次退出应用");
                    // The title view serves only to post the reset 2000 ms later.
                    mTitleTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressCount = 0;
                        }
                    }, 2000);
                } else {
                    finish();
                }
            } else {
                // RadioGroup.check does nothing if home is already checked, so the container is
                // also made visible directly.
                tabGroup.check(R.id.tab_home_rb);
                fragmentContainer.setVisibility(View.VISIBLE);
            }
        } else {
            backPressCount++;
            if (backPressCount < 2) {
                ToastUtils.showShortToast(mContext, "再按一次退出应用");
                mTitleTv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 0;
                    }
                }, 2000);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The toolbar navigation icon is cleared on every tab change.
        mToolbar.setNavigationIcon(null);

        // An id that matches no branch leaves position at 0; note that contacts maps to 5 and
        // account to 4.
        int position = 0;
        if (checkedId == R.id.tab_home_rb) {
            position = 0;
        } else if (checkedId == R.id.tab_manifest_rb) {
            position = 1;
            // The activated state marks manifests received while another tab was open; the first
            // selection afterwards starts one sync and clears the mark.
            if (manifestTab.isActivated()) {
                presenter.startSync();
                manifestTab.setActivated(false);
            }
        } else if (checkedId == R.id.tab_inventory_rb) {
            position = 2;
        } else if (checkedId == R.id.tab_analysis) {
            position = 3;
        } else if (checkedId == R.id.tab_contacts_rb) {
            position = 5;
        } else if (checkedId == R.id.tab_account_rb) {
            position = 4;
        } else if (checkedId == R.id.tab_settings_rb) {
            position = 6;
        }

        viewPager.setCurrentItem(position, false);
        // Only when a role page is shown does the container follow the tab, visible on home and
        // hidden elsewhere.
        if (rolePageShown) {
            fragmentContainer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }

        // lazyLoad runs on every selection; onReload runs only for a fragment already attached.
        fragments[position].lazyLoad();
        if (fragments[position].isAdded()) {
            fragments[position].onReload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findWidget();

        // findWidget must come first because initFragments needs viewPager; presenter.init runs
        // last so its callbacks find the widgets, fragments and switcher ready.
        initFragments(savedInstanceState);

        initWidget();
        setListener();

        presenter.init();
    }

    @Override
    public void attachPopup(Object popup) {
        // Each known popup type is shown against the root view; any other object is ignored.
        if (popup instanceof CustomDateDialog) {
            ((CustomDateDialog) popup).showAt(rootView);
        } else if (popup instanceof CustomTimeDialog) {
            ((CustomTimeDialog) popup).showAt(rootView);
        } else if (popup instanceof AmountRangePopup) {
            ((AmountRangePopup) popup).show(rootView);
        }
    }

    @Override
    protected Set<String> registerLocalReceivers() {
        Set<String> receivers = super.registerLocalReceivers();
        // Adds the new-manifest action to the actions the base class registers.
        receivers.add("action.newManifest");
        return receivers;
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        String action = intent.getAction();
        if ("action.newManifest".equals(action)) {
            // With the manifest tab open, a toast asks for a sync; otherwise the tab is marked so
            // that selecting it starts one.
            if (manifestTab.isChecked()) {
                ToastUtils.showLongToast(MainActivity.this, "有新的货单，请及时同步");
            } else {
                manifestTab.setActivated(true);
            }
        }
    }

    @Override
    protected void onPermissionGranted(String[] permissions) {
        // Only the first permission is checked; storage permission leads on to the download of the
        // version kept in newVersionInfo, and anything else goes to the base class.
        if (permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            settingPresenter.downloadNewVersionApp(newVersionInfo);
        } else {
            super.onPermissionGranted(permissions);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All or nothing: with seven added fragments len stays 7 and keys MainActivity0 to
        // MainActivity6 are written; if one is not added, len becomes 0 and none are saved.
        int len = fragments.length;

        int i;
        for (i = 0; i < len; i++) {
            if (!fragments[i].isAdded()) {
                len = 0;
                break;
            }
        }

        outState.putInt("extra.fragmentLen", len);

        for (i = 0; i < len; i++) {
            getSupportFragmentManager().putFragment(outState, "MainActivity" + i, fragments[i]);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Resets the fragments, then releases the printer, stops the sound service and ends the
        // analytics session before the base class tears down.
        for (BaseFragment fragment : fragments) {
            fragment.reset();
        }

        PrinterManager.getInstance().release();
        SoundPlayService.stopSoundService(this);
        AnalyticsHub.endSession();
        super.onDestroy();
    }

    @Override
    public void showAppInfo(AppInfoResult result) {
        // The title carries the version name; the positive button stores the result and asks for
        // storage permission, and any click dismisses the dialog.
        updateDialog = DialogUtils.showUpdateDialog(this,
                String.format("检测到新版本(%s)", result.getVersionName()),
                null,
                v -> {
                    if (v.getId() == R.id.update_dialog_positive_btn) {
                        newVersionInfo = result;
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "下载新版本需要读取SD卡权限");
                    }
                    DialogUtils.dismissDialog(updateDialog);
                });
    }

    @Override
    public void showUpdateDialog(AppInfoResult versionInfo, String savePath) {
        // Hands the saved file path to the setting presenter for installation; no dialog is shown
        // here.
        settingPresenter.installApk(savePath);
    }

    @Override
    public void showJoinAccountPrompt() {
        // Cancel only dismisses; the other button opens the user info screen.
        DialogUtils.showTwoButtonDialog(mContext,
                "温馨提示",
                "您已拥有老板权限，但尚未激活老板身份，如需进入老板模式，请前往个人信息页面设置",
                "取消", "去激活",
                (dialog, which) -> dialog.dismiss(),
                (dialog, which) -> UserInfoActivity.start(mContext));
    }

    @Override
    public void showUpgradeResult(boolean success, String title, String message) {
        // On success a non-cancelable initializing dialog stays up until a later callback, such as
        // updateMainView, dismisses it; on failure both buttons finish the activity, one after
        // opening feedback with the message.
        DialogUtils.dismissDialog(loadingDialog);
        if (success) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "初始化..");
            loadingDialog.setCancelable(false);
        } else {
            // 进行反馈
            DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                FeedbackActivity.startWithMessage(mContext, message);
                finish();
            };
            DialogInterface.OnClickListener negativeListener = (dialog, which) -> finish();

            String feedback = message + "(如果您多次升级失败，可加Q群123456789联系客服)";
            DialogUtils.showTwoButtonDialog(mContext, null, feedback, "去反馈", "退出", positiveListener, negativeListener);
        }
    }

    @Override
    public void showLoginPrompt(@NonNull String message) {
        // Confirming the dialog opens login and finishes this activity.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }

        DialogUtils.showAlertDialogWithListener(mContext,
                "数据升级",
                "请重新登录完成数据升级",
                (dialog, which) -> {
                    LoginActivity.start(mContext);
                    finish();
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactsUpgrade(ContactsUpgradeEvent event) {
        DialogUtils.dismissDialog(loadingDialog);
        if (event.isRunning()) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "会员系统升级");
            loadingDialog.setCancelable(false);
        } else {
            if (!event.isSuccess()) {
                ToastUtils.showShortToast(mContext, event.getError());
            }
        }
    }

    @Override
    public void updateMainView(boolean showMainFragment, boolean contactsEnabled) {
        DialogUtils.dismissDialog(loadingDialog);

        // The role page or, when it is not shown, the rebuilt home page is selected.
        rolePageShown = showMainFragment;
        if (showMainFragment) {
            showFragmentContainer();
            tabGroup.check(R.id.tab_home_rb);
        } else {
            // Without a role page the home fragment is reset and loaded again, and the container
            // is hidden.
            fragments[0].reset();
            fragments[0].lazyLoad();
            fragmentContainer.setVisibility(View.GONE);
            tabGroup.check(R.id.tab_home_rb);
        }

        if (contactsEnabled) {
            contactsTab.setVisibility(View.VISIBLE);
        } else {
            contactsTab.setVisibility(View.GONE);
        }

        Resources resources = getResources();
        if (resources.getBoolean(R.bool.main_tab_show_account_rb) && !contactsEnabled) {
            accountTab.setVisibility(View.VISIBLE);
        } else {
            accountTab.setVisibility(View.GONE);
        }

        if (resources.getBoolean(R.bool.main_tab_show_inventory_rb) && !contactsEnabled) {
            inventoryTab.setVisibility(View.VISIBLE);
        } else {
            inventoryTab.setVisibility(View.GONE);
        }

        // The new-version check is made only on wifi.
        if (NetworkUtils.isWifiAvailable(mContext)) {
            settingPresenter.checkAppInfo();
        }
    }

    @Override
    public void showOnlineUpgradePrompt() {
        // The upgrade dialog is shown only when no loading dialog is showing, so repeated prompts do
        // not create duplicates.
        if (null == loadingDialog || !loadingDialog.isShowing()) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在升级,请稍候..");
            loadingDialog.setCancelable(false);
        }
    }

    @Override
    public void dismissDialog() {
    }

    @Override
    public void onAccountBookSwitched(String accountBookId) {
        // Resets every fragment the adapter holds, so each one reloads its data for the new
        // account book.
        int count = pagerAdapter.getCount();

        BaseFragment fragment;
        for (int i = 0; i < count; i++) {
            fragment = pagerAdapter.getFragment(i);
            fragment.reset();
        }
    }

    @Override
    public void showPermissionError() {
        // Failed initialization sends the user to login, finishing this activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        DialogUtils.showAlertDialogWithListener(mContext,
                "初始化",
                "初始化失败",
                (dialog, which) -> {
                    LoginActivity.start(mContext);
                    finish();
                });
    }

    @Override
    public void onCenterClick() {
        // Checking the analysis tab runs onCheckedChanged, which moves the pager to position 3.
        tabGroup.check(R.id.tab_analysis);
    }
}

/*
 * Base screen for role fragments, showing the user's avatar and book name, a sync button with a
 * spinning icon, and a function popup menu. onCreateView inflates the layout id returned by
 * onDateClick. onActivityCreated then builds the popup, wires the click listeners and calls
 * lazyLoad, and loadData asks the presenter to init. The presenter reports back through
 * showUserBook, showSyncResult and showLoggedOut. Views are found through findViewCached, whose
 * map is cleared in onDestroyView along with the sync animator, so a recreated view gets fresh
 * lookups.
 */
package com.melvaren.app.ui.role;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.service.MMRHandlePushMsgService;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.user.MeActivity;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * 各角色界面的基类，显示用户信息、同步按钮以及功能菜单
 */
public abstract class BaseRoleFragment extends BaseFragment
        implements BaseRolePresenter.RolePresenterView {

    /**
     * Set by showUserBook, so it stays null until the presenter has delivered a book.
     */
    protected BookInfo currentBook;

    //列表
    protected CommunicationPopupWindow commonListPopWindow;

    /**
     * Text of the single default popup entry, exposed through getTitle.
     */
    private final String title = "打印管理";

    //同步动画
    private final int animationDuration = 300;
    /**
     * Built lazily by startRotateAnimation and nulled in onDestroyView, because it keeps the view
     * it was first built on as its target.
     */
    private ObjectAnimator syncAnimator;

    //presenter
    private BaseRolePresenter presenter;

    /**
     * One text entry, the same length as the one-entry drawables array; overrides of getMenus and
     * getDrawables are handed to the popup together in initPopWindow.
     */
    private final Lazy<String[]> menus = LazyKt.lazy(new Function0<String[]>() {
        @Override
        public String[] invoke() {
            return new String[]{getTitle()};
        }
    });
    /**
     * Deferred because it needs activity, which is not usable while fields are being initialized.
     */
    private final Lazy<Drawable[]> drawables = LazyKt.lazy(new Function0<Drawable[]>() {
        @Override
        public Drawable[] invoke() {
            return new Drawable[]{
                    ContextCompat.getDrawable(activity, AppResources.DrawableRes.ic_homepage_add_copy)
            };
        }
    });

    /**
     * Maps each view id to its looked-up View; a null result is also stored, so an absent id is
     * searched again on the next call.
     */
    private HashMap viewCache;

    /**
     * 获取title
     * @return title
     */
    protected final String getTitle() {
        return title;
    }

    /**
     * 初始化弹出菜单的文字  可以对菜单的文字进行重写
     * @return menus
     */
    protected String[] getMenus() {
        return menus.getValue();
    }

    /**
     * 初始化弹出菜单的drawables  可以对菜单的图标进行重写
     * @return drawables
     */
    protected Drawable[] getDrawables() {
        return drawables.getValue();
    }

    /**
     * 获取popupWindow 不可以对该方法进行重写
     * @return commonListPopWindow
     */
    protected final CommunicationPopupWindow getPopWindow() {
        return commonListPopWindow;
    }

    /**
     * Returns null without caching while getView is null, that is, before onCreateView or after
     * the view is destroyed.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        Integer key = Integer.valueOf(id);
        View view = (View) viewCache.get(key);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                view = null;
            } else {
                view = rootView.findViewById(id);
                viewCache.put(key, view);
            }
        }
        return view;
    }

    /**
     * 开始同步动画
     */
    private void startRotateAnimation() {
        //开始同步动画
        if (syncAnimator == null) {
            // Created once per view and reused. The target view is captured when the animator is first
            // built.
            syncAnimator = ObjectAnimator.ofFloat(findViewCached(AppResources.IdRes.syncRotateIv), "rotation", 360f);
            // One full 360° turn every 300 ms at constant speed, repeated until
            // stopRotateAnimation cancels it.
            syncAnimator.setDuration(animationDuration);
            syncAnimator.setInterpolator(new LinearInterpolator());
            syncAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        syncAnimator.start();
    }

    /**
     * 结束同步动画
     */
    private void stopRotateAnimation() {
        // Does nothing before the first sync click or after onDestroyView has dropped the
        // animator.
        if (syncAnimator != null) {
            if (syncAnimator.isRunning()) {
                syncAnimator.cancel();
            }
        }
    }


    /**
     * 刷新用户信息
     */
    @Override
    public void showUserBook(@NonNull UserInfo userInfo, @NonNull BookInfo bookInfo) {
        String avatarUrl = userInfo.getAvatarUrl();
        // With an empty URL the avatar keeps whatever image it already shows.
        if (StringUtils.isNotEmpty(avatarUrl)) {
            int drawableRes = AvatarUtils.getAvatarRes(getContext(), avatarUrl);
            ((RoundedImageView) findViewCached(AppResources.IdRes.iconIv)).setImageResource(drawableRes);
        }
        currentBook = bookInfo;
        TextView nameTv = (TextView) findViewCached(AppResources.IdRes.bookNameTv);
        nameTv.setText(bookInfo.bookName);
    }

    /**
     * 同步结果
     */
    @Override
    public void showSyncResult(String error) {
        stopRotateAnimation();
        ImageView syncImageView = (ImageView) findViewCached(AppResources.IdRes.syncRotateIv);
        // The sync click disables the icon, so the toast appears only for a sync the user started;
        // a result that arrives while the icon is enabled only stops the spin.
        if (!syncImageView.isEnabled()) {
            syncImageView.setEnabled(true);
            if (TextUtils.isEmpty(error)) {
                ToastUtils.show(getContext(), "同步成功");
            } else {
                ToastUtils.show(getContext(), error);
            }
        }
    }

    @CallSuper
    @Override
    protected void loadData() {
        super.loadData();
        // Subclasses overriding loadData must call super so that this init still runs.
        presenter.init();
    }

    /**
     * 绑定布局
     * @return layout
     */
    protected abstract int onDateClick();

    /**
     * 设置点击事件   需要调用super
     */
    @CallSuper
    public void onTimeClick() {
        RoundedImageView avatarImageView = (RoundedImageView) findViewCached(AppResources.IdRes.iconIv);
        if (avatarImageView != null) {
            avatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeActivity.start(getContext());
                }
            });
        }

        RelativeLayout syncRl = (RelativeLayout) findViewCached(AppResources.IdRes.syncRl);
        if (syncRl != null) {
            syncRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRotateAnimation();
                    ImageView syncImageView = (ImageView) findViewCached(AppResources.IdRes.syncRotateIv);
                    if (syncImageView != null) {
                        syncImageView.setEnabled(false);
                    }
                    presenter.startSync();
                }
            });
        }

        ImageView functionIv = (ImageView) findViewCached(AppResources.IdRes.functionIv);
        if (functionIv != null) {
            functionIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Right-aligns the popup with a 5 dp margin: for example, 1080 px screen − 400
                    // px content − 15 px (5 dp at density 3) = x 665, y 0.
                    int x = ScreenUtils.getScreenWidth(activity) - getPopWindow().getContentWidth()
                            - DensityUtils.dp2px(activity, 5.0F);
                    getPopWindow().showAt((RelativeLayout) findViewCached(AppResources.IdRes.roleRoot),
                            x, 0);
                }
            });
        }
    }

    /**
     * Forgets every cached view; the next findViewCached call searches the current root view
     * again.
     */
    public void onAmountClick() {
        if(viewCache != null)
            viewCache.clear();
    }

    /**
     * 初始化popwindow 需要调用super
     */
    @CallSuper
    public void initPopWindow() {
        // Reads getDrawables and getMenus here, so subclass overrides of either take effect when
        // the popup is built.
        commonListPopWindow = new CommunicationPopupWindow(activity, kotlin.collections.ArraysKt.asList(getDrawables()), kotlin.collections.ArraysKt.asList(
                getMenus()), false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The popup is created before onTimeClick because the function button's listener uses
        // getPopWindow; both need the inflated view for findViewCached.
        super.onActivityCreated(savedInstanceState);
        initPopWindow();
        onTimeClick();
        lazyLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(onDateClick(), container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache so no views from the destroyed hierarchy are returned; a subclass
        // override of onAmountClick runs here instead.
        BaseRoleFragment.this.onAmountClick();
        stopRotateAnimation();
        syncAnimator = null;
    }

    /**
     * {@link BaseRolePresenter.RolePresenterView#showLoggedOut()}
     */
    @Override
    public void showLoggedOut() {
        Resources resources = getResources();
        // A boolean resource decides whether the push service is first called with an empty
        // account string.
        if (resources.getBoolean(AppResources.BoolRes.xiao_mi_set_account)) {
            MMRHandlePushMsgService.startSetAccount(getContext(), "");
        }
        // Opens the login screen before finishing so the user is not left without a screen.
        LoginSplashActivity.start(activity);
        finish();
    }
}

/*
 * Role screen content that embeds an account fragment and routes one popup choice to printer
 * management. loadData adds a new AccountFragment into the fragment_contain_fl container and
 * refreshes it. onAmountClick installs a popup listener that opens PrinterManagerActivity when the
 * selected text matches this fragment's title, ignoring case. findViewCached memoizes view lookups
 * per id until clearFindViewByIdCache runs after the view is destroyed.
 */
package com.melvaren.app.ui.role;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import kotlin.text.StringsKt;

import com.melvaren.app.common.res.R;
import com.melvaren.app.ui.devices.PrinterManagerActivity;
import com.melvaren.app.ui.main.AccountFragment;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;

import java.util.HashMap;

public final class RoleContentFragment extends BaseRoleFragment {

    private final int layoutResId = R.layout.fragment_role_content;

    @Override
    protected int onDateClick() {
        return layoutResId;
    }

    @Override
    protected void loadData() {
        super.loadData();
        AccountFragment accountFragment = AccountFragment.newInstance(false);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_contain_fl, (Fragment) accountFragment);
        transaction.commit();

        // lazyLoad is called on the new instance right after commit, which only schedules the add
        // to run later.
        accountFragment.lazyLoad();
    }

    @Override
    public void onAmountClick() {
        super.onAmountClick();
        getPopWindow().setItemSelectListener(new CommunicationPopupWindow.OnItemSelectListener() {
            @Override
            public final boolean onClick(int position, String text) {
                // Comparison ignores case; any other selection is absorbed without action.
                if (StringsKt.equals(RoleContentFragment.this.getTitle(), text, true)) {
                    PrinterManagerActivity.start((Context) getHostActivity(RoleContentFragment.this));
                }
                // Returns true for every position, whether matched or not.
                return true;
            }
        });
    }

    private HashMap viewCache;

    @Override
    public View findViewCached(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Keyed by the boxed id. A lookup that found nothing stores null, so that id is searched
        // again on the next call.
        View view = (View) viewCache.get(resId);
        if (view == null) {
            View rootView = getView();
            // Before the view exists, or after it is gone, there is nothing to search and nothing
            // is cached.
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(resId);
            viewCache.put(resId, view);
        }
        return view;
    }

    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after view destruction so views from the old hierarchy are not returned once a
        // new one is created.
        clearFindViewByIdCache();
    }

    /**
     * Static accessor for the inherited activity field, used by the popup listener.
     */
    public static final Activity getHostActivity(RoleContentFragment fragment) {
        return fragment.activity;
    }
}

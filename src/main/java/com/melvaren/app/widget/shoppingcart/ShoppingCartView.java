/*
 * Inflates a cart panel into this FrameLayout and hides the whole view when its shadow area or
 * header image is tapped. Every constructor ends in the three-argument one. That constructor
 * inflates the layout attached to this view, then finds the child views, then binds listeners;
 * bindListeners dereferences what findViews stored, so that order is required. A delete listener
 * can also be stored on the panel.
 */
package com.melvaren.app.widget.shoppingcart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melvaren.app.resource.values.AppResources;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

/**
 * 功能描述: 购物车界面<br/>
 */
public class ShoppingCartView extends FrameLayout implements View.OnClickListener
{
    private boolean isShown = false;

    private Context context;

    private View container;
    private View shadowView;
    private PinnedSectionListView listView;
    private View headerView;

    private View rootView;

    private OnDeleteManifestListener deleteListener;


    public ShoppingCartView(Context context)
    {
        this(context, null, 0);
    }

    public ShoppingCartView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ShoppingCartView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.context = context;

        // With attachToRoot true, inflate returns the parent, so rootView is this FrameLayout and
        // the later lookups search the inflated children.
        rootView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.widget_shopping_cart_view, this, true);

        findViews();
        bindListeners();
    }

    private void findViews()
    {
        // The cast requires the layout's widget_shopping_cart_lv to be a PinnedSectionListView,
        // else construction throws ClassCastException.
        listView = (PinnedSectionListView) rootView.findViewById(AppResources.IdRes.widget_shopping_cart_lv);
        shadowView = rootView.findViewById(AppResources.IdRes.widget_shopping_cart_shadow_view);
        container = rootView.findViewById(AppResources.IdRes.widget_shopping_cart_container);
        headerView = rootView.findViewById(AppResources.IdRes.widget_shopping_cart_header_iv);
    }

    private void bindListeners()
    {
        // Both targets share this view's onClick, which tells them apart by id.
        shadowView.setOnClickListener(this);
        headerView.setOnClickListener(this);
        // The header also gets a touch listener, alongside its click listener.
        headerView.setOnTouchListener(new TouchFeedbackListener());
    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Either id hides the entire panel with GONE; other ids, if any click arrives, change
        // nothing.
        if (id == AppResources.IdRes.widget_shopping_cart_shadow_view)
        {
            setVisibility(View.GONE);
        }
        else if (id == AppResources.IdRes.widget_shopping_cart_header_iv)
        {
            setVisibility(View.GONE);
        }
    }

    public void setOnDeleteManifestListener(OnDeleteManifestListener listener)
    {
        // Only stored; passing null clears it.
        deleteListener = listener;
    }


    /**
     * Declares no methods, so holders of this listener have nothing to call on it.
     */
    public interface OnDeleteManifestListener
    {
    }
}

/*
 * Shows the login pictures as plain full-page ImageViews in a ViewPager, without fragments. The
 * picture ids come from a lazy delegate backed by LoginPicsSupplier, so the array is built on
 * first use by getCount or instantiateItem and then reused. Each page's view is itself the key
 * object returned by instantiateItem, which is why isViewFromObject compares the two directly and
 * destroyItem removes the object from the container.
 */
package com.melvaren.app.ui.loginsplash.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * 引导页面的适配器
 */
public final class SplashPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * The image id array is built once, on first use, by LoginPicsSupplier and then reused by
     * every call to getDrawableList.
     */
    private final Lazy drawableListDelegate = LazyKt.lazy((Function0) LoginPicsSupplier.INSTANCE);

    private Integer[] getDrawableList() {
        Lazy lazy = this.drawableListDelegate;
        KProperty kProperty = delegatedProperties[0];
        return (Integer[]) lazy.getValue();
    }

    /**
     * Reflective description of the drawableList property that goes with the lazy delegate;
     * getDrawableList reads entry 0.
     */
    static final KProperty[] delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SplashPagerAdapter.class), "drawableList", "getDrawableList()[Ljava/lang/Integer;"))};

    public SplashPagerAdapter(Context context) {
        // Throws if context is null, before anything is stored.
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Intrinsics.checkParameterIsNotNull(container, "container");
        Intrinsics.checkParameterIsNotNull(object, "object");
        // Only ImageViews are removed; instantiateItem always returns one, so every page made here
        // qualifies.
        if (object instanceof ImageView) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getCount() {
        // Reads the lazy array, so the count is the three pictures LoginPicsSupplier provides.
        return getDrawableList().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Intrinsics.checkParameterIsNotNull(container, "container");
        ImageView imageView = new ImageView(this.context);
        // Width and height are both MATCH_PARENT, so each picture fills the page.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // position must be below getCount; the array index is not checked here.
        imageView.setImageResource(getDrawableList()[position].intValue());
        container.addView(imageView);
        // Returning the view makes it the page key that isViewFromObject later compares.
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(object, "object");
        // A page matches only the view that instantiateItem created and returned for it.
        return Intrinsics.areEqual(view, object);
    }
}

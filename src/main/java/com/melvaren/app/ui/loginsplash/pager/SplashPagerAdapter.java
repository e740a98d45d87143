package com.melvaren.app.ui.loginsplash.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import b.Lazy;
import b.LazyKt;
import b.c.a.Function0;
import b.c.b.Intrinsics;
import b.c.b.PropertyReference1Impl;
import b.c.b.Reflection;
import b.e.KProperty;

/**
 * 引导页面的适配器
 */
public final class SplashPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * The image id array is built once, on first use, by LoginPicsSupplier and then reused by
     * every call to getDrawableList2.
     */
    private final Lazy drawableListDelegate = LazyKt.a((Function0) LoginPicsSupplier.INSTANCE);

    private Integer[] getDrawableList2() {
        Lazy lazy = this.drawableListDelegate;
        KProperty kProperty = delegatedProperties[0];
        return (Integer[]) lazy.a();
    }

    static final KProperty[] delegatedProperties = {(KProperty) Reflection.a(new PropertyReference1Impl(Reflection.a(SplashPagerAdapter.class), "drawableList", "getDrawableList()[Ljava/lang/Integer;"))};

    public SplashPagerAdapter(Context context) {
        Intrinsics.b(context, "context");
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Intrinsics.b(container, "container");
        Intrinsics.b(object, "object");
        // Only ImageViews are removed, since instantiateItem only ever adds ImageViews; any other
        // object leaves the container untouched.
        if (object instanceof ImageView) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getCount() {
        // The page count follows the supplier array, so three pages with the current ids.
        return getDrawableList2().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Intrinsics.b(container, "container");
        ImageView imageView = new ImageView(this.context);
        // -1 is MATCH_PARENT for both width and height, so each picture fills the page.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // position must lie in 0 until getCount(); anything outside that throws
        // ArrayIndexOutOfBoundsException.
        imageView.setImageResource(getDrawableList2()[position].intValue());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Intrinsics.b(view, "view");
        Intrinsics.b(object, "object");
        // The page object is the ImageView itself, so identity of view and key is enough.
        return Intrinsics.a(view, object);
    }
}

/*
 * Supplies the three login picture resource ids as a zero-argument Kotlin function, so a lazy
 * delegate can build the array on first use through the shared INSTANCE.
 */
package com.melvaren.app.ui.loginsplash.pager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.melvaren.app.res.common.AppResources;

/**
 * 登录页面背景图片
 */
final class LoginPicsSupplier extends Lambda implements Function0 {

    public static final LoginPicsSupplier INSTANCE = new LoginPicsSupplier();

    /**
     * @return 图片id数组
     */
    public final Integer[] getPicIds() {
        return new Integer[]{AppResources.DrawableRes2.login_pic1, AppResources.DrawableRes2.login_pic2, AppResources.DrawableRes2.login_pic3};
    }

    LoginPicsSupplier() {
        // The 0 passed to Lambda is the function's arity, matching the zero arguments of
        // Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        // Each call builds a new array.
        return getPicIds();
    }
}

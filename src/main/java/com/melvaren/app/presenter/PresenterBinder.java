/*
 * Fills a view's presenter fields through one static IPresenterFactory, so setPresenterFactory
 * must be called first. bindPresenters scans the view's class and its superclasses that are still
 * BaseView types. It fills each null field whose type is an IPresenter subtype by calling
 * createPresenter, which asks the factory.
 */
package com.melvaren.app.presenter;

import android.support.annotation.NonNull;
import android.util.Log;

import com.melvaren.app.callback.BaseView;

import java.lang.reflect.Field;

public class PresenterBinder {

    private static final String TAG = PresenterBinder.class.getSimpleName();

    /**
     * Shared static state for all callers; createPresenter throws while it is null.
     */
    private static IPresenterFactory factory;

    private PresenterBinder() {
    }

    public static IPresenter createPresenter(@NonNull BaseView theView, Class... presenterClass) {

        if (factory == null) {
            throw new RuntimeException("must invoke Presenter.onInit() to onInit IPresenterFactory first!");
        }

        IPresenter iPresenter = null;
        // Every class goes to the factory, but only the last result is returned; with no classes
        // the result is null.
        for (Class cls : presenterClass) {
            iPresenter = factory.newPresenter(theView, cls);
        }

        return iPresenter;
    }

    public static void bindPresenters(@NonNull BaseView theView) {
        // The walk stops at the first superclass that is not a BaseView, so Object's fields are
        // never scanned.
        for (Class baseViewCls = theView.getClass(); BaseView.class.isAssignableFrom(baseViewCls); baseViewCls = baseViewCls.getSuperclass()) {
            Field[] fields = baseViewCls.getDeclaredFields();

            for (Field f : fields) {
                Class fType = f.getType();
                if (IPresenter.class.isAssignableFrom(fType)) {
                    try {
                        f.setAccessible(true);
                        // Fields that are already set are left alone; a null from the factory
                        // leaves the field null.
                        if (f.get(theView) == null) {
                            // 具体 presenter 的创建 由调用者决定, PresenterBinder 只负责绑定.
                            f.set(theView, createPresenter(theView, fType));
                        }
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "can't bind presenter: " + f.getName());
                    }
                }
            }
        }
    }

    public static void setPresenterFactory(@NonNull IPresenterFactory f) {
        factory = f;
    }
}

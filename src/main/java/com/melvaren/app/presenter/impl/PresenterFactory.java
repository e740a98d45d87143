/*
 * Creates presenters by reflection, choosing from the AbsPresenter subclasses that DexClassFinder
 * finds. newPresenter takes the first found class that can be assigned to the requested type and
 * builds it with its first public constructor and the view. It then wraps the instance in a
 * dynamic proxy over the class's declared interfaces. The proxy routes calls through
 * SafePresenter, which catches exceptions and returns null, so callers must use the interface
 * type, not the concrete class.
 */
package com.melvaren.app.presenter.impl;

import android.content.Context;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.dialog.DexClassFinder;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.IPresenterFactory;
import com.melvaren.lib.common.logging.ErrorReporter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PresenterFactory implements IPresenterFactory {

    private static final String TAG = "PresenterFactory";

    private List<Class> mImplClassList = new ArrayList<>();

    public PresenterFactory(Context context) {
        mImplClassList = DexClassFinder.findImplClasses(context, AbsPresenter.class, TAG);
    }

    @Nullable
    private IPresenter reflectPresenter(BaseView baseView, Class<?> presenterClass) {
        IPresenter presenter = null;

        Iterator<Class> iterator = mImplClassList.iterator();

        while (iterator.hasNext()) {
            Class clazz = iterator.next();

            // The first match in the finder's order wins when several classes satisfy
            // presenterClass.
            if (!presenterClass.isAssignableFrom(clazz)) {
                continue;
            }

            try {
                Constructor[] constructorList = clazz.getConstructors();
                // Assumes the first public constructor takes the view alone, e.g.
                // PhoneListsPresenter(ContactsSyncView). If construction throws, the error is
                // reported and the next candidate is tried.
                Object tempPresenter = constructorList[0].newInstance(baseView);
                presenter = (IPresenter) tempPresenter;

                // getInterfaces lists only interfaces the class declares itself, e.g.
                // PhotoPresenter's TakeResultListener, InvokeListener and IPhotoPresenter. With
                // none, the unwrapped instance is returned.
                Class[] classArray = clazz.getInterfaces();
                if (classArray.length != 0) {
                    InvocationHandler invocationHandler = new SafePresenter(presenter);
                    tempPresenter = Proxy.newProxyInstance(clazz.getClassLoader(), classArray, invocationHandler);
                    presenter = (IPresenter) tempPresenter;
                }

                // 跳出循环
                break;
            } catch (Exception e) {
                ErrorReporter.reportError(e);
                // 已创建的实例即使未能包装代理也直接返回
                if (presenter != null) {
                    break;
                }
            }
        }

        // Null when no class matches or every match fails.
        return presenter;
    }

    @Override
    @Nullable
    public IPresenter newPresenter(BaseView baseView, Class presenterClass) {
        return reflectPresenter(baseView, presenterClass);
    }

    private class SafePresenter implements InvocationHandler {

        private Object target;

        SafePresenter(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object result = null;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // NullPointerExceptions from presenter methods are swallowed without a report;
                // other failures are reported, and the proxy call returns null either way.
                if (!(e.getTargetException() instanceof NullPointerException)) {
                    ErrorReporter.reportError("presenter 方法执行失败!!", e.getTargetException());
                }
            } catch (Exception e) {
                ErrorReporter.reportError("presenter 方法执行失败!!", e);
            }
            return result;
        }
    }
}

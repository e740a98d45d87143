package com.melvaren.app.presenter;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;

/**
 * Supplies concrete presenters to PresenterBinder; it must be installed through
 * setPresenterFactory before any binding.
 */
public interface IPresenterFactory {
    /**
     * <p>
     * paramter [ theView ] must need an interface type or a super class type which extend the BaseView.
     * </p>
     *
     * @param theView the Presenter should belongs to.
     * @param cls     the type of Presenter [ extend IPresenter ].
     * @return a real IPresenter Object or null.
     */
    @Nullable
    IPresenter newPresenter(BaseView theView, Class cls);

}

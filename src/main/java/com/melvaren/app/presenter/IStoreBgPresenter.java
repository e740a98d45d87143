/*
 * Declares querying the store background and changing it to a drawable resource id.
 */
package com.melvaren.app.presenter;

import android.support.annotation.DrawableRes;

public interface IStoreBgPresenter extends IPresenter {

    void changeStoreBg(@DrawableRes int bgResId);

    void queryStoreBg();

}

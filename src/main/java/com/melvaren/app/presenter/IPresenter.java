/*
 * Base contract that every presenter extends: strings for local receiver registration, delivery of
 * a received intent, activity results and view teardown.
 */
package com.melvaren.app.presenter;

import android.content.Intent;

public interface IPresenter {

    String[] registerLocalReceivers();

    void onLocalReceive(Intent intent);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroyView();

}

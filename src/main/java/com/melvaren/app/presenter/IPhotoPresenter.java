/*
 * Declares picking a photo, capturing one with the camera and cropping a file, plus hooks for
 * saved state and permission results.
 */
package com.melvaren.app.presenter;

import android.os.Bundle;

import java.io.File;

public interface IPhotoPresenter extends IPresenter {

    void onCreate(Bundle savedInstanceState);

    void pickPhoto();

    void capturePhoto();

    void cutPhoto(File file, int bigPhoto);

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}

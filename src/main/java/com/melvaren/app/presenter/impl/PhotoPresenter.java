/*
 * Drives the TakePhoto library to capture, crop or pick a photo and passes the results to a
 * FileView. Each action stores its own code in mRequestCode, so takeSuccess knows how to deliver
 * the image. Capture (1003) goes to showImportedFile and crop (1001) goes to showExportedFile. A
 * gallery pick (1006) is copied into a new cache file and then sent to showSharedFile. The host
 * must forward onCreate, onSaveInstanceState, onActivityResult and onRequestPermissionsResult so
 * the library keeps its state and receives results.
 */
package com.melvaren.app.presenter.impl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TException;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.melvaren.app.callback.FileView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class PhotoPresenter extends AbsPresenter implements TakePhoto.TakeResultListener, InvokeListener, IPhotoPresenter {

    private final String mPhotoDir;
    private FileView mPhotoView;
    private TakePhoto mTakePhotoInstance;
    private InvokeParam mInvokeParam;
    /**
     * -1 means no action has been started, and takeSuccess then delivers nothing; each new action
     * overwrites the previous code.
     */
    private int mRequestCode = -1;

    public PhotoPresenter(@NonNull FileView baseView) {
        super(baseView);
        this.mPhotoView = baseView;
        // The app_dir string names the directory that cache files are created under.
        this.mPhotoDir = mContext.getResources().getString(R.string.app_dir);
    }

    /**
     * 显示错误信息
     *
     * @param msg 错误信息
     */
    private void showErrorMessage(final String msg) {
        if (mPhotoView != null) {
            mPhotoView.showFileError(msg);
        }
    }

    @Override
    public void capturePhoto() {
        // 检查权限
        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            showErrorMessage("请您在应用管理或权限管理中授权读写外部存储空间的权限");
        } else {
            // The target file exists before the camera opens, and its Uri is handed over as the
            // capture output.
            File file = FileUtils.createCacheFile(mPhotoDir, Environment.DIRECTORY_PICTURES);
            mRequestCode = 1003;
            getTakePhotoInstance().onPickFromCapture(Uri.fromFile(file));
        }
    }

    @Override
    public void cutPhoto(File file, int size) {
        try {
            // Square 1:1 crop with output width size, using TakePhoto's own crop screen.
            CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setOutputX(size).setWithOwnCrop(true).create();
            Uri uri = Uri.fromFile(file);
            mRequestCode = 1001;
            // Input and output are the same Uri, so the crop overwrites the given file in place.
            getTakePhotoInstance().onCrop(uri, uri, cropOptions);
        } catch (TException e) {
            e.printStackTrace();
            showErrorMessage("图片裁剪失败");
        }
    }

    @Override
    public void pickPhoto() {
        this.mRequestCode = 1006;
        getTakePhotoInstance().onPickFromGallery();
    }

    public TakePhoto getTakePhotoInstance() {
        if (mTakePhotoInstance == null) {
            // Created lazily once and reused, so the state restored by onCreate and the pending
            // results stay on one instance. The invocation-handler wrapper calls this presenter's
            // invoke for permission checks.
            mTakePhotoInstance = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(mActivity, this));
        }
        return mTakePhotoInstance;
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(mActivity),
                invokeParam.getMethod());
        // WAIT means a permission request is pending; the saved param lets handlePermissionsResult
        // at onRequestPermissionsResult resume the original call once it is granted.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            mInvokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhotoInstance().onActivityResult(requestCode, resultCode, data);
        // Returns true whatever the request code, after handing the result to TakePhoto.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        getTakePhotoInstance().onCreate(bundle);
    }

    @Override
    public void onDestroyView() {
        mPhotoView = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResults) {
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissionArray, grantResults);
        PermissionManager.handlePermissionsResult(mActivity, type, mInvokeParam, this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        getTakePhotoInstance().onSaveInstanceState(bundle);
    }

    @Override
    public void takeCancel() {
    }

    @Override
    public void takeFail(TResult tResult, String s) {
        if (mPhotoView != null) {
            mPhotoView.showFileError(s);
        }
    }

    @Override
    public void takeSuccess(TResult tResult) {
        // 获取图片路径
        String originCompressedPath = tResult.getImage().getPath();
        if (mPhotoView != null) {
            if (1003 == mRequestCode) {
                // 导入文件
                mPhotoView.showImportedFile(new File(originCompressedPath));
            } else if (1001 == mRequestCode) {
                mPhotoView.showExportedFile(new File(originCompressedPath));
            } else if (1006 == mRequestCode) {
                //检查权限
                int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // pickPhoto does not check storage permission, so it is checked here before
                // copying.
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    mPhotoView.showFileError("请您在应用管理或权限管理中授权读写外部存储空间的权限");
                } else {
                    //拷贝文件
                    try {
                        File file = FileUtils.createCacheFile(mPhotoDir, Environment.DIRECTORY_PICTURES);
                        // The picked image is copied into the app's own picture cache, and the
                        // view gets that copy rather than the gallery path.
                        FileOps.copyFile(originCompressedPath, file.getAbsolutePath());
                        mPhotoView.showSharedFile(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mPhotoView.showFileError("文件拷贝失败");
                    }
                }
            }
        }
    }
}

/*
 * Starts editing or copying an existing manifest on a bound manifest operation service. Both paths
 * store the manifest and an edit-or-copy flag. If the service is not yet connected they bind it,
 * and onServiceConnected picks editManifest or copyManifest from that flag; with a live service
 * they call the chosen path directly. Editing first runs a background content-provider query and
 * continues only when the isAlreadyArAp column reads false. A bind that fails finishes the view.
 */
package com.melvaren.app.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.returns.ReturnRefreshView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICopyEditManifestPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public class CopyEditManifestPresenter extends AbsPresenter implements ICopyEditManifestPresenter {

    private ReturnRefreshView mView;
    private ManifestOperateService mManifestOpService;
    /**
     * Becomes true after any successful bind and lets onDestroyView unbind exactly once.
     */
    private boolean mIsBound;

    /**
     * The manifest and the flag must be set before binding, because the connection callback reads
     * them when it fires.
     */
    private Manifest mCopyManifest;
    private boolean isEditManifest;

    public CopyEditManifestPresenter(@NonNull ReturnRefreshView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void checkAndEditManifest(Manifest manifest) {
        if (mView != null) {
            // Only types 0 and 1 with the given pay-method text can be edited; anything else gets
            // a toast.
            int type = manifest.getType();

            // 判断是否是销货或者进货单据
            if (type == 0 || type == 1) {
                // 判断是否是现金单据
                if (manifest.getManifestPayMethod().equals("现金")) {
                    mCopyManifest = manifest;
                    isEditManifest = true;
                    // The status check runs off the main thread; binding and the edit itself
                    // happen in onPostExecute.
                    new CheckManifestARAPTask().execute(manifest);
                } else {
                    ToastUtils.showShortToast(mContext, "此货单不支持编辑功能");
                }
            } else {
                ToastUtils.showShortToast(mContext, "此货单不支持编辑功能");
            }
        }
    }

    @Override
    public void copyManifest(Manifest manifest) {
        if (mView != null) {
            int type = manifest.getType();

            // 判断是否是销货或者进货单据
            if (type == 0 || type == 1) {
                mCopyManifest = manifest;
                isEditManifest = false;
                if (mManifestOpService == null) {
                    // 绑定单据服务
                    boolean result = mContext.bindService(
                            ManifestOperateService.createIntent(mContext), mSrvConn, Context.BIND_AUTO_CREATE);
                    // OR-assignment keeps the flag true once any bind has succeeded, even if a
                    // later bind fails.
                    mIsBound |= result;
                    if (!result && mView != null) {
                        // 绑定单据服务失败
                        mView.finish();
                    }
                } else {
                    copyManifest();
                }
            } else {
                ToastUtils.showShortToast(mContext, "此类型货单不支持复制功能");
            }
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        // 解绑单据服务
        if (mIsBound) {
            // Unbinds whenever a bind succeeded. The same mSrvConn object is used for bind
            // and unbind.
            mContext.unbindService(mSrvConn);
            mIsBound = false;
        }
        super.onDestroyView();
    }

    private ServiceConnection mSrvConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ManifestOperateService.ManifestBinder binder = (ManifestOperateService.ManifestBinder) iBinder;
            mManifestOpService = binder.getService();
            // A null service finishes the view; otherwise the flag set by the caller chooses the
            // path.
            if (mManifestOpService == null && mView != null) {
                mView.finish();
            } else if (isEditManifest) {
                editManifest();
            } else {
                copyManifest();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next copy or edit rebind rather than call a
            // disconnected service.
            mManifestOpService = null;
        }
    };

    /**
     * 复制货单
     */
    private void copyManifest() {
        // Copy hands the manifest to startManifestFromDraft, while editManifest uses
        // startManifestCopy; both then call the view's onDateClick.
        mManifestOpService.startManifestFromDraft(mCopyManifest);
        if (mView != null) {
            mView.onDateClick();
        }
    }

    /**
     * 编辑货单
     */
    private void editManifest() {
        mManifestOpService.startManifestCopy(mCopyManifest);
        if (mView != null) {
            mView.onDateClick();
        }
    }

    private class CheckManifestARAPTask extends AsyncTask<Manifest, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Manifest... manifests) {
            Boolean isARAPManifest = null;
            Uri uri = ProviderContracts.Manifests.getArApManifestUri(mContext.getPackageName());
            // 流水id|单据类型
            String manifestIdAndType = "" + manifests[0].getId() + "|" + manifests[0].getType();
            Uri manifestUri = Uri.withAppendedPath(uri, manifestIdAndType);
            Cursor cursor = mContext.getContentResolver().query(manifestUri, null, null, null, null);
            if (cursor != null) {
                int columnIndexARAP = cursor.getColumnIndex("isAlreadyArAp");

                // Only the first row is read; a null cursor or an empty result leaves the return
                // value null.
                if (cursor.moveToNext()) {
                    String isAlreadyARAP = cursor.getString(columnIndexARAP);
                    // Boolean.valueOf gives true only for the text true in any letter case, so any
                    // other value, including null, becomes false.
                    isARAPManifest = Boolean.valueOf(isAlreadyARAP);
                }
                cursor.close();
            }
            return isARAPManifest;
        }

        @Override
        protected void onPostExecute(Boolean isAlreadyARAP) {
            // Only a definite false proceeds; a null result from a missing cursor or row is
            // refused with the same toast.
            if (isAlreadyARAP != null && !isAlreadyARAP) {
                if (mManifestOpService == null) {
                    // 绑定单据服务
                    boolean result = mContext.bindService(
                            ManifestOperateService.createIntent(mContext), mSrvConn, Context.BIND_AUTO_CREATE);
                    mIsBound |= result;
                    if (!result && mView != null) {
                        // 绑定单据服务失败
                        mView.finish();
                    }
                } else {
                    editManifest();
                }
            } else {
                ToastUtils.showShortToast(mContext, "此货单不支持编辑功能");
            }
        }
    }
}

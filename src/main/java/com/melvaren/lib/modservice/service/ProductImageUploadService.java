/*
 * Uploads locally stored product images through ImageManager and records each uploaded image's
 * server URN against its local one in the product service. onHandleIntent hands a callback to
 * syncLocalImages and then blocks its worker thread until the callback reports finish or cancel.
 * This keeps the intent in progress for the whole upload, and further starts queue behind it. Each
 * handled upload cancels the run if the session ended or the current book changed from the
 * manager's book.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.callback.UploadCallback;

/**
 * 同步商品图片的服务
 */
public class ProductImageUploadService extends IntentService {

    /**
     * Set on finish or cancel, so the wait loop below ends only when the upload is over.
     */
    private volatile boolean uploadDone = false;

    public ProductImageUploadService() {
        super("ProductImageUploadService");
    }

    /**
     * 启动上传
     *
     * @param context 上下文
     */
    public static void startUpload(Context context) {
        Intent intent = new Intent(context, ProductImageUploadService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When create returns null, the intent ends with no upload.
        final ImageManager imageManager = ImageManager.create(this);
        if (imageManager == null) {
            return;
        }
        // Reset for each intent, because the field still holds true from the previous run.
        uploadDone = false;
        imageManager.syncLocalImages(new UploadCallback() {
            @Override
            public void onUploadStarted() {
            }

            @Override
            public boolean onUploadHandled(boolean result, String requestUrn, String localUrn) {
                if (!result) {
                    return false;
                }
                UserManager manager = UserManager.getInstance(ProductImageUploadService.this);
                AccountBookAgent agent = manager.getCurrentSession();
                if (agent == null) {
                    imageManager.cancel();
                    return false;
                }
                // Uploads belong to the book the manager was created for, so switching book
                // cancels the remaining ones.
                if (!agent.getCurrentBookId().equals(imageManager.getBookId())) {
                    imageManager.cancel();
                    return false;
                }
                // Returns true only when updateImageUrn returns 0.
                return agent.getCurrentServiceManager().getProductService().updateImageUrn(requestUrn, localUrn) == 0;
            }

            @Override
            public void onUploadCancelled() {
                uploadDone = true;
            }

            @Override
            public void onUploadFinished() {
                uploadDone = true;
            }
        });
        // Checks once a second. Only a callback setting uploadDone ends the loop, and an interrupt
        // does not.
        while (!uploadDone) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

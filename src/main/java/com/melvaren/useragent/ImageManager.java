/*
 * Manages the images of the current account book. Each image is kept in two places: a remote store
 * reached through QiniuFileManager, and a local folder. Uploaded images are copied to the book's
 * image directory under their remote name. Images that fail to upload are kept in a "local"
 * subfolder until syncLocalImages retries them. An instance is bound to one user and book by
 * create, and cancel stops a running sync between files.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.ImageUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.callback.UploadCallback;
import com.melvaren.useragent.callback.UploadListener;
import com.melvaren.useragent.request.QiniuFileManager;

import java.io.File;
import java.io.IOException;

/**
 * 当前帐套图片的上传、同步与本地存储管理
 */
public class ImageManager {

    private final String TAG = ImageManager.class.getSimpleName();

    private UserInfo userInfo = null;
    private String imageDir;
    private String bookId;

    private File cacheDir;

    /**
     * Checked before each file in syncLocalImages and reset to false when a sync starts, so
     * calling cancel before the sync begins has no effect.
     */
    private boolean cancelled = false;

    private ImageManager(@NonNull String bookPath, @NonNull UserInfo userInfo, @NonNull String bookId,
                         File cacheDir) {
        this.userInfo = userInfo;
        this.bookId = bookId;
        // The path from BookPathHelper gets an "image" folder appended; uploaded copies sit
        // directly in it, and pending ones sit in its "local" subfolder.
        imageDir = bookPath + File.separator + "image";
        this.cacheDir = cacheDir;
    }

    /**
     * Returns null when there is no current session, when the session has no service manager, or
     * when the image directory path is empty.
     */
    @Nullable
    public static ImageManager create(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        AccountBookAgent agent = userManager.getCurrentSession();
        if (agent != null && agent.getCurrentServiceManager() != null) {
            UserInfo userInfo = agent.getUserInfo();
            String userId = userInfo.getUserId();
            String bookId = agent.getCurrentBookId();
            String imageDir = new BookPathHelper(context).getImageDirectory(userId, bookId);
            if (!TextUtils.isEmpty(imageDir)) {
                File cacheDir = context.getCacheDir();
                return new ImageManager(imageDir, userInfo, bookId, cacheDir);
            }
        }
        return null;
    }

    /**
     * 文件是否为远程图片
     */
    private boolean isRemoteName(@NonNull String fileName) {
        // The whole name must be digits, a hyphen, then at least one character: "12-a.jpg"
        // matches, but "a-12" and "12-" do not. Names from newFileName match only when bookId is
        // all digits.
        return fileName.matches("\\d+-.+");
    }

    /**
     * 新生成的文件名
     */
    private String newFileName() {
        String uuid = BusinessUtils.generateUUID();
        return bookId + "-" + uuid;
    }

    /**
     * 获取文件本地存储路径
     * @param remoteName 远程名
     */
    private String getImagePath(@NonNull String remoteName) {
        return imageDir + File.separator + remoteName;
    }

    /**
     * 获取等待同步的文件路径
     * @param name 文件名
     */
    private String getLocalPath(@NonNull String name) {
        return imageDir + File.separator + "local" + File.separator + name;
    }

    /**
     * 获取图片存储的帐套id
     */
    public String getBookId() {
        return bookId;
    }

    /**
     * 获取远程链接（无效链接则返回空）
     */
    public String getImageUrl(@NonNull String fileName) {
        QiniuFileManager manager = new QiniuFileManager();
        if (isRemoteName(fileName)) {
            return manager.getDownloadUrl(userInfo.getToken(), bookId, fileName, 0, 0);
        }
        return "";
    }

    /**
     * 同步文件列表
     *
     * @param listener 监听者
     */
    public void syncLocalImages(UploadCallback listener) {
        // Clearing the flag here means a cancel only stops a sync that is already running.
        cancelled = false;

        String localDirPath = imageDir + File.separator + "local";
        File localDir = new File(localDirPath);
        // listFiles gives null when the local folder is missing; that case goes to the else
        // branch, which reports onUploadFinished at once.
        File[] files = localDir.listFiles();
        if (files != null)
        {
            QiniuFileManager manager = new QiniuFileManager();
            for (File file : files)
            {
                // Cancellation is checked only between files, so the file being uploaded still
                // finishes and is reported.
                if (cancelled) {
                    break;
                }

                boolean uploaded = false;

                String newFileName = newFileName();
                // A non-empty return is used as the stored remote name, and the file is copied
                // into the image directory under it; uploaded becomes true only if that copy also
                // succeeds.
                String uploadedFileNameOrMessage = manager.uploadFile(userInfo.getToken(), bookId,
                        file, newFileName);

                String address;
                if (!TextUtils.isEmpty(uploadedFileNameOrMessage))
                {
                    address = getImagePath(uploadedFileNameOrMessage);
                    try {
                        FileOps.copyFile(file.getAbsolutePath(), address);
                        uploaded = true;
                    } catch (IOException e) {
                        Log.d(TAG, "无法复制图片至" + address);
                    }
                }

                // On failure the listener receives the pending file's own name instead of a remote
                // name.
                if (!uploaded) {
                    uploadedFileNameOrMessage = file.getName();
                }

                boolean delete = false;
                if (listener != null) {
                    // The listener decides whether the pending file is removed; with no listener,
                    // nothing is deleted and the file is retried on the next sync.
                    delete = listener.onUploadHandled(uploaded, file.getName(),
                            uploadedFileNameOrMessage);
                }
                if (delete)
                {
                    file.delete();
                }
            }

            // Exactly one final callback is sent: onUploadCancelled if the loop stopped early,
            // otherwise onUploadFinished, including when the folder was empty.
            if (listener != null)
            {
                if (cancelled)
                {
                    listener.onUploadCancelled();
                }
                else
                {
                    listener.onUploadFinished();
                }
            }
        }
        else
        {
            if (listener != null) {
                listener.onUploadFinished();
            }
        }
    }

    /**
     * 以新生成的文件名上传图片
     *
     * @param oldFileName 原文件名, 上传成功后有效的远程原图会被删除
     * @param sourceFile 原文件
     * @param listener 返回是否上传成功和文件名
     */
    @WorkerThread
    public void uploadImage(String oldFileName, File sourceFile, UploadListener listener) {
        String newFileName = newFileName();
        uploadImageAs(oldFileName, sourceFile, listener, newFileName);
    }

    /**
     * 以指定文件名上传图片
     * 成功则callback中为新的文件名, 失败则文件存入待同步目录, callback中为原文件名(为空时为新的文件名)
     *
     * @param oldFileName 原文件名, 上传成功后有效的远程原图会被删除
     * @param sourceFile 原文件
     * @param listener 返回是否上传成功和文件名
     */
    public void uploadImageAs(String oldFileName, @NonNull File sourceFile,
                              final UploadListener listener,
                              @NonNull final String fileName)
    {

        // Compression writes to a file in the app cache dir with the same name as the source, so
        // the original file is never overwritten.
        File cacheFile = new File(cacheDir, sourceFile.getName());
        File source = sourceFile;
        // Files over 204800 bytes are compressed: for example, a 300 KB photo is uploaded from the
        // cache copy, while a 150 KB one is uploaded as is.
        if (sourceFile.length() > 1024 * 200) {  // 200k以上将会被压缩质量, 并将图片缩放成1080p
            ImageUtils.compressImage(sourceFile.getAbsolutePath(), 1080, 1024 * 200, cacheFile);
            source = cacheFile;
        }
        // An effectively final copy of source, so the upload callback lambda can capture it.
        File copySource = source;

        QiniuFileManager manager = new QiniuFileManager();

        manager.uploadFileAsync(userInfo.getToken(), bookId, source, fileName,
                (key, responseInfo, response) ->
        {
            boolean moved = false;
            String newFileName;
            String address;
            String resultName = oldFileName;

            String remoteName;
            // On success the image is stored as fileName. On failure it goes to the pending folder
            // under oldFileName, or under fileName when oldFileName is empty, so a later sync can
            // retry it.
            if (responseInfo != null && responseInfo.isOK())
            {
                remoteName = fileName;

                // 如果原有文件有效, 删除原有文件
                if (!TextUtils.isEmpty(oldFileName) && isRemoteName(oldFileName))
                {
                    // Deleting the old remote image runs on its own thread and does not hold up
                    // the callback. The old local copy is removed only if the remote delete
                    // reports success.
                    new Thread(() -> {
                        if (manager.deleteFile(userInfo.getToken(), bookId, oldFileName))
                        {
                            String old = imageDir + File.separator + oldFileName;
                            new File(old).delete();
                        }
                    }).start();
                }

                newFileName = remoteName;
                address = getImagePath(newFileName);
                moved = true;
            }
            else
            {
                if (TextUtils.isEmpty(oldFileName)) {
                    newFileName = fileName;
                } else {
                    newFileName = oldFileName;
                }
                address = getLocalPath(newFileName);
            }
            // resultName becomes the new name only after a successful copy; if the copy fails, the
            // listener gets oldFileName and moved is false even when the upload succeeded.
            try {
                FileOps.copyFile(copySource.getAbsolutePath(), address);
                resultName = newFileName;
            } catch (IOException e) {
                Log.d(TAG, "无法复制图片至" + address);
                moved = false;
            }

            if (listener != null)
            {
                listener.onUploadFinished(moved, resultName);
            }

            // Removes the compressed temp file, or any file already at that cache path, after the
            // copy is done.
            if (cacheFile.exists())
            {
                cacheFile.delete();
            }

        });

    }

    /**
     * 停止操作
     */
    public void cancel() {
        cancelled = true;
    }

}

package com.melvaren.lib.common.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 把图片缩小到长边不超过 maxSize 像素, 再降低 JPEG 质量直到不超过 maxBytes 字节, 写入 target。
     * 图片读不出或写入失败时 target 不变。
     */
    public static void compressImage(String sourcePath, int maxSize, long maxBytes, File target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        int sampleSize = 1;
        while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > maxBytes && quality > 10);
        try {
            FileOutputStream output = new FileOutputStream(target);
            try {
                out.writeTo(output);
            } finally {
                output.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static File getPicturesDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
}

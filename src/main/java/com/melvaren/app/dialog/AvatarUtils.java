package com.melvaren.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melvaren.app.jinchuhuo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 功能描述: 头像与图片工具. 头像地址形如 "file://avatar_1", 对应同名的内置图片;
 * 商品图片为本地文件路径, 没有文件时显示默认图片.
 */
public class AvatarUtils {

    public static int getAvatarResId(Context context, String avatarUrl) {
        int resId = 0;
        if (!TextUtils.isEmpty(avatarUrl)) {
            String name = avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1);
            resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        return resId != 0 ? resId : R.drawable.avatar_default;
    }

    public static int getAvatarRes(Context context, String avatarUrl) {
        return getAvatarResId(context, avatarUrl);
    }

    public static int getAvatarResource(Context context, String avatarUrl) {
        return getAvatarResId(context, avatarUrl);
    }

    public static int getImageRotation(Context context, String avatarUrl) {
        return getAvatarResId(context, avatarUrl);
    }

    public static void loadImage(Context context, String image, ImageView imageView, int defaultResId) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(image) && new File(image).isFile()) {
            bitmap = decodeBitmap(image, imageView.getHeight());
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(defaultResId);
        }
    }

    public static void loadProductImage(Context context, String image, ImageView imageView, int defaultResId) {
        loadImage(context, image, imageView, defaultResId);
    }

    public static void displayImage(Context context, String image, ImageView imageView, int defaultResId) {
        loadImage(context, image, imageView, defaultResId);
    }

    /**
     * 按高度缩小解码, height 为0时原样解码.
     */
    public static Bitmap decodeBitmap(String path, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, options.outHeight / height);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeFileByHeight(String path, int height) {
        return decodeBitmap(path, height);
    }

    /**
     * 压缩图片(JPEG质量逐步降低)直到不超过 maxBytes, 写入 outFile.
     */
    public static void compressImageToFile(String path, int height, long maxBytes, File outFile) {
        Bitmap bitmap = decodeBitmap(path, height);
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        try {
            FileOutputStream fileOut = new FileOutputStream(outFile);
            try {
                out.writeTo(fileOut);
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            // 压缩失败时保留原文件
        }
    }

    /**
     * 图片保存在外部图片目录, 以 name 命名.
     */
    public static File getBitmapFile(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name + ".png");
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(getBitmapFile(context, name));
        try {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * 缩放到给定宽高, 其中为0的一边按比例计算.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        float scaleX = width > 0 ? width / bitmap.getWidth() : height / bitmap.getHeight();
        float scaleY = height > 0 ? height / bitmap.getHeight() : scaleX;
        if (width <= 0) {
            scaleX = scaleY;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 页面截图, 按 scale 倍缩小.
     */
    public static Bitmap takeScreenshot(Activity activity, float scale) {
        View view = activity.getWindow().getDecorView();
        int width = Math.max(1, (int) (view.getWidth() / scale));
        int height = Math.max(1, (int) (view.getHeight() / scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / scale, 1 / scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 模糊: 缩小 radius 倍后再放大.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        int width = Math.max(1, bitmap.getWidth() / radius);
        int height = Math.max(1, bitmap.getHeight() / radius);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
